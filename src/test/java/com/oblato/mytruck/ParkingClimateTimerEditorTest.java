package com.oblato.mytruck;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.oblato.mytruck.longrangeservice.models.ParkingClimateTimer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ParkingClimateTimerEditorTest {

    @After
    public void leaveDemoMode() {
        DemoModeManager.setDemoModeActivated(false);
    }

    @Test
    public void temperatureChosenInTheEditorIsSavedToTheTimerList() {
        DemoModeManager.setDemoModeActivated(true);
        new MyTruckPreferences(RuntimeEnvironment.getApplication()).setInfoBookletHasBeenRead();
        MyTruckActivity main = MainScreen.start();
        final ParkingClimateFragment climate = new ParkingClimateFragment();
        main.pushFragment(climate);
        MainScreen.waitUntil(() -> climate.getTimers() != null && !climate.getTimers().isEmpty());

        ListView list = climate.getParkingClimateList();
        int row = 0;
        while (!(list.getItemAtPosition(row) instanceof ParkingClimateTimer)) {
            row++;
        }
        ParkingClimateTimer timer = (ParkingClimateTimer) list.getItemAtPosition(row);
        list.performItemClick(null, row, 0);
        shadowOf(getMainLooper()).idle();
        View editor = main.getCurrentFragment().getView();

        editor.findViewById(R.id.timer_edit_temp).performClick();
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        PopupPositiveNegativeActivity popup = Robolectric.buildActivity(PopupPositiveNegativeActivity.class, picker).setup().get();
        ((NumberPicker) popup.findViewById(R.id.popup_picker)).setValue(25);
        popup.findViewById(R.id.popup_button_positive).performClick();
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, shadowOf(popup).getResultIntent());
        editor.findViewById(R.id.timer_edit_save).performClick();
        shadowOf(getMainLooper()).idle();

        // onSave hands the edited copy to the list, which shows it in the timer's row.
        assertSame(climate, main.getCurrentFragment());
        assertEquals(25, timer.getWantedTemp(0));
        ParkingClimateListTimerItemView rowView = (ParkingClimateListTimerItemView) list.getAdapter().getView(row, null, list);
        assertEquals(LocalizerUtil.formatLocalizedTemperature(25, main), rowView.getTargetTemp().getText().toString());
    }
}
