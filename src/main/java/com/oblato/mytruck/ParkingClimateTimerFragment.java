/*
 * Each click on the time, temperature or repeat label opens PopupPositiveNegativeActivity with a
 * picker layout and the timer's current value. An OK result is written straight into the timer by
 * onActivityResult, which then refreshes all three labels from it. Save and cancel only call the
 * listener. setTimer and setActionListener must both be called before the view is created, because
 * updateViews and the click handler use these fields without null checks.
 */
package com.oblato.mytruck;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.oblato.mytruck.customViews.PopupRecurrencePickerContentView;
import com.oblato.mytruck.customViews.PopupTempPickerContentView;
import com.oblato.mytruck.customViews.PopupTimePickerContentView;
import com.oblato.mytruck.longrangeservice.models.Pairing;
import com.oblato.mytruck.longrangeservice.models.ParkingClimateTimer;

/**
 * Editor for one timer: time, temperature and recurrence, each chosen in a picker popup. It edits
 * the timer it was given and never pops itself; the listener does that on save or cancel.
 */
public class ParkingClimateTimerFragment extends MyTruckFragment implements View.OnClickListener {

    /**
     * Tells onActivityResult which picker returned, so the three values must stay distinct.
     */
    private static final int REQUEST_CODE_TIME = 0;
    private static final int REQUEST_CODE_TEMP = 1;
    private static final int REQUEST_CODE_RECURRENCE = 2;

    /**
     * onSave receives the same timer object that the pickers have already changed.
     */
    public interface ActionListener {
        void onSave(ParkingClimateTimer timer);
        void onCanceled();
    }

    private ParkingClimateTimer mTimer;
    private ActionListener mActionListener;
    private TextView mTime;
    private TextView mTemp;
    private TextView mRepeat;

    /**
     * The pickers write into this object as each one returns, so the caller's timer changes before
     * save or cancel is pressed.
     */
    public void setTimer(ParkingClimateTimer timer) {
        mTimer = timer;
    }

    public void setActionListener(ActionListener actionListener) {
        mActionListener = actionListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A re-created instance has no timer or listener, so no view is built.
        if (savedInstanceState != null) {
            return null;
        }
        // The fragment manager attaches the view to the container, so it is not attached here.
        View view = inflater.inflate(R.layout.fragment_parking_climate_timer, container, false);
        mTime = (TextView) view.findViewById(R.id.timer_edit_time);
        mTemp = (TextView) view.findViewById(R.id.timer_edit_temp);
        mRepeat = (TextView) view.findViewById(R.id.timer_edit_repeat);
        mTime.setOnClickListener(this);
        mTemp.setOnClickListener(this);
        mRepeat.setOnClickListener(this);
        view.findViewById(R.id.timer_edit_save).setOnClickListener(this);
        view.findViewById(R.id.timer_edit_cancel).setOnClickListener(this);
        updateViews();
        return view;
    }

    private void updateViews() {
        // The popups are opened with these same getter calls, so each picker starts at the value
        // the label shows.
        mTime.setText(LocalizerUtil.getLocalizedTimeOfDayString(mTimer.getReadyHour(0), mTimer.getReadyMinute(0), getActivity()));
        mTemp.setText(LocalizerUtil.formatLocalizedTemperature(mTimer.getWantedTemp(ParkingClimateTimer.LOW_TEMP), getActivity()));
        mRepeat.setText(LocalizerUtil.getLocalizedRecurrenceString(mTimer.getRecurrence(), getActivity()));
    }

