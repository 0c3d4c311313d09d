package net.symevio.fooddiary.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import net.symevio.fooddiary.Hilt_MyApplication;

/**
 * Base of DashboardActivity in place of Hilt's generated one: injects it before its onCreate runs.
 */
public abstract class Hilt_DashboardActivity extends AppCompatActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    ((Hilt_MyApplication) getApplicationContext()).component().injectDashboardActivity((DashboardActivity) this);
    super.onCreate(savedInstanceState);
  }
}
