package com.oblato.mytruck;

import android.app.Activity;
import android.os.Bundle;

/**
 * Read-only app manual: a static title and text.
 */
public class AppManualActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All content comes from the layout; nothing is set at runtime.
        setContentView(R.layout.activity_app_manual);
    }
}
