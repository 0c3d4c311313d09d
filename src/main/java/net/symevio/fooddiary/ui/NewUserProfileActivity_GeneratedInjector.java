/*
 * Declares one injection entry point, taking the NewUserProfileActivity to fill.
 */
package net.symevio.fooddiary.ui;

public interface NewUserProfileActivity_GeneratedInjector {
  void injectNewUserProfileActivity(NewUserProfileActivity newUserProfileActivity);
}
