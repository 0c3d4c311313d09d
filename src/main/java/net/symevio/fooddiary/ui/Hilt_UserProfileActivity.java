package net.symevio.fooddiary.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import net.symevio.fooddiary.Hilt_MyApplication;

/**
 * Base of UserProfileActivity in place of Hilt's generated one: injects it before its onCreate runs.
 */
public abstract class Hilt_UserProfileActivity extends AppCompatActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    ((Hilt_MyApplication) getApplicationContext()).component().injectUserProfileActivity((UserProfileActivity) this);
    super.onCreate(savedInstanceState);
  }
}
