/*
 * Declares one injection entry point, taking the PrivacyActivity to fill.
 */
package net.symevio.fooddiary.ui;

public interface PrivacyActivity_GeneratedInjector {
  void injectPrivacyActivity(PrivacyActivity privacyActivity);
}
