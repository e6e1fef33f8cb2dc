package app.factory;

import android.content.Context;

import q4.a_2;
import x1.b_2;

public final class ConfigFactory implements b_2<AppConfig> {
  private final a_2<Context> contextProvider;
  private final a_2<String> nameProvider;
  private final a_2<Integer> sizeProvider;

  public ConfigFactory(a_2<Context> contextProvider,
                        a_2<String> nameProvider,
                        a_2<Integer> sizeProvider) {
    this.contextProvider = contextProvider;
    this.nameProvider = nameProvider;
    this.sizeProvider = sizeProvider;
  }

  @Override
  public AppConfig get() {
    // Every get() reads all three providers again and builds a new AppConfig. A null Integer from
    // sizeProvider throws NullPointerException when it is unboxed to int.
    return newInstance(contextProvider.get(), nameProvider.get(), sizeProvider.get());
  }

  public static ConfigFactory create(a_2<Context> contextProvider,
                                      a_2<String> nameProvider,
                                      a_2<Integer> sizeProvider) {
    return new ConfigFactory(contextProvider, nameProvider, sizeProvider);
  }

  public static AppConfig newInstance(Context context, String name, int mode) {
    return new AppConfig(context, name, mode);
  }
}
