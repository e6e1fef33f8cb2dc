/*
 * Immutable holder of a Context, a name and an int mode, all set once in the constructor.
 */
package app.factory;

import android.content.Context;

public final class AppConfig {
  private final Context context;
  private final String name;
  private final int mode;

  public AppConfig(Context context, String name, int mode) {
    this.context = context;
    this.name = name;
    this.mode = mode;
  }
}
