/*
 * Shows a record set as a pick-one list with a live text filter. Picking a row passes that record
 * to the listener and closes the dialog. The base constructor shows the dialog, which inflates the
 * layout, so the list and the filter field already exist when this constructor looks them up. The
 * record given as selected is highlighted by matching "id" values, and 100 ms after construction
 * the list scrolls to it.
 */
package com.sellaren.view.dialogs;

import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.sellaren.AppActivity;
import com.sellaren.R;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.data.RecordSetAdapter;

import java.util.ArrayList;
import java.util.Locale;

public class DialogChoose extends DialogMain {
    /**
     * Record to highlight and scroll to. It may be null; then row backgrounds are left as they are
     * and no scroll happens.
     */
    private Record mSelected;

    public DialogChoose(final AppActivity activity, final RecordSet records, Record selected, String titleKey, String countKey, final int titleId, int titleIds, final DialogMain.OnActionListener listener) {
        this(activity, records, selected, titleKey, countKey, titleId, titleIds, listener, null);
    }

    public DialogChoose(final AppActivity activity, final RecordSet records, Record selected, String titleKey, String countKey, final int titleId, int titleIds, final DialogMain.OnActionListener listener, final AppActivity.CustomPrepareListener customPrepareListener) {
        super(activity, listener);

        mSelected = selected;

        // Called before the adapter is built, with the records, the key and id arguments and the
        // optional per-item hook.
        mActivity.prepareItems(records, titleKey, countKey, titleId, titleIds, customPrepareListener);

        final ListView list = ((ListView) getContentView().findViewById(R.id.list));
        activity.setListDivider(list);

        // Rows use dialog__choose_item. The overrides below decide what a click does, how each row
        // is styled and which rows pass the filter.
        final RecordSetAdapter adapter = new RecordSetAdapter(mActivity, records, R.layout.dialog__choose_item, list) {
            @Override
            public ArrayList<Integer> customItemViews() {
                ArrayList<Integer> items = new ArrayList<>();
                items.add(R.id.img_jersey);
                return items;
            }

            @Override
            public void onClick(Record vo, Integer position, View view, View click) {
                // The chosen record is the only argument to onSuccess, and the dialog closes right
                // after.
                DialogChoose.this.mListener.onSuccess(vo);
                DialogChoose.this.dismiss();
            }

            @Override
            public View each(Record vo, Integer position, View view, View viewParent) {
                if (mSelected != null) {
                    // A row is active when its "id" equals the selected record's "id". Every other
                    // row is set back to the item drawable, not left with its previous background.
                    if (mSelected.get("id").equals(vo.get("id"))) {
                        view.setBackgroundColor(DialogChoose.this.mActivity.getResources().getColor(R.color.bg_item_active));
                    } else {
                        view.setBackgroundResource(R.drawable.item);
                    }
                }
                // The caller's optional hook runs after the highlight is applied, so it can adjust
                // each row last.
                if(customPrepareListener != null) customPrepareListener.eachItemView(vo, view);
                return view;
            }

            @Override
            public Boolean filterConditionSatisfaction(Record record, CharSequence constraint) {
                // Case-insensitive substring test on the "data" field. Both sides are lowercased
                // with the English locale, so the result does not depend on the device locale. For
                // example, data "North Side" passes for the typed text "th s".
                return record.get("data").toLowerCase(Locale.ENGLISH).contains(constraint.toString().toLowerCase(Locale.ENGLISH));
            }
        };

        // Every change in the filter field re-filters this adapter.
        implementFilter( adapter );

        // scroll the list to the selected record once it is laid out
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mSelected != null) {

                    // Linear scan for the first record with the same "id", with its index used as
                    // the list position. A match at index 7 scrolls the list to row 7; with no
                    // match, nothing changes.
                    for (int i = 0; i<records.size();i++) {
                        if (mSelected.get("id").equals(records.get(i).get("id"))) {
                            Log.d("", "i: " + i);
                            list.setSelection(i);
                            return;
                        }
                    }
                }
            }
        }, 100);
    }

    @Override
    public int getLayout() {
        return R.layout.dialog__choose;
    }

    @Override
    public int getHeaderText() {
        // A zero header id makes the base class leave the layout's own header text in place.
        return 0;
    }

    @Override
    public void setContentView(View contentView) {
        super.setContentView(contentView);

    }

    /**
     * Each text change passes the field's whole current text to the adapter, not just the edited
     * part.
     */
    public void implementFilter(final RecordSetAdapter adapter) {
        EditText edit_filter = (EditText) getContentView().findViewById(R.id.edit_filter);
        edit_filter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                adapter.filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }
}
