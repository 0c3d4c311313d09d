/*
 * Declares one injection entry point, taking the FoodFragmentTwo to fill.
 */
package net.symevio.fooddiary.ui.food;

public interface FoodFragmentTwo_GeneratedInjector {
  void injectFoodFragmentTwo(FoodFragmentTwo foodFragmentTwo);
}
