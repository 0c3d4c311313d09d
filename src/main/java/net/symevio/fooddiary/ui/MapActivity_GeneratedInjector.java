/*
 * Declares one injection entry point, taking the MapActivity to fill.
 */
package net.symevio.fooddiary.ui;

public interface MapActivity_GeneratedInjector {
  void injectMapActivity(MapActivity mapActivity);
}
