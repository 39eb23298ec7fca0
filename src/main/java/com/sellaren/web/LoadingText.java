/*
 * A text view that shows an animated loading hint while a background fetch runs, then restores its
 * own hint and a drop-down arrow. setHintPart must be called before load, because it captures the
 * activity, the original hint and the loading hint that load relies on. load runs the caller's
 * LoadingInterface on an AsyncTask, while a separate thread cycles the trailing dots for as long
 * as mActive is true. Both onPostExecute and cancelPreviouseLoading clear that flag to stop the
 * thread. After a failed load, clicking the view retries it.
 */
package com.sellaren.web;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;

import com.sellaren.R;
import com.sellaren.view.fonted.TextViewRCRegular;
import com.dalmeria.studio.data.RecordSet;

public class LoadingText extends TextViewRCRegular {

    private Activity mActivity;
    private String mHint;
    private String mHintLoading;
    private String mText;
    private AsyncTask<Void, Void, RecordSet> mTask;
    /**
     * Read by the dot thread and written on the UI thread; the dot thread keeps looping only while
     * it is true.
     */
    private Boolean mActive = false;

    public LoadingText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHintPart(int hintPart) {
        // The view's context must be an Activity, since both this cast and the later runOnUiThread
        // calls depend on it.
        mActivity = (Activity) getContext();
        mHint = getHint().toString();
        mHintLoading = mActivity.getString(R.string.Loading_no_dots) + " " + mActivity.getString(hintPart);

        // The view starts out disabled but clickable, and it becomes enabled only once a load
        // finishes.
        setEnabled(false);
        setClickable(true);
    }

    public void cancelPreviouseLoading() {
        if (mTask != null) {
            // Clearing mTask makes repeated calls do nothing. Because onPostExecute skips
            // cancelled tasks, the loading hint stays in place after a cancel.
            mTask.cancel(true);
            mActive = false;
            mTask = null;
        }
    }

    public void load(final LoadingInterface listener) {
        setEnabled(false);
        setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        mTask = new AsyncTask<Void, Void, RecordSet>() {

            protected void onPreExecute() {
                mActive = true;
                LoadingText.this.setText("");
                LoadingText.this.setHint(mHintLoading + ".");

                // Animates the trailing dots of the hint while loading
                Thread loadingThread = new Thread(new Runnable() {

                    int level = 0;

                    @Override
                    public void run() {
                        while (mActive) {
                            try {
                                Thread.sleep(700);
                                level++;
                                if (mActive) mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // level counts ticks from 1, so at 700 ms the hint shows
                                        // two dots, at 1400 ms three, and at 2100 ms (level 3) one
                                        // again, matching the single dot set before the thread
                                        // starts.
                                        switch (level % 3) {
                                            case 0:
                                                setHint(mHintLoading + ".");
                                                break;
                                            case 1:
                                                setHint(mHintLoading + "..");
                                                break;
                                            case 2:
                                                setHint(mHintLoading + "...");
                                                break;
                                        }
                                    }
                                });

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });

                loadingThread.start();
            }

            @Override
            protected RecordSet doInBackground(Void... prms) {
                RecordSet result = null;
                try {
                    // Any exception from the listener turns into a null result, so a throw and a
                    // null return both end in onError.
                    result = listener.doInBackground();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return result;
            }

            ;

            protected void onPostExecute(RecordSet result) {
                if (!isCancelled()) {
                    mActive = false;
                    LoadingText.this.setHint(mHint);
                    LoadingText.this.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_down_choose_black, 0);

                    // onSuccess and onError run on the UI thread, after the hint and the arrow
                    // have been restored.
                    if (result != null) {
                        setEnabled(true);
                        listener.onSuccess(result);
                    }
                    //error
                    else {
                        setEnabled(true);
                        listener.onError();
                        // The retry reuses the same listener, so each click starts a fresh load
                        // with the same callbacks.
                        LoadingText.this.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                load(listener);
                            }
                        });
                    }
                }
            }

            ;

        };
        mTask.execute();
    }

    public interface LoadingInterface {
        public RecordSet doInBackground() throws Exception;

        public void onSuccess(RecordSet result);

        public void onError();
    }

}
