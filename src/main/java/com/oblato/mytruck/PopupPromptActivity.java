/*
 * Asks the user for a line of text, optionally prefilled, and returns it in EXTRA_RESULT with
 * RESULT_OK, or returns RESULT_CANCELED from the negative button. Title and message are hidden
 * when their extras are null or empty. Both buttons always stay visible. The keyboard is forced
 * open when the edit field takes focus, and the positive button is disabled whenever an edit
 * leaves the field empty.
 */
package com.oblato.mytruck;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.CallSuper;

import com.adobe.mobile.Config;

import org.apache.commons.lang3.StringUtils;

public class PopupPromptActivity extends Activity {
    /**
     * Keys for the intent extras the caller passes in; EXTRA_RESULT is also the key of the
     * returned text.
     */
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_TEXT = "text";
    public static final String EXTRA_EDIT_TEXT = "edit_text";
    public static final String EXTRA_RESULT = "result";
    public static final String EXTRA_POSITIVE_BUTTON = "positiveButton";
    public static final String EXTRA_NEGATIVE_BUTTON = "negativeButton";

    private static final String TAG = PopupPromptActivity.class.getName();
    @CallSuper
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG, "onCreate");
        Intent startingIntent = getIntent();
        if (startingIntent == null) {
            // Without a starting intent no layout is set and the activity shows nothing.
            return;
        }
        setContentView(R.layout.activity_popup_prompt);

        String title = startingIntent.getStringExtra(EXTRA_TITLE);
        final TextView tvTitle = (TextView) findViewById(R.id.popup_title);
        // StringUtils.isEmpty treats both null and "" as empty, so a blank title is hidden as
        // well.
        if (StringUtils.isEmpty(title)) {
            tvTitle.setVisibility(View.GONE);
        } else {
            tvTitle.setText(title);
        }

        final String editText = startingIntent.getStringExtra(EXTRA_EDIT_TEXT);
        final EditText edit = (EditText) findViewById(R.id.popup_edit_text);
        // Prefills the field; a null extra leaves it empty.
        edit.setText(editText);
        if (edit.requestFocus()) {
            // The soft keyboard is forced visible only if the edit field actually took focus.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

        String text = startingIntent.getStringExtra(EXTRA_TEXT);
        final TextView tvText = (TextView) findViewById(R.id.popup_text);
        if (StringUtils.isEmpty(text)) {
            tvText.setVisibility(View.GONE);
        } else {
            tvText.setText(text);
        }

        String positiveButton = startingIntent.getStringExtra(EXTRA_POSITIVE_BUTTON);
        final Button btnPositive = (Button) findViewById(R.id.popup_button_positive);
        // Unlike the positive/negative popup, the buttons are never hidden; a missing label just
        // leaves them blank.
        btnPositive.setText(positiveButton);
        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns the current text as entered, without trimming.
                final String result = edit.getText().toString();
                final Intent resultIntent = new Intent();
                resultIntent.putExtra(EXTRA_RESULT, result);
                setResult(RESULT_OK, resultIntent);
                finish();
            }
        });

        String negativeButton = startingIntent.getStringExtra(EXTRA_NEGATIVE_BUTTON);
        Button btnNegative = (Button) findViewById(R.id.popup_button_negative);
        btnNegative.setText(negativeButton);
        btnNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        // Registered after the prefill, so setting the initial text does not trigger it. The
        // button's enabled state is recalculated only on later edits.
        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty text disables confirmation. Typing one character re-enables it.
                btnPositive.setEnabled(s.length() > 0);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        Log.v(TAG, "onCreate finished");
    }

    @CallSuper
    @Override
    protected void onPause() {
        super.onPause();
        // Pauses Adobe Mobile lifecycle data collection while this prompt is not in the
        // foreground.
        Config.pauseCollectingLifecycleData();
    }

    @CallSuper
    @Override
    protected void onResume() {
        super.onResume();
        // Resumes Adobe Mobile lifecycle data collection each time the prompt becomes active.
        Config.collectLifecycleData(this);
    }


}
