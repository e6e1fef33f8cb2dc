package util;

import android.os.Build;

public final class VersionUtils {
   private VersionUtils() {
   }

   public static boolean isAtLeastO() {
      return Build.VERSION.SDK_INT >= 26;
   }

   public static boolean isAtLeastKitKat() {
      return Build.VERSION.SDK_INT >= 19;
   }
}
