/*
 * Base activity for the app's screens. It starts other screens by packing typed arguments into
 * intent extras (activityLaunch), and on creation it reads them back and calls the subclass's
 * public getData overload whose parameter classes match exactly. It binds Record data to views:
 * applyRecordOnLayout finds views tagged "+key", caches them in a ViewHolder, and setViewItemValue
 * writes each value according to the widget type. Static flags shared by all instances coordinate
 * the exit prompt (toast on the first back press, exit on a second within 2 s) and the
 * resetApplication unwind. Other helpers cover fragments, saved and validated input fields,
 * animations, the keyboard and picked images.
 */
package com.dalmeria.studio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmeria.studio.data.ImageRecord;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.data.SharedStorage;
import com.dalmeria.studio.data.ViewHolder;
import com.dalmeria.studio.view.FragmentLayout;
import com.dalmeria.studio.view.LockingHorizontalScrollView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@SuppressLint("ClickableViewAccessibility,deprecation")
public abstract class DalmeriaActivity extends FragmentActivity {

	/**
	 * Hook that lets a caller change the launch Intent after the arguments are packed and before
	 * it is started; triggerActivityAsFirst uses it to set task-clearing flags.
	 */
	public interface OnIntentCreatedListener {
		public void onIntentCreated(Intent intent);
	}

	/**
	 * A view bound to a record key carries this prefix in its tag, so key "name" binds to the view
	 * tagged "+name".
	 */
	public static final String TAG_PREFIX = "+";

	private static final String ACTION_PREFIX = "__";
	/**
	 * How many positional arguments were packed; triggerGetDataMethod reads it with default 0 and
	 * makes no reflective call when it is 0.
	 */
	protected static final String ARGUMENT_COUNT = "__argument_count";
	/**
	 * Argument i is stored under this prefix plus its index, e.g. the third argument under
	 * "__argument-2".
	 */
	private static final String ARGUMENT_PREFIX = "__argument-";
	/**
	 * Ordered list of the classes recorded for each argument; these classes, not the runtime
	 * classes, select the getData overload.
	 */
	private static final String ARGUMENT_TYPES = "__argument_types";
	/**
	 * Name of the subclass method that receives the launch arguments through reflection.
	 */
	private static final String GET_DATA_METHOD = "getData";

	public boolean isFirstActivity() {
		return isFirstActivity;
	}

