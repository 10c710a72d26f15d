package com.oblato.mytruck;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * Forced PIN creation: explains that a passcode is required and starts PinCreateActivity. It only
 * finishes once a PIN has been stored; a cancelled creation leaves the user on this screen.
 */
public class PinCreateInfoActivity extends Activity {

    /**
     * This is the only activity started for a result here, so onActivityResult does not check the
     * request code.
     */
    private static final int PIN_CREATE_REQUEST_CODE = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin_create_info);

        findViewById(R.id.pin_create_info_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Whatever PinCreateActivity returns comes back to onActivityResult; only
                // RESULT_CREATE_OK finishes this screen.
                startActivityForResult(new Intent(PinCreateInfoActivity.this, PinCreateActivity.class), PIN_CREATE_REQUEST_CODE);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == PinCreateActivity.RESULT_CREATE_OK) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Returning without a PIN would only bring this screen back on the next onResume of
        // MyTruckActivity, so back closes the app instead.
        finishAffinity();
    }
}
