/*
 * Covers the screens of one truck in MyTruckActivity. Each test pairs a truck through MainScreen
 * and clicks its row with select. It then moves between the dashboard, lock, parking-climate and
 * settings fragments with tab clicks, back and up, or turns the phone. After each click the main
 * looper is idled so posted work has run before the current fragment is read. The texts and row
 * helpers flatten a row's TextViews into one string so rows can be compared as text. Before each
 * test the booklet is marked read, and after it the tables are cleared.
 */
package com.oblato.mytruck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.oblato.mytruck.longrangeservice.models.Pairing;
import com.oblato.mytruck.longrangeservice.models.SensorData;
import com.oblato.mytruck.pairingwizard.PairingWizardActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

/**
 * A truck picked in the list opens its dashboard, with tabs for its other screens.
 */
@RunWith(RobolectricTestRunner.class)
public class TruckDashboardTest {

    @Before
    public void bookletRead() {
        // Sets the booklet flag in the preferences before the test's activity is started.
        new MyTruckPreferences(RuntimeEnvironment.getApplication()).setInfoBookletHasBeenRead();
    }

    @After
    public void forgetTrucks() throws Exception {
        // Runs after every test, failed ones included, so rows written by one test are gone before
        // the next.
        MainScreen.clearTables();
    }