	/**
	 * Each argument is recorded as the first supported type it matches, so getData must declare
	 * boxed types such as Integer, not int. An unsupported argument ends the loop through the
	 * catch: the arguments stored before it stay in the intent, but the type list and count are
	 * never written, so the target activity makes no getData call. A null argument matches no type
	 * and ends the loop the same way.
	 */
	public static Intent activityLaunch(Intent intent, Class<?> activity, Object... arguments) {
		ArrayList<Class<?>> argumentTypeList = new ArrayList<Class<?>>();
		try {
			// add the arguments to the intent extras.
			Class<?> type;
			int argumentsCount = arguments.length;
			for (int i = 0; i < argumentsCount; i++) {
				Object arg = arguments[i];
				if (arg instanceof String) {
					type = String.class;
				} else if (arg instanceof Integer) {
					type = Integer.class;
				} else if (arg instanceof Double) {
					type = Double.class;
				} else if (arg instanceof Float) {
					type = Float.class;
				} else if (arg instanceof Long) {
					type = Long.class;
				} else if (arg instanceof Boolean) {
					type = Boolean.class;
				} else if (arg instanceof Record) {
					type = Record.class;
				} else if (arg instanceof RecordSet) {
					type = RecordSet.class;
				} else if (arg instanceof ArrayList<?>) {
					type = ArrayList.class;
				} else if (arg instanceof ImageRecord) {
					type = ImageRecord.class;
				} else if (arg instanceof Date) {
					type = Date.class;
				} else {
					throw new IOException("Argument type not supported: " + arg.getClass().getName());
				}
				// Written before its type is recorded; the type list and the count below are
				// written only after every argument has passed the checks.
				intent.putExtra(ARGUMENT_PREFIX + i, (Serializable) arg);
				argumentTypeList.add(type);
			}
			// Fully qualified name of the target class; this class never reads it back.
			intent.putExtra("_activity", activity.getName());
			intent.putExtra(ARGUMENT_TYPES, argumentTypeList);
			intent.putExtra(ARGUMENT_COUNT, argumentsCount);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return intent;
	}

	/**
	 * Launch intent, captured in triggerGetDataMethod during onCreate.
	 */
	protected Intent mIntent;

	private static final ArrayList<String> mRevalidateActions = new ArrayList<String>();

	private static boolean mRevalidateAll = false;

	/**
	 * CSS text that setViewItemValue puts in a style element ahead of any HTML it loads into a
	 * WebView; when empty, no style element is added.
	 */
	public String GLOBAL_WEB_VIEW_STYLE = "";

	private static int depthTotal = 0;

	private static int depthToRevalidate = 0;

	/**
	 * Static; onResume sets it to the instance that most recently completed a normal resume.
	 */
	private static DalmeriaActivity mCurrentActivity = null;

	/**
	 * Static; while true, each activity that is not the first finishes on resume, and the first
	 * one clears the flag.
	 */
	protected static boolean resetApplication = false;

	/**
	 * Handler for linkWeb; getAction returns true when it has handled the URL itself, and false to
	 * have the URL opened through an ACTION_VIEW intent.
	 */
	public abstract class WebLink {
		public abstract boolean getAction(WebView view, String url);
	}

	/**
	 * Simple class name; set only when launch arguments are present.
	 */
	protected String mActivity = null;
	protected Object[] mActionArguments = null;
	protected Method mActionMethod = null;
	private int depthCurrent = 0;
	protected boolean mSkipTriggerAction = false;
	/**
	 * True on every resume after the first one since creation, including the resume that follows
	 * onRestart.
	 */
	private boolean mIsResumed = false;
	private boolean mFirstResume = true;
	protected boolean mFinished = false;
	protected String mActionDetails = "";

	/**
	 * Rules added by prepareField, already bound to their views and checked in insertion order.
	 * The list only grows during the activity's life.
	 */
	private final ArrayList<Rule> mValidationRules = new ArrayList<Rule>();

	/**
	 * Optional wrapper layout and the id of the container inside it. When layout is non-null,
	 * setContentView shows the wrapper and inflates the requested screen layout into that
	 * container.
	 */
	protected Integer layout = null;
	protected Integer layoutParent = null;

	/**
	 * Static, so only one activity at a time holds the exit prompt; finish on the holder clears
	 * it.
	 */
	private static boolean confirmExitTextSet = false;

	/**
	 * True for the activity that claimed the exit prompt. It is saved into the intent in onPause
	 * and read back in onResume.
	 */
	private boolean isFirstActivity = false;

	private String confirmExitText = null;

	/**
	 * True during the 2000 ms window after the exit toast; a back press in that window leaves the
	 * screen.
	 */
	private boolean confirmedExit = false;

	/**
	 * Fragments registered through the one-argument addFragment; isLastFragment tests for exactly
	 * one entry.
	 */
	public final ArrayList<DalmeriaFragment<? extends DalmeriaActivity>> mFragmentStack = new ArrayList<DalmeriaFragment<? extends DalmeriaActivity>>();

	/**
	 * Every registered FragmentLayout gets onReady on each resume.
	 */
	public final ArrayList<FragmentLayout> mFragmentLayouts = new ArrayList<FragmentLayout>();

	/**
	 * Returns true when the caller should make a GONE view visible. Null becomes "" and an Integer
	 * is formatted in decimal. CheckBox, DatePicker and the non-empty TextView and WebView cases
	 * report true; other views and unhandled image values report false.
	 */
	@SuppressLint("ClickableViewAccessibility")
	public boolean setViewItemValue(View item, Object value) throws IOException {
		if (item != null) {
			String valueString = "";
			if (value != null) {
				if (value instanceof Integer) {
					valueString = Integer.toString((Integer) value);
				} else {
					valueString = value.toString();
				}
			}
			// CheckBox is itself a TextView, so it has to be tested first. Values other than "0",
			// "false", "1" and "true" leave the box as it is.
			if (item instanceof CheckBox) {
				if (valueString.equals("0") || valueString.equals("false")) {
					((CheckBox) item).setChecked(false);
				} else if (valueString.equals("1") || valueString.equals("true")) {
					((CheckBox) item).setChecked(true);
				}
			} else if (item instanceof TextView) {
				// A Spannable keeps its spans, such as those added by link; any other value shows
				// its string form, and an empty string reports false.
				if (value instanceof Spannable) {
					((TextView) item).setText((Spannable) value);
				} else {
					((TextView) item).setText(valueString);
				}
				return !valueString.equals("");
			} else if (item instanceof WebView) {
				// E.g. style "p{margin:0}" and value "<p>x</p>" load
				// "<style>p{margin:0}</style><p>x</p>".
				if (!GLOBAL_WEB_VIEW_STYLE.equals("")) {
					valueString = "<style>" + GLOBAL_WEB_VIEW_STYLE + "</style>" + valueString;
				}

				((WebView) item).loadDataWithBaseURL("", valueString, "text/html", "UTF-8", "");
				((WebView) item).setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
				((WebView) item).getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
				((WebView) item).getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
				((WebView) item).getSettings().setSupportZoom(false);
				// From Honeycomb on, the background is black with alpha 1 of 255 rather than fully
				// transparent; older versions use Color.TRANSPARENT.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					item.setBackgroundColor(0x01000000);
				} else {
					item.setBackgroundColor(Color.TRANSPARENT);
				}
				// The test runs on the text after the style is added, so with a global style set
				// even a null value reports true.
				return !valueString.equals("");
			} else if (item instanceof DatePicker) {
				// Expects three "-" separated integers, year, month (1-12) and day; updateDate takes
				// the month 0-based. Fewer parts or non-digits throw, and applyRecordOnLayout logs
				// and skips the field.
				String[] values = valueString.split("-", 3);
				((DatePicker) item).updateDate(Integer.parseInt(values[0]), Integer.parseInt(values[1]) - 1, Integer.parseInt(values[2]));
			} else if (item instanceof ImageView) {
				// A Uri is decoded at once on the calling thread. A String goes to RemoteContent
				// with the drawable named "empty", looked up by name at run time, as placeholder.
				// An ImageRecord reports its own result, an Integer is used as a drawable resource
				// id, and a Bitmap is shown directly.
				if (value instanceof Uri) {
					((ImageView) item).setImageBitmap(Media.getBitmap(getContentResolver(), (Uri) value));
					return true;
				} else if (value instanceof String) {
					RemoteContent.readImage(this, (ImageView) item, (String) value, new Integer(getResources().getIdentifier("empty", "drawable", getPackageName())));
					return true;
				} else if (value instanceof ImageRecord) {
					return ((ImageRecord) value).showImage((ImageView) item);
				} else if (value instanceof Integer) {
					((ImageView) item).setImageResource((Integer) value);
					return true;
				} else if (value instanceof Bitmap) {
					((ImageView) item).setImageBitmap((Bitmap) value);
					return true;
				}
				// Raw bytes are decoded on a background thread and shown in onPostExecute on the
				// UI thread. The method reports true at once, before it is known whether the
				// decode works.
				if (value instanceof byte[]) {
					new AsyncTask<Object, Integer, Drawable>() {
						@Override
						public void onPreExecute() {
						}

						@Override
						public Drawable doInBackground(Object... arguments) {
							Drawable drawable = null;
							try {
								byte[] binary = (byte[]) arguments[0];
								Bitmap bitmap = BitmapFactory.decodeByteArray(binary, 0, binary.length);
								// A compiled nine-patch keeps its chunk so it stretches like one;
								// any other image becomes a plain BitmapDrawable. If the decode
								// yields no bitmap, the exception is caught, the drawable stays
								// null and the view is left unchanged.
								byte[] chunk = bitmap.getNinePatchChunk();
								if (NinePatch.isNinePatchChunk(chunk)) {
									drawable = new NinePatchDrawable(getResources(), bitmap, chunk, new Rect(), null);
								} else {
									drawable = new BitmapDrawable(getResources(), bitmap);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							return drawable;
						}

						@Override
						public void onPostExecute(Drawable drawable) {
							if (drawable != null) {
								((ImageView) item).setImageDrawable(drawable);
							}
						}
					}.execute(value);
					return true;
				}
				// Any other value type leaves the ImageView unchanged.
				return false;
			} else {
				return false;
			}
			// Reached by the CheckBox and DatePicker branches only.
			return true;
		}
		return false;
	}

	/**
	 * Binds to the activity's content view.
	 */
	public void applyRecordOnLayout(Record record) {
		applyRecordOnLayout(record, android.R.id.content);
	}

	/**
	 * If the id is not found, the full overload falls back to the window decor view.
	 */
	public void applyRecordOnLayout(Record record, int view) {
		applyRecordOnLayout(record, findViewById(view));
	}

	public void applyRecordOnLayout(Record record, View view) {
		applyRecordOnLayout(record, view, null);
	}

	/**
	 * A nested Record recurses with a dotted prefix: {user: {name: "A"}} binds "user.name" to the
	 * view tagged "+user.name". The ViewHolder cache is checked first; otherwise the view is found
	 * by tag and cached under its key and its id. A filled view that is GONE is shown; this method
	 * never hides a view. When one field fails, it is logged and the remaining fields are still
	 * bound.
	 */
	public void applyRecordOnLayout(Record record, View view, String prefix) {
		if (record == null) {
			return;
		}
		String keyPrefix = (prefix == null ? "" : prefix + ".");
		if (view == null) {
			view = getWindow().getDecorView();
		}
		// May be null; then every key is looked up with a tree search and nothing is cached.
		ViewHolder holder = ViewHolder.getViewHolder(view);
		try {
			for (Map.Entry<String, Object> entry : record.entrySet()) {
				String key = keyPrefix + entry.getKey();
				Object value = entry.getValue();
				try {
					View item;
					if (value instanceof Record) {
						// The recursion searches the same root view, so nested keys need no view
						// of their own.
						applyRecordOnLayout((Record) value, view, key);
					} else if (holder != null && holder.containsKey(key)) {
						item = (View) holder.get(key);
						// The nested if is the whole body of this unbraced if, so visibility
						// changes only when the value filled the view.
						if (setViewItemValue(item, value))
							if (item.getVisibility() == View.GONE) {
								item.setVisibility(View.VISIBLE);
							}
					} else {
						item = view.findViewWithTag(TAG_PREFIX + key);
						if (item != null) {
							if (setViewItemValue(item, value)) {
								if (item.getVisibility() == View.GONE) {
									item.setVisibility(View.VISIBLE);
								}
							}
							if (holder != null) {
								holder.put(key, item);
								// Also cached under the view id, so later lookups by id reach the
								// same view.
								holder.put(item.getId(), item);
							}
						}
					}
				} catch (Exception e) {
					Log.e("DalmeriaActivity", "On field `" + key + "` - " + e.toString() + ": " + e.getMessage());
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Leaving gives up the exit prompt, so another activity can then claim it.
	 */
	@Override
	public void finish() {
		mFinished = true;
		if (confirmExitText != null) {
			confirmExitText = null;
			confirmExitTextSet = false;
		}
		super.finish();
	}

	/**
	 * Takes a string resource id; the text is shown as a short toast before finishing.
	 */
	public void finish(int message) {
		finish(getResources().getString(message));
	}

	protected void finish(String message) {
		if (message != null) {
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		}
		finish();
	}

	/**
	 * Clears the static flag first, so this overload always claims the exit prompt for this
	 * activity, even from another holder.
	 */
	public boolean requestExitConfirmation(int toast) {
		confirmExitTextSet = false;
		return requestExitConfirmation(getString(toast));
	}

	/**
	 * Only a caller that finds the flag clear becomes the first activity and stores the text. A
	 * later caller leaves the flag alone and gets back its own isFirstActivity.
	 */
	public boolean requestExitConfirmation(String toast) {
		if (!confirmExitTextSet) {
			isFirstActivity = true;
			confirmExitText = toast;
			confirmExitTextSet = true;
		}
		return isFirstActivity;
	}

	/**
	 * The prompt applies only when this activity holds exit text and the fragment back stack is
	 * empty. The first press shows the toast and opens a 2000 ms window; a second press inside it
	 * runs the default back handling. Any press that goes to the default handling clears the
	 * window.
	 */
	@Override
	public void onBackPressed() {
		int count = getSupportFragmentManager().getBackStackEntryCount();
		if (confirmExitText != null && !confirmedExit && count == 0) {
			showToast(confirmExitText);
			confirmedExit = true;
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					confirmedExit = false;
				}
			}, 2000);
		} else {
			confirmedExit = false;
			super.onBackPressed();
		}
	}

	protected Animation inflateAnimation(int anim) {
		return AnimationUtils.loadAnimation(this, anim);
	}

	public void onClick(Integer resource, OnClickListener onClickListener) {
		onClick(findViewById(resource), onClickListener);
	}

	public void onClick(View view, OnClickListener onClickListener) {
		if (view != null) {
			view.setOnClickListener(onClickListener);
		}
	}

	protected void onTouch(Integer resource, OnTouchListener onTouchListener) {
		View view = findViewById(resource);
		if (view != null) {
			view.setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return false;
				}
			});
		}
	}

