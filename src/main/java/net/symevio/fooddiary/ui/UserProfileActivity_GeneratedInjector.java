/*
 * Declares one injection entry point, taking the UserProfileActivity to fill.
 */
package net.symevio.fooddiary.ui;

public interface UserProfileActivity_GeneratedInjector {
  void injectUserProfileActivity(UserProfileActivity userProfileActivity);
}
