package com.oblato.mytruck;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.oblato.mytruck.longrangeservice.LongRangeService;
import com.oblato.mytruck.server.BackendStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Starts MyTruckActivity bound to a real LongRangeService, either against the back-end stand-in
 * or without a network, so that requests outside demo mode fail at once.
 */
final class MainScreen {

    private static BackendStandIn sServer;

    /**
     * The stand-in on a free loopback port, started once for all tests.
     */
    static synchronized BackendStandIn server() throws Exception {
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
        new MyTruckPreferences(app).setApiRootUrl(server().getRootUrl());
        MyTruckActivity.setMyTruckPreferences(null);
        Intent intent = shadowOf(app).getNextStartedService();
        LongRangeService service = Robolectric.buildService(LongRangeService.class, intent).create().startCommand(0, 1).get();
        shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), service.onBind(intent));
        final MyTruckActivity main = Robolectric.buildActivity(MyTruckActivity.class).setup().get();
        waitUntil(() -> new MyTruckPreferences(app).getSessionJson() != null && main.getPairings() != null);
        return main;
    }

    static MyTruckActivity start() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        MyTruckActivity.setMyTruckPreferences(null);
        LongRangeService service = Robolectric.buildService(LongRangeService.class).create().get();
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
        Intent[] found = new Intent[1];
        waitUntil(() -> {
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

    /** Runs the main looper, with its clock, until done holds; requests finish on pool threads. */
    static void waitUntil(BooleanSupplier done) {
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue("timed out", i < 500);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }
}
