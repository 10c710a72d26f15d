/*
 * Drives the main screen under Robolectric to check three things: the menu's about entry opens a
 * list whose first row shows the version, the manual entry starts the manual activity, and the
 * dashboard's download button starts the remote software download activity. Robolectric only
 * records the activities a click starts. So each check takes the next recorded intent and, where
 * the screen itself is needed, builds the activity from it.
 */
package com.oblato.mytruck;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import com.oblato.mytruck.RSD.RemoteSoftwareDownloadActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {

    @After
    public void leaveDemoMode() {
        // Demo mode is a static switch, so it is turned off after every test to keep it from
        // leaking into the next one.
        DemoModeManager.setDemoModeActivated(false);
    }

    @Test
    public void menuOpensAboutWithTheVersionAndTheManual() {
        new MyTruckPreferences(RuntimeEnvironment.getApplication()).setInfoBookletHasBeenRead();
        MyTruckActivity main = MainScreen.start();

        shadowOf(main).clickMenuItem(R.id.menu_about);
        // The recorded intent is turned into a live about screen, and setup runs it through its
        // lifecycle so its list is filled.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ListView list = (ListView) about.findViewById(R.id.about_list);
        // The adapter builds row 0 on demand with no view to reuse, and that row's secondary text
        // holds the version string.
        TextView info = (TextView) list.getAdapter().getView(0, null, list).findViewById(android.R.id.text2);
        assertEquals("Version 1.3.1 (1422)", info.getText().toString());

        shadowOf(main).clickMenuItem(R.id.menu_manual);
        assertEquals(AppManualActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void dashboardOpensRemoteSoftwareDownload() {
        DemoModeManager.setDemoModeActivated(true);
        new MyTruckPreferences(RuntimeEnvironment.getApplication()).setInfoBookletHasBeenRead();
        MyTruckActivity main = MainScreen.start();
        main.pushFragment(new DashboardFragment());
        // Idling the main looper runs the pending fragment change, so the dashboard's view exists
        // before it is looked up.
        shadowOf(getMainLooper()).idle();

        main.getCurrentFragment().getView().findViewById(R.id.remote_sw_download).performClick();
        assertEquals(RemoteSoftwareDownloadActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
