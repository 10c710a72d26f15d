/*
 * Switches on a parking climate timer in its row, then opens the timer editor, sets time,
 * temperature and recurrence through popups and saves. A change sent to the truck leaves the timer
 * WORKING until it returns, so the test waits for that after the switch and again after saving. It
 * then checks both the list row and the timer read back from the long range service.
 */
package com.oblato.mytruck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import com.oblato.mytruck.longrangeservice.models.CommState;
import com.oblato.mytruck.longrangeservice.models.ParkingClimateTimer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A parking climate timer: switched on in its row, then edited (time, temperature, recurrence)
 * and saved to the truck.
 */
@RunWith(RobolectricTestRunner.class)
public class ParkingClimateTimerEditorTest {

    @After
    public void forgetTrucks() throws Exception {
        MainScreen.clearTables();
    }

    /** The timer's row is no longer WORKING, as saving marked it. */
    private static boolean sent(ParkingClimateFragment climate, String id) {
        // A timer that is not in the fragment's list counts as not sent.
        for (ParkingClimateTimer timer : climate.getTimers()) {
            if (timer.getId().equals(id)) {
                return timer.getCommState().getState() != CommState.State.WORKING;
            }
        }
        return false;
    }

    @Test
    public void timerSwitchedOnAndEditedIsSavedToTheTruck() throws Exception {
        String vin = "CLIMATETIMER00019";
        MyTruckActivity main = MainScreen.startOnline();
        MainScreen.openTruck(main, vin);
        ParkingClimateFragment climate = (ParkingClimateFragment) MainScreen.tab(main, R.id.tab_parkingclimate);
        // Loaded: the activation, read after the timers, clears the status.
        MainScreen.waitUntil(() -> climate.getView().findViewById(R.id.title).getVisibility() == View.GONE);
        ListView list = climate.getParkingClimateList();
        int row = 0;
        // Other items can come before the first timer, so rows are skipped until a
        // ParkingClimateTimer is found.
        while (!(list.getItemAtPosition(row) instanceof ParkingClimateTimer)) {
            row++;
        }
        // The id is kept so the same timer can be found again after the list changes.
        String id = ((ParkingClimateTimer) list.getItemAtPosition(row)).getId();

        ((ParkingClimateListTimerItemView) list.getAdapter().getView(row, null, list)).getState().performClick();
        // Switching the timer on needs the confirmation popup.
        MainScreen.answer(main, MainScreen.popup(main), R.id.popup_button_positive);
        MainScreen.waitUntil(() -> sent(climate, id));

        // No view is passed, and the list's item click opens the editor for that row.
        list.performItemClick(null, row, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // After idling, the editor is the current fragment.
        View editor = main.getCurrentFragment().getView();
        editor.findViewById(R.id.timer_edit_time).performClick();
        PopupPositiveNegativeActivity popup = MainScreen.popup(main);
        ((TimePicker) popup.findViewById(R.id.popup_picker)).setHour(6);
        ((TimePicker) popup.findViewById(R.id.popup_picker)).setMinute(45);
        MainScreen.answer(main, popup, R.id.popup_button_positive);
        editor.findViewById(R.id.timer_edit_temp).performClick();
        popup = MainScreen.popup(main);
        ((NumberPicker) popup.findViewById(R.id.popup_picker)).setValue(25);
        MainScreen.answer(main, popup, R.id.popup_button_positive);
        editor.findViewById(R.id.timer_edit_repeat).performClick();
        popup = MainScreen.popup(main);
        // The stand-in's timers repeat on Mondays, so the second wheel lists the repeating choices.
        ((NumberPicker) popup.findViewById(R.id.popup_picker2)).setValue(0);
        MainScreen.answer(main, popup, R.id.popup_button_positive);
        editor.findViewById(R.id.timer_edit_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Saving returns to the same climate fragment instance, not a new one.
        assertSame(climate, main.getCurrentFragment());
        MainScreen.waitUntil(() -> sent(climate, id));

        // A newly built row view shows the values the timer now holds.
        ParkingClimateListTimerItemView rowView = (ParkingClimateListTimerItemView) list.getAdapter().getView(row, null, list);
        assertEquals(LocalizerUtil.getLocalizedTimeOfDayString(6, 45, main), rowView.getTime().getText().toString());
        assertEquals(LocalizerUtil.formatLocalizedTemperature(25, main), rowView.getTargetTemp().getText().toString());
        // Choice 0 of the second wheel must come out as DAILY, both in the row and in the server's
        // timer.
        assertEquals(LocalizerUtil.getLocalizedRecurrenceString(ParkingClimateTimer.Recurrence.DAILY, main), rowView.getRepeat().getText().toString());
        for (ParkingClimateTimer timer : MainScreen.result(main.getLongRangeService().getParkingClimateTimers(vin, false)).getItems()) {
            if (timer.getId().equals(id)) {
                assertTrue(timer.isEnabled());
                // Compared in minutes: 6 times 60 plus 45 gives 405, using index 0 of the ready
                // hour and minute.
                assertEquals(6 * 60 + 45, timer.getReadyHour(0) * 60 + timer.getReadyMinute(0));
                assertEquals(25, timer.getWantedTemp(0));
                assertEquals(ParkingClimateTimer.Recurrence.DAILY, timer.getRecurrence());
                return;
            }
        }
        // Reached only if the server's list holds no timer with that id.
        throw new AssertionError("timer " + id + " is not on the truck");
    }
}
