/*
 * Robolectric tests that build a fresh MainActivity from an Intent for each case and then check
 * shadow state: the URL and headers the WebView loaded, the notification channel, log output, the
 * exit dialog on back, and what onActivityResult starts. Every test goes through start, so the
 * activity's setup work has finished before any assertion. The last test clears a static
 * AccountStore field by reflection before writing prefs, so the outcome does not depend on which
 * tests ran first.
 */
package com.dorvoria.today.peacock.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.dorvoria.today.peacock.R;

import java.lang.reflect.Field;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import app.prefs.AccountStore;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private static final String MAIN_PAGE = "https://www.shop.example/shopMain/main.do";

  /**
   * setup() drives the activity through create, start and resume, so work done in onCreate is
   * visible to the caller.
   */
  private static MainActivity start(Intent intent) {
    return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
  }

  @Test
  public void mainScreenLoadsTheShopPage() {
    MainActivity main = start(new Intent().putExtra("push", "sale"));
    // main.webView wraps the Android WebView held in its webView field, and the wrapper must be
    // attached to the container.
    assertSame(main.webViewContainer, main.webView.getParent());
    ShadowWebView web = shadowOf(main.webView.webView);
    assertEquals(MAIN_PAGE, web.getLastLoadedUrl());
    // singletonMap equality means the load must carry exactly this one extra header; any added
    // header fails the test.
    assertEquals(Collections.singletonMap("peacock-device", "peacock.today.android"),
        web.getLastAdditionalHttpHeaders());
    NotificationManager nm = main.getSystemService(NotificationManager.class);
    assertEquals(main.getString(R.string.default_notification_channel_name),
        nm.getNotificationChannel(main.getString(R.string.default_notification_channel_id)).getName());
    // The "push" extra with value "sale" must be logged under tag Peacock in the "Key : ... value
    // : ..." form.
    assertTrue(ShadowLog.getLogsForTag("Peacock").stream()
        .anyMatch(log -> log.msg.contains("Key : push\n value : sale")));
  }

  @Test
  public void backOnTheMainPageAsksBeforeClosing() {
    MainActivity main = start(new Intent());
    main.onBackPressed();
    assertEquals(main.getString(R.string.exit_app_confirm),
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    // Dialog click handlers may be posted, so the main looper is drained before checking whether
    // the activity is finishing.
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(main.isFinishing());

    // A second back press opens a new dialog, and its positive button must finish the activity.
    main.onBackPressed();
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(main.isFinishing());
  }

  @Test
  public void backOnAnotherPageGoesBack() {
    MainActivity main = start(new Intent());
    main.webView.loadUrl("https://www.shop.example/goods/1");
    ShadowWebView web = shadowOf(main.webView.webView);
    // The shadow does not track history from loadUrl, so canGoBack is forced true to reach the
    // goBack branch.
    web.setCanGoBack(true);
    main.onBackPressed();
    assertEquals(1, web.getGoBackInvocations());
    // No dialog may have been shown in this test, because going back replaces the exit prompt.
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
  }

  @Test
  public void returnFromYouTubeOpensTheStoredVideo() throws Exception {
    // Each test has a new application; the store kept from an earlier test would read its prefs.
    Field store = AccountStore.class.getDeclaredField("instance");
    store.setAccessible(true);
    store.set(null, null);
    Application app = RuntimeEnvironment.getApplication();
    app.getSharedPreferences("AccountManager", 0).edit().putString("youtube_ID", "abc123").commit();
    MainActivity main = start(new Intent());
    // Without the YouTube package installed, this result code starts nothing.
    main.onActivityResult(9007, 0, null);
    assertNull(shadowOf(main).getNextStartedActivity());

    PackageInfo youtube = new PackageInfo();
    youtube.packageName = "com.google.android.youtube";
    youtube.applicationInfo = new ApplicationInfo();
    youtube.applicationInfo.packageName = youtube.packageName;
    youtube.applicationInfo.enabled = true;
    // Registering an enabled package makes the package manager report it as installed.
    shadowOf(app.getPackageManager()).installPackage(youtube);
    main.onActivityResult(9007, 0, null);
    // The stored ID is appended to the vnd.youtube scheme, so "abc123" becomes
    // "vnd.youtube:abc123".
    assertEquals("vnd.youtube:abc123", shadowOf(main).getNextStartedActivity().getDataString());
  }
}