	/**
	 * Subclasses return a style resource id to apply in onCreate; null keeps the manifest theme.
	 */
	protected Integer useTheme() {
		return null;
	}

	/**
	 * getData is invoked before super.onCreate, so it runs before anything the subclass does after
	 * calling super.onCreate.
	 */
	@Override
	public void onCreate(Bundle savedState) {
		LogCat.init(this);
		Global.init(this);
		mFirstResume = true;
		triggerGetDataMethod();
		// ViewServer registration happens only at the absolute debug level, matching the checks in
		// onResume and onDestroy.
		if (LogCat.isDebugValue(LogCat.LEVEL_ABSOLUTE)) {
			ViewServer.get(this).addWindow(this);
		}
		super.onCreate(savedState);
		// useTheme is called twice, once to test and once to apply, so it should return the same
		// value both times.
		if (useTheme() != null) {
			setTheme(useTheme());
		}
	}

	/**
	 * Skipped for the class named Dispatcher and when the count is 0. Arguments are read back by
	 * index in launch order.
	 */
	public void triggerGetDataMethod() {
		mIntent = getIntent();
		final int count = mIntent.getIntExtra(DalmeriaActivity.ARGUMENT_COUNT, 0);
		if (!getClass().getName().equals("com.dalmeria.studio.Dispatcher") && count > 0) {
			try {
				ArrayList<Object> arguments = new ArrayList<Object>();
				for (int i = 0; i < count; i++) {
					Object arg = mIntent.getExtras().get(ARGUMENT_PREFIX + i);
					Class<?> className = arg.getClass();
					// Only values of exactly HashMap or ArrayList are wrapped into Record and
					// RecordSet; other values, subclasses included, are passed on unchanged.
					if (className == HashMap.class) {
						arguments.add(new Record((HashMap<String, Object>) arg));
					} else if (className == ArrayList.class) {
						arguments.add(new RecordSet((ArrayList<Record>) arg));
					} else {
						arguments.add(arg);
					}
				}

				String name = getClass().getName();
				// Simple class name, e.g. "com.dalmeria.studio.MainActivity" gives "MainActivity".
				mActivity = name.substring(name.lastIndexOf('.') + 1);
				@SuppressWarnings("unchecked")
				ArrayList<Class<?>> types = (ArrayList<Class<?>>) mIntent.getSerializableExtra(ARGUMENT_TYPES);
				Class<?>[] argumentTypes = types.toArray(new Class<?>[] {});
				// Parameter classes must be equal one by one, so an Integer argument matches
				// getData(Integer) but not getData(int) or getData(Object).
				Method method = getMethod(GET_DATA_METHOD, argumentTypes);
				method.invoke(this, arguments.toArray(new Object[0]));
			} catch (Exception e) {
				boolean found = false;
				// The loop stops at the first method with the right name, so found stays true
				// after a match.
				for (Method method : getClass().getMethods()) {
					found = method.getName().equals(GET_DATA_METHOD);
					if (found) {
						break;
					}
				}
				try {
					if (!found) {
						Log.e("DalmeriaActivity", "Method " + getClass().getName() + "::" + GET_DATA_METHOD + " does not exist!");
					} else {
						Log.e("DalmeriaActivity", "Method " + getClass().getName() + "::" + GET_DATA_METHOD + " does exist, but cannot be invoked.");
						Log.e("DalmeriaActivity", "Supplied arguments:, make sure they are correct. NOTE: Integer != int");
					}

				} catch (Exception e2) {
					e2.printStackTrace();
				}
				e.printStackTrace();
				return;
			}
		}
	}

