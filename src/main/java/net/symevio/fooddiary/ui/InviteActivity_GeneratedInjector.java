/*
 * Declares one injection entry point, taking the InviteActivity to fill.
 */
package net.symevio.fooddiary.ui;

public interface InviteActivity_GeneratedInjector {
  void injectInviteActivity(InviteActivity inviteActivity);
}