    @Override
    public void onClick(View view) {
        // The intent is built for every click, and the save and cancel branches never use it.
        Intent intent = new Intent(getActivity(), PopupPositiveNegativeActivity.class);
        intent.putExtra(PopupPositiveNegativeActivity.EXTRA_POSITIVE_BUTTON, getString(android.R.string.ok));
        intent.putExtra(PopupPositiveNegativeActivity.EXTRA_NEGATIVE_BUTTON, getString(android.R.string.cancel));
        switch (view.getId()) {
        case R.id.timer_edit_time:
            intent.putExtra(PopupPositiveNegativeActivity.EXTRA_LAYOUT_RESOURCE, R.layout.popup_time_picker);
            intent.putExtra(PopupPositiveNegativeActivity.EXTRA_TITLE, getString(R.string.timerReadyAt));
            intent.putExtra(PopupTimePickerContentView.EXTRA_CHOSEN_HOUR, mTimer.getReadyHour(0));
            intent.putExtra(PopupTimePickerContentView.EXTRA_CHOSEN_MINUTE, mTimer.getReadyMinute(0));
            startActivityForResult(intent, REQUEST_CODE_TIME);
            break;
        case R.id.timer_edit_temp:
            intent.putExtra(PopupPositiveNegativeActivity.EXTRA_LAYOUT_RESOURCE, R.layout.popup_temp_picker);
            intent.putExtra(PopupPositiveNegativeActivity.EXTRA_TITLE, getString(R.string.timerTemperature));
            intent.putExtra(PopupTempPickerContentView.EXTRA_CHOSEN_VALUE, mTimer.getWantedTemp(ParkingClimateTimer.LOW_TEMP));
            startActivityForResult(intent, REQUEST_CODE_TEMP);
            break;
        case R.id.timer_edit_repeat:
            intent.putExtra(PopupPositiveNegativeActivity.EXTRA_LAYOUT_RESOURCE, R.layout.popup_recurrence_picker);
            intent.putExtra(PopupPositiveNegativeActivity.EXTRA_TITLE, getString(R.string.repeat));
            // Without a recurrence the extra stays out and the picker starts at its first option.
            if (mTimer.getRecurrence() != null) {
                // The recurrence is sent as its enum name, and onActivityResult turns it back with
                // valueOf. The picker must therefore return a name of
                // ParkingClimateTimer.Recurrence: any other string makes valueOf throw
                // IllegalArgumentException, and a missing extra makes it throw
                // NullPointerException.
                intent.putExtra(PopupRecurrencePickerContentView.EXTRA_CHOSEN_RECURRENCE, mTimer.getRecurrence().name());
            }
            startActivityForResult(intent, REQUEST_CODE_RECURRENCE);
            break;
        case R.id.timer_edit_save:
            mActionListener.onSave(mTimer);
            break;
        case R.id.timer_edit_cancel:
            mActionListener.onCanceled();
            break;
        default:
            break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A dismissed or cancelled popup leaves both the timer and the labels unchanged.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == REQUEST_CODE_TIME) {
            // A missing extra reads as 0, so a result without hour and minute sets the time to
            // 00:00.
            mTimer.setReadyHour(data.getIntExtra(PopupTimePickerContentView.EXTRA_SELECTED_HOUR, 0));
            mTimer.setReadyMinute(data.getIntExtra(PopupTimePickerContentView.EXTRA_SELECTED_MINUTE, 0));
        } else if (requestCode == REQUEST_CODE_TEMP) {
            // A missing temperature falls back to LOW_TEMP.
            mTimer.setWantedTemp(data.getIntExtra(PopupTempPickerContentView.EXTRA_SELECTED_TEMP, ParkingClimateTimer.LOW_TEMP));
        } else if (requestCode == REQUEST_CODE_RECURRENCE) {
            mTimer.setRecurrence(ParkingClimateTimer.Recurrence.valueOf(data.getStringExtra(PopupRecurrencePickerContentView.EXTRA_SELECTED_RECURRENCE)));
        }
        // Runs after any OK result, even one with an unknown request code, so the labels always
        // match the timer.
        updateViews();
    }

    /**
     * The editor keeps its timer and does not react to pairing changes or updates.
     */
    @Override
    protected void onPairingChanged(Pairing pairing) {
    }

    @Override
    protected void onPairingUpdated(Pairing pairing) {
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.parkingClimateTimers);
    }
}
