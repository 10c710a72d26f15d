/*
 * Tests the PIN lock screen that MyTruckActivity starts when a PIN is stored: after a clean start,
 * and again after a long enough absence. enter builds the lock activity from main's last started
 * intent, types the PINs and returns the lock's result to main. Five wrong PINs end in a device
 * reset, with a new account key and no PIN.
 */
package com.oblato.mytruck;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Instrumentation;
import android.content.Intent;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.oblato.mytruck.customViews.NumpadView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PinLockTest {

    /**
     * The intent of the latest lock request, kept so the lock's result is delivered to main
     * against it.
     */
    private Intent mRequest;

    /** Opens the lock screen that main started and enters the PINs, each checked 300 ms after its last digit. */
    private PinLockActivity enter(MyTruckActivity main, String... pins) {
        mRequest = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(PinLockActivity.class.getName(), mRequest.getComponent().getClassName());
        PinLockActivity lock = Robolectric.buildActivity(PinLockActivity.class, mRequest).setup().get();
        for (String pin : pins) {
            PinCreateFlowTest.press((NumpadView) lock.findViewById(R.id.numpad), pin);
            // Moving the main looper's clock on lets the delayed check of each PIN run before the
            // next PIN is typed.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        }
        // main receives the result only after all PINs, so it reacts to the final outcome, not to
        // each attempt.
        shadowOf(main).receiveResult(mRequest, shadowOf(lock).getResultCode(), null);
        return lock;
    }

    @Test
    public void locksAfterRestartAndIdleAndFiveWrongPinsResetTheDevice() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MyTruckPreferences prefs = new MyTruckPreferences(app);
        prefs.setInfoBookletHasBeenRead();
        // A stored PIN is what makes the app lock at all.
        prefs.setUserPin("1234");

        // A clean start of the process locks the app; the correct PIN opens it.
        MyTruckActivity main = MainScreen.startOnline();
        assertEquals(PinLockActivity.RESULT_UNLOCK_OK, shadowOf(enter(main, "1234")).getResultCode());

        // Back after 16 minutes away: the time stored when the app went to the background is older.
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(main);
        // Moves the stored time back by 16 * 60 * 1000 = 960000 ms, so the resume sees 16 minutes
        // of absence.
        prefs.setUserLastActivityTimestamp(prefs.getUserLastActivityTimestamp() - 16 * 60 * 1000);
        instrumentation.callActivityOnResume(main);
        // Read before the failures, to prove the reset replaces the account key.
        String account = prefs.getUniqueAccountKey();
        PinLockActivity lock = enter(main, "0000", "1111", "2222", "3333", "4444");
        // After the fifth wrong PIN the message is formatted with 0, the number of attempts left.
        assertEquals(app.getString(R.string.wrongPasscode, 0), ((TextView) lock.findViewById(R.id.topDescriptionText)).getText().toString());
        assertEquals(PinLockActivity.RESULT_UNLOCK_FAILED, shadowOf(lock).getResultCode());

        // The device is reset: a new account, the trucks-disconnected dialog, and no PIN to lock with.
        MainScreen.waitUntil(() -> prefs.getSessionJson() != null && shadowOf(main).peekNextStartedActivityForResult() != null);
        Intent dialog = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(app.getString(R.string.trucksDisconnected), dialog.getStringExtra("com.oblato.mytruck.extratitle"));
        assertNotNull(prefs.getUniqueAccountKey());
        assertNotEquals(account, prefs.getUniqueAccountKey());
        assertNull(prefs.getUserPin());
        // With the PIN cleared, a further resume starts no lock screen.
        instrumentation.callActivityOnResume(main);
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }
}
