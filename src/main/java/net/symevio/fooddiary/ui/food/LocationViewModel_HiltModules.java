/*
 * Registers LocationViewModel through Dagger multibindings: BindsModule adds it to a ViewModel map
 * keyed by its class name, and KeyModule adds that same name to a string set.
 */
package net.symevio.fooddiary.ui.food;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class LocationViewModel_HiltModules {
  private LocationViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @StringKey("net.symevio.fooddiary.ui.food.LocationViewModel")
    public abstract ViewModel binds(LocationViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoSet
    public static String provide() {
      // Must equal the StringKey in BindsModule character for character, or the set and map keys
      // disagree.
      return "net.symevio.fooddiary.ui.food.LocationViewModel";
    }
  }
}
