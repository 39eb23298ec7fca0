/*
 * Base for the app's dialogs: each subclass names its layout and header string, and by default the
 * constructor shows the dialog at once. Showing leads to onCreate, which inflates the layout and
 * calls setContentView, where width, height cap, focus flags, default close buttons and the header
 * are set. Subclasses that override setContentView call super first and then attach their own
 * handlers. Constructors can use getContentView only after the dialog has been shown.
 */
package com.sellaren.view.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.sellaren.AppActivity;
import com.sellaren.R;
import com.dalmeria.studio.data.ImageRecord;

public abstract class DialogMain extends AlertDialog {
	public AppActivity mActivity;
	public OnActionListener mListener;

	public View.OnFocusChangeListener onFocusChangeListener;
	/**
	 * Always this same dialog; the default close handler dismisses through it.
	 */
	public AlertDialog mDialog;
	/**
	 * Null until the dialog is first shown and its layout inflated.
	 */
	private View mContentView;

	public DialogMain(final AppActivity activity) {
		this(activity, null, true);
	}

	public DialogMain(final AppActivity activity, final OnActionListener listener) {
		this(activity, listener, true);
	}

	public DialogMain(final AppActivity activity, final Boolean show) {
		this(activity, null, show);
	}

	/**
	 * The shorter constructors pass true for show. With false, the layout is not inflated and
	 * getContentView stays null until show is called.
	 */
	public DialogMain(final AppActivity activity, final OnActionListener listener, final Boolean show) {
		super(activity);
		mActivity = activity;
		mListener = listener;
		mDialog = this;
		// Runs onCreate and any subclass setContentView override before the subclass constructor
		// body continues. Subclass fields with initializers are assigned only after this returns.
		if(show) show();

		// Assigned after show(), so it is not yet set while setContentView runs from show.
		// Wherever it is attached, gaining focus forces the soft keyboard open.
		onFocusChangeListener = new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
				}
			}
		};
	}

	public View getContentView() {
		return mContentView;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(View.inflate(getContext(), getLayout(), null));
	}

	public static void Dimensions(final Object dialog, final AppActivity activity, final View contentView) {
		// Width is the screen width times the width proportion dimen, set at once. Height can only
		// be capped after measurement, on the first draw.
		int width = (int) (ImageRecord.getScreenWidth(activity) * activity.getFloat(R.dimen._dialog_width_proportion));
		ViewGroup.LayoutParams lp = contentView.getLayoutParams();
		lp.width = width;

		contentView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				contentView.getViewTreeObserver().removeOnPreDrawListener(this);

				// For example, a 1920 px screen with a 0.8 proportion gives 1536. Content
				// measuring 1700 is cut to 1536, while content measuring 1200 is left alone.
				int max_height = (int) (ImageRecord.getScreenHeight(activity) * activity.getFloat(R.dimen._dialog_height_proportion));
				if(max_height < contentView.getMeasuredHeight()){
					// Both this class and LoadingFragmentAlertDialog provide changeHeightToMax.
					// Any other object keeps its measured height.
					if(dialog instanceof DialogMain){
						((DialogMain)dialog).changeHeightToMax(contentView, max_height);
					}else if(dialog instanceof LoadingFragmentAlertDialog){
						((LoadingFragmentAlertDialog)dialog).changeHeightToMax(contentView, max_height);
					}
				}

				// Cancels this draw so the next pass lays out with the capped height.
				return false;
			}
		});
	}

	@Override
	public void setContentView(View contentView) {
		super.setContentView(contentView);
		mContentView = contentView;
		Dimensions(this, mActivity, contentView);

		// lets EditText fields inside the dialog get focus and the soft keyboard
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE|WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

		View btnOK = contentView.findViewById(R.id.btn_ok);
		View btnCancel = contentView.findViewById(R.id.btn_cancel);

		// By default OK and Cancel both dismiss and then call onCancel. Subclasses replace the OK
		// handler after calling super.
		View.OnClickListener close = new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				mDialog.dismiss();
				onCancel();
			}
		};

		if(btnOK != null) btnOK.setOnClickListener(close);
		if(btnCancel != null) btnCancel.setOnClickListener(close);

		TextView txtHeader = (TextView) contentView.findViewById(R.id.dialog_header);
		// A zero header id leaves the layout's own header text unchanged.
		if (txtHeader != null && getHeaderText() != 0) txtHeader.setText(getHeaderText());
	}

	public abstract int getLayout();

	public abstract int getHeaderText();

	/**
	 * Hook run after the default close handler dismisses; empty here.
	 */
	public void onCancel() {
	}

	/**
	 * Only sets the layout params height; it does not request a layout pass itself.
	 */
	public void changeHeightToMax(View contentView, int max_height) {
        ViewGroup.LayoutParams lps = contentView.getLayoutParams();
        lps.height = max_height;
	}

	/**
	 * Callbacks each dialog uses to report results. What onSuccess receives differs per dialog: a
	 * record, a string, a LOGOUT value or nothing.
	 */
	public interface OnActionListener {
		void onSuccess(Object... objects);
		void onError();
	}
}
