package net.symevio.fooddiary.di;

import androidx.lifecycle.ViewModel;

import dagger.Component;

import java.util.Map;

import javax.inject.Provider;
import javax.inject.Singleton;

import net.symevio.fooddiary.ui.AddPostActivity_GeneratedInjector;
import net.symevio.fooddiary.ui.DashboardActivity_GeneratedInjector;
import net.symevio.fooddiary.ui.DetailActivity_GeneratedInjector;
import net.symevio.fooddiary.ui.InviteActivity_GeneratedInjector;
import net.symevio.fooddiary.ui.MapActivity2_GeneratedInjector;
import net.symevio.fooddiary.ui.MapActivity_GeneratedInjector;
import net.symevio.fooddiary.ui.NewUserProfileActivity_GeneratedInjector;
import net.symevio.fooddiary.ui.PhoneLoginActivity_GeneratedInjector;
import net.symevio.fooddiary.ui.PrivacyActivity_GeneratedInjector;
import net.symevio.fooddiary.ui.UserProfileActivity_GeneratedInjector;
import net.symevio.fooddiary.ui.followuser.FollowUserFragment_GeneratedInjector;
import net.symevio.fooddiary.ui.food.FoodFragmentTwo_GeneratedInjector;
import net.symevio.fooddiary.ui.food.LocationViewModel_HiltModules;
import net.symevio.fooddiary.ui.home.HomeFragment_GeneratedInjector;
import net.symevio.fooddiary.ui.myfood.MyRestaurantFragment_GeneratedInjector;
import net.symevio.fooddiary.ui.settings.SettingsFragment_GeneratedInjector;

/**
 * The app's one Dagger component, in place of the one Hilt would generate. MyApplication holds it;
 * the Hilt_ base classes inject through it.
 */
@Singleton
@Component(modules = {
    AppModule.class,
    LocationViewModel_HiltModules.BindsModule.class,
    LocationViewModel_HiltModules.KeyModule.class
})
public interface AppComponent extends AddPostActivity_GeneratedInjector,
    DashboardActivity_GeneratedInjector, DetailActivity_GeneratedInjector,
    InviteActivity_GeneratedInjector, MapActivity2_GeneratedInjector, MapActivity_GeneratedInjector,
    NewUserProfileActivity_GeneratedInjector, PhoneLoginActivity_GeneratedInjector,
    PrivacyActivity_GeneratedInjector, UserProfileActivity_GeneratedInjector,
    FollowUserFragment_GeneratedInjector, FoodFragmentTwo_GeneratedInjector,
    HomeFragment_GeneratedInjector, MyRestaurantFragment_GeneratedInjector,
    SettingsFragment_GeneratedInjector {

  /**
   * View model providers keyed by the view model's class name.
   */
  Map<String, Provider<ViewModel>> viewModelProviders();
}
