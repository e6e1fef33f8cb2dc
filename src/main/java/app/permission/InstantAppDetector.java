/*
 * Reports whether the running app is an instant app and caches the answer per application context,
 * so repeated calls for the same application skip the lookup. The method is synchronized so the
 * two cached fields always change together.
 */
package app.permission;

import android.content.Context;

import com.google.android.gms.common.util.PlatformVersion;

public class InstantAppDetector {
   private static Context cachedAppContext;
   private static Boolean cachedInstantResult;

   public static synchronized boolean isInstantApp(Context context) {
      Context appContext = context.getApplicationContext();
      // Recomputes when nothing is cached or a different application context arrives. The result
      // is cleared first, so if the lookup throws, the next call recomputes instead of reusing an
      // old answer.
      if (cachedAppContext == null || cachedInstantResult == null || cachedAppContext != appContext) {
         cachedInstantResult = null;
         if (PlatformVersion.isAtLeastO()) {
            cachedInstantResult = appContext.getPackageManager().isInstantApp();
         } else {
            try {
               // Below O there is no platform query, so finding this runtime class on the caller's
               // class loader is taken as the signal.
               context.getClassLoader().loadClass("com.google.android.instantapps.supervisor.InstantAppsRuntime");
               cachedInstantResult = true;
            } catch (ClassNotFoundException e) {
               cachedInstantResult = false;
            }
         }

         cachedAppContext = appContext;
      }

      return cachedInstantResult;
   }
}
