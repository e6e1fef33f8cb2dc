/*
 * Tests IntroActivity's start-up decisions against a local HTTP server that acts as the version
 * endpoint. Each test sets the status and JSON body the server returns, then starts the activity
 * through start with an optional link. start waits until a dialog or a started activity shows the
 * outcome. Assertions read the latest dialog, the next started intent, what the server received
 * and the log. The server URL reaches the app through a system property that is set before each
 * test and cleared after it.
 */
package com.dorvoria.today.peacock.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.CookieManager;

import com.dorvoria.today.peacock.R;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {
  private HttpServer server;
  private String versionUrl;
  /**
   * The server thread reads status and body on every request, so tests set them before calling
   * start.
   */
  private int status = 200;
  private String body;
  /**
   * These are written on the server's thread and read on the test thread, hence volatile.
   */
  private volatile String requestCookie;
  private volatile int requests;

  @Before
  public void startVersionServer() throws Exception {
    // Port 0 lets the system choose a free port, which is read back below to build the URL.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/html/appVersion.html", exchange -> {
      // Records the Cookie header the app sent and always answers with visit=1, so cookies can be
      // checked in both directions.
      requestCookie = exchange.getRequestHeaders().getFirst("Cookie");
      exchange.getResponseHeaders().add("Set-Cookie", "visit=1");
      byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(status, bytes.length);
      exchange.getResponseBody().write(bytes);
      exchange.close();
      // The count rises only after a response is sent, so zero means the app never asked.
      requests++;
    });
    server.start();
    versionUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/html/appVersion.html";
    System.setProperty("peacock.version.url", versionUrl);
  }

  @After
  public void stopVersionServer() {
    server.stop(0);
    System.clearProperty("peacock.version.url");
  }

  private IntroActivity start(String version, String updateType, Uri link) throws Exception {
    // The arguments go into the JSON verbatim, for example {"version": "1.5.32", "updateType":
    // "Y"}.
    body = "{\"version\": \"" + version + "\", \"updateType\": \"" + updateType + "\"}";
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), IntroActivity.class).setData(link);
    IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, intent).setup().get();
    // The check runs on its own thread; its answer reaches the screen through the main looper.
    for (int i = 0; i < 30 && dialogMessage() == null && shadowOf(intro).peekNextStartedActivity() == null; i++) {
      Thread.sleep(100);
      shadowOf(Looper.getMainLooper()).idle();
    }
    return intro;
  }

  private static String dialogMessage() {
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    // Null when no dialog has been shown since the last reset.
    return dialog == null ? null : shadowOf(dialog).getMessage().toString();
  }

  private static void press(int button) {
    ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static String text(int res) {
    return RuntimeEnvironment.getApplication().getString(res);
  }

  private static void assertOpened(IntroActivity intro, String className) {
    Intent next = shadowOf(intro).getNextStartedActivity();
    assertEquals(className, next.getComponent().getClassName());
  }

  private static void assertMarketOpenedAndClosed(IntroActivity intro) {
    Intent next = shadowOf(intro).getNextStartedActivity();
    assertEquals("market://details?id=com.dorvoria.today.peacock", next.getDataString());
    assertTrue(intro.isFinishing());
  }

  @Test
  public void startSetsLocaleAndSharesCookiesWithTheWebView() throws Exception {
    // The default locale is already Korean before the intro starts.
    assertEquals(Locale.KOREAN, Locale.getDefault());
    // A cookie placed in the WebView store must reach the app's own request, and the server's
    // visit=1 must come back into that store.
    CookieManager.getInstance().setCookie(versionUrl, "session=abc");
    // 1.5.31 equals the running version, so no update dialog appears and MainActivity opens.
    IntroActivity intro = start("1.5.31", "N", null);
    assertEquals("session=abc", requestCookie);
    assertTrue(CookieManager.getInstance().getCookie(versionUrl).contains("visit=1"));
    assertOpened(intro, MainActivity.class.getName());
  }

  @Test
  public void rootedDeviceIsWarnedAndOkCloses() throws Exception {
    // The test device's PATH is one folder; an su there makes the device rooted.
    Path su = Paths.get(System.getenv("PATH"), "su");
    // Any file named su in PATH counts, so a link to /bin/true is enough. finally deletes it so
    // later tests run as unrooted.
    Files.createSymbolicLink(su, Paths.get("/bin/true"));
    try {
      IntroActivity intro = start("1.5.31", "N", null);
      assertEquals(text(R.string.rooting_info_message), dialogMessage());
      // The rooting check comes first, and the version request is never sent.
      assertEquals(0, requests);
      press(DialogInterface.BUTTON_POSITIVE);
      assertTrue(intro.isFinishing());
    } finally {
      Files.delete(su);
    }
  }

  @Test
  public void invalidStateIsWarned() throws Exception {
    String pkg = RuntimeEnvironment.getApplication().getPackageName();
    // parse rejects "1.5" because it has two parts. For that unreadable state, the rooting warning
    // and closing are expected.
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
        .getInternalMutablePackageInfo(pkg).versionName = "1.5";
    IntroActivity intro = start("1.5.31", "N", null);
    assertEquals(text(R.string.rooting_info_message), dialogMessage());
    press(DialogInterface.BUTTON_POSITIVE);
    assertTrue(intro.isFinishing());
  }

  @Test
  public void newerVersionWithYForcesTheUpdate() throws Exception {
    // 1.5.32 is newer than 1.5.31, and Y forces the update: the single button opens the market and
    // finishes the intro.
    IntroActivity intro = start("1.5.32", "Y", null);
    assertEquals(text(R.string.info_install_latest_version_force), dialogMessage());
    press(DialogInterface.BUTTON_POSITIVE);
    assertMarketOpenedAndClosed(intro);
  }

  @Test
  public void newerVersionWithNOffersTheUpdate() throws Exception {
    // A newer version with N offers a choice. The negative button continues to MainActivity, and
    // the positive one opens the market and finishes.
    IntroActivity intro = start("2.0.0", "N", null);
    assertEquals(text(R.string.info_install_latest_version_choice), dialogMessage());
    press(DialogInterface.BUTTON_NEGATIVE);
    assertOpened(intro, MainActivity.class.getName());

    // Clears the earlier dialog so start waits for the new one instead of stopping at the old
    // message.
    ShadowAlertDialog.reset();
    intro = start("1.6.0", "N", null);
    press(DialogInterface.BUTTON_POSITIVE);
    assertMarketOpenedAndClosed(intro);
  }

  @Test
  public void olderOrEmptyVersionOpensTheMainScreen() throws Exception {
    // Older versions ignore Y. An empty version splits into one part, so it doesn't parse,
    // isVersionSupported is false and no dialog appears.
    assertOpened(start("1.4.99", "Y", null), MainActivity.class.getName());
    assertOpened(start("", "Y", null), MainActivity.class.getName());
    assertNull(dialogMessage());
  }

  @Test
  public void failedVersionCheckLeavesTheIntro() throws Exception {
    // A 500 answer leaves the intro on screen with no dialog, no start and no finishing.
    status = 500;
    IntroActivity intro = start("1.5.32", "Y", null);
    assertNull(dialogMessage());
    assertNull(shadowOf(intro).getNextStartedActivity());
    assertFalse(intro.isFinishing());
  }

  @Test
  public void deepLinkReachesTheMainScreen() throws Exception {
    // The launch URI is forwarded as the LCODE extra, and MainActivity logs it under the app's
    // tag.
    IntroActivity intro = start("1.5.31", "N", Uri.parse("peacock://event/1"));
    Intent next = shadowOf(intro).getNextStartedActivity();
    assertEquals("peacock://event/1", next.getStringExtra("LCODE"));
    Robolectric.buildActivity(MainActivity.class, next).setup();
    assertTrue(ShadowLog.getLogsForTag("Peacock").stream()
        .anyMatch(log -> log.msg.equals("manageLCODE uri : peacock://event/1")));

    // A launch_app link is the exception and gets no LCODE extra.
    intro = start("1.5.31", "N", Uri.parse("peacock://launch_app"));
    assertFalse(shadowOf(intro).getNextStartedActivity().hasExtra("LCODE"));
  }
}
