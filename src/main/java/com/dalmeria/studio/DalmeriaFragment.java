package com.dalmeria.studio;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sellaren.change.ChangesHandler;
import com.dalmeria.studio.data.ImageRecord;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Fragment、可以设置、获取外部提交数据
 *
 * <p>Dalmeria fragment class for a single application screen. Data passed with
 * {@link #setData} is stored in the fragment arguments and delivered in {@link #onCreate}
 * to a public {@code getData} method whose parameter types match the passed values.</p>
 *
 * <p>Override {@link #onFirstResume()} to set up your {@link android.view.View}. It is called
 * on the first resume, and again after the fragment was destroyed and recreated, or whenever
 * {@link #useFirstResume()} says so.</p>
 */
public class DalmeriaFragment<ACTIVITY extends DalmeriaActivity> extends Fragment {

  /* Key of the argument values in the arguments bundle. */
  private static final String ARGUMENTS_BUNDLE = "__arguments";

  /* Key of the argument types in the arguments bundle. */
  private static final String ARGUMENTS_TYPES = "__argument_types";

  /* Name of the method receiving the arguments, looked up by reflection. */
  private static final String GET_DATA_METHOD = "getData";

  /* The arguments (or the saved state) the fragment was created with */
  private Bundle mSavedInstanceState;

  /* Check whether it is first resume (or after the fragment was destroyed) */
  private boolean mFirst = true;

  /* The last view returned by onCreateView */
  View mView;

  /* Check whether the fragment is already destroyed. */
  private boolean mDestroyed = false;

  @Override
  public void onStart() {
    super.onStart();
  }

  /**
   * Calls {@link #onFirstResume()} on the first resume, or when {@link #useFirstResume()}
   * returns true.
   */
  @Override
  public void onResume() {
    super.onResume();
    // After the first resume this defers to useFirstResume(). The default returns mFirst, which is
    // false by then, so only the first resume and the first one after onDestroy run onFirstResume.
    mFirst = !mFirst ? useFirstResume() : mFirst;
    if (mFirst) {
      // Cleared before the callback, so the next resume asks useFirstResume() again instead of
      // repeating by default.
      mFirst = false;
      /* Without a view the fragment is popped from the back stack */
      if (getView() == null) {
        finish();
        return;
      }
      onFirstResume();
    }
  }

  /**
   * If you need to use different criteria to determine whether you should use
   * onFirstResume() override this method to perform business logic
   *
   * @return true if onFirstResume should be called on this resume
   */
  protected boolean useFirstResume() {
    return mFirst;
  }

  /**
   * Marks the fragment as destroyed and resets the first resume flag.
   */
  @Override
  public void onDestroy() {
    super.onDestroy();
    mDestroyed = true;
    mFirst = true;
  }

  /**
   * Keeps the created view in {@link com.dalmeria.studio.DalmeriaFragment#mView}, so that
   * {@link #getView()} and {@link com.dalmeria.studio.DalmeriaFragment#findViewById(int)}
   * can still use it when the super view is not available.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Only views produced through this method are kept. A subclass that builds its view without
    // calling super leaves mView null, and the getView fallback then has nothing to return.
    return mView = super.onCreateView(inflater, container, savedInstanceState);
  }

  /**
   * Return the fragment view, or the last View captured by onCreateView method.
   *
   * @return The fragment view
   */
  @Override
  public View getView() {
    View view = super.getView();
    if (view == null) {
      // super.getView() is null once the view is destroyed; the kept view lets findViewById keep
      // working then.
      view = mView;
    }
    return view;
  }

  /**
   * Get the activity to which this fragment is attached, cast to the
   * {@link DalmeriaActivity} subclass given as type parameter.
   *
   * @return Converted activity(ACTIVITY type)
   */
  public ACTIVITY getAppActivity() {
    // The cast is unchecked. An activity that is not an DalmeriaActivity fails here, while a
    // different DalmeriaActivity subclass fails only where the caller uses it. Returns null while
    // detached.
    return (ACTIVITY) getActivity();
  }

  /**
   * Set data arguments for this fragment. The values are stored in the fragment arguments
   * and passed in {@link #onCreate} to the public {@code getData} method whose parameter types
   * match the types of the values, in the same order.
   *
   * <p>Supported types: String, Integer, Double, Float, Long, Boolean, Record, RecordSet,
   * ImageRecord. The {@code getData} parameters must use these wrapper types (Integer != int).
   * If a value of another type is passed, the error is printed and no arguments are set.</p>
   *
   * @param data The argument values
   * @return DalmeriaFragment subclass (this)
   */
  public final DalmeriaFragment<ACTIVITY> setData(Object... data) {
    ArrayList<Object> arguments = new ArrayList<Object>();
    ArrayList<Class<?>> argTypes = new ArrayList<Class<?>>();
    // The first unsupported value ends the call before setArguments, so any earlier arguments stay
    // as they were.
    for (int i = 0; i < data.length; i++) {
      Object o = data[i];
      Class<?> type = null;
      // The recorded type is the listed class, not the runtime class, so any Record subclass is
      // looked up as a Record parameter.
      if (o instanceof String) {
        type = String.class;
      } else if (o instanceof Integer) {
        type = Integer.class;
      } else if (o instanceof Double) {
        type = Double.class;
      } else if (o instanceof Float) {
        type = Float.class;
      } else if (o instanceof Long) {
        type = Long.class;
      } else if (o instanceof Boolean) {
        type = Boolean.class;
      } else if (o instanceof Record) {
        type = Record.class;
      } else if (o instanceof RecordSet) {
        type = RecordSet.class;
      } else if (o instanceof ImageRecord) {
        type = ImageRecord.class;
      } else {
        try {
          throw new IOException("Arugment type not supported: " + (o == null ? null : o.getClass().getName()));
        } catch (IOException e) {
          e.printStackTrace();
          return this;
        }
      }
      arguments.add(o);
      argTypes.add(type);
    }
    Bundle arg = new Bundle();
    // Types are stored apart from the values because getMethod needs the declared parameter
    // classes.
    arg.putSerializable(ARGUMENTS_TYPES, argTypes);
    // Kept as an Object[] so it can be spread directly into Method.invoke.
    arg.putSerializable(ARGUMENTS_BUNDLE, arguments.toArray());
    // setArguments rejects a fragment that is already active, so setData must be called before the
    // fragment is added.
    super.setArguments(arg);
    return this;
  }

  /**
   * Registers this fragment with the owner activity when it is attached.
   *
   * @param activity Activity to be attached to
   */
  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // Paired with removeFragment in onDetach; both need an DalmeriaActivity host.
    getAppActivity().addFragment(this);
  }

  /**
   * Removes this fragment from the owner activity when it is detached.
   */
  @Override
  public void onDetach() {
    super.onDetach();
    getAppActivity().removeFragment(this);
  }

  /**
   * Saves the arguments (or the saved instance state) in {@link this#mSavedInstanceState}
   * and passes the values set by {@link this#setData} to the matching {@code getData} method.
   *
   * @param savedInstanceState Saved bundle state
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Arguments win over saved state. Since onSaveInstanceState copies the arguments into the
    // state, both carry the same keys.
    mSavedInstanceState = getArguments() != null ? getArguments() : savedInstanceState;
    // Without setData no getData overload is called, not even the no-argument one.
    if (mSavedInstanceState == null || mSavedInstanceState.getSerializable(ARGUMENTS_TYPES) == null) {
      return;
    }
    try {
      // Example: setData("a", 5) looks up public getData(String, Integer); a getData(String, int)
      // is not found.
      Method getData = getClass().getMethod(GET_DATA_METHOD, ((ArrayList<Class<?>>) mSavedInstanceState.getSerializable(ARGUMENTS_TYPES)).toArray(new Class<?>[0]));
      getData.invoke(this, (Object[]) mSavedInstanceState.getSerializable(ARGUMENTS_BUNDLE));
    } catch (Exception e) {
      boolean found = false;
      for (Method m : getClass().getMethods()) {
        // Matches the name only, to tell a missing method apart from one with the wrong
        // parameters.
        found = m.getName().equals(GET_DATA_METHOD);
        if (found) {
          break;
        }
      }
      try {
        if (!found) {
          Log.e("DalmeriaActivity", "Method " + this.getClass().getName() + "::" + GET_DATA_METHOD + " does not exist!");
        } else {
          Log.e("DalmeriaActivity", "Method  " + this.getClass().getName() + "::" + GET_DATA_METHOD + " does exist, but cannot be invoked.");
          Log.e("DalmeriaActivity", "Supplied arguments: " + mSavedInstanceState.getSerializable(ARGUMENTS_BUNDLE).toString() + ", make sure they are correct. NOTE: Integer != int");
        }
      } catch (Exception e2) {
        e2.printStackTrace();
      }
      e.printStackTrace();
    }
  }

  /**
   * Save my arguments to the instance state bundle.
   *
   * @param outState The passed from framework output state
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    if (outState != null && mSavedInstanceState != null) {
      // Copied before super so the arguments survive recreation even if the fragment is rebuilt
      // without them.
      outState.putAll(mSavedInstanceState);
    }
    super.onSaveInstanceState(outState);
  }

  /**
   * Trigger an activity on click event with arbitrary arguments.
   *
   * @param activity  The activity to be triggered
   * @param arguments The arguments to be handled by your activity getData method
   * @return A {@link View.OnClickListener} implementation. Null value cannot be returned.
   */
  public View.OnClickListener triggerActivityOnClick(final Class<? extends DalmeriaActivity> activity, final Object... arguments) {
    return new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The activity is looked up at click time, so the fragment must be attached when the click
        // happens.
        getAppActivity().triggerActivity(activity, arguments);
      }
    };
  }

  /**
   * Triggers an activity within the application through the owner activity.
   *
   * @param activity  Activity to be triggered
   * @param arguments The arguments to be handled by the activity
   */
  public void triggerActivity(Class<? extends DalmeriaActivity> activity, Object... arguments) {
    getAppActivity().triggerActivity(activity, arguments);
  }

  /**
   * Close the current fragment by popping the back stack, if a fragment manager is available.
   */
  protected void finish() {
    // The manager is null once the fragment is detached; then nothing is popped.
    if (this.getFragmentManager() != null) {
      this.getFragmentManager().popBackStackImmediate();
    }
  }

  /**
   * Find a view in the fragment view.
   *
   * @param id The resource identifier of the view
   * @return The view by resource identifier
   */
  protected View findViewById(int id) {
    return getView().findViewById(id);
  }

  /**
   * Called to perform configurations and set up {@link android.view.View} in Fragment
   */
  protected void onFirstResume() { }

  /**
   * Check whether the fragment had already been destroyed.
   *
   * @return <b>true</b> if the fragment had already been destroyed. <b>false</b> otherwise.
   */
  public boolean isDestoyed() {
    return mDestroyed;
  }

  /**
   * Receives the data set with {@link #setData}; subclasses declare overloads with matching parameters
   */
  public void getData() { }

  /**
   * Empty by default; subclasses override it to react to changes.
   */
  public void updateChanges(ChangesHandler.CHANGE change, Object... objects) { }

}
