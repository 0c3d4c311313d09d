/*
 * Declares one injection entry point, taking the MyRestaurantFragment to fill.
 */
package net.symevio.fooddiary.ui.myfood;

public interface MyRestaurantFragment_GeneratedInjector {
  void injectMyRestaurantFragment(MyRestaurantFragment myRestaurantFragment);
}
