package com.oblato.mytruck;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.oblato.mytruck.longrangeservice.ILongRangeRequestListener;
import com.oblato.mytruck.longrangeservice.LongRangeHttpRequest;
import com.oblato.mytruck.longrangeservice.LongRangeRequest;
import com.oblato.mytruck.longrangeservice.LongRangeRequestException;
import com.oblato.mytruck.longrangeservice.LongRangeService;
import com.oblato.mytruck.longrangeservice.models.Notification;
import com.oblato.mytruck.longrangeservice.models.Pairing;
import com.oblato.mytruck.longrangeservice.models.ParkingClimateTimer;
import com.oblato.mytruck.longrangeservice.requests.CreatePairingRequest;
import com.oblato.mytruck.server.BackendStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.sql.SQLException;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/**
 * Starts MyTruckActivity bound to a real LongRangeService, either against the back-end stand-in
 * or without a network, so that requests outside demo mode fail at once.
 */
final class MainScreen {

    /**
     * Static, so one server instance serves every test in the JVM.
     */
    private static BackendStandIn sServer;

    /** The life cycle of the MyTruckActivity that startOnline launched last. */
    static ActivityController<MyTruckActivity> sMain;

    /**
     * The stand-in on a free loopback port, started once for all tests.
     */
    static synchronized BackendStandIn server() throws Exception {
        // Port 0 lets the server take a free port; synchronized so the server is created at most
        // once.
        if (sServer == null) {
            sServer = new BackendStandIn(0);
        }
        return sServer;
    }

