/*
 * Looks for signs of root access in two independent ways: checking a fixed list of filesystem
 * paths for regular files, and trying to start an su process. Callers choose which check to run,
 * and neither check caches its result.
 */
package app.root;

import java.io.File;

public class RootDetector {
   public final String[] suPaths;

   public RootDetector() {
      this.suPaths = new String[]{"/system/bin/su", "/system/xbin/su", "/system/app/superuser.apk", "/data/data/com.noshufou.android.su", "/sbin/su", "/system/xbin/damonsu", "/system/xbin/sepolicy", "/system/etc/init.d/99SuperSUDaemon", "/system/99SuperSUDaemon", "/system/chattr", "/data/app/com.noshufou.android.su", "/data/app/eu.chainfire.supersu", "/system/xbin/busybox", "/system/app/Superuser.apk", "/system/app/su.apk", "/system/app/Spapasu.apk", "/system/su", "/system/sbin/su", "/system/xbin/mu", "/system/bin/.ext/.su", "/system/usr/su-backup", "/system/bin/ext", "/system/xbin/ext", "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su"};
   }

   private File[] toFiles(String[] paths) {
      File[] files = new File[paths.length];

      for(int i = 0; i < paths.length; ++i) {
         files[i] = new File(paths[i]);
      }

      return files;
   }

   public boolean canRunSu() {
      boolean success = false;

      try {
         // A successful exec means an su binary was found and started, and the process is
         // destroyed at once. Any exception, including IOException when no such binary exists,
         // leaves the result false.
         Runtime.getRuntime().exec("su").destroy();
         success = true;
      } catch (Exception e) {
      }

      return success;
   }

   public boolean hasSuFile() {
      for (File f : this.toFiles(this.suPaths)) {
         // Only regular files count, so a directory at one of these paths does not match. The
         // first hit returns true.
         if (f != null && f.exists() && f.isFile()) {
            return true;
         }
      }

      return false;
   }
}
