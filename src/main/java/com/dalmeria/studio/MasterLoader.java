package com.dalmeria.studio;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Uses a template to display a loader for long-running,
 * background operations, with a preloader view and an error view.
 */
public abstract class MasterLoader<RESULT> {

  /* The Asynchronous task, used to get data */
  RemoteAsyncTask<RESULT> mTask = null;

  /* The loading layout. Can contain errors, preloader, custom. */
  private View mLayout = null;

  /* Set to false and the preloader will not be shown
   * Useful when attaching the loader to specific views */
  public Boolean mShowPreloader = true;

  /* Timeout duration */
  private final int mTimeout;

  /**
   * A null definition makes a cancelled task finish the activity; the default getters then throw.
   */
  private final LayoutDefinition mLayoutDefinition;

  /* The preloader view inside the loading layout */
  View mPreloaderWrapper;

  /**
   * Constructor
   *
   * @param context  The current context
   * @param timeout  How long to wait before bailing out.
   * @param execute  Whether to execute immediately or not
   */
  public MasterLoader(DalmeriaActivity context, int timeout, boolean execute) {
    // defineLayout and useFullLayout run here, before subclass fields are initialized, so
    // overrides must not depend on them.
    mTimeout = timeout;
    // Must be set before buildPreloader, whose getters read it.
    mLayoutDefinition = defineLayout();
    if (useFullLayout()) {
      buildPreloader(context);
    }
    // With execute false, the caller starts the task later through execute().
    if (execute) {
      execute(context);
    }
  }

  public MasterLoader(DalmeriaActivity context, int timeout) {
    this(context, timeout, true);
  }

  /**
   * Creates and starts the loading task.
   *
   * @param context The current context
   */
  public void execute(DalmeriaActivity context) {
    // Each call creates a new task and replaces mTask without cancelling the previous one.
    getTask(context).execute(context, mTimeout);
  }

  /**
   * Shows a network error
   *
   * @param context The current context
   * @param e       The error
   */
  protected void showNetworkError(Context context, Exception e) {
    // Without the full layout, errors go through showQuickErrorMessage instead of the error views.
    if (!useFullLayout()) {
      showQuickErrorMessage(context, getNetworkErrorMessage());
    } else {
      getErrorTextView().setText(getNetworkErrorMessage());
      getErrorImageView().setImageResource(getNetworkErrorIcon());
      getErrorWrapper().setVisibility(View.VISIBLE);
      getPreloaderWrapper().setVisibility(View.GONE);
    }
  }

  /**
   * Shows a no network error
   *
   * @param context The current context
   */
  protected void showNoNetwork(Context context) {
    if (!useFullLayout()) {
      showQuickErrorMessage(context, getNoNetworkMessage());
    } else {
      getErrorTextView().setText(getNoNetworkMessage());
      getErrorImageView().setImageResource(getNoNetworkIcon());
      getErrorWrapper().setVisibility(View.VISIBLE);
      getPreloaderWrapper().setVisibility(View.GONE);
    }
  }

  /**
   * Shows a network timeout error
   *
   * @param context The current context
   */
  protected void showNetworkTimeout(Context context) {
    if (!useFullLayout()) {
      showQuickErrorMessage(context, getNetworkTimeoutMessage());
    } else {
      getErrorTextView().setText(getNetworkTimeoutMessage());
      getErrorImageView().setImageResource(getNetworkTimeoutIcon());
      getErrorWrapper().setVisibility(View.VISIBLE);
      getPreloaderWrapper().setVisibility(View.GONE);
    }
  }

  /**
   * Shows our preloader
   *
   * @param context The current context
   */
  protected void showPreloader(Context context) {
    if (!useFullLayout()) {
      showQuickErrorMessage(context, getLoadingMessage());
    } else {
      getErrorWrapper().setVisibility(View.GONE);
      getPreloaderWrapper().setVisibility(View.VISIBLE);
      onPreloaderShown(getPreloaderWrapper());
    }
  }

  /**
   * Hides whatever is currently showing.
   *
   * @param context The current context
   */
  protected void hide(DalmeriaActivity context) {
    if (useFullLayout()) {
      // The error view fades out while the preloader is hidden at once.
      context.animateOut(getErrorWrapper(), android.R.anim.fade_out);
      getPreloaderWrapper().setVisibility(View.GONE);
      onPreloaderHidden(getPreloaderWrapper());
    }
  }