    /**
     * As Android starts the app: apiRootUrl points at the stand-in, the LongRangeService that
     * MyTruckApplication asked for is created and started, MyTruckActivity is launched and bound
     * to it, and the service has signed in and the pairings are loaded when this returns.
     */
    static MyTruckActivity startOnline() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Set before the service is created, so its requests go to this server.
        new MyTruckPreferences(app).setApiRootUrl(server().getRootUrl());
        // A static setting, cleared on each start rather than carried over from the test before.
        MyTruckActivity.setMyTruckPreferences(null);
        // The intent the application started; Robolectric only records it, so the service is built
        // here from it.
        Intent intent = shadowOf(app).getNextStartedService();
        LongRangeService service = Robolectric.buildService(LongRangeService.class, intent).create().startCommand(0, 1).get();
        // From here on, MyTruckActivity's bindService gets this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), service.onBind(intent));
        // Signed in before the activity asks for the pairings, as on any start but an install's
        // first (StartJobsTest starts in that order too).
        waitUntil(() -> new MyTruckPreferences(app).getSessionJson() != null);
        // Only startOnline sets sMain; clearTables relies on it.
        sMain = Robolectric.buildActivity(MyTruckActivity.class).setup();
        final MyTruckActivity main = sMain.get();
        // Waits again, since the activity's own requests load the pairings after setup.
        waitUntil(() -> new MyTruckPreferences(app).getSessionJson() != null && main.getPairings() != null);
        return main;
    }

    static MyTruckActivity start() {
        Application app = RuntimeEnvironment.getApplication();
        // No active network, so every request outside demo mode fails at once.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        MyTruckActivity.setMyTruckPreferences(null);
        LongRangeService service = Robolectric.buildService(LongRangeService.class).create().get();
        // start leaves sMain as it was; clearTables must not follow a test that only called start.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LongRangeService.class), service.onBind(null));
        final MyTruckActivity main = Robolectric.buildActivity(MyTruckActivity.class).setup().get();
        // Demo trucks come from the assets; outside demo mode the offline requests only fail.
        if (DemoModeManager.isDemoModeActivated()) {
            waitUntil(() -> main.getPairings() != null);
        }
        return main;
    }

    /**
     * Waits until the activity has started cls, passing over what it started before (an error
     * dialog, say), and returns the intent.
     */
    static Intent started(Activity activity, Class<?> cls) {
        // An array, since the lambda cannot assign a local variable.
        Intent[] found = new Intent[1];
        waitUntil(() -> {
            // Each call pops intents; those of other classes are dropped and not seen again.
            for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
                if (cls.getName().equals(next.getComponent().getClassName())) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /**
     * Pairs the truck as the pairing wizard opened from the truck list's connect button does
     * (LongRangeService.createPairing until ESTABLISHED), hands its result back, and returns once
     * MyTruckActivity has reloaded the pairings and made this truck the current one. The truck
     * list must be on top.
     */
    static Pairing pair(final MyTruckActivity main, final String vin) {
        main.getCurrentFragment().getView().findViewById(R.id.connectButton).performClick();
        Intent wizard;
        // Starts recorded before the wizard, a popup say, are popped and dropped.
        do {
            wizard = shadowOf(main).getNextStartedActivityForResult().intent;
        } while (!wizard.getComponent().getClassName().endsWith(".PairingWizardActivity"));
        final boolean[] finished = {false};
        // Runs the wizard's request directly; the wizard activity itself is never created.
        CreatePairingRequest request = main.getLongRangeService().createPairing(vin);
        request.setListener(new ILongRangeRequestListener<Pairing>() {
            public void onUpdate(Pairing pairing, boolean finishingUpdate) {
            }

            public boolean handleError(LongRangeHttpRequest request, LongRangeRequestException exception) {
                return false;
            }

            public void onCancelled() {
            }

            public void onFinished() {
                finished[0] = true;
            }
        });
        request.execute();
        waitUntil(() -> finished[0]);
        // The wizard's result, with the paired VIN, is what makes MyTruckActivity reload the
        // pairings.
        shadowOf(main).receiveResult(wizard, Activity.RESULT_OK, new Intent().putExtra("paired_vin", vin));
        waitUntil(() -> main.getCurrentPairing() != null && vin.equals(main.getCurrentPairing().getVin()));
        // Lets the reload's requests finish so they cannot overwrite what the caller does next.
        settle();
        return main.getCurrentPairing();
    }

    /**
     * The user leaves the app and comes back: MyTruckActivity is paused and stopped, then started
     * (it binds LongRangeService again, which reloads the pairings) and resumed.
     */
    static void leaveAndReturn(MyTruckActivity main) {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // The order Android uses when the user leaves and comes back: pause, stop, restart, start,
        // resume.
        instrumentation.callActivityOnPause(main);
        instrumentation.callActivityOnStop(main);
        instrumentation.callActivityOnRestart(main);
        instrumentation.callActivityOnStart(main);
        instrumentation.callActivityOnResume(main);
    }

    /**
     * After a test that startOnline began: waits until no request runs, then empties the app's
     * tables, which outlive the test in DatabaseHelper's singleton.
     */
    static void clearTables() throws SQLException {
        // A request still running could write rows again after the tables are emptied.
        settle();
        ConnectionSource tables = sMain.get().getLongRangeService().getDatabaseHelper().getConnectionSource();
        for (Class<?> table : new Class<?>[] {Pairing.class, Pairing.LocalSettings.class, Notification.class, ParkingClimateTimer.class}) {
            TableUtils.clearTable(tables, table);
        }
    }

    /** Waits until no request is running and the main looper has nothing due. */
    static void settle() {
        // AsyncTask's shared pool, on which the service's requests run.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitUntil(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle());
    }

    /** A request to the stand-in as a truck or another phone makes it; returns its data. */
    static JsonObject call(String method, String resource, String token, String body) {
        try {
            HttpRequest request = new HttpRequest(server().getRootUrl() + resource, method);
            if (token != null) {
                request.header("X-Session-Token", token);
            }
            if (body != null) {
                request.send(body);
            }
            // Only the response's "data" object is returned; any failure, a missing field
            // included, becomes a RuntimeException.
            return JsonParser.parseString(request.body()).getAsJsonObject().getAsJsonObject("data");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Another account pairs the truck from its own phone, and with removeOthers then removes all other users. */
    static void otherPhone(String vin, boolean removeOthers) {
        // Sign-up gives the account's uak, sign-in with it gives the session token, and the
        // pairing is made with that token.
        String uak = call("POST", "accounts", null, "{\"name\":\"other\"}").getAsJsonObject("account").get("uak").getAsString();
        String token = call("POST", "sessions", null, "{\"uak\":\"" + uak + "\"}").getAsJsonObject("session").get("sessionToken").getAsString();
        call("POST", "pairings", token, "{\"vehicleKey\":\"" + vin + "\"}");
        if (removeOthers) {
            call("POST", "unpairings", token, "{\"vin\":\"" + vin + "\",\"scope\":\"OTHERS\"}");
            call("GET", "unpairings?vin=" + vin, token, null);
        }
    }

    /** Sets off the truck's alarm, as the truck reports it to the back end. */
    static void setOffAlarm(String vin, String cause) {
        call("POST", "_debug/alarmTrigger", null, "{\"vin\":\"" + vin + "\",\"cause\":\"" + cause + "\"}");
    }

    /** Runs the main looper, with its clock, until done holds; requests finish on pool threads. */
    static void waitUntil(BooleanSupplier done) {
        // At most 500 rounds of 20 ms, about 10 s of real time and of looper clock, then fails
        // with "timed out".
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue("timed out", i < 500);
            try {
                // Lets pool threads run; the looper alone would not move them on.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            // Advances the main looper's clock as well, so delayed posts come due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /**
     * Pairs the truck (see {@link #pair}) and selects its row in the truck list, which opens its
     * dashboard.
     */
    static void openTruck(MyTruckActivity main, String vin) {
        pair(main, vin);
        ListView list = main.findViewById(R.id.truckList);
        // rowOf gives the adapter position, not the child index, which is what performItemClick
        // takes.
        list.performItemClick(null, rowOf(list, vin), 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs a request of the service and returns its final result.
     */
    static <T> T result(LongRangeRequest<T> request) throws Exception {
        request.execute();
        waitUntil(() -> request.getStatus() == AsyncTask.Status.FINISHED);
        // Status is FINISHED by now, so get returns at once rather than blocking.
        return request.get().getResult();
    }

    /**
     * Taps a bottom tab of the screen shown and returns the screen it opened.
     */
    static MyTruckFragment tab(MyTruckActivity main, int tab) {
        main.getCurrentFragment().getView().findViewById(tab).performClick();
        // Runs the fragment transaction the tab started, so getCurrentFragment returns the new
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
        return main.getCurrentFragment();
    }

    private static int rowOf(ListView list, String vin) {
        for (int row = 0; row < list.getCount(); row++) {
            Object item = list.getItemAtPosition(row);
            if (item instanceof Pairing && ((Pairing) item).getVin().equals(vin)) {
                return row;
            }
        }
        // -1 when no row holds the VIN.
        return -1;
    }

    /**
     * The popup started last (the one asked for a result), shown; hand it back with {@link #answer}.
     */
    static PopupPositiveNegativeActivity popup(Activity main) {
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(PopupPositiveNegativeActivity.class, intent).setup().get();
    }

    /**
     * Clicks the popup's button and hands its result back to main.
     */
    static void answer(Activity main, PopupPositiveNegativeActivity popup, int button) {
        popup.findViewById(button).performClick();
        // The popup's own result code and intent are handed back, as Android would after it
        // finishes.
        shadowOf(main).receiveResult(popup.getIntent(), shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());
    }
}
