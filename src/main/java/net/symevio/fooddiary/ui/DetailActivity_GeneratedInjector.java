/*
 * Declares one injection entry point, taking the DetailActivity to fill.
 */
package net.symevio.fooddiary.ui;

public interface DetailActivity_GeneratedInjector {
  void injectDetailActivity(DetailActivity detailActivity);
}