    /** Clicks the truck's row in the list on top. */
    static void select(MyTruckActivity main, String vin) {
        ListView list = (ListView) main.getCurrentFragment().getView().findViewById(R.id.truckList);
        // Checks each position and skips items that are not a Pairing; the first Pairing with the
        // given VIN is clicked, using the list's own item id.
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof Pairing && vin.equals(((Pairing) item).getVin())) {
                list.performItemClick(null, i, list.getItemIdAtPosition(i));
                return;
            }
        }
        // Reached only when no row matches, so the test fails with the VIN in the message.
        throw new AssertionError("no row for " + vin);
    }

    private static void tab(MyTruckActivity main, int id, Class<?> screen) {
        View tab = main.getCurrentFragment().getView().findViewById(id);
        // A hidden tab fails the test here instead of being clicked anyway.
        assertTrue(tab.isShown());
        tab.performClick();
        // Runs posted main-looper work, such as a committed fragment transaction, before the new
        // fragment is read.
        shadowOf(main.getMainLooper()).idle();
        assertEquals(screen, main.getCurrentFragment().getClass());
    }

    @Test
    public void truckOpensDashboardWithTabsBackAndUp() throws Exception {
        MyTruckActivity main = MainScreen.startOnline();
        MainScreen.pair(main, "YV2TABS0000000007");
        select(main, "YV2TABS0000000007");
        MainScreen.settle();

        // Selecting a truck lands on the dashboard, with a fixed title and the selected pairing's
        // name as subtitle.
        assertEquals(DashboardFragment.class, main.getCurrentFragment().getClass());
        assertEquals("Dashboard", main.getSupportActionBar().getTitle());
        assertEquals(main.getCurrentPairing().getName(), main.getSupportActionBar().getSubtitle());
        tab(main, R.id.tab_lock, AlarmAndLockStatusFragment.class);
        tab(main, R.id.tab_parkingclimate, ParkingClimateFragment.class);
        tab(main, R.id.tab_settings, TruckSettingsFragment.class);
        // Back undoes only the last tab change, so settings gives way to parking climate and not
        // to the list.
        main.onBackPressed();
        shadowOf(main.getMainLooper()).idle();
        assertEquals(ParkingClimateFragment.class, main.getCurrentFragment().getClass());
        tab(main, R.id.tab_dashboard, DashboardFragment.class);
        // Up is handled, returns to the truck list and keeps the same truck as the current
        // pairing.
        assertTrue(main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertEquals(TruckListFragment.class, main.getCurrentFragment().getClass());
        assertEquals("YV2TABS0000000007", main.getCurrentPairing().getVin());
    }

    /**
     * Turning the phone rebuilds MyTruckActivity; the restored screens give no view and are
     * replaced, so on every screen of a truck the new activity shows the truck list.
     */
    @Test
    public void turningThePhoneOnAnyScreenOfATruckShowsTheTruckList() throws Exception {
        MainScreen.pair(MainScreen.startOnline(), "YV2TURN0000000001");
        // One pairing serves all four rounds; 0 means staying on the dashboard, and the other
        // values are the tab ids to click.
        for (int screen : new int[] {0, R.id.tab_lock, R.id.tab_parkingclimate, R.id.tab_settings}) {
            // Each round takes the activity made by the previous recreate and waits for its
            // pairings before the row can be clicked.
            MyTruckActivity main = MainScreen.sMain.get();
            MainScreen.waitUntil(() -> main.getPairings() != null);
            select(main, "YV2TURN0000000001");
            shadowOf(main.getMainLooper()).idle();
            if (screen != 0) {
                MainScreen.tab(main, screen);
            }
            MainScreen.settle();
            // Rebuilds the activity as a configuration change does; the new one must show the
            // truck list with the list on screen.
            MainScreen.sMain.recreate();
            assertEquals(TruckListFragment.class, MainScreen.sMain.get().getCurrentFragment().getClass());
            assertTrue(MainScreen.sMain.get().findViewById(R.id.truckList).isShown());
        }
    }

    /** The texts of a view and its children, joined by "|". */
    static String texts(View view) {
        if (view instanceof TextView) {
            // A TextView ends the recursion with its text and a separator, e.g. a row with one
            // TextView "Fuel level" gives "Fuel level|".
            return ((TextView) view).getText() + "|";
        }
        StringBuilder texts = new StringBuilder();
        // Children are visited in order; a view that is neither TextView nor ViewGroup adds
        // nothing, so a row without text gives an empty string.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }

    /** The texts of the list's row at position. */
    static String row(ListView list, int position) {
        // Asks the adapter for a new view with nothing to recycle, so the texts match the current
        // item even if the row is not laid out.
        return texts(list.getAdapter().getView(position, null, list));
    }

    @Test
    public void dashboardShowsSensorsAndTheBrokenLamps() throws Exception {
        MyTruckActivity main = MainScreen.startOnline();
        MainScreen.pair(main, "YV2LAMP0000000001");
        select(main, "YV2LAMP0000000001");
        shadowOf(main.getMainLooper()).idle();
        ListView gauges = (ListView) main.getCurrentFragment().getView().findViewById(R.id.gauge_list);
        // The gauges arrive asynchronously; the test waits for five rows and then reads positions
        // 1 to 3.
        MainScreen.waitUntil(() -> gauges.getCount() == 5);
        MainScreen.settle();
        assertEquals("Fuel level|", row(gauges, 1));
        // The fuel bar is filled to the level's share of its 0..100 range.
        float level = ((SensorData.Sensor) gauges.getAdapter().getItem(1)).getLatestValuePair().getNumberValue().floatValue();
        View fuelLine = gauges.getAdapter().getView(1, null, gauges).findViewById(R.id.line);
        assertEquals(level / 100, (float) ReflectionHelpers.getField(fuelLine, "value"), 1e-6f);
        // The distance row must be digits followed by " km".
        assertTrue(row(gauges, 2).matches("\\d+ km\\|"));
        assertTrue(row(gauges, 3).startsWith("Broken lights detected|"));
        // Back from another screen, the pairings reload with the same truck: the gauges stay.
        boolean[] wiped = {false};
        gauges.getAdapter().registerDataSetObserver(new DataSetObserver() {
            public void onChanged() {
                wiped[0] |= gauges.getCount() < 5;
            }
        });
        // Takes the activity through pause, stop, restart and resume, as when another screen
        // covers it and is closed.
        MainScreen.sMain.pause().stop().restart().resume();
        MainScreen.settle();
        assertFalse(wiped[0]);

        // The broken-lights row is enabled, and clicking it opens the lamp-status fragment.
        assertTrue(gauges.getAdapter().isEnabled(3));
        gauges.performItemClick(null, 3, gauges.getItemIdAtPosition(3));
        shadowOf(main.getMainLooper()).idle();
        assertEquals(DashboardLampStatusFragment.class, main.getCurrentFragment().getClass());
        View lamps = main.getCurrentFragment().getView();
        assertEquals("Front lights|", row((ListView) lamps.findViewById(R.id.lamp_list), 1));
        assertEquals("Left headlamp|", row((ListView) lamps.findViewById(R.id.lamp_list), 2));
        // With this truck's lamp data, only the left warning triangle shows.
        assertEquals(View.VISIBLE, lamps.findViewById(R.id.warning_triangle_left).getVisibility());
        assertEquals(View.GONE, lamps.findViewById(R.id.warning_triangle_right).getVisibility());
        assertEquals("Broken lights", main.getSupportActionBar().getTitle());
        // Turning the phone on the lamp screen also goes back to the truck list.
        MainScreen.sMain.recreate();
        assertEquals(TruckListFragment.class, MainScreen.sMain.get().getCurrentFragment().getClass());
    }

    private static void assertOpensStore(Activity from) {
        // Takes the next started activity and checks that it is a view intent for the app's store
        // page.
        Intent store = shadowOf(from).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.oblato.my_truck", store.getDataString());
    }

    @Test
    public void dashboardBannerAndPairingNoteLeadToTheStore() throws Exception {
        MyTruckActivity main = MainScreen.startOnline();
        MainScreen.pair(main, "YV2STORE000000026");
        select(main, "YV2STORE000000026");
        shadowOf(main.getMainLooper()).idle();
        View banner = main.getCurrentFragment().getView().findViewById(R.id.dashboard_new_app_banner);
        // The banner shows only after the dashboard has loaded, so the test polls for it before
        // clicking.
        MainScreen.waitUntil(() -> banner.getVisibility() == View.VISIBLE);

        banner.findViewById(R.id.dashboard_banner_go_to_store_button).performClick();
        assertOpensStore(main);
        // Closing the banner hides it and records in the preferences that it was read.
        banner.findViewById(R.id.banner_close_button).performClick();
        assertEquals(View.GONE, banner.getVisibility());
        assertTrue(main.getMyTruckPreferences().getDashboardNewAppBannerHasBeenRead());

        // Up leads to the truck list, whose connect button starts the pairing wizard for a result;
        // the wizard is built from that intent so its views can be checked.
        main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        shadowOf(main.getMainLooper()).idle();
        main.getCurrentFragment().getView().findViewById(R.id.connectButton).performClick();
        PairingWizardActivity wizard = Robolectric.buildActivity(PairingWizardActivity.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        shadowOf(main.getMainLooper()).idle();
        View note = wizard.findViewById(R.id.newer_trucks_info);
        // The wizard's note on newer trucks opens the same store page, and its understood button
        // hides the note.
        assertEquals(View.VISIBLE, note.getVisibility());
        note.findViewById(R.id.newer_trucks_info_go_to_store_btn).performClick();
        assertOpensStore(wizard);
        note.findViewById(R.id.newer_trucks_info_understood_btn).performClick();
        assertEquals(View.GONE, note.getVisibility());
    }
}
