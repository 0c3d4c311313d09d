/*
 * Declares one injection entry point, taking the SettingsFragment to fill.
 */
package net.symevio.fooddiary.ui.settings;

public interface SettingsFragment_GeneratedInjector {
  void injectSettingsFragment(SettingsFragment settingsFragment);
}
