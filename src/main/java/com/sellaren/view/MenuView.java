/*
 * A right-hand navigation drawer that doubles as the host screen's menu and must live inside an
 * AppActivity. When attached it locks out swipe gestures, lets the header's menu button toggle it,
 * shifts the main content as it slides, and wires the search field and menu entries. Each menu
 * entry defers its action. It closes the drawer through setOnMenuCloseListener, which stores a
 * one-shot listener. onDrawerClosed runs that listener once the drawer has finished closing and
 * then clears it, so the next screen opens only after the drawer is out of the way.
 */
package com.sellaren.view;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.sellaren.AboutActivity;
import com.sellaren.AppActivity;
import com.sellaren.R;
import com.sellaren.SettingsActivity;
import com.sellaren.betting_pool.BettingPoolActivity;
import com.sellaren.billing.BillingActivity;
import com.sellaren.home.HomeActivity;
import com.sellaren.profile.ProfileActivity;
import com.sellaren.profile.User;
import com.sellaren.search.SearchActivity;
import com.sellaren.view.dialogs.DialogLogout;
import com.sellaren.view.dialogs.DialogMain;
import com.sellaren.view.fonted.SellarenSigns;
import com.sellaren.web.PleaseWait;
import com.sellaren.web.Services;
import com.dalmeria.studio.data.Record;

public class MenuView extends DrawerLayout {

    private AppActivity mActivity;
    private EditText mEditSearch;
    /**
     * One-shot action run by onDrawerClosed and then cleared, so a later plain close (for example
     * via back) does not repeat it.
     */
    private OnMenuCloseListener mOnCloseListener;

    private interface OnMenuCloseListener{
        void onClose();
    }

    public MenuView(Context context) {
        this(context, null);
    }

    public MenuView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MenuView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The layout editor has no AppActivity behind the context, so the cast and lookups below
        // would fail in preview.
        if (isInEditMode()) return;

        // Locked closed only blocks user swipes; openDrawer/closeDrawer from the menu button below
        // still work.
        setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        setScrimColor(getResources().getColor(android.R.color.transparent));

        // Cast requires the view to be inflated in an AppActivity; every later step reaches the
        // activity through this field.
        mActivity = (AppActivity) getContext();
        if(mActivity.getHeaderControllor() != null) {
            mActivity.getHeaderControllor().setMenuAction(new OnClickListener() {

                @Override
                public void onClick(View menuButton) {
                    if(MenuView.this.isDrawerOpen(Gravity.RIGHT)) MenuView.this.closeDrawer(Gravity.RIGHT);
                    else MenuView.this.openDrawer(Gravity.RIGHT);
                }
            });
        }
        mEditSearch = (EditText) mActivity.findViewById(R.id.edit_menu_search);

        // The main content slides along with the drawer
        final View mainView = mActivity.findViewById(R.id.content_frame);
        setDrawerListener(new DrawerListener() {

            @Override
            public void onDrawerStateChanged(int arg0) {
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // Negative because the drawer comes from the right. For a 600 px drawer at offset
                // 0.5 the content moves 300 px left, and at offset 1 it moves the full 600 px.
                mainView.setTranslationX(-slideOffset * drawerView.getWidth());
                // Keeps the drawer drawn above the translated content while it slides.
                bringChildToFront(drawerView);
                requestLayout();
                // Feeds the same 0 to 1 offset to the header's menu button on every frame so it
                // follows the drawer's position.
                mActivity.getHeaderControllor().getMenuButton().toggle(slideOffset);
            }

            @Override
            public void onDrawerOpened(View arg0) {
            }

            @Override
            public void onDrawerClosed(View v) {
                // Runs the deferred action and drops it, so each menu tap fires its action once,
                // on the first close after the tap.
                if(mOnCloseListener != null){
                    mOnCloseListener.onClose();
                    mOnCloseListener = null;
                }
            }
        });

