/*
 * Activity that only inflates the activity_mock layout as its content when created; it keeps no
 * fields and handles no input.
 */
package com.oblato.mytruck.mock;

import android.app.Activity;
import android.os.Bundle;

import com.oblato.mytruck.R;

public class MockActivity extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_mock);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {

  }
}
