/*
 * Generic confirmation popup driven entirely by intent extras: title, text and each of the two
 * buttons are hidden when their extra is absent. The negative button finishes with
 * RESULT_CANCELED. The positive button finishes with RESULT_OK and, when the layout contains a
 * PopupContentView, attaches that view's result intent. The view receives the starting intent and
 * so can read extra extras itself. A custom layout may be passed through EXTRA_LAYOUT_RESOURCE but
 * must still provide the button, title and text IDs used here.
 */
package com.oblato.mytruck;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.CallSuper;

import com.adobe.mobile.Config;
import com.oblato.mytruck.customViews.PopupContentView;

/** Implements a popup dialog with positive and negative buttons.
 * It can display a title, a text and custom content in between. */
public class PopupPositiveNegativeActivity extends Activity {
    /** Optional: The resource of the layout to associate with this activity. */
    public static final String EXTRA_LAYOUT_RESOURCE = "com.oblato.mytruck.extralayoutResource";
    /** The title of the activity */
    public static final String EXTRA_TITLE = "com.oblato.mytruck.extratitle";
    /** The main text of the activity */
    public static final String EXTRA_TEXT = "com.oblato.mytruck.extratext";
    /** The text of the positive button */
    public static final String EXTRA_POSITIVE_BUTTON = "com.oblato.mytruck.extrapositiveButton";
    /** The text of the negative button */
    public static final String EXTRA_NEGATIVE_BUTTON = "com.oblato.mytruck.extranegativeButton";
    /** Tag used to mark log messages as belonging to this class */
    protected final static String TAG = "PopupPositiveNegativeActivity";

    @CallSuper
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent startingIntent = getIntent();
        if(startingIntent == null) {
            // Without a starting intent no layout is set and the activity shows nothing.
            return;
        }
        // Falls back to the standard popup layout when no layout resource is passed.
        int layout = startingIntent.getIntExtra(EXTRA_LAYOUT_RESOURCE, R.layout.activity_popup_positive_negative);
        String title = startingIntent.getStringExtra(EXTRA_TITLE);
        String text = startingIntent.getStringExtra(EXTRA_TEXT);
        String positiveButton = startingIntent.getStringExtra(EXTRA_POSITIVE_BUTTON);
        String negativeButton = startingIntent.getStringExtra(EXTRA_NEGATIVE_BUTTON);

        setContentView(layout);

        final Button btnNegative = (Button) findViewById(R.id.popup_button_negative);
        final Button btnPositive = (Button) findViewById(R.id.popup_button_positive);
        final TextView tvTitle = (TextView) findViewById(R.id.popup_title);
        final TextView tvText = (TextView) findViewById(R.id.popup_text);
        // The content view is optional; a null result means the layout has no custom content.
        final PopupContentView content = (PopupContentView) findViewById(R.id.popup_content);
        if(content != null) {
            content.setStartIntent(startingIntent);
        }
        
        btnNegative.setText(negativeButton);
        // A null label hides the button entirely, so a popup can have one button or none.
        btnNegative.setVisibility(negativeButton == null ? View.GONE : View.VISIBLE);
        btnPositive.setText(positiveButton);
        btnPositive.setVisibility(positiveButton == null ? View.GONE : View.VISIBLE);
        if(title == null) {
            tvTitle.setVisibility(View.GONE);
        }
        else {
            tvTitle.setText(title);
        }
        if(text == null) {
            tvText.setVisibility(View.GONE);
        }
        else {
            tvText.setText(text);
        }

        btnNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(content != null) {
                    // The result intent comes from the custom content, so it can carry whatever
                    // the content collected.
                    setResult(RESULT_OK, content.getResultIntent());
                }
                else {
                    setResult(RESULT_OK);
                }
                finish();
            }
        });

    }

    @CallSuper
    @Override
    protected void onPause() {
        super.onPause();
        // Pauses Adobe Mobile lifecycle data collection while this popup is not in the foreground.
        Config.pauseCollectingLifecycleData();
    }

    @CallSuper
    @Override
    protected void onResume() {
        super.onResume();
        // Resumes Adobe Mobile lifecycle data collection each time the popup becomes active.
        Config.collectLifecycleData(this);
    }


}
