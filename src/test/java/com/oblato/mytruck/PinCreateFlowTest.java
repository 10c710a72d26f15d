/*
 * Robolectric tests of PIN creation, in the form the main screen forces after a pairing and in the
 * form started from the options menu. Each step builds the next activity from the intent the
 * previous one started, and types on its numpad through press. Each test then checks the PIN
 * stored in MyTruckPreferences and the result code. Results go back up the chain by hand with
 * receiveResult, so each screen reacts to its child's outcome.
 */
package com.oblato.mytruck;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.oblato.mytruck.customViews.NumpadView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

@RunWith(RobolectricTestRunner.class)
public class PinCreateFlowTest {

    /** Presses numpad keys by their label; 'x' is the erase key. */
    static void press(NumpadView numpad, String keys) {
        // The erase key is found by its label string from resources, so this follows whatever text
        // the layout shows.
        String erase = numpad.getContext().getString(R.string.numpadErase);
        for (char key : keys.toCharArray()) {
            String label = key == 'x' ? erase : String.valueOf(key);
            // Every child is scanned for each key, and every Button whose text equals the label is
            // clicked. A key with no matching button does nothing, and non-Button children are
            // skipped.
            for (int i = 0; i < numpad.getChildCount(); i++) {
                View child = numpad.getChildAt(i);
                if (child instanceof Button && label.equals(((Button) child).getText().toString())) {
                    child.performClick();
                }
            }
        }
    }

    @Test
    public void forcedCreationStoresPinAsksAboutFingerprintAndEnds() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // One enrolled fingerprint, detected hardware and a secure keyguard are the conditions
        // under which this test expects the fingerprint question to appear after the PIN is
        // stored.
        ShadowFingerprintManager fingerprint = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fingerprint.setIsHardwareDetected(true);
        fingerprint.setDefaultFingerprints(1);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        new MyTruckPreferences(app).setInfoBookletHasBeenRead();
        MyTruckActivity main = MainScreen.startOnline();
        MainScreen.pair(main, "YV2PINCREATE00001");

        // With the current truck ESTABLISHED and no PIN, the next resume forces PIN creation.
        MainScreen.leaveAndReturn(main);
        // The resume must have started PinCreateInfoActivity. Its intent is kept so that the info
        // screen's result can later be delivered back against it.
        Intent forced = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(PinCreateInfoActivity.class.getName(), forced.getComponent().getClassName());
        PinCreateInfoActivity info = Robolectric.buildActivity(PinCreateInfoActivity.class, forced).setup().get();
        info.findViewById(R.id.pin_create_info_button).performClick();
        Intent started = shadowOf(info).getNextStartedActivityForResult().intent;
        PinCreateActivity create = Robolectric.buildActivity(PinCreateActivity.class, started).setup().get();

        // Traced: 1, 2, 5 and erase leave 12; 3 and 4 make the first entry 1234; the last four
        // digits confirm it, so 1234 is stored.
        press((NumpadView) create.findViewById(R.id.numpad), "125x341234");
        // Runs the work posted to the main looper, so the PIN has been saved and the dialog shown
        // before the checks.
        shadowOf(getMainLooper()).idle();
        assertEquals("1234", new MyTruckPreferences(app).getUserPin());

        // The fingerprint question keeps the screen open until it is answered.
        assertTrue(!create.isFinishing());
        // The first item of the dialog's list is the answer that the next lines show as agreeing
        // to use the fingerprint.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(getMainLooper()).idle();
        assertTrue(new MyTruckPreferences(app).userWantsToUseFingerprint());
        assertTrue(new MyTruckPreferences(app).userHasBeenAskedAboutFingerprint());
        assertTrue(create.isFinishing());
        assertEquals(PinCreateActivity.RESULT_CREATE_OK, shadowOf(create).getResultCode());

        // PinCreateActivity's OK result finishes the info screen. That screen's own result code is
        // then passed on to main.
        shadowOf(info).receiveResult(started, PinCreateActivity.RESULT_CREATE_OK, null);
        assertTrue(info.isFinishing());
        shadowOf(main).receiveResult(forced, shadowOf(info).getResultCode(), null);
        MainScreen.leaveAndReturn(main);
        // No activity is started on this resume, so PIN creation is no longer forced once a PIN
        // exists.
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }

    @Test
    public void menuCreatesPin() {
        Application app = RuntimeEnvironment.getApplication();
        new MyTruckPreferences(app).setInfoBookletHasBeenRead();
        MyTruckActivity main = MainScreen.start();

        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_passcode));
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        PinCreateActivity create = Robolectric.buildActivity(PinCreateActivity.class, started).setup().get();
        // The confirmation 9867 differs from 9876, so the screen asks again and nothing is stored
        // yet.
        press((NumpadView) create.findViewById(R.id.numpad), "9876");
        press((NumpadView) create.findViewById(R.id.numpad), "9867");
        assertEquals(app.getString(R.string.passcodeDoesNotMatchDoAgain), ((TextView) create.findViewById(R.id.topDescriptionText)).getText().toString());
        assertNull(new MyTruckPreferences(app).getUserPin());

        // After a mismatch the flow starts over from the first entry, so both entries are typed
        // again.
        press((NumpadView) create.findViewById(R.id.numpad), "98769876");
        assertEquals("9876", new MyTruckPreferences(app).getUserPin());
        assertTrue(create.isFinishing());
        assertEquals(PinCreateActivity.RESULT_CREATE_OK, shadowOf(create).getResultCode());
        shadowOf(main).receiveResult(started, PinCreateActivity.RESULT_CREATE_OK, null);
    }
}
