/*
 * Runs one remote call behind a cancelable please-wait dialog. Constructing an instance starts the
 * task at once with the app's network timeout. The background step calls the subclass's
 * doInBackground and passes its result to onSuccess. No-network and timeout errors become toasts,
 * while cancellation and other errors are silent.
 */
package com.sellaren.web;

import com.sellaren.R;
import com.dalmeria.studio.DalmeriaActivity;
import com.dalmeria.studio.RemoteAsyncTask;

/**
 * Runs a remote task behind a cancelable "Please wait" dialog.
 *
 * @param <RESULT>
 */
public abstract class PleaseWait<RESULT> {

    public PleaseWait(DalmeriaActivity context) {
        // The task starts in this constructor, which runs before any subclass constructor body or
        // field initializer.
        getTask(context).execute(context, context.getResources().getInteger(R.integer._network_timeout));
    }

    private RemoteAsyncTask<RESULT> getTask(final DalmeriaActivity context) {
        return new RemoteAsyncTask<RESULT>() {


            @Override
            protected void onPreExecute() {
                // The unqualified getTask() here resolves to the task's own no-argument method,
                // not PleaseWait.getTask, which takes an argument.
                this.setProgressDialog(context.showCancelableDialog(getTask(), context.getString(R.string.Please_wait)));
            }

            @Override
            protected RESULT doInBackground() throws Exception {
                return PleaseWait.this.doInBackground();
            }

            @Override
            protected void onSuccess(RESULT result) {
                PleaseWait.this.onSuccess(result);
            }

            @Override
            protected void onCancelled() {

            }

            @Override
            protected void onError_Other(Exception e) {
            }


            @Override
            protected void onError_NoNetwork() {
                context.showToast(R.string.network_connection_is_not_available);

            }

            @Override
            protected void onError_NetworkTimeout() {
                context.showToast(R.string.network_error_occurred);

            }
        };
    }

    public abstract RESULT doInBackground() throws Exception;

    public abstract void onSuccess(RESULT result);

}
