/*
 * Pairs a truck, moves its stored expiry three days ahead and reopens the app. It then checks that
 * the reminder popup names the pairing and its expiry date. Last, it checks that the negative
 * button stores a snooze time one day later. The popup is built from the captured intent, and its
 * result is handed back to the main activity by hand.
 */
package com.oblato.mytruck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.j256.ormlite.stmt.UpdateBuilder;
import com.oblato.mytruck.longrangeservice.models.Pairing;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionReminderTest {

    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000 = 86,400,000; the L keeps the product in long
     * arithmetic.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    @Test
    public void pairingNearExpiryShowsReminderAndRemindLaterSnoozesOneDay() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MyTruckPreferences prefs = new MyTruckPreferences(app);
        prefs.setInfoBookletHasBeenRead();
        MyTruckActivity main = MainScreen.startOnline();
        Pairing pairing = MainScreen.pair(main, "YV2EXPIRES0000001");
        // A PIN made since, so coming back to the app asks for no PIN creation.
        prefs.setUserPin("1234");

        // The phone still holds the pairing as the server sent it a year ago: it expires in 3 days.
        Date expiry = new Date(System.currentTimeMillis() + 3 * DAY);
        // Changes only the expiry column of the row whose id is the VIN, so the phone's copy now
        // differs from what pairing produced.
        UpdateBuilder<Pairing, String> update = main.getLongRangeService().getDatabaseHelper().getPairingDao().updateBuilder();
        update.updateColumnValue("mExpiryDate", expiry).where().idEq(pairing.getVin());
        update.update();

        // Opening the app again lists the stored pairings first, and the reminder comes up.
        MainScreen.leaveAndReturn(main);
        // The reminder is started for a result, so the test polls until such a start is queued
        // before taking its intent.
        MainScreen.waitUntil(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        Intent reminder = shadowOf(main).getNextStartedActivityForResult().intent;
        PopupPositiveNegativeActivity popup = Robolectric.buildActivity(PopupPositiveNegativeActivity.class, reminder).setup().get();
        assertEquals(pairing.getName(), ((TextView) popup.findViewById(R.id.popup_title)).getText().toString());
        assertEquals(app.getString(R.string.my_truck_subscription, expiry.toString()), ((TextView) popup.findViewById(R.id.popup_text)).getText().toString());

        // The negative button is remind-later; its result code is passed to the main activity by
        // hand because the popup was built apart from it.
        popup.findViewById(R.id.popup_button_negative).performClick();
        long before = System.currentTimeMillis();
        shadowOf(main).receiveResult(reminder, shadowOf(popup).getResultCode(), null);
        long snooze = prefs.skipExpirationDialog(pairing.getPairingId());
        // The snooze must be one day after some moment between before and now, e.g. before = 1000
        // needs at least 1000 + 86,400,000.
        assertTrue(snooze >= before + DAY && snooze <= System.currentTimeMillis() + DAY);
    }
}
