/*
 * Shows a popup screen whose title, text and two button labels arrive as intent extras set by
 * showForResult. The positive button finishes with RESULT_OK and sends the VIN back in a new
 * intent, so the caller can tell which vehicle the answer is for. The negative button finishes
 * with RESULT_CANCELED and no data. onResume and onPause start and pause Adobe Mobile lifecycle
 * data collection.
 */
package com.oblato.mytruck;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.adobe.mobile.Config;

public class AlarmTriggerPopupActivity extends Activity
{
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_TEXT = "text";
    public static final String EXTRA_POSITIVE_BUTTON_TITLE = "positive_button_title";
    public static final String EXTRA_NEGATIVE_BUTTON_TITLE = "negative_button_title";
    public static final String EXTRA_VIN = "vin";

    /**
     * The caller receives requestCode again in its onActivityResult, along with the result set by
     * either button.
     */
    public static void showForResult(Activity activity, String title, String text, String positiveButtonTitle, String negativeButtonTitle, int requestCode, String vin)
    {
        Intent i = new Intent(activity, AlarmTriggerPopupActivity.class);
        i.putExtra(EXTRA_TITLE, title);
        i.putExtra(EXTRA_TEXT, text);
        i.putExtra(EXTRA_POSITIVE_BUTTON_TITLE, positiveButtonTitle);
        i.putExtra(EXTRA_NEGATIVE_BUTTON_TITLE, negativeButtonTitle);
        i.putExtra(EXTRA_VIN, vin);
        activity.startActivityForResult(i, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Without an intent no layout is set, and the screen stays empty.
        if (null == intent)
            return;

        setContentView(R.layout.activity_alarm_popup);

        // Final so the positive button's listener can capture it and return it.
        final String vin = intent.getStringExtra(EXTRA_VIN);

        String title = intent.getStringExtra(EXTRA_TITLE);
        ((TextView)findViewById(R.id.popup_title)).setText(title);

        String text = intent.getStringExtra(EXTRA_TEXT);
        ((TextView)findViewById(R.id.popup_text)).setText(text);

        String positiveButtonTitle = intent.getStringExtra(EXTRA_POSITIVE_BUTTON_TITLE);
        // This Button is the package's own class, which extends TruckButton, not
        // android.widget.Button.
        Button positiveButton = (Button) findViewById(R.id.popup_button_positive);
        positiveButton.setText(positiveButtonTitle);
        positiveButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // A new result intent, separate from the intent that started the activity, and
                // holding only the VIN.
                Intent intent = new Intent();
                intent.putExtra(EXTRA_VIN, vin);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });

        String negativeButtonTitle = intent.getStringExtra(EXTRA_NEGATIVE_BUTTON_TITLE);
        Button negativeButton = (Button) findViewById(R.id.popup_button_negative);
        negativeButton.setText(negativeButtonTitle);
        negativeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Paired with collectLifecycleData in onResume, so data is collected only while the popup
        // is in the foreground.
        Config.pauseCollectingLifecycleData();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Config.collectLifecycleData(this);
    }
}
