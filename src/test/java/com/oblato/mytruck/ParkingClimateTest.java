/*
 * Drives a truck's parking climate tab on the online main screen. A start must first be confirmed
 * in a popup, and its sent status then shows in the tab's title. The pull-to-refresh container
 * follows the list's scroll position, and without a network a start ends in an error popup. The
 * truck is opened by MainScreen helpers, and the state the server holds is read back through the
 * app's long range service.
 */
package com.oblato.mytruck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.oblato.mytruck.longrangeservice.models.ParkingClimateActivation;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The parking climate tab of a selected truck: start (after the confirmation) and stop, and a
 * start without a network.
 */
@RunWith(RobolectricTestRunner.class)
public class ParkingClimateTest {

    @After
    public void forgetTrucks() throws Exception {
        MainScreen.clearTables();
    }

    /** The climate tab, once it has loaded the timers and then the activation (which clears the status). */
    private static View open(MyTruckActivity main, String vin) {
        MainScreen.openTruck(main, vin);
        View climate = MainScreen.tab(main, R.id.tab_parkingclimate).getView();
        MainScreen.waitUntil(() -> climate.findViewById(R.id.title).getVisibility() == View.GONE);
        return climate;
    }

    private static boolean sentToTruck(MyTruckActivity main, View climate) {
        // Only the start of the title is compared, since more text may follow the sent message.
        return ((TextView) climate.findViewById(R.id.title)).getText().toString().startsWith(main.getString(R.string.sent_to_truck));
    }

    @Test
    public void startAfterConfirmingThenStopReachTheTruck() throws Exception {
        // Each test here uses a VIN of its own.
        String vin = "CLIMATE0000000018";
        MyTruckActivity main = MainScreen.startOnline();
        View climate = open(main, vin);

        climate.findViewById(R.id.startParkingClimate).performClick();
        // A start asks for confirmation first, and answering positive sends it.
        MainScreen.answer(main, MainScreen.popup(main), R.id.popup_button_positive);
        MainScreen.waitUntil(() -> sentToTruck(main, climate));
        // The server's activation is read back: ON after the start and OFF after the stop.
        assertEquals(ParkingClimateActivation.State.ON, MainScreen.result(main.getLongRangeService().getParkingClimateActivation(vin)).getState());

        // A stop is sent with no confirmation popup in between.
        climate.findViewById(R.id.stopParkingClimate).performClick();
        MainScreen.waitUntil(() -> sentToTruck(main, climate));
        assertEquals(ParkingClimateActivation.State.OFF, MainScreen.result(main.getLongRangeService().getParkingClimateActivation(vin)).getState());
    }

    @Test
    public void pullToRefreshIsOnWhileTheListIsAtTheTop() throws Exception {
        View climate = open(MainScreen.startOnline(), "CLIMATEPULL000018");
        MainScreen.settle();
        // A layout of the list reports a scroll, with the first row at the top.
        climate.findViewById(R.id.parkingClimateList).requestLayout();
        MainScreen.settle();
        // The container is expected to be enabled after that scroll report, with the list's first
        // row at the top.
        assertTrue(climate.findViewById(R.id.container).isEnabled());
    }

    @Test
    public void startWithoutNetworkShowsThatItCouldNotStart() throws Exception {
        MyTruckActivity main = MainScreen.startOnline();
        View climate = open(main, "CLIMATEOFFLINE018");
        // With no active network the start cannot go out, which should lead to the error popup.
        shadowOf(main.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);

        climate.findViewById(R.id.startParkingClimate).performClick();
        MainScreen.answer(main, MainScreen.popup(main), R.id.popup_button_positive);
        // A one-element array lets the lambda keep the intent it took. Each poll removes one
        // started activity, so unrelated ones are passed over until the error popup's intent comes
        // up.
        Intent[] dialog = {null};
        MainScreen.waitUntil(() -> (dialog[0] = shadowOf(main).getNextStartedActivity()) != null
                && main.getString(R.string.parkingClimateError).equals(dialog[0].getStringExtra(PopupPositiveNegativeActivity.EXTRA_TITLE)));
        // The popup's title and text travel as extras of its intent.
        assertEquals(main.getString(R.string.climateInstantOnSetFailMessageSegment), dialog[0].getStringExtra(PopupPositiveNegativeActivity.EXTRA_TEXT));
    }
}
