/*
 * Builds AlertDialogs and shows them on the given context. Every show method ends in
 * showAlertDialog. The other methods pass it texts taken from string resources or the platform's
 * OK and Cancel labels. isActivityAlive lets a caller check the activity before showing a dialog
 * on it.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public final class DialogHelper {
  private DialogHelper() {
  }

  /**
   * True only while the activity is neither finishing nor destroyed.
   */
  public static boolean isActivityAlive(Activity activity) {
    return !activity.isFinishing() && !activity.isDestroyed();
  }

  // A dialog closes only through one of its buttons; a null text shows no button.
  public static void showAlertDialog(Context context, String message,
                                     String okText, DialogInterface.OnClickListener okListener,
                                     String cancelText, DialogInterface.OnClickListener cancelListener) {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setMessage(message);
    builder.setCancelable(false);
    if (okText != null) {
      // A null listener still gives a working button, and clicking it simply dismisses the dialog.
      builder.setPositiveButton(okText, okListener);
    }
    if (cancelText != null) {
      // With both texts null the dialog has no button, and since it isn't cancelable it can't be
      // closed.
      builder.setNegativeButton(cancelText, cancelListener);
    }
    builder.create().show();
  }

  public static void showConfirmDialog(Context context, String message,
                                       DialogInterface.OnClickListener okListener,
                                       DialogInterface.OnClickListener cancelListener) {
    // The labels come from android.R.string, so they follow the device language and not the app's
    // resources.
    showAlertDialog(context, message, context.getString(android.R.string.ok), okListener,
            context.getString(android.R.string.cancel), cancelListener);
  }

  public static void showDialog(Context context, int messageRes, int buttonRes,
                                DialogInterface.OnClickListener listener) {
    // Single-button form: the null cancel text and null listener leave out the negative button.
    showAlertDialog(context, context.getString(messageRes), context.getString(buttonRes), listener,
            null, null);
  }

  public static void showChoiceDialog(Context context, int messageRes,
                                      int okRes, DialogInterface.OnClickListener okListener,
                                      int cancelRes, DialogInterface.OnClickListener cancelListener) {
    // Both buttons come from resource ids, and getString throws Resources.NotFoundException for an
    // unknown id.
    showAlertDialog(context, context.getString(messageRes), context.getString(okRes), okListener,
            context.getString(cancelRes), cancelListener);
  }
}
