package com.dalmeria.studio;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import org.apache.http.conn.ConnectTimeoutException;

import java.net.SocketTimeoutException;

/**
 * Background job that usually talks to the network, wrapped around an AsyncTask.
 * onPreExecute runs on the thread that calls execute, doInBackground on a worker,
 * then exactly one of onSuccess, onCancelled, onError_NetworkTimeout or onError_Other
 * on the main thread, unless the activity that started it is finishing by then (for example
 * logged out by a 401). Without a network connection only onError_NoNetwork runs.
 *
 * @param <RESULT> what doInBackground returns
 */
public abstract class RemoteAsyncTask<RESULT> {

	/* The underlying task, created by execute */
	private AsyncTask<Void, Void, RESULT> mTask = null;

	/* Dialog dismissed when the task finishes, may be null */
	private ProgressDialog mProgressDialog = null;

	/* Set when the timeout cancelled the task */
	private boolean mTimedOut = false;

	/* Set once one of the final callbacks has run */
	private boolean mFinished = false;

	/* The context that started the task */
	private Context mContext = null;

	/* Exception thrown by doInBackground */
	private Exception mException = null;

	/**
	 * Starts the task.
	 *
	 * @param context        The current context, used for the network check
	 * @param timeoutSeconds Seconds after which the task is cancelled and
	 *                       onError_NetworkTimeout runs; null for no limit
	 */
	public void execute(Context context, Integer timeoutSeconds) {
		mContext = context;
		if (requiresNetworkConnection() && !Global.hasNetworkConnection(context)) {
			onError_NoNetwork();
			return;
		}

		mTask = new AsyncTask<Void, Void, RESULT>() {
			@Override
			protected void onPreExecute() {
				RemoteAsyncTask.this.onPreExecute();
			}

			@Override
			protected RESULT doInBackground(Void... params) {
				try {
					return RemoteAsyncTask.this.doInBackground();
				} catch (Exception e) {
					mException = e;
					return null;
				}
			}

			@Override
			protected void onPostExecute(RESULT result) {
				if (mException == null) {
					finish(result, false);
				} else {
					finish(null, mException instanceof SocketTimeoutException || mException instanceof ConnectTimeoutException);
				}
			}

			@Override
			protected void onCancelled(RESULT result) {
				finish(null, mTimedOut);
			}
		};

		if (timeoutSeconds != null) {
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!mFinished && !mTask.isCancelled()) {
						mTimedOut = true;
						mTask.cancel(true);
					}
				}
			}, timeoutSeconds * 1000L);
		}

		// Network jobs run side by side, not one after another
		mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Dismisses the dialog and runs the one callback that ends the task.
	 *
	 * @param result  The result of doInBackground
	 * @param timeout Whether the task ended by a network timeout
	 */
	private void finish(RESULT result, boolean timeout) {
		if (mFinished) {
			return;
		}
		mFinished = true;
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		if (mContext instanceof Activity && ((Activity) mContext).isFinishing()) {
			return;
		}
		if (timeout) {
			onError_NetworkTimeout();
		} else if (mTask.isCancelled()) {
			onCancelled();
		} else if (mException != null) {
			onError_Other(mException);
		} else {
			onSuccess(result);
		}
	}

	/**
	 * Returns the underlying task, null before execute or when no network was found.
	 *
	 * @return android.os.AsyncTask
	 */
	public AsyncTask<Void, Void, RESULT> getTask() {
		return mTask;
	}

	/**
	 * Keeps a dialog to dismiss when the task finishes.
	 *
	 * @param dialog The dialog, may be null
	 */
	public void setProgressDialog(ProgressDialog dialog) {
		mProgressDialog = dialog;
	}

	/**
	 * Cancels the underlying task; onCancelled follows.
	 *
	 * @param mayInterruptIfRunning Whether the worker thread is interrupted
	 * @return false when the task could not be cancelled
	 */
	public boolean cancel(boolean mayInterruptIfRunning) {
		return mTask != null && mTask.cancel(mayInterruptIfRunning);
	}

	/* Override to run a job that needs no network connection */
	protected boolean requiresNetworkConnection() {
		return true;
	}

	/* Override */
	protected void onPreExecute() { }

	/* Runs on a worker thread */
	protected abstract RESULT doInBackground() throws Exception;

	protected abstract void onSuccess(RESULT result);

	protected abstract void onCancelled();

	protected abstract void onError_NoNetwork();

	protected abstract void onError_NetworkTimeout();

	protected abstract void onError_Other(Exception e);
}
