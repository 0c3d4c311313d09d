/*
 * Declares one injection entry point, taking the PhoneLoginActivity to fill.
 */
package net.symevio.fooddiary.ui;

public interface PhoneLoginActivity_GeneratedInjector {
  void injectPhoneLoginActivity(PhoneLoginActivity phoneLoginActivity);
}
