/*
 * Declares one injection entry point, taking the AddPostActivity to fill.
 */
package net.symevio.fooddiary.ui;

public interface AddPostActivity_GeneratedInjector {
  void injectAddPostActivity(AddPostActivity addPostActivity);
}
