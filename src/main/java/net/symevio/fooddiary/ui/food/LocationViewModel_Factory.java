/*
 * Builds LocationViewModel objects for Dagger: get pulls an ApiService from the stored provider
 * and passes it to newInstance, so each call constructs a fresh view model.
 */
package net.symevio.fooddiary.ui.food;

import dagger.internal.Factory;

import javax.inject.Provider;

import net.symevio.fooddiary.api.ApiService;

public final class LocationViewModel_Factory implements Factory<LocationViewModel> {
  private final Provider<ApiService> apiProvider;

  public LocationViewModel_Factory(Provider<ApiService> apiProvider) {
    this.apiProvider = apiProvider;
  }

  @Override
  public LocationViewModel get() {
    // The provider is asked on every call, so ApiService scoping decides whether view models share
    // one instance.
    return newInstance(apiProvider.get());
  }

  public static LocationViewModel_Factory create(Provider<ApiService> apiProvider) {
    return new LocationViewModel_Factory(apiProvider);
  }

  public static LocationViewModel newInstance(ApiService api) {
    return new LocationViewModel(api);
  }
}
