/*
 * Runs LongRangeService against a BackendStandIn server; its root URL goes into the preferences
 * before each test, and the server is stopped after. Service calls return LongRangeRequest
 * objects. The run helper attaches an Outcome listener, executes the request and polls the main
 * looper until onFinished, keeping the last update or the error. The service's effects are read
 * from sticky broadcasts under its action prefix, from MyTruckPreferences and from its database
 * helper. The tests cover sign-up and login, pairing, error broadcasts, demo mode, device reset,
 * notifications, session and account recovery, and a missing network.
 */
package com.oblato.mytruck.longrangeservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.oblato.mytruck.DemoModeManager;
import com.oblato.mytruck.MyTruckPreferences;
import com.oblato.mytruck.Utils;
import com.oblato.mytruck.longrangeservice.models.DatabaseHelper;
import com.oblato.mytruck.longrangeservice.models.DemoModeDatabaseHelper;
import com.oblato.mytruck.longrangeservice.models.Notification;
import com.oblato.mytruck.longrangeservice.models.Pairing;
import com.oblato.mytruck.longrangeservice.models.Pairings;
import com.oblato.mytruck.longrangeservice.models.ParkingClimateActivation;
import com.oblato.mytruck.longrangeservice.models.Session;
import com.oblato.mytruck.server.BackendStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * LongRangeService as the app uses it, against the back-end stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LongRangeServiceTest {

    private static final String VIN = "YV2RT40A5JB123456";

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final MyTruckPreferences mPreferences = new MyTruckPreferences(mApp);
    private BackendStandIn mServer;

    @Before
    public void startServer() throws Exception {
        mServer = new BackendStandIn(0);
        // The URL is stored before any service starts, so every service in the test uses this
        // server.
        mPreferences.setApiRootUrl(mServer.getRootUrl());
    }

    @After
    public void stopServer() {
        mServer.stop();
        // Demo mode is set through a static call, so it is switched off here so it does not carry
        // into later tests.
        DemoModeManager.setDemoModeActivated(false);
    }

    /**
     * Started as MyTruckApplication starts it, and bound to as the activities bind.
     */
    private LongRangeService startService() {
        // Creates the service, starts it with flags 0 and start id 1, then gets the instance
        // through LocalBinder from onBind, as a bound client would.
        LongRangeService service = Robolectric.buildService(LongRangeService.class).create().startCommand(0, 1).get();
        return ((LongRangeService.LocalBinder) service.onBind(new Intent())).getService();
    }

    private LongRangeService loggedIn() throws Exception {
        LongRangeService service = startService();
        // Login counts as done once a sticky NEW_SESSION broadcast exists.
        waitUntil(() -> sticky("NEW_SESSION") != null);
        return service;
    }

    private Intent sticky(String action) {
        // Registering a null receiver returns the current sticky intent for the action, or null if
        // none was sent, and leaves nothing registered.
        return mApp.registerReceiver(null, new IntentFilter("com.oblato.mytruck.longrangeservice." + action));
    }

    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Polls every 20 ms and idles the main looper each time so posted callbacks run; it fails
        // after 1000 rounds, about 20 s of sleeping.
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue("timed out", i < 1000);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static class Outcome<T> implements ILongRangeRequestListener<T> {
        T mResult;
        LongRangeRequestException mError;
        boolean mFinished;

        public void onUpdate(T result, boolean finishingUpdate) {
            // Keeps only the latest update, whether or not it is the finishing one.
            mResult = result;
        }

        public boolean handleError(LongRangeHttpRequest request, LongRangeRequestException exception) {
            // Records the error so the test can read it after the run.
            mError = exception;
            return false;
        }

        public void onCancelled() {
        }

        public void onFinished() {
            mFinished = true;
        }
    }

    private static <T> Outcome<T> run(LongRangeRequest<T> request) throws InterruptedException {
        Outcome<T> outcome = new Outcome<>();
        request.setListener(outcome);
        request.execute();
        // Only onFinished sets the flag, so once this returns both the result and any error are in
        // place.
        waitUntil(() -> outcome.mFinished);
        return outcome;
    }

    @Test
    public void signupAndLoginStoreASession() throws Exception {
        LongRangeService service = loggedIn();

        assertNotNull(mPreferences.getUniqueAccountKey());
        assertNotNull(LongRangeGsonUtil.safeFromJson(mPreferences.getSessionJson(), Session.class).getSessionToken());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void pairingFromVinIsEstablishedAndListed() throws Exception {
        LongRangeService service = loggedIn();

        assertEquals(Pairing.State.ESTABLISHED, run(service.createPairing(VIN)).mResult.getState());
        assertEquals(Pairing.State.ESTABLISHED, run(service.getPairings()).mResult.pairingFromVin(VIN).getState());
    }

    @Test
    public void unexpectedStatusReachesListenerAsServerMessage() throws Exception {
        LongRangeService service = loggedIn();

        // An invalid VIN gets a 400 from the server; the message reaches both the listener and the
        // GENERIC_ERROR broadcast, which also carries the code.
        LongRangeRequestException error = run(service.createPairing("NOT A VIN")).mError;

        assertEquals("Invalid VIN: NOT A VIN", error.getLocalizedMessage());
        assertEquals(error.getLocalizedMessage(), sticky("GENERIC_ERROR").getStringExtra("message"));
        assertEquals(400, sticky("GENERIC_ERROR").getIntExtra("code", 0));
    }

    @Test
    public void demoModeAnswersFromTheAssets() throws Exception {
        // Demo mode is switched on before the service starts; the pairings must match the bundled
        // pairingsData.json asset, and the helper must be the demo one.
        DemoModeManager.setDemoModeActivated(true);
        LongRangeService service = startService();

        Pairings pairings = run(service.getPairings()).mResult;

        Pairings assets = LongRangeGsonUtil.safeFromJson(Utils.loadJSONFromAsset(mApp, "pairingsData.json"), Pairings.class);
        assertEquals(assets.size(), pairings.size());
        assertEquals(assets.get(0).getPairingId(), pairings.get(0).getPairingId());
        assertTrue(service.getDatabaseHelper() instanceof DemoModeDatabaseHelper);
    }

    @Test
    public void demoDatabaseCountsItsOwnUsers() {
        // Reads each helper's private static usage counter; getting and closing a demo helper must
        // leave both counters where they were.
        AtomicInteger realUsers = ReflectionHelpers.getStaticField(DatabaseHelper.class, "usageCounter");
        AtomicInteger demoUsers = ReflectionHelpers.getStaticField(DemoModeDatabaseHelper.class, "usageCounter");
        int real = realUsers.get();
        int demo = demoUsers.get();
        DemoModeDatabaseHelper.getHelper(mApp).close();
        assertEquals(real, realUsers.get());
        assertEquals(demo, demoUsers.get());
    }

    @Test
    public void resetDeviceEmptiesTablesAndPin() throws Exception {
        LongRangeService service = loggedIn();
        Pairing pairing = run(service.createPairing(VIN)).mResult;
        // Renaming and saving the pairing and fetching its timers give the tables summed below
        // some rows before the reset.
        pairing.setName("Blue");
        run(service.setPairing(pairing));
        run(service.getParkingClimateTimers(VIN, false));
        mPreferences.setUserPin("1234");
        mPreferences.setUserPinFailedAttempts(5);

        service.resetDevice();

        DatabaseHelper database = service.getDatabaseHelper();
        // The counts of the four tables are added up, so the sum is zero only if every table is
        // empty.
        assertEquals(0, database.getPairingDao().countOf() + database.getPairingLocalSettingsDao().countOf()
                + database.getNotificationDao().countOf() + database.getParkingClimateTimerDao().countOf());
        assertTrue(service.getCachedPairings().isEmpty());
        assertNull(mPreferences.getUserPin());
        assertEquals(0, mPreferences.getUserPinFailedAttempts());
        assertNull(mPreferences.getUniqueAccountKey());
        assertNotNull(sticky("DEVICE_RESET"));
    }

    @Test
    public void serverNotificationIsBroadcast() throws Exception {
        LongRangeService service = loggedIn();
        // Sends a sticky push broadcast, which stays available to receivers registered later; the
        // test then waits for the service's NOTIFICATION_UNREAD broadcast.
        mApp.sendStickyBroadcast(new Intent(PushReceiver.INTENT_ACTION_PUSH_RECEIVED));
        waitUntil(() -> sticky("NOTIFICATION_UNREAD") != null);
        run(service.createPairing(VIN));

        // Turning parking climate on is followed by one unread high-priority notification for the
        // VIN.
        run(service.setParkingClimateActivation(VIN, ParkingClimateActivation.State.ON));

        waitUntil(() -> sticky("NOTIFICATION_UNREAD").getParcelableArrayListExtra("notifications").size() == 1);
        Notification notification = sticky("NOTIFICATION").getParcelableExtra("notification");
        assertEquals(VIN, notification.getVin());
        assertEquals(Notification.Priority.HIGH, notification.getPriority());
    }

    @Test
    public void pushWithNoTaskRunningIsShownAsANotification() {
        // An ordered push broadcast aimed at the app's own package, with the alert text; with no
        // activity running, the text must show in notification id 1.
        mApp.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(mApp.getPackageName())
                .addCategory(mApp.getPackageName()).putExtra("alert", "Parking climate turned on"), null);
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Notification shown = shadowOf(mApp.getSystemService(NotificationManager.class)).getNotification(1);
        assertEquals("Parking climate turned on", shown.extras.getString(android.app.Notification.EXTRA_TEXT));
    }

    @Test
    public void expiredSessionLogsInAgain() throws Exception {
        LongRangeService service = loggedIn();
        // Replaces the stored session with an unknown token, so the next call gets a 401.
        mPreferences.setSessionJson("{\"sessionToken\":\"expired\"}");

        run(service.getPairings());

        assertEquals(401, sticky("GENERIC_ERROR").getIntExtra("code", 0));
        // The service then logs in again and stores a session with a new token.
        waitUntil(() -> mPreferences.getSessionJson() != null);
        assertNotEquals("expired", LongRangeGsonUtil.safeFromJson(mPreferences.getSessionJson(), Session.class).getSessionToken());
    }

    @Test
    public void unknownAccountSignsUpAgain() throws Exception {
        // An account key the server does not know leads to a DEVICE_RESET broadcast and a new
        // account key.
        mPreferences.setUniqueAccountKey("unknown");

        loggedIn();

        assertNotNull(sticky("DEVICE_RESET"));
        assertNotEquals("unknown", mPreferences.getUniqueAccountKey());
    }

    @Test
    public void noNetworkGivesNotConnected() throws Exception {
        LongRangeService service = loggedIn();
        // Clearing the active network makes the next request fail with NotConnectedException.
        shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        assertTrue(run(service.getPairings()).mError instanceof NotConnectedException);
    }
}
