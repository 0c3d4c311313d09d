/*
 * Declares one injection entry point, taking the MapActivity2 to fill.
 */
package net.symevio.fooddiary.ui;

public interface MapActivity2_GeneratedInjector {
  void injectMapActivity2(MapActivity2 mapActivity2);
}
