/*
 * Declares one injection entry point, taking the DashboardActivity to fill.
 */
package net.symevio.fooddiary.ui;

public interface DashboardActivity_GeneratedInjector {
  void injectDashboardActivity(DashboardActivity dashboardActivity);
}
