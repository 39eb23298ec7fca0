/*
 * Adapts the library's MasterLoader to this app. The one-argument constructor reads the network
 * timeout from an integer resource. defineLayout fills the layout definition with the app's
 * preloader layout, view ids, please-wait text, and error icons and messages. Subclasses supply
 * the wrapper view and the load itself, while the other hooks are fixed or left empty.
 */
package com.sellaren.web;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.sellaren.R;
import com.dalmeria.studio.DalmeriaActivity;
import com.dalmeria.studio.MasterLoader;

public abstract class AppLoader<RESULT> extends MasterLoader<RESULT> {

    public AppLoader(DalmeriaActivity activity) {
        this(activity, activity.getResources().getInteger(R.integer._network_timeout));
    }

    public AppLoader(DalmeriaActivity activity, int timeout) {
        super(activity, timeout);
    }

    @Override
    protected MasterLoader.LayoutDefinition defineLayout() {
        // defineWrapper is called twice here, once for the null check and once for the parent, so
        // both calls need to give the same view. Its parent must be a ViewGroup for the cast to
        // hold, and a null wrapper passes a null host.
        return new MasterLoader.LayoutDefinition(
                defineWrapper() != null ? (ViewGroup)defineWrapper().getParent() : null,
                R.string.Please_wait,
                R.layout.z__preloader,
                R.id.preloader_progress,
                R.id.preloader_error,
                R.id.preloader_icon,
                R.id.preloader_message,

                R.drawable.ic_error,
                R.string.network_connection_is_not_available,

                R.drawable.ic_error,
                R.string.network_error_occurred,

                R.drawable.ic_error,
                R.string.network_error_occurred
        );
    }

    /**
     * View whose parent hosts the preloader, or null when there is none.
     */
    public abstract View defineWrapper();

    @Override
    protected boolean useFullLayout() {
        return true;
    }

    @Override
    protected void showQuickErrorMessage(Context context, int errorMessage) {
        Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onPreloaderShown(View view) {
    }

    @Override
    public void onPreloaderHidden(View view) {
    }

    @Override
    public boolean onPreExecute() {
        return false;
    }
}
