/*
 * Keeps a lazily created instance that, when constructed, turns on cookie acceptance and purges
 * expired cookies in the shared WebView cookie manager.
 */
package app.prefs;

import android.content.Context;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

public class CookieHelper {
   private static CookieHelper instance;
   private CookieSyncManager syncManager;

   public CookieHelper() {
      CookieManager.getInstance().setAcceptCookie(true);
      CookieManager.getInstance().removeExpiredCookie();
   }

   public static CookieHelper getInstance() {
      if (instance == null) {
         instance = new CookieHelper();
      }

      return instance;
   }

   public void initSyncManager(Context context) {
      // The sync manager is created only below Lollipop and only once. On newer versions, or
      // before this call, getSyncManager returns null.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && this.syncManager == null) {
         this.syncManager = CookieSyncManager.createInstance(context);
      }
   }

   public CookieSyncManager getSyncManager() {
      return this.syncManager;
   }
}