	/**
	 * Scans public methods, inherited ones included, and returns the first one with this name and
	 * exactly these parameter classes in this order.
	 */
	private Method getMethod(String name, Class<?>[] argumentTypes) throws NoSuchMethodError {
		for (Method method : getClass().getMethods()) {
			if (method.getName().equals(name)) {
				Class<?>[] args = method.getParameterTypes();
				if (args.length == argumentTypes.length) {
					boolean found = true;
					for (int i = 0; found && i < args.length; i++) {
						if (args[i] == argumentTypes[i]) {
							found = true;
						} else {
							found = false;
						}
					}
					if (found) {
						return method;
					}
				}
			}
		}
		throw new NoSuchMethodError();
	}

	/**
	 * Marks the next onResume as a return to an existing screen.
	 */
	@Override
	public void onRestart() {
		super.onRestart();
		mFirstResume = false;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * isFirstActivity is read from the extra that onPause writes into this activity's intent.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("isFirstActivity")) {
			isFirstActivity = getIntent().getBooleanExtra("isFirstActivity", false);
		}
		// The early return skips the rest of the resume, so mCurrentActivity and the fragment
		// layouts are not updated on this pass.
		if (resetApplication) {
			if (isFirstActivity) {
				resetApplication = false;
			} else {
				finish();
			}
			return;
		}

