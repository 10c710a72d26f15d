package com.oblato.mytruck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.oblato.mytruck.debug.DebugSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DebugSettingsActivityTest {

    @Test
    public void saveReturnsTheEditedUrl() {
        DebugSettingsActivity debug = Robolectric.buildActivity(DebugSettingsActivity.class).setup().get();
        EditText url = (EditText) debug.findViewById(R.id.debug_url);
        assertEquals("https://api.example/drvutil/", url.getText().toString());

        url.setText("https://test.example/api/");
        debug.findViewById(R.id.debug_save).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(debug).getResultCode());
        assertEquals("https://test.example/api/", shadowOf(debug).getResultIntent().getStringExtra("url"));
    }

    @Test
    public void cancelReturnsNoData() {
        DebugSettingsActivity debug = Robolectric.buildActivity(DebugSettingsActivity.class).setup().get();
        debug.findViewById(R.id.debug_cancel).performClick();
        assertTrue(debug.isFinishing());
        assertNull(shadowOf(debug).getResultIntent());
    }
}
