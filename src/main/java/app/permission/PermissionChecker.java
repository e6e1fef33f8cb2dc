/*
 * Wraps a stored Context to answer permission and package questions. It covers permission checks
 * for the caller or a named package, package metadata lookups, whether the binder caller is an
 * instant app, and whether a package belongs to a uid. Every method reads the same context. The
 * last two checks choose a path by platform version, using newer system APIs where available and a
 * package-list fallback otherwise.
 */
package app.permission;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;

import com.google.android.gms.common.util.PlatformVersion;

public class PermissionChecker {
   private final Context context;

   public PermissionChecker(Context context) {
      this.context = context;
   }

   public int checkCallerPermission(String permission) {
      // Checks the binder caller's permission, or this process's own when no IPC is in progress.
      // The result is PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED.
      return this.context.checkCallingOrSelfPermission(permission);
   }

   public int checkPackagePermission(String permission, String pkg) {
      return this.context.getPackageManager().checkPermission(permission, pkg);
   }

   public ApplicationInfo getAppInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
      return this.context.getPackageManager().getApplicationInfo(packageName, flags);
   }

   public PackageInfo getPackageInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
      return this.context.getPackageManager().getPackageInfo(packageName, flags);
   }

   public final String[] getPackagesForUid(int uid) {
      return this.context.getPackageManager().getPackagesForUid(uid);
   }

   public boolean isCallerInstantApp() {
      // A call from this same process is answered by the cached self-check rather than by a
      // package lookup.
      if (Binder.getCallingUid() == android.os.Process.myUid()) {
         return InstantAppDetector.isInstantApp(this.context);
      } else if (PlatformVersion.isAtLeastO()) {
         // Resolves the calling uid to a package name. A null name, meaning an unknown uid, falls
         // through to false.
         String instantAppPackageName = this.context.getPackageManager().getNameForUid(Binder.getCallingUid());
         if (instantAppPackageName != null) {
            return this.context.getPackageManager().isInstantApp(instantAppPackageName);
         }
      } else {
         return false;
      }
      return false;
   }

   // Always queries with GET_SIGNATURES; the other two arguments are ignored.
   public final PackageInfo getSignedPackageInfo(String packageName, int flags, int userId) throws PackageManager.NameNotFoundException {
      return this.context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
   }

   @TargetApi(Build.VERSION_CODES.KITKAT)
   public final boolean isPackageOfUid(int uid, String packageName) {
      // From KitKat on, AppOpsManager.checkPackage throws SecurityException when the package does
      // not belong to the uid, so a normal return means a match.
      if (PlatformVersion.isAtLeastKitKat()) {
         try {
            ((AppOpsManager)this.context.getSystemService(Context.APP_OPS_SERVICE)).checkPackage(uid, packageName);
            return true;
         } catch (SecurityException e) {
            return false;
         }
      } else {
         // Older fallback that scans the uid's packages one by one. A null name, or a uid with no
         // packages, gives false.
         String[] packages = this.context.getPackageManager().getPackagesForUid(uid);
         if (packageName != null && packages != null) {
            int i = 0;

            while(true) {
               if (i >= packages.length) {
                  return false;
               }

               if (packageName.equals(packages[i])) {
                  break;
               }

               ++i;
            }

            return true;
         } else {
            return false;
         }
      }
   }
}
