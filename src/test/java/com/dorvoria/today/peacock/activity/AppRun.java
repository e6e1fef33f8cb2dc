/*
 * Launches the app's real launcher activity under Robolectric and prints which first screen it
 * ends up on. The launch intent comes from the package manager and carries the link system
 * property as data when that property is set. The loop polls for up to about five seconds until a
 * dialog appears or an activity starts. One of four outcomes is then printed. When MainActivity
 * opens, it is built from the same intent so the URL and extra headers its WebView loaded can be
 * shown.
 */
package com.dorvoria.today.peacock.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;



import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app as the phone would: `mvn -q test -Dtest=AppRun -Dpeacock.version.url=URL
 * [-Dpeacock.link=URI]`. Prints the app's log and what the screen shows once the version check is
 * done. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

  @Test
  public void run() throws Exception {
    // Sends Log output, including the app's own tag, to standard output.
    ShadowLog.stream = System.out;
    Context context = RuntimeEnvironment.getApplication();
    Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    String link = System.getProperty("peacock.link");
    if (link != null) {
      launch.setData(Uri.parse(link));
    }
    // The launcher class is taken from the manifest's launch intent, so the run starts where the
    // phone would.
    Class<? extends Activity> launcher =
        Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
    Activity intro = Robolectric.buildActivity(launcher, launch).setup().get();

    Intent next = null;
    AlertDialog dialog = null;
    // Up to 50 rounds of 100 ms give the version check's thread real time to answer. Idling the
    // main looper each round lets its posted result reach the screen.
    for (int i = 0; i < 50 && next == null && dialog == null; i++) {
      Thread.sleep(100);
      shadowOf(Looper.getMainLooper()).idle();
      // getNextStartedActivity consumes the recorded intent, so the value is kept in next.
      next = shadowOf(intro).getNextStartedActivity();
      dialog = ShadowAlertDialog.getLatestAlertDialog();
    }

    if (dialog != null) {
      System.out.println("SCREEN: dialog: " + shadowOf(dialog).getMessage());
    } else if (next == null) {
      // If neither a dialog nor a started activity appears within the wait, the server is reported
      // as not answering.
      System.out.println("SCREEN: the intro screen stays (the version server did not answer)");
    } else if (!MainActivity.class.getName().equals(next.getComponent().getClassName())) {
      System.out.println("SCREEN: started " + next);
    } else {
      System.out.println("SCREEN: opened " + next.getComponent().getClassName());
      // MainActivity is built from the intent the intro started, so extras such as a deep link
      // reach it.
      MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
      ShadowWebView web = shadowOf(main.webView.webView);
      System.out.println("SCREEN: web view loaded " + web.getLastLoadedUrl()
          + " with headers " + web.getLastAdditionalHttpHeaders());
    }
  }
}
