/*
 * Opens a truck's settings tab through MainScreen and waits for the theft-alarm switch to show. It
 * checks the valid-to text against the pairing's expiry, formatted in the device's medium date
 * format. Then it switches the alarm on and confirms through LongRangeService that the
 * subscription is enabled.
 */
package com.oblato.mytruck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.format.DateFormat;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

/**
 * The settings tab of a selected truck: expiry date and the theft-alarm subscription.
 */
@RunWith(RobolectricTestRunner.class)
public class TruckSettingsTest {

    @After
    public void forgetTrucks() throws Exception {
        MainScreen.clearTables();
    }

    @Test
    public void settingsShowTheExpiryAndSwitchTheTheftAlarmOn() throws Exception {
        String vin = "SETTINGS000000017";
        MyTruckActivity main = MainScreen.startOnline();
        MainScreen.openTruck(main, vin);
        View settings = MainScreen.tab(main, R.id.tab_settings).getView();
        Switch theftAlarm = settings.findViewById(R.id.theftAlarmSwitch);
        // The test polls for the switch to be visible before it reads the screen.
        MainScreen.waitUntil(() -> theftAlarm.getVisibility() == View.VISIBLE);

        // The user count (youAreOnlyUser / nrOfTruckUsers) is ManageTrucksTest.otherUsersAreRemovedFromSettings's.
        assertEquals(DateFormat.getMediumDateFormat(main).format(new Date(main.getCurrentPairing().getExpiryTime())),
                ((TextView) settings.findViewById(R.id.validToTextView)).getText().toString());

        theftAlarm.performClick();
        // After the click the test polls for visibility again; only then must the switch be
        // checked and the service's subscription enabled.
        MainScreen.waitUntil(() -> theftAlarm.getVisibility() == View.VISIBLE);
        assertTrue(theftAlarm.isChecked());
        assertTrue(MainScreen.result(main.getLongRangeService().getAlarmStatusSubscription(vin)).isEnabled());
    }
}