  /**
   * Creates the task which forwards its callbacks to this loader.
   *
   * @param context The current context
   * @return The created task
   */
  private RemoteAsyncTask<RESULT> getTask(final DalmeriaActivity context) {
    mTask = new RemoteAsyncTask<RESULT>() {

      @Override
      protected void onPreExecute() {
        // The preloader appears only when onPreExecute returns false and mShowPreloader is true.
        // Without the full layout, a cancelable dialog is shown instead.
        if (!MasterLoader.this.onPreExecute() && mShowPreloader) {
          if (!useFullLayout()) {
            setProgressDialog(context.showCancelableDialog(getTask(), context.getString(getLoadingMessage())));
          } else {
            showPreloader(context);
          }
        }
      }

      @Override
      protected RESULT doInBackground() throws Exception {
        return MasterLoader.this.doInBackground();
      }

      @Override
      protected void onSuccess(RESULT result) {
        hide(context);
        // Cleared before onSuccess, so a task started from onSuccess keeps its mTask reference.
        MasterLoader.this.mTask = null;
        MasterLoader.this.onSuccess(result);
      }

      @Override
      protected void onCancelled() {
        MasterLoader.this.mTask = null;
        /* If no layout definition provided, close the activity */
        if (mLayoutDefinition == null) {
          // Only when no layout is defined; otherwise the loader just drops the task.
          context.finish();
        }
      }

      @Override
      protected void onError_NoNetwork() {
        showNoNetwork(context);
        MasterLoader.this.mTask = null;
      }

      @Override
      protected void onError_NetworkTimeout() {
        showNetworkTimeout(context);
        MasterLoader.this.mTask = null;
      }

      @Override
      protected void onError_Other(Exception e) {
        showNetworkError(context, e);
        MasterLoader.this.mTask = null;
      }

      @Override
      protected boolean requiresNetworkConnection() {
        return MasterLoader.this.requiresNetworkConnection();
      }
    };
    return mTask;
  }

  /**
   * Returns a true/false value indicating whether
   * this data loader requires internet connectivity to run
   *
   * @return boolean
   */
  protected boolean requiresNetworkConnection() {
    return true;
  }

  /**
   * Inflates the loading layout into the target layout, unless it already exists,
   * and shows the preloader.
   *
   * @param context The current context
   * @return android.view.View
   */
  private View buildPreloader(DalmeriaActivity context) {
    final ViewGroup wrapper = getTargetLayout();
    // hasPreloader lets a subclass hand back an existing loading layout; the layout is inflated
    // only when it returns null.
    if ((mLayout = hasPreloader(mLayout)) == null) {
      mLayout = context.inflate(getLayout(), wrapper);
      hasPreloader(mLayout);
    }
    // The error wrapper result is discarded; getPreloaderWrapper caches the preloader view for
    // later calls.
    getErrorWrapper();
    getPreloaderWrapper();
    showPreloader(context);
    return mLayout;
  }

  /* Override to return an existing loading layout; returns the given layout by default */
  public View hasPreloader(View layout) {
    return layout;
  }

  /* Returns the loading layout */
  public View getPreoaderLayout() {
    return mLayout;
  }

  /**
   * Cancels the running task
   */
  public void cancel() {
    // cancel(false) does not interrupt work already running, and mTask is cleared either way.
    if (mTask != null && mTask.getTask() != null && !mTask.getTask().isCancelled()) {
      mTask.cancel(false);
    }
    mTask = null;
  }

  /* Override */
  public void onPreloaderHidden(View preloaderWrapper) { }

  /* Override */
  public void onPreloaderShown(View preloaderWrapper) { }

  /**
   * Called before the task runs. The preloader is shown only if this returns false.
   *
   * @return true to skip showing the preloader
   */
  public abstract boolean onPreExecute();

  /**
   * Loads the result in background.
   *
   * @return The loaded result
   */
  public abstract RESULT doInBackground() throws Exception;

  /* Override */
  public abstract void onSuccess(RESULT result);

  /**
   * Shows an error message when the full layout is not used.
   *
   * @param context The current context
   * @param message Message string resource
   */
  protected abstract void showQuickErrorMessage(Context context, int message);

  /**
   * Override to return the proper target layout to attach the preloader to.
   *
   * @return android.view.ViewGroup
   */
  public ViewGroup getTargetLayout() {
    // These getters read mLayoutDefinition, so with a null definition they throw unless
    // overridden.
    return mLayoutDefinition.mTargetLayout;
  }

  /**
   * Gets the loading message. Override to change.
   *
   * @return int
   */
  public int getLoadingMessage() {
    return mLayoutDefinition.mLoadingMessage;
  }

