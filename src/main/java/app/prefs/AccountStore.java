/*
 * Lazily creates one process-wide store backed by a private preferences file and reads string
 * values from it.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public class AccountStore {
   private static AccountStore instance;
   private SharedPreferences prefs;

   private AccountStore(Context context) {
      if (this.prefs == null) {
         this.prefs = context.getSharedPreferences("AccountManager", Context.MODE_PRIVATE);
      }
   }

   public static synchronized AccountStore getInstance(Context context) {
      // Only the first caller's context is used. Once the instance exists, later contexts are
      // ignored.
      if (instance == null) {
         instance = new AccountStore(context);
      }

      return instance;
   }

   public String getString(String key, String defaultValue) {
      return this.prefs.getString(key, defaultValue);
   }
}
