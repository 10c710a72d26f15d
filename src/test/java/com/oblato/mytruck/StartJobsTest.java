package com.oblato.mytruck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.oblato.mytruck.debug.DebugSettingsActivity;
import com.oblato.mytruck.longrangeservice.InconsistentStateException;
import com.oblato.mytruck.longrangeservice.LongRangeRequest;
import com.oblato.mytruck.longrangeservice.LongRangeService;
import com.oblato.mytruck.longrangeservice.models.DatabaseHelper;
import com.oblato.mytruck.longrangeservice.models.ParkingClimateActivation;
import com.oblato.mytruck.server.BackendStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Start, demo mode, refresh, the service's broadcasts and debug settings, through MyTruckActivity
 * against the back-end stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    /**
     * The application Robolectric creates for the test, shared by the helpers and tests of one
     * run.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();
    private BackendStandIn mOtherServer;

    @After
    public void tearDown() throws Exception {
        // The tables are cleared only when a main activity was recorded for this test.
        if (MainScreen.sMain != null) {
            MainScreen.clearTables();
        }
        // Demo mode is static and would otherwise leak into the next test.
        DemoModeManager.setDemoModeActivated(false);
        if (mOtherServer != null) {
            mOtherServer.stop();
        }
    }

    /** Runs a request of the service as the screens do, until it has finished. */
    private static void run(LongRangeRequest<?> request) {
        request.execute();
        // The request is polled until AsyncTask reports FINISHED, so its answer has been applied
        // when this returns.
        MainScreen.waitUntil(() -> request.getStatus() == AsyncTask.Status.FINISHED);
    }

    /** The position in the truck list of the row that shows the name, or -1. */
    private static int position(MyTruckActivity main, String name) {
        ListView list = (ListView) main.getCurrentFragment().getView().findViewById(R.id.truckList);
        // Only rows between the header and footer views are searched. The index returned already
        // counts the headers, so it can go straight to performItemClick.
        for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++) {
            if (name.equals(((TextView) row(main, i).findViewById(R.id.truck_name)).getText().toString())) {
                return i;
            }
        }
        return -1;
    }

    /** The truck list's row at the position, as the list shows it. */
    private static View row(MyTruckActivity main, int position) {
        ListView list = (ListView) main.getCurrentFragment().getView().findViewById(R.id.truckList);
        // A null convertView makes the adapter build a new row from its current data, independent
        // of what is laid out on screen.
        return list.getAdapter().getView(position, null, list);
    }

    /** Taps the truck list's row that shows the name. */
    private static void tap(MyTruckActivity main, String name) {
        ListView list = (ListView) main.getCurrentFragment().getView().findViewById(R.id.truckList);
        list.performItemClick(row(main, position(main, name)), position(main, name), 0);
        // The click's effects posted to the main looper run before the caller continues.
        shadowOf(main.getMainLooper()).idle();
    }

    /** The options menu, as Android has the activity fill it. */
    private static Menu menu(MyTruckActivity main) {
        Menu menu = new RoboMenu(main);
        // The activity fills a new RoboMenu on each call, so item visibility reflects the moment
        // of the call.
        main.onCreateOptionsMenu(menu);
        return menu;
    }

    /** The title and text of the dialog that the intent shows. */
    private static String dialog(Intent intent) throws Exception {
        // The popup is built from the intent's component class, so any popup activity works. The
        // result reads "title: text".
        Activity popup = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        return ((TextView) popup.findViewById(R.id.popup_title)).getText() + ": " + ((TextView) popup.findViewById(R.id.popup_text)).getText();
    }

    /** Starts the app as a phone does: the activity asks for the pairings before the service's sign-up or login answers. */
    private ActivityController<MyTruckActivity> launch() throws Exception {
        Intent intent = new Intent(mApp, LongRangeService.class);
        // Clears the preferences that MyTruckActivity holds statically before the new start.
        MyTruckActivity.setMyTruckPreferences(null);
        synchronized (MainScreen.server()) {
            // The service gets its start command (flags 0, start id 1). Its binder is then
            // registered so the activity's bindService connects to this instance.
            LongRangeService service = Robolectric.buildService(LongRangeService.class, intent).create().startCommand(0, 1).get();
            shadowOf(mApp).setComponentNameAndServiceForBindService(intent.getComponent(), service.onBind(intent));
            // The controller is stored in MainScreen.sMain, which tearDown and the MainScreen
            // helpers use.
            return MainScreen.sMain = Robolectric.buildActivity(MyTruckActivity.class).setup();
        }
    }

    @Test
    public void startSignsUpOrLogsInAndListsTheTrucksWithTheirMarkers() throws Exception {
        MyTruckPreferences preferences = new MyTruckPreferences(mApp);
        preferences.setApiRootUrl(MainScreen.server().getRootUrl());
        preferences.setInfoBookletHasBeenRead();
        ActivityController<MyTruckActivity> first = launch();
        MainScreen.waitUntil(() -> first.get().getPairings() != null && preferences.getSessionJson() != null);

        LongRangeService service = first.get().getLongRangeService();
        // Three pairings are made through the service. Later ST01 gets parking climate and ST03 is
        // taken by another phone, while ST02 is left as it is.
        for (String vin : new String[] {"YV2START00000ST01", "YV2START00000ST02", "YV2START00000ST03"}) {
            run(service.createPairing(vin));
        }
        run(service.setParkingClimateActivation("YV2START00000ST01", ParkingClimateActivation.State.ON));
        MainScreen.otherPhone("YV2START00000ST03", true);
        // The first activity is torn down fully before the second launch.
        first.pause().stop().destroy();

        // Started again after the server has let the session expire: the login follows the list.
        preferences.setSessionJson("{\"sessionToken\":\"expired\"}");
        MyTruckActivity main = launch().get();
        // The ST03 row is waited for, since its alert appears only after the list has reloaded.
        MainScreen.waitUntil(() -> position(main, "TRK ST03") >= 0 && row(main, position(main, "TRK ST03")).findViewById(R.id.alert).getVisibility() == View.VISIBLE);
        View alert = row(main, position(main, "TRK ST01")).findViewById(R.id.alert);
        assertEquals(View.VISIBLE, alert.getVisibility());
        // ST01's alert uses the error colour, and ST02 shows no alert.
        assertEquals(main.getColor(R.color.colorError), ((ColorDrawable) alert.getBackground()).getColor());
        assertEquals(View.GONE, row(main, position(main, "TRK ST02")).findViewById(R.id.alert).getVisibility());
    }

    @Test
    public void demoModeIsTurnedOnAndOffFromTheMenu() throws Exception {
        new MyTruckPreferences(mApp).setInfoBookletHasBeenRead();
        MyTruckActivity main = MainScreen.startOnline();

        main.onOptionsItemSelected(menu(main).findItem(R.id.menu_demo));
        // Switching to demo mode finishes this activity and starts a new MyTruckActivity, built
        // next from the started intent.
        assertTrue(main.isFinishing());
        MyTruckActivity demo = Robolectric.buildActivity(MyTruckActivity.class, MainScreen.started(main, MyTruckActivity.class)).setup().get();
        MainScreen.waitUntil(() -> position(demo, "DEMO 001") >= 0 && position(demo, "DEMO 002") >= 0);
        assertEquals("All trucks (demo)", demo.getSupportActionBar().getTitle());
        View pending = row(demo, position(demo, "DEMO 002")).findViewById(R.id.alert);
        // DEMO 002's alert is yellow, not the error colour.
        assertEquals(demo.getColor(R.color.VolvoDashboardYellow), ((ColorDrawable) pending.getBackground()).getColor());
        // While in demo mode the menu hides the item that turns it on.
        assertFalse(menu(demo).findItem(R.id.menu_demo).isVisible());

        demo.onOptionsItemSelected(menu(demo).findItem(R.id.menu_exit_demo));
        MyTruckActivity back = Robolectric.buildActivity(MyTruckActivity.class, MainScreen.started(demo, MyTruckActivity.class)).setup().get();
        MainScreen.waitUntil(() -> back.getPairings() != null);
        assertFalse(DemoModeManager.isDemoModeActivated());
        assertEquals("All trucks", back.getSupportActionBar().getTitle());
        // Out of demo mode the demo trucks are gone from the list.
        assertEquals(-1, position(back, "DEMO 001"));
    }

    @Test
    public void dashboardIsRefreshedBySwipeAndByTheUpdateItem() throws Exception {
        new MyTruckPreferences(mApp).setInfoBookletHasBeenRead();
        MyTruckActivity main = MainScreen.startOnline();
        // This one menu is checked again later: the activity changes the visibility of the items
        // in the menu it filled.
        Menu menu = menu(main);
        MainScreen.pair(main, "YV2REFRESH0000R01");
        // The update item stays hidden on the truck list and shows once a dashboard is open.
        assertFalse(menu.findItem(R.id.menu_update).isVisible());
        tap(main, "TRK 0R01");
        View dashboard = main.getCurrentFragment().getView();
        // The working icon is fetched once and reused, since the dashboard view stays the same
        // throughout.
        View working = dashboard.findViewById(R.id.working_icon);
        MainScreen.waitUntil(() -> dashboard.findViewById(R.id.done_icon).isShown());
        assertTrue(menu.findItem(R.id.menu_update).isVisible());

        main.onOptionsItemSelected(menu.findItem(R.id.menu_update));
        assertTrue(working.isShown());
        MainScreen.waitUntil(() -> dashboard.findViewById(R.id.done_icon).isShown());

        SwipeRefreshLayout swipe = (SwipeRefreshLayout) dashboard.findViewById(R.id.container);
        long time = SystemClock.uptimeMillis();
        // A synthetic drag from y 10 down to 600 in 30-pixel steps (20 moves), whose times grow
        // with y. It is long enough for the layout to start refreshing.
        swipe.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 30; y <= 600; y += 30) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(time, time + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(time, time + 600, MotionEvent.ACTION_UP, 100, 600, 0));
        assertTrue(swipe.isRefreshing());
        // The layout calls its listener when the spinner's view animation ends, which Robolectric does not run.
        ((SwipeRefreshLayout.OnRefreshListener) main.getCurrentFragment()).onRefresh();
        assertTrue(working.isShown());
        // The swipe's refresh ends with the spinner stopped and the done icon back.
        MainScreen.waitUntil(() -> !swipe.isRefreshing() && dashboard.findViewById(R.id.done_icon).isShown());
    }

    @Test
    public void alarmTriggerOfAPairedTruckPopsUp() throws Exception {
        new MyTruckPreferences(mApp).setInfoBookletHasBeenRead();
        MyTruckActivity main = MainScreen.startOnline();
        MainScreen.pair(main, "YV2ALARM000000A01");
        MainScreen.setOffAlarm("YV2ALARM000000A01", "driverDoorOpened");

        // The answer to the app's next request carries the new notification's id.
        tap(main, "TRK 0A01");
        assertEquals("Alarm triggered: The driver door of TRK 0A01 has been opened", dialog(MainScreen.started(main, AlarmTriggerPopupActivity.class)));
    }

    @Test
    public void highPriorityNotificationIsShownWithItsSound() throws Exception {
        DataSource critical = DataSource.toDataSource(mApp, Uri.parse("android.resource://com.oblato.mytruck/raw/critical"));
        // The raw sound is given a 60000 ms duration and no preparation delay, so a player using
        // it can prepare and start.
        ShadowMediaPlayer.addMediaInfo(critical, new ShadowMediaPlayer.MediaInfo(60000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every MediaPlayer created from here on is collected, to find the one that plays the
        // sound.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        new MyTruckPreferences(mApp).setInfoBookletHasBeenRead();
        MyTruckActivity main = MainScreen.startOnline();
        MainScreen.pair(main, "YV2NOTICE00000N01");

        // As the parking climate screen turns it on; the answer brings the new notification's id.
        run(main.getLongRangeService().setParkingClimateActivation("YV2NOTICE00000N01", ParkingClimateActivation.State.ON));
        assertEquals("Parking climate: Parking climate turned on", dialog(MainScreen.started(main, PopupPositiveNegativeActivity.class)));
        // The sound plays asynchronously, so the first player is polled until it has started.
        MainScreen.waitUntil(() -> !players.isEmpty() && players.get(0).getState() == ShadowMediaPlayer.State.STARTED);
        assertEquals(critical, players.get(0).getDataSource());
    }

    /** A push as Android hands it to the app, while the activity of the component is on top. */
    private void push(ComponentName top, String alert) {
        // The only running task reports the given component on top; the two push tests differ only
        // in this.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = top;
        shadowOf(mApp.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
        // The broadcast carries the push's alert text and sound name as extras.
        mApp.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.oblato.mytruck")
                .putExtra("alert", alert).putExtra("sound", "critical.wav"));
        // Runs the receivers and any work they post before the test checks the outcome.
        shadowOf(mApp.getMainLooper()).idle();
    }

    @Test
    public void pushWhileTheAppIsOnTopFetchesTheNotifications() throws Exception {
        new MyTruckPreferences(mApp).setInfoBookletHasBeenRead();
        MyTruckActivity main = MainScreen.startOnline();
        MainScreen.pair(main, "YV2PUSH0000000P01");
        MainScreen.setOffAlarm("YV2PUSH0000000P01", "cabTilted");

        push(main.getComponentName(), "The cab of TRK 0P01 has been tilted");
        assertEquals("Alarm triggered: The cab of TRK 0P01 has been tilted", dialog(MainScreen.started(main, AlarmTriggerPopupActivity.class)));
        // With the app on top no system notification with id 1 is posted; the popup shows instead.
        assertNull(shadowOf(mApp.getSystemService(NotificationManager.class)).getNotification(1));
    }

    @Test
    public void pushWhileTheAppIsNotOnTopIsASystemNotification() throws Exception {
        push(new ComponentName("com.android.launcher", "com.android.launcher.Launcher"), "The cab of TRK 0P02 has been tilted");

        Notification notification = shadowOf(mApp.getSystemService(NotificationManager.class)).getNotification(1);
        assertEquals("The cab of TRK 0P02 has been tilted", shadowOf(notification).getContentText());
        // The sound URI is built from the numeric resource id of the critical sound.
        assertEquals(Uri.parse("android.resource://com.oblato.mytruck/" + R.raw.critical), notification.sound);
        // Tapping the notification opens MyTruckActivity.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MyTruckActivity.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void serverErrorIsShownAsADialog() throws Exception {
        new MyTruckPreferences(mApp).setInfoBookletHasBeenRead();
        MyTruckActivity main = MainScreen.startOnline();
        MainScreen.pair(main, "YV2ERROR000000E01");
        // The pairing id is read before another phone takes the truck, since the expected error
        // names it.
        String pairingId = main.getPairings().pairingFromVin("YV2ERROR000000E01").getPairingId();
        MainScreen.otherPhone("YV2ERROR000000E01", true);

        tap(main, "TRK 0E01");
        // The dashboard's request is refused too, with a dialog of its own.
        String shown;
        // Other error popups started on the way are read and skipped until the one for the missing
        // pairing appears.
        do {
            shown = dialog(MainScreen.started(main, PopupPositiveNegativeActivity.class));
        } while (!shown.equals("Error: No pairing " + pairingId));
    }

    @Test
    public void debugSettingsFromTheMenuMoveTheAppToAnotherServer() throws Exception {
        new MyTruckPreferences(mApp).setInfoBookletHasBeenRead();
        MyTruckActivity main = MainScreen.startOnline();
        MainScreen.pair(main, "YV2DEBUG000000D01");
        String account = new MyTruckPreferences(mApp).getUniqueAccountKey();
        mOtherServer = new BackendStandIn(0);

        main.onOptionsItemSelected(menu(main).findItem(R.string.menu_debug_settings));
        Intent intent = MainScreen.started(main, DebugSettingsActivity.class);
        DebugSettingsActivity debug = Robolectric.buildActivity(DebugSettingsActivity.class, intent).setup().get();
        EditText url = (EditText) debug.findViewById(R.id.debug_url);
        // The debug screen shows the current server's URL before it is changed.
        assertEquals(MainScreen.server().getRootUrl(), url.getText().toString());
        url.setText(mOtherServer.getRootUrl());
        debug.findViewById(R.id.debug_save).performClick();
        // The debug screen's result intent is passed on, since main takes the new URL from it.
        shadowOf(main).receiveResult(intent, shadowOf(debug).getResultCode(), shadowOf(debug).getResultIntent());

        // Moving to another server shows the trucks-disconnected dialog. The app then signs up
        // again with a new account key, and the old truck is gone.
        assertEquals("Trucks disconnected: " + main.getString(R.string.deviceInvalidated), dialog(MainScreen.started(main, PopupPositiveNegativeActivity.class)));
        MainScreen.waitUntil(() -> new MyTruckPreferences(mApp).getSessionJson() != null);
        assertEquals(-1, position(main, "TRK 0D01"));
        assertEquals(mOtherServer.getRootUrl(), new MyTruckPreferences(mApp).getApiRootUrl());
        assertNotEquals(account, new MyTruckPreferences(mApp).getUniqueAccountKey());
    }

    @Test
    public void corruptDatabaseClosesTheAppAndTheNextStartRecovers() throws Exception {
        // A new process: the services of earlier tests still hold DatabaseHelper's singleton.
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "helper", null);
        ReflectionHelpers.<AtomicInteger>getStaticField(DatabaseHelper.class, "usageCounter").set(0);
        new MyTruckPreferences(mApp).setInfoBookletHasBeenRead();
        MyTruckActivity main = MainScreen.startOnline();
        MainScreen.pair(main, "YV2CORRUPT0000C01");
        main.onOptionsItemSelected(menu(main).findItem(R.string.menu_debug_settings));
        Intent intent = MainScreen.started(main, DebugSettingsActivity.class);
        DebugSettingsActivity debug = Robolectric.buildActivity(DebugSettingsActivity.class, intent).setup().get();
        debug.findViewById(R.id.debug_corrupt_database).performClick();
        // Cancel leaves the debug screen after the database has been corrupted; the result carries
        // no intent.
        debug.findViewById(R.id.debug_cancel).performClick();
        shadowOf(main).receiveResult(intent, shadowOf(debug).getResultCode(), null);

        // Back in the app, the next request that reads the database closes it.
        MainScreen.leaveAndReturn(main);
        // The condition never holds. The InconsistentStateException raised while waiting is what
        // ends waitUntil, and the assertion requires it.
        assertThrows(InconsistentStateException.class, () -> MainScreen.waitUntil(() -> false));
        // The flag stored here is what the next start reads to report recovery.
        assertTrue(new MyTruckPreferences(mApp).getAppClosedWithInconsistentState());
        // The process ends: the service lets the database go.
        main.getLongRangeService().onDestroy();
        MainScreen.sMain.pause().stop().destroy();

        // The next start: the trucks load again from the server, and the user is told.
        mApp.onCreate();
        MyTruckActivity next = MainScreen.startOnline();
        assertEquals(next.getString(R.string.internalConsistencyError) + ": " + next.getString(R.string.applicationHasRecovered),
                dialog(MainScreen.started(next, PopupPositiveNegativeActivity.class)));
        // The paired truck is listed again after the recovery, and the flag is cleared.
        assertNotEquals(-1, position(next, "TRK 0C01"));
        assertFalse(new MyTruckPreferences(mApp).getAppClosedWithInconsistentState());
    }
}