		mCurrentActivity = this;
		// False only for the first resume after creation.
		mIsResumed = !mFirstResume;
		mFirstResume = false;
		if (LogCat.isDebugValue(LogCat.LEVEL_ABSOLUTE)) {
			ViewServer.get(this).setFocusedWindow(this);
		}
		// Runs on every resume, not only the first.
		for (FragmentLayout fragmentLayout : mFragmentLayouts) {
			fragmentLayout.onReady();
		}
	}

	/**
	 * Hides the keyboard, then detaches the background drawable callbacks through the content tree
	 * without removing views, and saves isFirstActivity into the intent for the next onResume.
	 */
	@Override
	public void onPause() {
		hideKeyboard();
		super.onPause();
		unbindDrawables(findViewById(android.R.id.content), false);
		getIntent().putExtra("isFirstActivity", isFirstActivity);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (LogCat.isDebugValue(LogCat.LEVEL_ABSOLUTE))
			ViewServer.get(this).removeWindow(this);
	}

	/**
	 * Walks the tree depth first and clears each background's callback. With cleanUp set, a
	 * group's children are removed after they have been visited.
	 */
	private void unbindDrawables(View view, boolean cleanUp) {
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		// AdapterView children are skipped; AdapterView does not support removeAllViews and
		// manages its own children.
		if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i), cleanUp);
			}
			if (cleanUp) {
				((ViewGroup) view).removeAllViews();
			}
		}
	}

	protected abstract void startApplication();

	protected String[] triggerOnResume() {
		return new String[] {};
	}

	/**
	 * Adds one dot per child of the pager's first child, a ViewGroup, and marks defaultPanel
	 * active. E.g. 3 panels with default 1 give inactive, active, inactive. The pager must be a
	 * LockingHorizontalScrollView.
	 */
	protected void setDotedLayout(int parent, int dotsParent, final int activeDot, final int inactiveDot, final int defaultPanel) {
		final ViewGroup dots = (ViewGroup) findViewById(dotsParent);
		LockingHorizontalScrollView pager = (LockingHorizontalScrollView) findViewById(parent);
		
		final int size = ((ViewGroup) pager.getChildAt(0)).getChildCount();
		for (int i = 0; i < size; i++) {
			ImageView dot = new ImageView(this);
			dot.setImageResource(i == defaultPanel ? activeDot : inactiveDot);
			dot.setPadding(2, 2, 2, 2);
			dots.addView(dot);
		}

		// On each page change every dot is reset and the dot at the page index is made active; the
		// page index has to lie in 0..size-1.
		pager.setOnChangeListener(new LockingHorizontalScrollView.OnChangeListener() {
			@Override
			public void onChange(LockingHorizontalScrollView wrapper, Integer page, Integer move) {
				for (int i = 0; i < size; i++) {
					((ImageView) dots.getChildAt(i)).setImageResource(inactiveDot);
				}
				((ImageView) dots.getChildAt(page)).setImageResource(activeDot);
			}
		});
		pager.setPosition(defaultPanel);
	}

	public FragmentLayout getFragmentLayout(int id) {
		return (FragmentLayout) findViewById(id);
	}

	public void addFragmentLayout(FragmentLayout fragmentLayout) {
		mFragmentLayouts.add(fragmentLayout);
	}

	public DalmeriaFragment<?> getFragment(int id) {
		return (DalmeriaFragment<?>) getSupportFragmentManager().findFragmentById(id);
	}

	/**
	 * Replaces the container's fragment, commits and runs pending transactions, so the fragment is
	 * attached when this returns.
	 */
	public FragmentTransaction inflateFragment(DalmeriaFragment<?> fragment, int viewGroupId) {
		return inflateFragment(fragment, viewGroupId, true);
	}

	/**
	 * With commit false, the transaction comes back uncommitted so the caller can add steps and
	 * commit it.
	 */
	@SuppressLint("CommitTransaction")
	public FragmentTransaction inflateFragment(DalmeriaFragment<?> fragment, int viewGroupId, boolean commit) {
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.replace(viewGroupId, fragment);
		if (commit) {
			fragmentTransaction.commit();
			getSupportFragmentManager().executePendingTransactions();
		}
		return fragmentTransaction;
	}

	/**
	 * Adds alongside any fragments already in the container and runs it at once; this overload
	 * does not touch mFragmentStack.
	 */
	@SuppressLint("CommitTransaction")
	public DalmeriaFragment<?> addFragment(DalmeriaFragment<?> fragment, int viewGroupId) {
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.add(viewGroupId, fragment);
		fragmentTransaction.commit();
		getSupportFragmentManager().executePendingTransactions();
		return fragment;
	}

	public DalmeriaActivity context() {
		return this;
	}

	private String mName = null;

	public String getName() {
		String name;
		if (mName != null) {
			name = mName;
		} else {
			List<String> matches = Global.match(".*?\\.([a-zA-Z0-9_]+)@(.*)", toString(), 0);
			name = matches.get(1) + " @" + matches.get(2);
			mName = name;
		}
		return name;
	}

	/**
	 * The shared-storage helpers from here on pass this activity as context to SharedStorage.
	 */
	public void removeShared(String... keys) {
		SharedStorage.remove(this, keys);
	}

	public void putShared(String key, Boolean value) {
		SharedStorage.put(this, key, value);
	}

	public void putShared(String key, Integer value) {
		SharedStorage.put(this, key, value);
	}

	public void putShared(String key, Float value) {
		SharedStorage.put(this, key, value);
	}

	public void putShared(String key, String value) {
		SharedStorage.put(this, key, value);
	}

	public Boolean getSharedBoolean(String key, Boolean defValue) {
		return SharedStorage.getBoolean(this, key, defValue);
	}

	public Integer getSharedInt(String key, Integer defValue) {
		return SharedStorage.getInt(this, key, defValue);
	}

	public Float getSharedFloat(String key, Float defValue) {
		return SharedStorage.getFloat(this, key, defValue);
	}

	public String getSharedString(String key, String defValue) {
		return SharedStorage.getString(this, key, defValue);
	}

	/**
	 * resolveRefs true follows resource references to the final float value.
	 */
	public float getFloat(int id) {
		TypedValue outValue = new TypedValue();
		getResources().getValue(id, outValue, true);
		return outValue.getFloat();
	}

	/**
	 * Integer.toHexString does not pad, e.g. 0xFF00FF00 gives "#ff00ff00", but 0x0A000000 gives
	 * "#a000000" with seven digits.
	 */
	public String getHexColor(int colorId) {
		return "#" + Integer.toHexString(getResources().getColor(colorId));
	}

	public void setBackgroundResourceWithPadding(View view, int backgroundResource) {
		setBackgroundDrawableWithPadding(view, getResources().getDrawable(backgroundResource));
	}

	/**
	 * The padding is saved before and applied again after setting the background, because a
	 * background drawable, a nine-patch for example, can replace the view's padding.
	 */
	@SuppressLint("NewApi")
	public void setBackgroundDrawableWithPadding(View view, Drawable backgroundDrawable) {
		if (view != null) {
			int top = view.getPaddingTop();
			int left = view.getPaddingLeft();
			int right = view.getPaddingRight();
			int bottom = view.getPaddingBottom();
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				view.setBackgroundDrawable(backgroundDrawable);
			} else {
				view.setBackgroundDrawable(backgroundDrawable);
			}
			view.setPadding(left, top, right, bottom);
		}
	}

	@SuppressLint("NewApi")
	public void setBackgroundColorWithPadding(View view, int backgroundColor) {
		setBackgroundParsedColorWithPadding(view, getResources().getColor(backgroundColor));
	}

	/**
	 * Takes an already resolved colour value; the padding is re-applied the same way as for
	 * drawables.
	 */
	public void setBackgroundParsedColorWithPadding(View view, int backgroundColor) {
		if (view != null) {
			int top = view.getPaddingTop();
			int left = view.getPaddingLeft();
			int right = view.getPaddingRight();
			int bottom = view.getPaddingBottom();
			view.setBackgroundColor(backgroundColor);
			view.setPadding(left, top, right, bottom);
		}
	}

	/**
	 * Falls back to "" when the package info cannot be found.
	 */
	public String getVersionName() {
		String versionName;
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			versionName = "";
		}
		return versionName;
	}

	/**
	 * Falls back to -1 when the package info cannot be found.
	 */
	public int getVersionCode() {
		int versionCode;
		try {
			versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			versionCode = -1;
		}
		return versionCode;
	}

	/**
	 * Starts this screen again with the same intent, so getData receives the same arguments;
	 * overridePendingTransition(0, 0) suppresses the transition animation.
	 */
	public void refresh() {
		startActivity(getIntent());
		finish();
		overridePendingTransition(0, 0);
	}

	/**
	 * Takes effect only if called before setContentView.
	 */
	protected void setContentLayout(Integer layout, Integer parent) {
		layoutParent = parent;
		this.layout = layout;
	}

	/**
	 * Makes only the first occurrence of clickableText clickable and returns if the text does not
	 * contain it. The colour is a resource id resolved at draw time, and the listener receives the
	 * TextView. A view that is not a TextView throws, and the exception is printed.
	 */
	public void link(View view, String clickableText, final int color, final boolean underline, final OnClickListener listener) {
		try {
			if (view != null) {
				final TextView textView = (TextView) view;
				CharSequence text = textView.getText();
				String string = text.toString();
				int start = string.indexOf(clickableText);
				int end = (start + clickableText.length());
				if (start == -1) {
					return;
				}

				ClickableSpan span = new ClickableSpan() {
					@Override
					public void onClick(View widget) {
						if (listener != null) {
							listener.onClick(textView);
						}
					}

					@Override
					public void updateDrawState(TextPaint ds) {
						super.updateDrawState(ds);
						ds.setUnderlineText(underline);
						ds.setColor(context().getResources().getColor(color));
					}
				};

				// Text that is already Spannable gets the span in place; other text is copied into
				// a SpannableString and set back on the view.
				if (text instanceof Spannable) {
					((Spannable) text).setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				} else {
					SpannableString s = SpannableString.valueOf(text);
					s.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					textView.setText(s);
				}

				// Without LinkMovementMethod, taps would not reach the ClickableSpan.
				MovementMethod m = textView.getMovementMethod();
				if ((m == null || !(m instanceof LinkMovementMethod))) {
					textView.setMovementMethod(LinkMovementMethod.getInstance());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Commits without running pending transactions, so the replacement happens asynchronously,
	 * unlike inflateFragment.
	 */
	public void putFragment(int frameId, DalmeriaFragment<?> fragment) {
		getSupportFragmentManager().beginTransaction().replace(frameId, fragment).commit();
	}

	/**
	 * Only records the fragment in mFragmentStack; no transaction runs, unlike
	 * addFragment(fragment, id).
	 */
	public void addFragment(DalmeriaFragment<?> fragment) {
		mFragmentStack.add(fragment);
	}

	public void removeFragment(DalmeriaFragment<?> fragment) {
		mFragmentStack.remove(fragment);
	}

	public boolean isLastFragment() {
		return mFragmentStack.size() == 1;
	}

	public View inflate(int layout, ViewGroup parent) {
		return inflate(null, layout, parent, -1);
	}

	public View inflate(Record data, int layout, ViewGroup parent) {
		return inflate(data, layout, parent, -1);
	}

	/**
	 * Inflated with attachToRoot false, so the parent's layout params apply while the data is
	 * bound first. The view is then added at the given position, or at the end when position is
	 * negative.
	 */
	public View inflate(Record data, int layout, ViewGroup parent, int position) {
		View view = getLayoutInflater().inflate(layout, parent, false);
		if (data != null) {
			applyRecordOnLayout(data, view);
		}
		if (parent != null) {
			if (position < 0) {
				parent.addView(view);
			} else {
				parent.addView(view, position);
			}
		}
		return view;
	}

	public int getInteger(int id) {
		return getResources().getInteger(id);
	}

	/**
	 * Uses the result's data URI when present. Otherwise it picks the external image with the
	 * highest _ID, taken as the most recently added one.
	 */
	public Uri getImageFromResult(Intent result) {
		final Uri data;
		if (result != null && result.getData() != null) {
			data = result.getData();
		} else {
			// No data in the result: fall back to the most recently added image
			String[] largeFileProjection = { MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA };
			final String orderBy = MediaStore.Images.ImageColumns._ID + " DESC";
			// Get the full list, and just pick the first
			// Not managed by the activity: it is closed here, so a restart must not requery it.
			Cursor myCursor = getContentResolver().query(Media.EXTERNAL_CONTENT_URI, largeFileProjection, null, null, orderBy);
			long imageIdImageColumns = 0;
			try {
				myCursor.moveToFirst();
				imageIdImageColumns = myCursor.getLong(myCursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID));
			} finally {
				myCursor.close();
			}
			// E.g. id 42 gives EXTERNAL_CONTENT_URI followed by "/42".
			data = Uri.withAppendedPath(Media.EXTERNAL_CONTENT_URI, String.valueOf(imageIdImageColumns));
		}
		return data;
	}

	/**
	 * Resolves the file path from the DATA column, decodes a scaled copy, rotates it by the EXIF
	 * orientation and writes it as JPEG at quality 90 to <cache>/.resized/<original name>. Returns
	 * null when the cursor is null or the decode fails. A failed write is printed, and the File is
	 * still returned.
	 */
	public File getFileFromURI(Uri contentUri, Integer width, Integer height) {
		File resizedFile = null;
		String[] proj = { MediaStore.Images.ImageColumns.DATA };
		Cursor cursor = managedQuery(contentUri, proj, null, null, null);
		if (cursor != null) {
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
			cursor.moveToFirst();
			String file = cursor.getString(column_index);
			System.gc();
			Log.d("", "file: " + file + " - " + contentUri.getPath());

			Bitmap resizedBitmap = ImageRecord.decodeScaledFile(file, width, height);
			if (resizedBitmap == null) {
				return null;
			}
			Matrix matrix = new Matrix();
			try {
				ExifInterface exif = new ExifInterface(file);
				int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
				// Only the three rotation values change the matrix; other orientations, mirrored
				// ones included, keep the identity matrix.
				switch (orientation) {
					case ExifInterface.ORIENTATION_ROTATE_90:
						matrix.postRotate(90);
						break;
					case ExifInterface.ORIENTATION_ROTATE_180:
						matrix.postRotate(180);
						break;
					case ExifInterface.ORIENTATION_ROTATE_270:
						matrix.postRotate(270);
						break;
				}
				resizedBitmap = Bitmap.createBitmap(resizedBitmap, 0, 0, resizedBitmap.getWidth(), resizedBitmap.getHeight(), matrix, true);
			} catch (IOException e) {
				e.printStackTrace();
			}
			String cachePath;
			// Uses the external cache when storage is mounted and the directory is available, and
			// the internal cache otherwise.
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && getExternalCacheDir() != null) {
				cachePath = getExternalCacheDir().getPath();
			} else {
				cachePath = getCacheDir().getPath();
			}
			try {
				// The whole path is URL-decoded, so an escape in a file name changes it, e.g.
				// "a%20b.jpg" is written as "a b.jpg".
				resizedFile = new File(URLDecoder.decode(cachePath + File.separator + ".resized" + File.separator + new File(file).getName(), "UTF-8"));
				// mkdir creates only the ".resized" level; the cache directory above it already
				// exists.
				resizedFile.getParentFile().mkdir();
				FileOutputStream compressedImageOutputStream = new FileOutputStream(resizedFile);
				resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, compressedImageOutputStream);
				compressedImageOutputStream.flush();
				compressedImageOutputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			System.gc();
		}
		return resizedFile;
	}

	public void setGlobalWebViewStyle(String style) {
		GLOBAL_WEB_VIEW_STYLE = style;
	}

	/**
	 * Every setContentView(int) call goes through the wrapper-layout logic below.
	 */
	@Override
	public void setContentView(int layoutResID) {
		setContentView(null, layoutResID);
	}

	/**
	 * With a wrapper, the wrapper becomes the content and the screen layout is inflated into the
	 * layoutParent container. A NullPointerException here is logged as a missing parent.
	 */
	protected void setContentView(Record record, Integer layoutResID) {
		if (layout != null) {
			try {
				super.setContentView(layout);
				View.inflate(this, layoutResID, (ViewGroup) findViewById(layoutParent));
			} catch (NullPointerException e) {
				Log.e("DalmeriaActivity", "Layout parent not found in layout.");
				e.printStackTrace();
			}
		} else {
			super.setContentView(layoutResID);
		}

		// The layout resource id is passed as a view id; when no view has that id,
		// applyRecordOnLayout binds against the window decor view.
		if (record != null) {
			applyRecordOnLayout(record, findViewById(layoutResID));
		}

	}

	/**
	 * Binds each non-null rule to the input and registers it. With save set and a positive view
	 * id, the value is persisted under "sp_input_<id>": EditText text on every change, CheckBox
	 * state on every toggle. Other view types are not saved. Each call adds rules and listeners
	 * again.
	 */
	public View prepareField(View input, boolean save, Rule... validationRules) {
		final String sharedKey = (save && input.getId() > 0 ? "sp_input_" + input.getId() : null);
		for (Rule rule : validationRules) {
			if (rule != null) {
				rule.setView(input);
				mValidationRules.add(rule);
			}
		}

		if (sharedKey != null) {
			// The saved value is restored before the listener is attached, so restoring it does
			// not write it back.
			if (input instanceof EditText) {
				((EditText) input).setText(getSharedString(sharedKey, ""));
				((EditText) input).addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence value, int start, int before, int count) {
						putShared(sharedKey, value.toString());
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {
					}
				});
			} else if (input instanceof CheckBox) {
				((CheckBox) input).setChecked(getSharedBoolean(sharedKey, false));
				((CheckBox) input).setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						putShared(sharedKey, isChecked);
					}
				});
			}
		}
		return input;
	}

	public View prepareField(int input, boolean save, Rule... validationRules) {
		return prepareField(findViewById(input), save, validationRules);
	}

	/**
	 * Without arguments every registered rule is checked; otherwise only rules whose view is among
	 * the fields. validates returns null on success. The first error is shown as a toast and stops
	 * the check with false.
	 */
	public boolean validatePreparedInputFields(View... fields) {
		for (Rule rule : mValidationRules) {
			if (fields.length != 0 && !Arrays.asList(fields).contains(rule.getView())) {
				continue;
			}
			String error = rule.validates();
			if (error == null) {
				continue;
			}
			showToast(error);
			return false;
		}
		return true;
	}

	/**
	 * The animation is always loaded and returned, but it starts only when the view was not
	 * visible; a view that is already visible gets no animation.
	 */
	public Animation animateIn(final View view, int animationRes) {
		Animation animation = AnimationUtils.loadAnimation(this, animationRes);
		if (view != null && view.getVisibility() != View.VISIBLE) {
			view.setVisibility(View.VISIBLE);
			view.startAnimation(animation);
		}
		return animation;
	}

	public Animation animateIn(int viewRes, int animationRes) {
		return animateIn(findViewById(viewRes), animationRes);
	}

	public Animation animateOut(final View view, int animationRes) {
		return animateOut(view, animationRes, View.GONE);
	}

	/**
	 * Starts only on a visible view; the visibility is applied when the animation ends. Returns
	 * null, with no animation, when the view is null or not visible.
	 */
	public Animation animateOut(final View view, int animationRes, final int visibility) {
		if (view != null && view.getVisibility() == View.VISIBLE) {
			Animation animation = AnimationUtils.loadAnimation(this, animationRes);
			view.startAnimation(animation);
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					view.setVisibility(visibility);
				}
			});
			return animation;
		}
		return null;
	}

	public void animateOut(int viewRes, int animationRes) {
		animateOut(findViewById(viewRes), animationRes);
	}

	public void link(int id, String clickableText, int color, OnClickListener listener) {
		link(findViewById(id), clickableText, color, false, listener);
	}

	/**
	 * Back cancels the task with interruption; touches outside the dialog are ignored. Returns
	 * null if showing the dialog throws.
	 */
	public ProgressDialog showCancelableDialog(final AsyncTask<?, ?, ?> task, String content) {
		ProgressDialog dialog;
		try {
			dialog = ProgressDialog.show(this, null, content);
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					task.cancel(true);
				}
			});
		} catch (Exception e) {
			dialog = null;
		}
		return dialog;
	}

	public void showToast(int resource) {
		showToast(resource, false);
	}

	public void showToast(int resource, boolean longer) {
		String message = getString(resource);
		if (message != null) {
			showToast(message, longer);
		} else {
			Log.e("DalmeriaActivity", "Resource for toast not found.");
		}
	}

	public void showToast(String message) {
		showToast(message, false);
	}

	public void showToast(String message, boolean longer) {
		Toast toast = Toast.makeText(this, message, longer ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
		// Centres the text when the toast has a view (text toasts drawn by the system have none)
		// with the standard android.R.id.message TextView.
		TextView txtMessage = toast.getView() == null ? null : (TextView) toast.getView().findViewById(android.R.id.message);
		if (txtMessage != null) {
			txtMessage.setGravity(Gravity.CENTER);
		}
		toast.show();
	}

	/**
	 * Makes the view focusable and requests focus, then forces the soft keyboard 200 ms later on
	 * the view's message queue.
	 */
	public void showKeyboard(final View view) {
		view.setFocusableInTouchMode(true);
		view.setFocusable(true);
		view.setClickable(true);
		view.requestFocus();
		view.postDelayed(new Runnable() {
			@Override
			public void run() {
				InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_FORCED);
			}
		}, 200);
	}

	public void showKeyboard(int view) {
		showKeyboard(findViewById(view));
	}

	/**
	 * Besides hiding the keyboard now, the window is set to keep it hidden when focus returns.
	 */
	public void hideKeyboard() {
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(findViewById(android.R.id.content).getWindowToken(), 0);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	/**
	 * Returns false for a null or empty URL, or when starting the activity throws, for example
	 * when no app handles the intent.
	 */
	public boolean triggerIntent(String action, String url) {
		if (url != null && !url.equals("")) {
			try {
				startActivity(new Intent(action, Uri.parse(url)));
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	public boolean triggerIntent(String url) {
		return triggerIntent(Intent.ACTION_VIEW, url);
	}

	public void triggerActivity(Class<? extends DalmeriaActivity> activity, Object... arguments) {
		triggerActivity(null, this, activity, arguments);
	}

	public void triggerActivity(OnIntentCreatedListener listener, Class<? extends DalmeriaActivity> activity, Object... arguments) {
		triggerActivity(listener, this, activity, arguments);
	}

	/**
	 * NEW_TASK with CLEAR_TASK removes the current task's activities, so the started activity
	 * becomes the root.
	 */
	public void triggerActivityAsFirst(Class<? extends DalmeriaActivity> activity, Object... arguments) {
		triggerActivity(new OnIntentCreatedListener() {
			@Override
			public void onIntentCreated(Intent intent) {
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			}
		}, activity, arguments);
	}

	/**
	 * Packs the arguments with activityLaunch, lets the listener adjust the intent, then starts it
	 * from the given context.
	 */
	public static void triggerActivity(OnIntentCreatedListener listener, Context context, Class<? extends DalmeriaActivity> activity, Object... arguments) {
		LogCat.verbose("Started " + activity.toString());
		Intent intent = activityLaunch(new Intent(context, activity), activity, arguments);
		if (listener != null) {
			listener.onIntentCreated(intent);
		}
		context.startActivity(intent);
	}

	public void triggerActivityForResult(Class<? extends DalmeriaActivity> activity, int requestCode, Object... arguments) {
		triggerActivityForResult(null, requestCode, this, activity, arguments);
	}

	/**
	 * Same as triggerActivity, but the result comes back to the activity's onActivityResult with
	 * requestCode.
	 */
	public static void triggerActivityForResult(OnIntentCreatedListener listener, int requestCode, Activity activity, Class<? extends DalmeriaActivity> activityClass,
			Object... arguments) {
		LogCat.verbose("Started " + activity.toString());
		Intent intent = activityLaunch(new Intent(activity, activityClass), activityClass, arguments);
		if (listener != null) {
			listener.onIntentCreated(intent);
		}
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * The arguments are captured once, so every click launches with the same values.
	 */
	public OnClickListener triggerActivityOnClick(final Class<? extends DalmeriaActivity> activity, final Object... arguments) {
		return new OnClickListener() {
			@Override
			public void onClick(View v) {
				triggerActivity(activity, arguments);
			}
		};
	}

	/**
	 * Kept so the next call to setSoftKeyboardStateListener can remove the previous layout
	 * listener.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener mSoftKeyboardLayoutListener = null;

	/**
	 * Calling it again replaces the previous listener, and null only removes it. The keyboard
	 * counts as shown when the content view is shorter than the root by more than a third of the
	 * root height.
	 */
	public void setSoftKeyboardStateListener(final SoftKeyboardStateListener softKeyboardStateListener) {
		final View view = findViewById(android.R.id.content);
		// The listener set before is removed, so only the latest is told; null just removes it.
		view.getViewTreeObserver().removeGlobalOnLayoutListener(mSoftKeyboardLayoutListener);
		if (softKeyboardStateListener != null) {
			view.getViewTreeObserver().addOnGlobalLayoutListener(mSoftKeyboardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					try {
						// E.g. root 1920 px and content 1000 px give 920 > 640, so onShow. This
						// runs on every global layout, so onShow or onHide can repeat.
						int heightDiff = view.getRootView().getHeight() - view.getHeight();
						if (heightDiff > (view.getRootView().getHeight() / 3)) { // more than 1/3 of the screen
							softKeyboardStateListener.onShow();
						} else {
							softKeyboardStateListener.onHide();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * Applies the locale from Polyglot lowercased, e.g. "NL" becomes "nl"; with null the current
	 * locale stays.
	 */
	public void updateLocale() {
		String locale = Polyglot.getLocale(this);
		if (locale != null) {
			Resources resources = getResources();
			DisplayMetrics displayMetrics = resources.getDisplayMetrics();
			Configuration configuration = resources.getConfiguration();
			configuration.locale = new Locale(locale.toLowerCase(Locale.US));
			resources.updateConfiguration(configuration, displayMetrics);
		}
	}

	public void hideView(int viewRes) {
		if (findViewById(viewRes) != null) {
			findViewById(viewRes).setVisibility(View.GONE);
		}
	}

	public void showView(View view) {
		if (view != null) {
			view.setVisibility(View.VISIBLE);
		}
	}

	public void hideView(View view) {
		if (view != null) {
			view.setVisibility(View.GONE);
		}
	}

	public void showView(int viewRes) {
		if (findViewById(viewRes) != null) {
			findViewById(viewRes).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Intercepts every link the WebView would follow. URLs the handler declines are opened through
	 * an ACTION_VIEW intent.
	 */
	public void linkWeb(int view, final WebLink webLink) {
		View webview = findViewById(view);
		if (webview != null) {
			((WebView) webview).setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					if (!webLink.getAction(view, url)) {
						triggerIntent(url);
					}
					// Always true, so the WebView itself never navigates.
					return true;
				}
			});
		}
	}

	// param expected: uri of content
	public String getRealPathFromURI(Uri contentUri) {
		// Returns the DATA column of the first row of the managed query.
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(contentUri, proj, null, null, null);
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

	public void setKeyboardAction(int input, int imeAction, final OnClickListener onClickListener) {
		setKeyboardAction((EditText) findViewById(input), imeAction, onClickListener);
	}

	/**
	 * Sets the IME action and single-line mode. With a listener, only the matching action id calls
	 * it and is consumed; other actions get the default handling.
	 */
	public void setKeyboardAction(EditText input, final int imeAction, final OnClickListener onClickListener) {
		if (input != null) {
			input.setImeOptions(imeAction);
			input.setSingleLine();
			if (onClickListener != null) {
				input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView input, int actionId, KeyEvent event) {
						// The listener receives the input view as its clicked view.
						if (actionId == imeAction) {
							onClickListener.onClick(input);
							return true;
						}
						return false;
					}
				});
			}
		}
	}
}
