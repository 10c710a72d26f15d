package com.oblato.mytruck.infobooklet;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.oblato.mytruck.DemoModeManager;
import com.oblato.mytruck.MyTruckActivity;
import com.oblato.mytruck.MyTruckPreferences;
import com.oblato.mytruck.R;

/**
 * First-start information. "Try demo" switches demo mode on and returns DEMO_MODE_ACTIVE; "connect
 * a truck" marks the booklet read and returns RESULT_OK, on which MyTruckActivity opens the
 * pairing wizard. Both results carry an intent, because the caller reads its extras unchecked.
 */
public class InfoBookletActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_booklet);

        findViewById(R.id.info_booklet_demo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The booklet stays unread in the default preferences, so it shows again once
                // demo mode ends.
                DemoModeManager.setDemoModeActivated(true);
                // Both buttons return RESULT_OK and differ only in the extra they carry, so the
                // caller tells them apart by the extra.
                setResult(RESULT_OK, new Intent().putExtra(MyTruckActivity.DEMO_MODE_ACTIVE, true));
                finish();
            }
        });
        findViewById(R.id.info_booklet_connect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Marked before returning, so MyTruckActivity does not open the booklet again on
                // its next onResume.
                new MyTruckPreferences(InfoBookletActivity.this).setInfoBookletHasBeenRead();
                setResult(RESULT_OK, new Intent().putExtra(MyTruckActivity.INFO_BOOKLET_OPEN_PAIRING_WIZARD_KEY, true));
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // MyTruckActivity opens the unread booklet again on every onResume, so back closes the
        // app instead of returning to it.
        finishAffinity();
    }
}
