/*
 * Tests the first start, where the booklet has not been read: the main activity starts the booklet
 * and acts on the button picked there. The choose helper runs the booklet, clicks a button and
 * sends the result back to the main activity. Demo mode is static state, so it is switched off
 * after every test.
 */
package com.oblato.mytruck;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.oblato.mytruck.infobooklet.InfoBookletActivity;
import com.oblato.mytruck.pairingwizard.PairingWizardActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * First start: MyTruckActivity opens the booklet and acts on the button chosen there.
 */
@RunWith(RobolectricTestRunner.class)
public class InfoBookletTest {

    @After
    public void leaveDemoMode() {
        DemoModeManager.setDemoModeActivated(false);
    }

    /**
     * Finds the booklet intent that main started, builds the booklet from it and hands its result
     * back as the framework would.
     */
    private static void choose(MyTruckActivity main, int button) {
        Intent booklet = MainScreen.started(main, InfoBookletActivity.class);
        InfoBookletActivity info = Robolectric.buildActivity(InfoBookletActivity.class, booklet).setup().get();
        info.findViewById(button).performClick();
        shadowOf(main).receiveResult(booklet, shadowOf(info).getResultCode(), shadowOf(info).getResultIntent());
    }

    @Test
    public void tryDemoRestartsTheAppInDemoMode() {
        MyTruckActivity main = MainScreen.start();
        choose(main, R.id.info_booklet_demo);

        assertTrue(DemoModeManager.isDemoModeActivated());
        assertTrue(main.isFinishing());
        // The restart shows up as a new start of MyTruckActivity from the finishing one.
        MainScreen.started(main, MyTruckActivity.class);
    }

    @Test
    public void connectATruckOpensThePairingWizard() {
        MyTruckActivity main = MainScreen.start();
        choose(main, R.id.info_booklet_connect);

        MainScreen.started(main, PairingWizardActivity.class);
        assertTrue(new MyTruckPreferences(RuntimeEnvironment.getApplication()).getInfoBookletHasBeenRead());
    }
}
