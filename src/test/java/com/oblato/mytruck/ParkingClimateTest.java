package com.oblato.mytruck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

    private MyTruckActivity mMain;

    @After
    public void forgetTheTrucks() {
        MainScreen.forget(mMain);
    }

    private static View open(MyTruckActivity main, String vin) throws Exception {
        MainScreen.openTruck(main, vin);
        View climate = MainScreen.tab(main, R.id.tab_parkingclimate).getView();
        MainScreen.waitUntil(main::isRefreshButtonEnabled);
        return climate;
    }

    private static void start(MyTruckActivity main, View climate) {
        climate.findViewById(R.id.startParkingClimate).performClick();
        MainScreen.answer(main, MainScreen.popup(main), R.id.popup_button_positive);
        MainScreen.waitUntil(main::isRefreshButtonEnabled);
    }

    @Test
    public void startAfterConfirmingThenStopReachTheTruck() throws Exception {
        String vin = "CLIMATE0000000018";
        MyTruckActivity main = mMain = MainScreen.startOnline();
        View climate = open(main, vin);
        TextView status = climate.findViewById(R.id.title);

        start(main, climate);
        assertTrue(status.getText().toString().startsWith(main.getString(R.string.sent_to_truck)));
        assertEquals(ParkingClimateActivation.State.ON, MainScreen.result(main.getLongRangeService().getParkingClimateActivation(vin)).getState());

        climate.findViewById(R.id.stopParkingClimate).performClick();
        MainScreen.waitUntil(main::isRefreshButtonEnabled);
        assertEquals(ParkingClimateActivation.State.OFF, MainScreen.result(main.getLongRangeService().getParkingClimateActivation(vin)).getState());
    }

    @Test
    public void startWithoutNetworkShowsThatItCouldNotStart() throws Exception {
        MyTruckActivity main = mMain = MainScreen.startOnline();
        View climate = open(main, "CLIMATEOFFLINE018");
        shadowOf(main.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);

        start(main, climate);
        assertEquals(main.getString(R.string.climateInstantOnSetFailMessageSegment),
                shadowOf(main).getNextStartedActivity().getStringExtra(PopupPositiveNegativeActivity.EXTRA_TEXT));
    }
}
