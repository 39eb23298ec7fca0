/*
 * Shows congratulation messages and queues several so they appear one after another. Each
 * message's text comes from a DIALOG_TYPE template filled with a point name. Keeper holds a static
 * queue, and check shows its head item after 500 ms through Helper, whose listener calls check
 * again; so each OK tap leads to the next item. Helper skips show-once types whose flag is already
 * stored, and stores a shared flag for every type it shows.
 */
package com.sellaren.view.dialogs;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.sellaren.AppActivity;
import com.sellaren.R;

import java.util.ArrayList;

public class DialogCongratulations extends DialogMain {

    public DialogCongratulations(AppActivity activity, DIALOG_TYPE type, String pointName, final OnActionListener listener) {
        super(activity, listener);

        ((TextView)getContentView().findViewById(R.id.txt_description)).setText(type.getTextId(getContext(), pointName));
        // Replaces the close handler the base class put on btn_ok, so OK reports success before
        // dismissing. The listener may be null here.
        getContentView().findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mListener != null)mListener.onSuccess();
                dismiss();
            }
        });
    }

    @Override
    public int getHeaderText() {
        return 0;
    }

    @Override
    public int getLayout() {
        return R.layout.dialog__congratulations;
    }

    public static class Keeper {
        /**
         * Static queue shared by every caller. Items stay until check shows them or clear empties
         * the queue.
         */
        public static ArrayList<Item> mItems = new ArrayList<Item>();
        public static void add(Item item){
            mItems.add(item);
        }
        public static void clear(){
            mItems.clear();
        }
        /**
         * Nothing is posted when the queue is empty. The 500 ms delay spaces one dialog from the
         * next.
         */
        public static void check(final AppActivity appActivity){
            if(mItems.size() > 0){
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Size is checked again because the queue may have been cleared during the
                        // delay.
                        if (mItems.size() > 0) {
                            // The listener re-enters check on success or error, chaining to the
                            // next item. If Helper skips this item, onSuccess fires at once inside
                            // this call, but that check only posts a new delayed run. So the
                            // remove below still happens before the next run reads the queue.
                            new Helper(appActivity, mItems.get(0).getType( ), mItems.get(0).getText( ), new OnActionListener() {
                                @Override
                                public void onSuccess(Object... objects) {
                                    check(appActivity);
                                }

                                @Override
                                public void onError() {
                                    check(appActivity);
                                }
                            });
                            // Removal comes after Helper, so the head item is read before it
                            // leaves the queue.
                            mItems.remove(0);
                        }
                    }
                },500);
            }
        }

        public static class Item{
            private  DIALOG_TYPE type;
            private  String text;

            public Item(DIALOG_TYPE type, String text){
                this.type = type;
                this.text = text;
            }

            public DIALOG_TYPE getType() {
                return type;
            }

            public String getText() {
                return text;
            }
        }
    }

    public static class Helper {
        public Helper(AppActivity activity, DIALOG_TYPE type, String pointName, OnActionListener listener) {
            // A skipped type still calls onSuccess, so a Keeper chain keeps going.
            if(type.canShow(activity)) {
                // The flag is stored before the dialog appears; it is the value canShow reads next
                // time.
                activity.putShared(type.getSharedId(), true);
                new DialogCongratulations(activity, type, pointName, listener);
            }else{
                listener.onSuccess();
            }
        }
    }

    public enum DIALOG_TYPE{
        POST("congratulations_post", R.string.congratulations_post, R.string.congratulations_text_change, true),
        SHARE("congratulations_share", R.string.congratulations_share, R.string.congratulations_text_change, true),
        LIKE("congratulations_like", R.string.congratulations_like, R.string.congratulations_text_change, true),
        LEVEL("congratulations_level", R.string.congratulations_level, R.string.congratulations_level_change, false),
        LOGIN_PER_DAY("congratulations_login_per_day", R.string.congratulations_login_per_day, R.string.congratulations_text_change, false),
        LOGIN_PER_WEEK("congratulations_login_per_week", R.string.congratulations_login_per_week, R.string.congratulations_text_change, false);




        /**
         * sharedId is the key of the stored flag and textId the message template. change is the
         * resource whose text is replaced by the point name, and showOnce decides whether the
         * stored flag blocks later showings.
         */
        DIALOG_TYPE(String sharedId,int textId, int change, Boolean showOnce) {
            mSharedId = sharedId;
            mTextId = textId;
            mChange = change;
            mShowOnce = showOnce;
        }
        String mSharedId;
        int mTextId;
        int mChange;
        Boolean mShowOnce;
        public String getSharedId(){
            return mSharedId;
        }
        public String getTextId(Context context, String change){
            // Replaces every occurrence of the change string in the template with the given name.
            // For example, template "Level X reached" with change string "X" and name "5" gives
            // "Level 5 reached".
            return context.getString(mTextId).replace(context.getString(mChange), change);
        }
        public boolean canShow(AppActivity activity){
            // False only when the flag is stored as true and the type is show-once. So LEVEL and
            // both login types always show, while POST, SHARE and LIKE stop showing once their
            // flag is stored.
            return !(activity.getSharedBoolean(getSharedId(), false) && mShowOnce);
        }
    }
}