        final View btnSearch = findViewById(R.id.btn_menu_search);
        btnSearch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String editText = mEditSearch.getText().toString();
                // Empty text and text under three characters only show a toast: "ab" is rejected
                // as short, while "abc" opens SearchActivity with the text.
                if(editText.isEmpty())
                    mActivity.showToast(R.string.Search_field_empty);
                else if(editText.length() < 3)
                    mActivity.showToast(R.string.Search_field_short);
                else mActivity.triggerActivity(SearchActivity.class, editText);
            }
        });

        mEditSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // The keyboard's search key goes through the button so both paths share the same
                // checks; other editor actions return false and keep their default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    btnSearch.performClick();
                    handled = true;
                }
                return handled;
            }
        });

        TextView btnProfile = (TextView) findViewById(R.id.btn_menu_profile);
        setTextWithSign(btnProfile, SellarenSigns.SIGN_MENU_PROFILE);
        btnProfile.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Closes the drawer and queues the screen change for onDrawerClosed instead of
                // starting it here; the five entries below follow the same pattern with their own
                // target.
                setOnMenuCloseListener(new OnMenuCloseListener() {

                    @Override
                    public void onClose() {
                        mActivity.triggerActivity(ProfileActivity.class);
                    }
                });
            }
        });

        TextView btnHome = (TextView) findViewById(R.id.btn_menu_home);
        setTextWithSign(btnHome, SellarenSigns.SIGN_MENU_HOME);
        btnHome.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setOnMenuCloseListener(new OnMenuCloseListener() {

                    @Override
                    public void onClose() {
                        mActivity.triggerActivityAsFirst(HomeActivity.class);
                    }
                });
            }
        });

        TextView btnBetting = (TextView) findViewById(R.id.btn_menu_betting_poll);
        setTextWithSign(btnBetting, SellarenSigns.SIGN_MENU_BETTING_POOL);
        btnBetting.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setOnMenuCloseListener(new OnMenuCloseListener() {

                    @Override
                    public void onClose() {
                        mActivity.triggerActivity(BettingPoolActivity.class);
                    }
                });
            }
        });

        TextView btnBilling = (TextView) findViewById(R.id.btn_menu_billing);
        setTextWithSign(btnBilling, SellarenSigns.SIGN_MENU_BILLING);
        btnBilling.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setOnMenuCloseListener(new OnMenuCloseListener() {

                    @Override
                    public void onClose() {
                        mActivity.triggerActivity(BillingActivity.class);
                    }
                });
            }
        });

        TextView btnSettings = (TextView) findViewById(R.id.btn_menu_settings);
        setTextWithSign(btnSettings, SellarenSigns.SIGN_MENU_SETTINGS);
        btnSettings.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setOnMenuCloseListener(new OnMenuCloseListener() {

                    @Override
                    public void onClose() {
                        mActivity.triggerActivity(SettingsActivity.class);
                    }
                });
            }
        });

        TextView btnAbout = (TextView) findViewById(R.id.btn_menu_about);
        setTextWithSign(btnAbout, SellarenSigns.SIGN_MENU_ABOUT);
        btnAbout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setOnMenuCloseListener(new OnMenuCloseListener() {

                    @Override
                    public void onClose() {
                        mActivity.triggerActivity(AboutActivity.class);
                    }
                });
            }
        });

        final TextView txtLogout = (TextView) findViewById(R.id.btn_menu_logout);
        // The nickname is appended before setTextWithSign, which reads the label's current text,
        // so it ends up beside the sign.
        txtLogout.append(" ( "+User.getNickName(getContext())+" ) ");
        setTextWithSign(txtLogout, SellarenSigns.SIGN_MENU_LOGOUT);
        txtLogout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Without a connection the tap does nothing here: no listener is set and the
                // drawer stays open.
                if(mActivity.checkNetworkConnection()) setOnMenuCloseListener(new OnMenuCloseListener() {

                    @Override
                    public void onClose() {
                        new DialogLogout(mActivity, new DialogMain.OnActionListener() {

                            @Override
                            public void onSuccess(final Object... result) {
                                new PleaseWait<Record>(mActivity){

                                    @Override
                                    public Record doInBackground() throws Exception{
                                        Record record;
                                        try{
                                            // The first value the dialog passes back decides
                                            // whether to log out of all sessions (FROM_ALL) or
                                            // only this one.
                                            record = Services.logout(MenuView.this.getContext(), result[0] == DialogLogout.LOGOUT.FROM_ALL);
                                        } catch (Exception e){
                                            // Any failure becomes a record with success false and
                                            // a network-error message, so onSuccess always gets a
                                            // record to show.
                                            e.printStackTrace();
                                            record = new Record("success", false, "message", MenuView.this.getResources().getString(R.string.network_error_occurred));
                                        }
                                        return record;
                                    }

                                    @Override
                                    public void onSuccess(Record record) {
                                        MenuView.this.mActivity.showToast(record.get("message"));
                                        // Local logout happens only when the service reports
                                        // success; otherwise the user just sees the message.
                                        if (record.getBool("success")) User.logout(MenuView.this.mActivity);
                                    }
                                };
                            }

                            @Override
                            public void onError() {
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Enlarges the first sign.length() characters of the sign span by 1.2×. It then sets the label
     * to the sign combined with the label's existing text, separated by three spaces.
     */
    private void setTextWithSign(TextView view, String sign){
        SpannableString span = SellarenSigns.getSign(getContext(), sign);
        span.setSpan(new RelativeSizeSpan(1.2f), 0, sign.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        view.setText(SellarenSigns.appendSignToText(getContext(), span, "   ", view.getText().toString()));
    }

    /**
     * Returns true only when it closed an open drawer, so the caller handles back itself in every
     * other case.
     */
    public boolean onBackPressed() {
        boolean isBackPressedHandled = false;
        if(isDrawerOpen(Gravity.RIGHT)){
            closeDrawer(Gravity.RIGHT);
            isBackPressedHandled = true;
        }
        return isBackPressedHandled;
    }

    public void setOnMenuCloseListener(OnMenuCloseListener listener){
        // Closes first and then stores the listener; the close callback comes after the animation,
        // by which time the listener is in place.
        onBackPressed();
        mOnCloseListener = listener;
    }
}
