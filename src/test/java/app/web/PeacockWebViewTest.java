/*
 * Robolectric tests that drive the PeacockWebView inside MainActivity by calling its WebViewClient
 * and WebChromeClient directly, as the WebView would. Each test starts the activity, takes the
 * first child of webViewContainer, and records PageEventListener callbacks in events. Assertions
 * check both the visible effects (progress image, dialogs, started intents, window flags) and the
 * events fired. Dialogs are answered by clicking a button on the latest AlertDialog and then
 * idling the main looper so any posted work runs.
 */
package app.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.VideoView;

import com.dorvoria.today.peacock.R;
import com.dorvoria.today.peacock.activity.MainActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.event.PageEventListener;

@RunWith(RobolectricTestRunner.class)
public class PeacockWebViewTest {
  private static final String PAGE = "https://www.shop.example/goods/1";

  private Activity activity;
  private PeacockWebView peacock;
  private WebView web;
  private WebViewClient client;
  private WebChromeClient chrome;
  private final List<String> events = new ArrayList<>();

  @Before
  public void openMainScreen() {
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // MainActivity must put the PeacockWebView first in the container, or this cast fails.
    peacock = (PeacockWebView) ((ViewGroup) activity.findViewById(R.id.webViewContainer)).getChildAt(0);
    web = peacock.webView;
    // Calling these clients directly plays the part of page loads in every test below.
    client = shadowOf(web).getWebViewClient();
    chrome = shadowOf(web).getWebChromeClient();
    // The listener is set after setup, so only events from this test's calls are recorded.
    peacock.setOnEventListener(new PageEventListener() {
      @Override public void onPageStarted(String url) { events.add("started " + url); }
      @Override public void onPageFinished(String url) { events.add("finished " + url); }
      @Override public void onTitleReceived(WebView view, String title) { events.add("title " + title); }
      @Override public void onError() { events.add("error"); }
    });
  }

  private static void press(int button) {
    // performClick runs the button's listener, and idle then runs whatever it posted before the
    // next assertion.
    ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static void idleFor(long millis) {
    // Advances the main looper's clock and fires delayed posts as their time comes due.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  private static String dialogMessage() {
    return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
  }

  @Test
  public void pageLoadShowsProgressUntilTheEndOrTenSeconds() {
    View progress = peacock.findViewById(R.id.img_progress);
    AnimationDrawable frames = (AnimationDrawable) progress.getBackground();
    // Pages may never mix HTTP content into an HTTPS page.
    assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());
    client.onPageStarted(web, PAGE, null);
    assertEquals(View.VISIBLE, progress.getVisibility());
    assertTrue(frames.isRunning());
    client.onPageFinished(web, PAGE);
    assertEquals(View.GONE, progress.getVisibility());
    assertFalse(frames.isRunning());
    assertEquals(List.of("started " + PAGE, "finished " + PAGE), events);

    // Without onPageFinished, the progress is still visible 9 seconds after start and hidden by 10
    // seconds.
    client.onPageStarted(web, PAGE, null);
    idleFor(9_000);
    assertEquals(View.VISIBLE, progress.getVisibility());
    idleFor(1_000);
    assertEquals(View.GONE, progress.getVisibility());
  }

  @Test
  public void loadErrorOffersRetry() {
    // A connection error shows the retry message and reports onError once, and OK then reloads the
    // WebView exactly once.
    client.onReceivedError(web, WebViewClient.ERROR_CONNECT, "refused", PAGE);
    assertEquals(activity.getString(R.string.error_txt_info_1), dialogMessage());
    assertEquals(List.of("error"), events);
    press(DialogInterface.BUTTON_POSITIVE);
    assertEquals(1, shadowOf(web).getReloadInvocations());
  }

