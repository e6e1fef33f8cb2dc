/*
 * Static helpers that write messages to the Android log under one fixed tag, at verbose, debug or
 * info level.
 */
package app.log;

import android.util.Log;

public final class Logger {
  private static final String TAG = "Peacock";

  private Logger() {
  }

  public static void log(String message) {
    Log.v(TAG, message);
  }

  public static void logDebug(String message) {
    Log.d(TAG, message);
  }

  public static void logInfo(String message) {
    Log.i(TAG, message);
  }
}
