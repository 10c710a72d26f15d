package com.oblato.mytruck;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.oblato.mytruck.longrangeservice.LongRangeService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Starts MyTruckActivity bound to a real LongRangeService, without a network, so requests outside
 * demo mode fail at once.
 */
final class MainScreen {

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
