/*
 * Hosts a PeacockWebView that loads a fixed main page in onCreate, and creates a notification
 * channel on Android O and later. onStart logs any LCODE extra passed from IntroActivity, makes
 * this activity its own back-press listener and attaches a no-op event listener. onStop clears the
 * back listener, so back presses are ignored while the activity is stopped. Resume and pause are
 * forwarded to the inner WebView.
 */
package com.dorvoria.today.peacock.activity;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.dorvoria.today.peacock.R;

import app.ui.DialogHelper;
import app.listener.BackPressListener;
import app.event.PageEventListener;
import app.log.Logger;
import app.prefs.AccountStore;
import app.prefs.StoreNavigator;
import app.web.PeacockWebView;

public class MainActivity extends Activity implements BackPressListener {

  protected PeacockWebView webView;
  protected RelativeLayout webViewContainer;
  protected BackPressListener backPressListener;

  // 아무 동작도 하지 않는 이벤트 리스너
  protected final PageEventListener webEventListener = new PageEventListener() {
    @Override public void onPageStarted(String url) {}
    @Override public void onPageFinished(String url) {}
    @Override public void onTitleReceived(WebView view, String title) {}
    @Override public void onError() {}
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);

    initWebView();
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Extras are read on every start, so the LCODE log repeats each time the activity returns to
    // the foreground with the same intent.
    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      String launchUri = extras.getString("LCODE");
      if (launchUri != null) {
        logLaunchUri(launchUri);
      }
    }
    setBackPressListener(this);
    webView.setOnEventListener(webEventListener);
  }

  @Override
  protected void onStop() {
    super.onStop();
    setBackPressListener(null);
  }

  @Override
  protected void onResume() {
    super.onResume();
    webView.webView.onResume();
  }

  @Override
  protected void onPause() {
    super.onPause();
    webView.webView.onPause();
  }

  @Override
  protected void onDestroy() {
    Logger.logDebug("MainActivity onDestroy");
    super.onDestroy();
    webView.setOnEventListener(null);
  }

  private void logLaunchUri(String launchUri) {
    Uri uri   = Uri.parse(launchUri);
    Logger.logDebug("manageLCODE uri : "     + uri);
    Logger.logDebug("mamageLCODE urihost : " + uri.getHost());
  }

  public void setBackPressListener(BackPressListener listener) {
    this.backPressListener = listener;
  }

  @Override
  public void onBackPressed() {
    // With no listener set, a back press does nothing, because super.onBackPressed, which would
    // finish the activity, is never called.
    if (backPressListener != null) {
      backPressListener.handleBack();
    }
  }

  @Override
  public void handleBack() {
    try {
      // On the main page, back asks to confirm exit; on any other page it steps back through
      // WebView history and does nothing when there is none. A null URL raises
      // NullPointerException, which the catch below absorbs.
      if (webView.getUrl().contains("https://www.shop.example/shopMain/main.do")) {
        DialogHelper.showChoiceDialog(this, R.string.exit_app_confirm,
                android.R.string.ok,
                (dialog, which) -> exitAfterConfirm(dialog, which),
                android.R.string.cancel, null);
      } else {
          Logger.logDebug("mWebView.getUrl : " + webView.webView.getOriginalUrl());
          if (webView.webView.canGoBack()) {
              webView.webView.goBack();
          }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    try {
      // Request code 9007 is acted on only when the YouTube package is installed and enabled;
      // getApplicationInfo throws NameNotFoundException when it is absent, and the catch absorbs
      // it.
      if (requestCode == 9007) {
        PackageManager pm = getApplicationContext().getPackageManager();
        ApplicationInfo ai = pm.getApplicationInfo("com.google.android.youtube", 0);
        if (ai.enabled) {
          // The video id is read from the stored youtube_ID entry.
          String videoId = AccountStore.getInstance(this).getString("youtube_ID", "");
          StoreNavigator.openYouTube(this, videoId);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    // super runs after the handling on every path, including after a caught exception.
    super.onActivityResult(requestCode, resultCode, data);
  }

  private void exitAfterConfirm(DialogInterface dialog, int which) {
    finish();
  }

  public void initWebView() {
    webViewContainer = findViewById(R.id.webViewContainer);
    webView = new PeacockWebView(this);
    webView.loadUrl("https://www.shop.example/shopMain/main.do");
    webViewContainer.addView(webView);

    // Notification channels exist only from API 26; creating one with an id that already exists
    // only updates its name.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      String id = getString(R.string.default_notification_channel_id);
      String name = getString(R.string.default_notification_channel_name);
      NotificationManager nm = getSystemService(NotificationManager.class);
      nm.createNotificationChannel(new NotificationChannel(id, name, NotificationManager.IMPORTANCE_LOW));
    }

    if (getIntent().getExtras() != null) {
      // Logs every key and value among the launch intent's extras at info level.
      for (String key : getIntent().getExtras().keySet()) {
        Object value = getIntent().getExtras().get(key);
        Logger.logInfo("TAG_FCM_MAIN\nKey : " + key + "\n value : " + value);
      }
    }
  }
}
