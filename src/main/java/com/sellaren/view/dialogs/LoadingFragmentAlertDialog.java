/*
 * Shows a layout in a dialog that stays hidden behind a loading view until background work
 * completes. setArguments must run first: it stores the activity and shows the dialog.
 * onCreateView then inflates the content into a FrameLayout root and moves an AppLoader's
 * preloader view into that root. refresh runs the loader, which calls the subclass's
 * doInBackground and onSuccess, then reveals the content and resizes it via DialogMain.Dimensions.
 */
package com.sellaren.view.dialogs;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sellaren.AppActivity;
import com.sellaren.R;
import com.sellaren.web.AppLoader;
import com.dalmeria.studio.MasterLoader;
import com.dalmeria.studio.data.Record;

public abstract class LoadingFragmentAlertDialog<RESULT> extends android.support.v4.app.DialogFragment {
    private AppActivity mActivity;
    public Record mSelected;

    public OnSelectedItemListener mSelectedItemListener;

    public AppActivity getAppActivity() {
        return mActivity;
    }

    /**
     * Records the activity that onCreateView and the loader use later, then shows the dialog; show
     * commits asynchronously, so setStyle called afterwards still applies before the dialog is
     * built.
     */
    public void setArguments(AppActivity pActivity) {

        mActivity = pActivity;
        this.show(mActivity.getSupportFragmentManager(), "DialogChoose");
        setStyle(DialogFragment.STYLE_NO_FRAME, 0);
    }

    private FrameLayout mPreloaderMain;
    private View mContent;

    public View getMainContainer() {
        return mPreloaderMain;
    }

    public abstract int defineLayout();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater pInflater, @Nullable ViewGroup pContainer, @Nullable Bundle pSavedInstanceState) {

        mPreloaderMain = new FrameLayout(getActivity());
        // Inflating into the FrameLayout returns that FrameLayout, so child 0 is the layout's own
        // root, which is kept as the content view.
        mContent = ((ViewGroup) getActivity().getLayoutInflater().inflate(defineLayout(), mPreloaderMain)).getChildAt(0);

        // Hidden until the loader's onSuccess reveals it.
        mContent.setVisibility(View.INVISIBLE);

        DialogMain.Dimensions(LoadingFragmentAlertDialog.this, mActivity, mContent);

        TextView txtHeader = (TextView) mContent.findViewById(R.id.dialog_header);
        if (txtHeader != null) {
            txtHeader.setText(getHeaderText());
        }

        mLoader = definePreloader();

        // Move the loader's preloader view into the dialog's root container
        mLoader.getPreloaderWrapper().setBackgroundResource(R.color.bg_app);
        View v = mLoader.getPreloaderWrapper();
        ((ViewGroup) v.getParent()).removeView(v);
        mPreloaderMain.addView(v);

        return mPreloaderMain;
    }

    public void checkDimens() {
        DialogMain.Dimensions(LoadingFragmentAlertDialog.this, mActivity, mContent);
    }


    /**
     * Changes the height on the view's existing layout params object, so pV must already have
     * params.
     */
    public void changeHeightToMax(View pV, int pHeight) {
        ViewGroup.LayoutParams lp = pV.getLayoutParams();
        lp.height = pHeight;
    }


    public OnSelectedItemListener getSelectedItemListener() {
        return mSelectedItemListener;
    }

    public LoadingFragmentAlertDialog setOnSelectedItemListener(OnSelectedItemListener pSelectedItemListener) {
        mSelectedItemListener = pSelectedItemListener;
        return this;
    }

    public interface OnSelectedItemListener {
        void onSelect(Record pRecord);

        void onBack();
    }

    private MasterLoader<RESULT> mLoader = null;

    public abstract int getHeaderText();

    /**
     * Valid only after onCreateView has created mLoader.
     */
    public void refresh() {
        mLoader.execute(mActivity);
    }


    public interface TryAgainListener {
        void tryAgain();
    }

    public abstract RESULT doInBackground() throws Exception;

    public abstract void onSuccess(RESULT pResult);

    private AppLoader<RESULT> definePreloader() {
        return new AppLoader<RESULT>(mActivity) {
            @Override
            public View defineWrapper() {
                return LoadingFragmentAlertDialog.this.getView();
            }

            @Override
            public RESULT doInBackground() throws Exception {
                return LoadingFragmentAlertDialog.this.doInBackground();
            }

            @Override
            public void onSuccess(RESULT pResult) {
                LoadingFragmentAlertDialog.this.onSuccess(pResult);
                mContent.setVisibility(View.VISIBLE);
                // Measured again because the subclass may have changed the content's size.
                DialogMain.Dimensions(LoadingFragmentAlertDialog.this, mActivity, mContent);

            }
        };
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        // Exceptions are ignored, including the case where mLoader is null because no view was
        // created.
        try {
            mLoader.cancel();
        } catch (Exception e) {
        }

    }
}
