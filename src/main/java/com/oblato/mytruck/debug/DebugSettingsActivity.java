package com.oblato.mytruck.debug;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.oblato.mytruck.MyTruckPreferences;
import com.oblato.mytruck.R;
import com.oblato.mytruck.longrangeservice.models.DatabaseCorrupter;

/**
 * Edits the API root URL. Save returns it as extra "url"; cancel and back return no data, which
 * the caller takes as "nothing changed".
 */
public class DebugSettingsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug_settings);

        final EditText url = (EditText) findViewById(R.id.debug_url);
        // Starts from the root in use, so saving without edits returns the same URL.
        url.setText(new MyTruckPreferences(this).getApiRootUrl());

        findViewById(R.id.debug_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the text is returned. This screen never writes the preference, so storing
                // it is up to the caller.
                setResult(RESULT_OK, new Intent().putExtra("url", url.getText().toString()));
                finish();
            }
        });
        findViewById(R.id.debug_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        findViewById(R.id.debug_corrupt_database).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // DatabaseHelper keeps its file name private, so it is repeated here.
                DatabaseCorrupter.corruptDatabase("mytruck.db", DebugSettingsActivity.this);
            }
        });
    }
}
