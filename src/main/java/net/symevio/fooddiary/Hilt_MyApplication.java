package net.symevio.fooddiary;

import android.app.Application;

import net.symevio.fooddiary.di.AppComponent;
import net.symevio.fooddiary.di.DaggerAppComponent;

/**
 * Base of MyApplication in place of Hilt's generated one: holds the app's Dagger component.
 */
public abstract class Hilt_MyApplication extends Application {
  private final AppComponent component = DaggerAppComponent.create();

  public AppComponent component() {
    return component;
  }
}
