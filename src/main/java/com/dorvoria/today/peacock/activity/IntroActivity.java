/*
 * Launch screen that controls entry to MainActivity. onCreate keeps any incoming URI whose host
 * isn't launch_app, then stops at a warning dialog if su is found or the stored state fails
 * validation. Otherwise a background thread fetches version JSON and posts it to the UI thread.
 * checkVersion then forces an update, offers one, or moves on, and openMainActivity forwards the
 * kept URI as the LCODE extra.
 */
package com.dorvoria.today.peacock.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.dorvoria.today.peacock.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import app.ui.DialogHelper;
import app.log.Logger;
import app.prefs.StoreNavigator;
import app.prefs.VersionStore;
import app.root.RootDetector;

public class IntroActivity extends Activity {

  /**
   * The full URI string of the launch intent, set only when its host differs from launch_app;
   * while it stays null, no LCODE extra is sent.
   */
  private String deepLink;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_intro);

    Intent intent = getIntent();
    Uri data = intent.getData();
    // 앱 바로가기(Deep Link) 확인
      if (data != null) {
          String host = data.getHost();
          if (!"launch_app".equals(host)) {
              deepLink = data.toString();
          }
      }
    // 루팅 여부 확인
    if (isRooted()) {
      showRootingWarning();
      return;
    }

    // 상태 검사 실패 시 종료
    if (!VersionStore.isStateValid(VersionStore.loadState(this))) {
        // A failed state check shows the same rooting dialog, whose OK button finishes the
        // activity.
        showRootingWarning();
        return;
    }

    // 서버에서 버전 체크
    startVersionCheck();
  }
  private boolean isRooted() {
    RootDetector rootDetector = new RootDetector();
    // True if either check succeeds; canRunSu runs only when hasSuFile returns false.
    return rootDetector.hasSuFile() || rootDetector.canRunSu();
  }

  private void exitApp(DialogInterface dialog, int which) {
      finish();
  }

  private void openUpdateAndExit(DialogInterface dialog, int which) {
    StoreNavigator.openInMarket(this, null);
    finish();
  }

  private void openStoreAndExit(DialogInterface dialog, int which) {
    StoreNavigator.openInMarket(this, null);
    finish();
  }

  private void skipUpdate(DialogInterface dialog, int which) {
    waitAndProceed();
  }

  private void showRootingWarning() {
    DialogHelper.showDialog(this, R.string.rooting_info_message, android.R.string.ok,
        (dialog, which) -> exitApp(dialog, which));
  }

  private void openMainActivity() {
    Intent intent = new Intent(this, MainActivity.class);
    // 만약 딥링크(또는 외부에서 전달된 LCODE)가 있으면 MainActivity로 전달
    if (deepLink != null) {
      intent.putExtra("LCODE", deepLink);
    }
    // CLEAR_TOP reuses an existing MainActivity in the task and closes the activities above it;
    // finish then removes this screen from the back stack.
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivity(intent);
    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    finish();
  }

  private void startVersionCheck() {
    // 서버에서 버전 확인
    new Thread(this::fetchVersionInfo).start();
  }

  private void fetchVersionInfo() {
    StringBuilder result = new StringBuilder();
    try {
      // The system property peacock.version.url overrides the address; without it the built-in
      // default is used.
      URL url = new URL(System.getProperty("peacock.version.url", "https://stg.shop.example/html/appVersion.html"));
      HttpURLConnection urlconnection = (HttpURLConnection) url.openConnection();
      if (urlconnection != null) {
        // The connect and each read wait at most 2000 ms.
        urlconnection.setConnectTimeout(2000);
        urlconnection.setReadTimeout(2000);
        urlconnection.setUseCaches(false);
        int responseCode = urlconnection.getResponseCode();
        if (responseCode == HttpURLConnection.HTTP_OK) {
          // The body is decoded as EUC-KR and read line by line; any status other than 200 leaves
          // result empty.
          BufferedReader reader = new BufferedReader(new InputStreamReader(urlconnection.getInputStream(), "euc-kr"));
          String line;
          while ((line = reader.readLine()) != null) {
            result.append(line).append("\n");
          }
          reader.close();
        }
        urlconnection.disconnect();
      }

      Logger.logDebug("version check : " + result.toString());

      // An empty or non-JSON body makes this constructor throw; the catch only prints it, so
      // neither a version dialog nor MainActivity follows from this thread.
      JSONObject json = new JSONObject(result.toString());
      // Dialogs and startActivity must run on the main thread, so the parsed result is posted
      // there.
      runOnUiThread(() -> handleVersionInfo(json));
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void handleVersionInfo(JSONObject json) {
    checkVersion(json);
  }

  private void checkVersion(JSONObject json) {
    String version = json.optString("version");
    String updateType = json.optString("updateType");
    Logger.logDebug("version" + version);
    Logger.logDebug("version" + updateType);
    // 버전 유효성 검사
    if (VersionStore.isVersionSupported(version)) {
      if (updateType.equals("Y")) {
        DialogHelper.showDialog(this, R.string.info_install_latest_version_force, android.R.string.ok,
                (dialog, which) -> openUpdateAndExit(dialog, which));
        return;
      }
      if (updateType.equals("N")) {
        DialogHelper.showChoiceDialog(this, R.string.info_install_latest_version_choice,
                android.R.string.ok, (dialog, which) -> openStoreAndExit(dialog, which),
                android.R.string.cancel, (dialog, which) -> skipUpdate(dialog, which));
        return;
      }
    }
    waitAndProceed();
  }

  private void waitAndProceed() {
    try {
      // This runs on the UI thread, both from checkVersion and from the cancel button, so the 500
      // ms pause holds the screen before MainActivity opens.
      Thread.sleep(500); // 0.5초 대기
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
    openMainActivity();
  }
}
