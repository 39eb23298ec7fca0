package com.dalmeria.studio;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

/**
 * The logcat class. Messages are printed only if their level is not above the
 * level read from the "com.dalmeria.studio.debug" application meta-data.
 */
public class LogCat {

  /**
   * Larger values are more verbose, and a message prints when its level is at most mDebugLevel.
   * Example: a debug level of 3 prints info, warning, error and assert messages, but not debug or
   * verbose.
   */
  public static final int LEVEL_ABSOLUTE = 6;
  public static final int LEVEL_VERBOSE = 5;
  public static final int LEVEL_DEBUG = 4;
  public static final int LEVEL_INFO = 3;
  public static final int LEVEL_WARNING = 2;
  public static final int LEVEL_ERROR = 1;
  public static final int LEVEL_ASSERT = 0;

  /**
   * Until init reads the meta-data, only LEVEL_ASSERT messages pass; a missing key also reads as
   * 0.
   */
  public static int mDebugLevel = 0;

  public static void init(Context context) {
    try {
      ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
      Bundle bundle = ai.metaData;
      // A manifest with no application meta-data gives no bundle, which reads as 0 too.
      LogCat.mDebugLevel = bundle != null ? bundle.getInt("com.dalmeria.studio.debug") : 0;
    } catch (PackageManager.NameNotFoundException e) {
      // Ignore
    }
  }

  public static void verbose(Object string) {
    print(string, LEVEL_VERBOSE);
  }

  public static void debug(Object string) {
    print(string, LEVEL_DEBUG);
  }

  public static void info(Object string) {
    print(string, LEVEL_INFO);
  }

  public static void warning(Object string) {
    print(string, LEVEL_WARNING);
  }

  public static void error(Object string) {
    print(string, LEVEL_ERROR);
  }

  private static void print(Object string, int level) {
    // Null becomes a placeholder so the String casts below never see null.
    string = string != null ? string.toString() : " - NULL VALUE - ";
    if (isDebugValue(level)) {
      switch (level) {
        case LEVEL_VERBOSE:
          Log.v("", (String) string);
          break;
        case LEVEL_DEBUG:
          Log.d("", (String) string);
          break;
        case LEVEL_INFO:
          Log.i("", (String) string);
          break;
        case LEVEL_WARNING:
          Log.w("", (String) string);
          break;
        case LEVEL_ERROR:
          Log.e("", (String) string);
          break;
        case LEVEL_ASSERT:
          // Assert-level messages go out at info priority.
          Log.i("", (String) string);
        default:
      }
    }
  }

  /**
   * Checks whether messages of the given level are printed.
   *
   * @param level The message level
   * @return true if the level is not above the configured debug level
   */
  public static boolean isDebugValue(int level) {
    return level <= mDebugLevel;
  }

}
