/*
 * Declares one injection entry point, taking the FollowUserFragment to fill.
 */
package net.symevio.fooddiary.ui.followuser;

public interface FollowUserFragment_GeneratedInjector {
  void injectFollowUserFragment(FollowUserFragment followUserFragment);
}