  /**
   * Gets the layout
   *
   * @return int
   */
  public int getLayout() {
    return mLayoutDefinition.mLayout;
  }

  /**
   * Gets the preloader view.
   *
   * @return android.view.View
   */
  public View getPreloaderWrapper() {
    if (mPreloaderWrapper == null) {
      // Cached after the first lookup, unlike the error views, which are looked up on every call.
      mPreloaderWrapper = mLayout.findViewById(mLayoutDefinition.mPreloaderWrapper);
    }
    return mPreloaderWrapper;
  }

  /**
   * Gets the view which holds the error information
   *
   * @return android.view.View
   */
  public View getErrorWrapper() {
    return mLayout.findViewById(mLayoutDefinition.mErrorWrapper);
  }

  /**
   * Gets the error image view
   *
   * @return ImageView
   */
  public ImageView getErrorImageView() {
    return (ImageView)mLayout.findViewById(mLayoutDefinition.mErrorImageView);
  }

  /**
   * The getter method for error text view.
   *
   * @return TextView The view object representing of the TextView.
   */
  public TextView getErrorTextView() {
    return (TextView)mLayout.findViewById(mLayoutDefinition.mErrorTextView);
  }

  /**
   * Gets the no network icon
   *
   * @return int
   */
  public int getNoNetworkIcon() {
    return mLayoutDefinition.mNoNetworkIcon;
  }

  /**
   * Gets the no network message
   *
   * @return int
   */
  public int getNoNetworkMessage() {
    return mLayoutDefinition.mNoNetworkMessage;
  }

  /**
   * Gets the network error icon
   *
   * @return int
   */
  public int getNetworkErrorIcon() {
    return mLayoutDefinition.mNetworkErrorIcon;
  }

  /**
   * Gets the network error message
   *
   * @return int
   */
  public int getNetworkErrorMessage() {
    return mLayoutDefinition.mNetworkErrorMessage;
  }

  /**
   * Gets the network timeout icon
   *
   * @return int
   */
  public int getNetworkTimeoutIcon() {
    return mLayoutDefinition.mNetworkTimeoutIcon;
  }

  /**
   * Gets the network timeout message
   *
   * @return int
   */
  public int getNetworkTimeoutMessage() {
    return mLayoutDefinition.mNetworkTimeoutMessage;
  }

  /**
   * Define the layout for current master loader
   *
   * @return MasterLoader.LayoutDefinition
   */
  protected abstract LayoutDefinition defineLayout();

  /* Choose whether to use full layout or not */
  protected abstract boolean useFullLayout();

  /**
   * Holds the target layout and the resource IDs of the loading layout,
   * its views, icons and messages.
   */
  public class LayoutDefinition {

    /**
     * Non-static inner class, so instances need an enclosing loader, e.g. created inside
     * defineLayout.
     */
    private final ViewGroup mTargetLayout;
    private final int mLoadingMessage;
    private final int mLayout;
    private final int mPreloaderWrapper;
    private final int mErrorWrapper;
    private final int mErrorImageView;
    private final int mErrorTextView;
    private final int mNoNetworkIcon;
    private final int mNoNetworkMessage;
    private final int mNetworkErrorIcon;
    private final int mNetworkErrorMessage;
    private final int mNetworkTimeoutIcon;
    private final int mNetworkTimeoutMessage;

    /**
     * All int values are resource IDs; none of them are checked here.
     */
    public LayoutDefinition(ViewGroup targetLayout, int loadingMessage, int layout, int preloaderWrapper, int errorWrapper, int errorImageView, int errorTextView, int noNetworkIcon, int noNetworkMessage, int networkErrorIcon, int networkErrorMessage, int networkTimeoutIcon, int networkTimeoutMessage) {
      mTargetLayout = targetLayout;
      mLoadingMessage = loadingMessage;
      mLayout = layout;
      mPreloaderWrapper = preloaderWrapper;
      mErrorWrapper = errorWrapper;
      mErrorImageView = errorImageView;
      mErrorTextView = errorTextView;
      mNoNetworkIcon = noNetworkIcon;
      mNoNetworkMessage = noNetworkMessage;
      mNetworkErrorIcon = networkErrorIcon;
      mNetworkErrorMessage = networkErrorMessage;
      mNetworkTimeoutIcon = networkTimeoutIcon;
      mNetworkTimeoutMessage = networkTimeoutMessage;
    }
  }

}
