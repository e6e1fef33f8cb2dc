/*
 * Runs process-wide setup when the app starts: Korean as the default locale, the shared instance,
 * the account store, cookie sync, and a java.net cookie handler that accepts all cookies.
 */
package com.dorvoria.today.peacock;

import android.app.Application;
import android.webkit.CookieManager;

import java.net.CookieHandler;
import java.net.CookiePolicy;
import java.util.Locale;

import app.prefs.AccountStore;
import app.prefs.CookieHelper;

public class AppData extends Application {

  private static AppData instance;

  public static AppData getInstance() {
    if (instance == null) {
      instance = new AppData();
    }
    return instance;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // 기본 로케일 설정 (한국어)
    Locale.setDefault(Locale.KOREAN);

    instance = this;

    // AccountStore 초기화
    AccountStore.getInstance(getApplicationContext());

    // 쿠키 동기화 매니저 초기화하고 기존 세션 쿠키 제거
    CookieHelper.getInstance().initSyncManager(getApplicationContext());

    // Clears session cookies from the WebView cookie store, so each process start begins without
    // an earlier session's cookies.
    CookieManager.getInstance().removeSessionCookie();

    // 커스텀 쿠키 핸들러 등록
    CookieHandler.setDefault(
            new app.cookie.AppCookieManager(null,
                    CookiePolicy.ACCEPT_ALL)
    );

  }

}
