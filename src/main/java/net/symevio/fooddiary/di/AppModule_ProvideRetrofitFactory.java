package net.symevio.fooddiary.di;

import dagger.internal.Factory;

import net.symevio.fooddiary.api.ApiService;

/**
 * The factory Dagger's component calls for AppModule.provideRetrofit. Dagger writes these only for
 * modules in the Java sources it processes, and AppModule is Kotlin.
 */
public final class AppModule_ProvideRetrofitFactory implements Factory<ApiService> {
  @Override
  public ApiService get() {
    return provideRetrofit();
  }

  public static AppModule_ProvideRetrofitFactory create() {
    return new AppModule_ProvideRetrofitFactory();
  }

  public static ApiService provideRetrofit() {
    return AppModule.INSTANCE.provideRetrofit();
  }
}
