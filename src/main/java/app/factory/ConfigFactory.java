/*
 * Builds AppConfig objects for dependency injection: on each call, get takes a fresh Context, name
 * and Integer from the three providers and passes them to newInstance, which calls the AppConfig
 * constructor.
 */
package app.factory;

import android.content.Context;

import javax.inject.Provider;
import dagger.internal.Factory;

public final class ConfigFactory implements Factory<AppConfig> {
  private final Provider<Context> contextProvider;
  private final Provider<String> nameProvider;
  private final Provider<Integer> sizeProvider;

  public ConfigFactory(Provider<Context> contextProvider,
                        Provider<String> nameProvider,
                        Provider<Integer> sizeProvider) {
    this.contextProvider = contextProvider;
    this.nameProvider = nameProvider;
    this.sizeProvider = sizeProvider;
  }

  @Override
  public AppConfig get() {
    // The Integer from sizeProvider is unboxed into newInstance's int mode parameter, so a null
    // from that provider throws NullPointerException.
    return newInstance(contextProvider.get(), nameProvider.get(), sizeProvider.get());
  }

  public static ConfigFactory create(Provider<Context> contextProvider,
                                      Provider<String> nameProvider,
                                      Provider<Integer> sizeProvider) {
    return new ConfigFactory(contextProvider, nameProvider, sizeProvider);
  }

  public static AppConfig newInstance(Context context, String name, int mode) {
    return new AppConfig(context, name, mode);
  }
}