  @Test
  public void pageDialogsAnswerThePage() {
    List<Boolean> answers = new ArrayList<>();
    // Each JsResult passes its answer to the listener once it is confirmed or cancelled. OK on the
    // alert and on the confirm both record true.
    chrome.onJsAlert(web, PAGE, "saved", new JsResult(result -> answers.add(result.getResult())));
    assertEquals("saved", dialogMessage());
    press(DialogInterface.BUTTON_POSITIVE);
    chrome.onJsConfirm(web, PAGE, "buy?", new JsResult(result -> answers.add(result.getResult())));
    press(DialogInterface.BUTTON_POSITIVE);
    assertEquals(List.of(true, true), answers);
    JsResult refused = new JsResult(result -> answers.add(result.getResult()));
    chrome.onJsConfirm(web, PAGE, "buy?", refused);
    press(DialogInterface.BUTTON_NEGATIVE);
    assertTrue(shadowOf(refused).wasCancelled());

    List<String> permissions = new ArrayList<>();
    // A hand-made request for the camera. The positive button grants exactly the requested
    // resources, and the negative button denies.
    PermissionRequest request = new PermissionRequest() {
      @Override public Uri getOrigin() { return Uri.parse(PAGE); }
      @Override public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE}; }
      @Override public void grant(String[] resources) { permissions.add("granted " + resources[0]); }
      @Override public void deny() { permissions.add("denied"); }
    };
    chrome.onPermissionRequest(request);
    press(DialogInterface.BUTTON_POSITIVE);
    chrome.onPermissionRequest(request);
    press(DialogInterface.BUTTON_NEGATIVE);
    assertEquals(List.of("granted " + PermissionRequest.RESOURCE_VIDEO_CAPTURE, "denied"), permissions);

    // Only the title event appears, because the dialogs above fire no page events.
    chrome.onReceivedTitle(web, "Shop");
    assertEquals(List.of("title Shop"), events);
  }

  @Test
  public void sslErrorContinuesOrCancels() {
    List<String> answers = new ArrayList<>();
    SslErrorHandler handler = new SslErrorHandler() {
      @Override public void proceed() { answers.add("proceed"); }
      @Override public void cancel() { answers.add("cancel"); }
    };
    // No SslError is passed, so the warning text can't depend on the error's details.
    client.onReceivedSslError(web, handler, null);
    assertEquals(activity.getString(R.string.notification_error_ssl_cert_invalid), dialogMessage());
    press(DialogInterface.BUTTON_POSITIVE);
    client.onReceivedSslError(web, handler, null);
    press(DialogInterface.BUTTON_NEGATIVE);
    assertEquals(List.of("proceed", "cancel"), answers);
  }

  @Test
  public void linksStayOrOpenOutside() {
    // An ordinary https link returns false and stays in the WebView.
    assertFalse(client.shouldOverrideUrlLoading(web, PAGE));
    MotionEvent touch = MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0);
    // The same ACTION_DOWN is consumed at first, and is no longer consumed once 500 ms have passed
    // on the main looper.
    assertTrue(web.dispatchTouchEvent(touch));
    idleFor(500);
    assertFalse(web.dispatchTouchEvent(touch));

    // An intent: URI that can't be parsed is left to the WebView instead of throwing.
    assertFalse(client.shouldOverrideUrlLoading(web, "intent://x#Intent;junk;end"));

    // An intent: URI with scheme=https becomes an ACTION_VIEW of the plain https URL. Its package
    // is dropped, so the system picks the handler.
    assertTrue(client.shouldOverrideUrlLoading(web,
        "intent://instagram.com/p/1#Intent;scheme=https;package=com.instagram.android;end"));
    Intent instagram = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, instagram.getAction());
    assertEquals("https://instagram.com/p/1", instagram.getDataString());
    assertNull(instagram.getPackage());

    // Robolectric records no startActivityIfNeeded: an activity that does stands in for the system.
    Browser browser = Robolectric.buildActivity(Browser.class).setup().get();
    // This PeacockWebView is built in the Browser activity, so its startActivityIfNeeded calls are
    // captured.
    WebView other = new PeacockWebView(browser).webView;
    // A tel: link leaves the WebView as an intent that carries CATEGORY_BROWSABLE.
    assertTrue(shadowOf(other).getWebViewClient().shouldOverrideUrlLoading(other, "tel:0212345678"));
    assertEquals("tel:0212345678", browser.opened.getDataString());
    assertTrue(browser.opened.hasCategory(Intent.CATEGORY_BROWSABLE));
    // The SEL marker gives the parsed intent a selector, and the selector is expected to be
    // cleared before the start.
    assertTrue(shadowOf(other).getWebViewClient().shouldOverrideUrlLoading(other,
        "intent://shop.example/1#Intent;scheme=peacock;SEL;package=com.example.app;end"));
    assertNull(browser.opened.getSelector());
    // An intent: URI with no data still starts, with its package kept.
    assertTrue(shadowOf(other).getWebViewClient().shouldOverrideUrlLoading(other,
        "intent:#Intent;package=com.example.app;end"));
    assertEquals("com.example.app", browser.opened.getPackage());
  }

  /**
   * Keeps the last intent it was asked to start and reports success without starting anything.
   */
  public static class Browser extends Activity {
    Intent opened;

    @Override
    public boolean startActivityIfNeeded(Intent intent, int requestCode) {
      opened = intent;
      return true;
    }
  }

  @Test
  public void customViewGoesFullscreenUntilHiddenOrEnded() {
    List<String> hidden = new ArrayList<>();
    VideoView video = new VideoView(activity);
    // The view is expected to be wrapped in a container added to the decor view (its parent's
    // parent), with FLAG_FULLSCREEN set and sensor landscape requested.
    chrome.onShowCustomView(video, () -> hidden.add("hidden"));
    ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
    assertSame(decor, video.getParent().getParent());
    assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());

    // When the video completes, the custom view is hidden. The wrapper leaves the decor, the
    // callback runs, the flag clears and portrait returns.
    shadowOf(video).getOnCompletionListener().onCompletion(null);
    assertNull(video.getParent().getParent());
    assertEquals(List.of("hidden"), hidden);
    assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

    View page = new View(activity);
    // A plain View has no completion listener, so onHideCustomView ends it and runs that view's
    // own callback.
    chrome.onShowCustomView(page, () -> hidden.add("hidden again"));
    chrome.onHideCustomView();
    assertNull(page.getParent().getParent());
    assertEquals(List.of("hidden", "hidden again"), hidden);
  }
}
