/*
 * Declares one injection entry point, taking the HomeFragment to fill.
 */
package net.symevio.fooddiary.ui.home;

public interface HomeFragment_GeneratedInjector {
  void injectHomeFragment(HomeFragment homeFragment);
}
