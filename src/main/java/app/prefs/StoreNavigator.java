/*
 * Launches external viewers: a store details page for a package, and a video by id.
 */
package app.prefs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.dorvoria.today.peacock.R;

public final class StoreNavigator {
   private StoreNavigator() {
   }

   public static void openInMarket(Context context, String packageName) {
      // A null package name falls back to this app's own package.
      Uri uri = Uri.parse("market://details?id=" + (packageName == null ? context.getPackageName() : packageName));
      Intent intent = new Intent(Intent.ACTION_VIEW, uri);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

      try {
         context.startActivity(intent);
      } catch (Exception e) {
         // A missing handler, such as no store app being installed, is caught and logged rather
         // than crashing the caller.
         e.printStackTrace();
      }
   }

   public static void openYouTube(Activity activity, String videoId) {
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId));
      intent.putExtra("VIDEO_ID", videoId);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      // Starts the activity for a result with a fixed request code. The transition override must
      // follow the launch directly so it applies to this launch.
      activity.startActivityForResult(intent, 9006);
      activity.overridePendingTransition(R.anim.hold, R.anim.hold);
   }
}
