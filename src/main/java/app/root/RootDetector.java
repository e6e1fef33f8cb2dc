package app.root;

import java.io.File;

public class RootDetector {
   public static final String storageRoot = "";
   public final String[] suPaths;

   public RootDetector() {
      this.suPaths = new String[]{storageRoot + "/system/bin/su", storageRoot + "/system/xbin/su", storageRoot + "/system/app/superuser.apk", storageRoot + "/data/data/com.noshufou.android.su", storageRoot + "/sbin/su", storageRoot + "/system/xbin/damonsu", storageRoot + "/system/xbin/sepolicy", storageRoot + "/system/etc/init.d/99SuperSUDaemon", storageRoot + "/system/99SuperSUDaemon", storageRoot + "/system/chattr", storageRoot + "/data/app/com.noshufou.android.su", storageRoot + "/data/app/eu.chainfire.supersu", storageRoot + "/system/xbin/busybox", storageRoot + "/system/app/Superuser.apk", storageRoot + "/system/app/su.apk", storageRoot + "/system/app/Spapasu.apk", storageRoot + "/system/su", storageRoot + "/system/sbin/su", storageRoot + "/system/xbin/mu", storageRoot + "/system/bin/.ext/.su", storageRoot + "/system/usr/su-backup", storageRoot + "/system/bin/ext", storageRoot + "/system/xbin/ext", storageRoot + "/data/local/xbin/su", storageRoot + "/data/local/bin/su", storageRoot + "/system/sd/xbin/su", storageRoot + "/system/bin/failsafe/su", storageRoot + "/data/local/su", storageRoot + "/su/bin/su"};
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
         Runtime.getRuntime().exec("su").destroy();
         success = true;
      } catch (Exception e) {
      }

      return success;
   }

   public boolean hasSuFile() {
      for (File f : this.toFiles(this.suPaths)) {
         if (f != null && f.exists() && f.isFile()) {
            return true;
         }
      }

      return false;
   }
}
