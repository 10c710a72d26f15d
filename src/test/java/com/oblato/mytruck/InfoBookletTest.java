package com.oblato.mytruck;

import static org.junit.Assert.assertEquals;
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

import java.time.Duration;

/**
 * First start: MyTruckActivity opens the booklet and acts on the button chosen there.
 */
@RunWith(RobolectricTestRunner.class)
public class InfoBookletTest {

    @After
    public void leaveDemoMode() {
        DemoModeManager.setDemoModeActivated(false);
    }

    private static void choose(MyTruckActivity main, int button) {
        Intent booklet = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(InfoBookletActivity.class.getName(), booklet.getComponent().getClassName());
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
        assertEquals(MyTruckActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void connectATruckOpensThePairingWizard() {
        MyTruckActivity main = MainScreen.start();
        choose(main, R.id.info_booklet_connect);
        shadowOf(main.getMainLooper()).idleFor(Duration.ofMillis(100));

        assertEquals(PairingWizardActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(new MyTruckPreferences(RuntimeEnvironment.getApplication()).getInfoBookletHasBeenRead());
    }
}
