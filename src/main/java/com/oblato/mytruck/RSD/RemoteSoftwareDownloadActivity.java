package com.oblato.mytruck.RSD;

import android.app.Activity;
import android.os.Bundle;

import com.oblato.mytruck.R;

/**
 * Static information about remote software download; it receives no truck, so its content is the
 * same for every truck.
 */
public class RemoteSoftwareDownloadActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout holds all the content, so nothing depends on which truck is selected.
        setContentView(R.layout.activity_remote_software_download);
    }
}
