package net.symevio.fooddiary.ui.food;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import java.util.Map;

import javax.inject.Provider;

import net.symevio.fooddiary.Hilt_MyApplication;
import net.symevio.fooddiary.di.AppComponent;

/**
 * Base of FoodFragmentTwo in place of Hilt's generated one: injects it on attach, and its default
 * view-model factory builds view models from the component (others from the fragment's own).
 */
public abstract class Hilt_FoodFragmentTwo extends Fragment {
  public Hilt_FoodFragmentTwo(int contentLayoutId) {
    super(contentLayoutId);
  }

  private AppComponent component() {
    return ((Hilt_MyApplication) requireContext().getApplicationContext()).component();
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    component().injectFoodFragmentTwo((FoodFragmentTwo) this);
  }

  @Override
  public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
    Map<String, Provider<ViewModel>> providers = component().viewModelProviders();
    ViewModelProvider.Factory fallback = super.getDefaultViewModelProviderFactory();
    return new ViewModelProvider.Factory() {
      @Override
      public <T extends ViewModel> T create(Class<T> modelClass) {
        Provider<ViewModel> provider = providers.get(modelClass.getName());
        return provider != null ? modelClass.cast(provider.get()) : fallback.create(modelClass);
      }
    };
  }
}
