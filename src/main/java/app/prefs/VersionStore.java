/*
 * Reads and compares versions in major.minor.patch form. loadState parses the installed package's
 * versionName, and isVersionSupported compares a version string from the server with
 * Version.current. Both use parse, which returns null for anything that isn't three dot-separated
 * numbers that Version accepts.
 */
package app.prefs;

import android.content.Context;

import app.util.Version;

public final class VersionStore {
   private VersionStore() {
   }

   // The installed package's version, or null when it can't be read or isn't major.minor.patch.
   public static Version loadState(Context context) {
      try {
         String versionName = context.getPackageManager()
                 .getPackageInfo(context.getPackageName(), 0).versionName;
         return parse(versionName);
      } catch (Exception e) {
         return null;
      }
   }

   public static boolean isStateValid(Version state) {
      return state != null;
   }

   // True when the server's version is newer than the running one.
   public static boolean isVersionSupported(String version) {
      Version latest = parse(version);
      return latest != null && latest.compareTo(Version.current) > 0;
   }

   private static Version parse(String version) {
      // The dot is escaped because split takes a regex. "1.5" gives two parts and is rejected,
      // while "1.5.31" gives three.
      String[] parts = version.split("\\.");
      if (parts.length != 3) {
         return null;
      }
      try {
         return new Version(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]),
                 Integer.parseInt(parts[2]));
      } catch (IllegalArgumentException e) {
         return null;
      }
   }
}
