/*
 * Tests for the lock tab and the alarm popup, each using a truck that is paired with the main
 * activity and then has its alarm set off. Every test runs with the info booklet already marked as
 * read, so the main screen starts without the booklet. The tables are cleared after every test, so
 * trucks from one test cannot show up in the next. Alarm data arrives asynchronously, so the tests
 * poll with waitUntil before they check the views.
 */
package com.oblato.mytruck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The truck's alarm and door locks, and the alarm history the alarm popup leads to.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

    @Before
    public void bookletRead() {
        new MyTruckPreferences(RuntimeEnvironment.getApplication()).setInfoBookletHasBeenRead();
    }

    @After
    public void forgetTrucks() throws Exception {
        MainScreen.clearTables();
    }

    /**
     * Casts the view to TextView, so an id that points at any other kind of view throws
     * ClassCastException.
     */
    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void lockTabShowsAlarmDoorsAndHistory() throws Exception {
        MyTruckActivity main = MainScreen.startOnline();
        MainScreen.pair(main, "YV2ALRM0000000016");
        MainScreen.setOffAlarm("YV2ALRM0000000016", "driverDoorOpened");
        TruckDashboardTest.select(main, "YV2ALRM0000000016");
        // Runs the fragment change started by select, so getCurrentFragment returns the truck's
        // screen and not the previous one.
        shadowOf(main.getMainLooper()).idle();
        main.getCurrentFragment().getView().findViewById(R.id.tab_lock).performClick();
        shadowOf(main.getMainLooper()).idle();
        View screen = main.getCurrentFragment().getView();
        ListView history = (ListView) screen.findViewById(R.id.history_list);
        // Polls until the status text and both history rows have loaded, because the fetch
        // finishes after the tab is shown.
        MainScreen.waitUntil(() -> text(screen, R.id.alarmStatus).equals("Alarm is on") && history.getCount() == 2);

        assertEquals("Alarm & lock", main.getSupportActionBar().getTitle());
        // Checks which drawable resource the icon's background was built from, not just that the
        // icon has a background.
        assertEquals(R.drawable.ic_motionsensor_cab_95302188, shadowOf(screen.findViewById(R.id.alarmStatusIcon).getBackground()).getCreatedFromResId());
        assertEquals("Doors are locked", text(screen, R.id.doorlockStatus));
        assertNotEquals("", text(screen, R.id.timestamp));
        assertNotEquals("", text(screen, R.id.doorTimestamp));
        // Only the part up to the first separator is pinned, so the rest of the row can change
        // without breaking this check.
        assertTrue(TruckDashboardTest.row(history, 0).startsWith("The driver door of " + main.getCurrentPairing().getName() + " has been opened|"));

        // A pull to refresh whose fetch fails stops the spinner.
        new MyTruckPreferences(main).setApiRootUrl(MainScreen.server().getRootUrl() + "gone/");
        SwipeRefreshLayout pull = screen.findViewById(R.id.container);
        // Spinning is turned on by hand, so a later false can only come from the failed refresh.
        pull.setRefreshing(true);
        ((AlarmAndLockStatusFragment) main.getCurrentFragment()).onRefresh();
        // Lets the failing request finish and post its result before the spinner is checked.
        MainScreen.settle();
        assertFalse(pull.isRefreshing());
    }

    @Test
    public void popupShowInfoOpensTheAlarmHistory() throws Exception {
        MyTruckActivity main = MainScreen.startOnline();
        MainScreen.pair(main, "YV2HIST0000000016");
        MainScreen.setOffAlarm("YV2HIST0000000016", "cabTilted");
        TruckDashboardTest.select(main, "YV2HIST0000000016");
        // A one-element array, because the lambda can only capture effectively final locals.
        Intent[] popup = {null};
        MainScreen.waitUntil(() -> {
            // Each call takes the next started intent off the queue, so intents that are not for
            // the popup are skipped and used up.
            ShadowActivity.IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
            if (next != null && next.intent.getComponent().getClassName().equals(AlarmTriggerPopupActivity.class.getName())) {
                popup[0] = next.intent;
            }
            return popup[0] != null;
        });
        AlarmTriggerPopupActivity shown = Robolectric.buildActivity(AlarmTriggerPopupActivity.class, popup[0]).setup().get();
        shown.findViewById(R.id.popup_button_positive).performClick();
        // Hands the popup's result to the main activity, as the framework would when the popup
        // closes.
        shadowOf(main).receiveResult(popup[0], shadowOf(shown).getResultCode(), shadowOf(shown).getResultIntent());
        shadowOf(main.getMainLooper()).idle();

        assertEquals(AlarmHistoryFragment.class, main.getCurrentFragment().getClass());
        ListView history = (ListView) main.getCurrentFragment().getView().findViewById(R.id.history_list);
        MainScreen.waitUntil(() -> history.getCount() == 2);
        assertEquals("Alarm history", main.getSupportActionBar().getTitle());
        assertTrue(TruckDashboardTest.row(history, 0).startsWith("The cab of " + main.getCurrentPairing().getName() + " has been tilted|"));
        // After recreation the current fragment is the truck list again, not the alarm history.
        MainScreen.sMain.recreate();
        assertEquals(TruckListFragment.class, MainScreen.sMain.get().getCurrentFragment().getClass());
    }
}
