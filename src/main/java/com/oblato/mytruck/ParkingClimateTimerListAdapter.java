/*
 * Shows parking climate timers in a list, one row per timer, from a private copy of the timer list
 * that getCount, getItem and getView all read. Each row shows the ready time, target temperature
 * and recurrence, grayed out when the timer is disabled. Each row also has a switch, which is
 * swapped for a progress bar while the timer's CommState is WORKING. Tapping the switch flips the
 * timer's enabled flag in place and hands the timer to the SwitchChanged callback given to the
 * constructor. setTimers replaces the copy and refreshes the list.
 */
package com.oblato.mytruck;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.oblato.mytruck.longrangeservice.models.CommState;
import com.oblato.mytruck.longrangeservice.models.ParkingClimateTimer;

import java.util.ArrayList;
import java.util.List;

public class ParkingClimateTimerListAdapter extends ArrayAdapter<ParkingClimateTimer> {

	private static final String TAG = TruckListSectionAdapter.class.getName();

	private List<ParkingClimateTimer> mTimers;
	private final Context mContext;

	/**
	 * Callback for a switch tap; it receives the timer after its enabled flag has already been
	 * inverted.
	 */
	public interface SwitchChanged {
		void onSwitchChanged(ParkingClimateTimer timer);
	}

	private SwitchChanged switchChanged;

	public ParkingClimateTimerListAdapter(Context context,
										  int resource,
										  List<ParkingClimateTimer> timers,
										  SwitchChanged switchChanged) {
		super(context, resource, timers);
		// Keeps a shallow copy, so later changes to the caller's list do not reach the rows; the
		// superclass still gets the original list, but the overrides below read only this copy.
		this.mTimers = timers == null ? null : new ArrayList<ParkingClimateTimer>(timers);
		this.mContext = context;
		this.switchChanged = switchChanged;
	}


	@Override
	public View getView(final int position, final View convertView, ViewGroup parent) {

		ParkingClimateListTimerItemView parkingClimateListTimerItemView = null;
		// Only rows of the custom item type are reused; any other non-null recycled view is
		// rejected with a RuntimeException instead of being rebound.
		if (convertView instanceof ParkingClimateListTimerItemView) {
			parkingClimateListTimerItemView = (ParkingClimateListTimerItemView) convertView;
		} else if (convertView != null){
			throw new RuntimeException("reusable view must be ParkingClimateListTimerItemView");
		}


		if (parkingClimateListTimerItemView == null) {
			LayoutInflater layoutInflater = LayoutInflater.from(getContext());
			parkingClimateListTimerItemView = (ParkingClimateListTimerItemView) layoutInflater.inflate(R.layout.view_parking_climate_list_item_timer, null);
		}

		final ParkingClimateTimer timer = getTimers().get(position);

		CommState commState = timer.getCommState();

		Switch stateView = parkingClimateListTimerItemView.getState();
		TextView topTextView = parkingClimateListTimerItemView.getTime();
		TextView middleTextView = parkingClimateListTimerItemView.getTargetTemp();
		TextView bottomTextView = parkingClimateListTimerItemView.getRepeat();

		int textColor =0;

		ProgressBar sendingIcon = parkingClimateListTimerItemView.getSendingIcon();
		parkingClimateListTimerItemView.getSendingFrameAnimation();

		//Set text color
		if (timer.isEnabled()) {
			textColor = mContext.getResources().getColor(R.color.DarkText);
		} else {
			textColor = mContext.getResources().getColor(R.color.GrayText);
		}
		topTextView.setTextColor(textColor);
		middleTextView.setTextColor(textColor);
		bottomTextView.setTextColor(textColor);

		// While a command is in flight the switch is made INVISIBLE, which keeps its space in the
		// row, and the progress bar shows in its place; otherwise the switch mirrors isEnabled and
		// the progress bar is removed with GONE.
		if(commState.getState() == CommState.State.WORKING){
			stateView.setVisibility(View.INVISIBLE);
			sendingIcon.setVisibility(View.VISIBLE);
		}else{
			if (timer.isEnabled()) {
				stateView.setChecked(true);
				stateView.setVisibility(View.VISIBLE);
				sendingIcon.setVisibility(View.GONE);

			} else {
				stateView.setChecked(false);
				stateView.setVisibility(View.VISIBLE);
				sendingIcon.setVisibility(View.GONE);
			}
		}

		//Switch handling
		stateView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				timer.setEnabled(!timer.isEnabled());
				switchChanged.onSwitchChanged(timer);
			}
		});

		// Integer.MIN_VALUE is passed as the default and then tested as a marker for a missing
		// value; if either hour or minute is missing, the row shows --:-- instead of a time.
		int hour = timer.getReadyHour(Integer.MIN_VALUE);
		int minute = timer.getReadyMinute(Integer.MIN_VALUE);
		String time;
		if (hour == Integer.MIN_VALUE || minute == Integer.MIN_VALUE) {
			time = "--:--";
		} else {
			time = LocalizerUtil.getLocalizedTimeOfDayString(hour, minute, getContext());
		}
		topTextView.setText(time);

		int targetTemp = timer.getWantedTemp(Integer.MIN_VALUE);
		if (targetTemp == Integer.MIN_VALUE) {
			middleTextView.setText(null);
		} else {
			middleTextView.setText(LocalizerUtil.formatLocalizedTemperature(targetTemp, getContext()));
		}

		if (timer.getRecurrence() != null) {
			String repeat = LocalizerUtil.getLocalizedRecurrenceString(timer.getRecurrence(), getContext());
			bottomTextView.setText(repeat);
		} else {
			bottomTextView.setText(null);
		}

		return parkingClimateListTimerItemView;
	}

	@Override
	public int getCount() {
		// A null list, whether passed to the constructor or to setTimers, counts as empty.
		if (mTimers == null) {
			return 0;
		} else {
			return getTimers().size();
		}
	}

	public void clear() {
		mTimers.clear();
		notifyDataSetChanged();
	}

	@Override
	public ParkingClimateTimer getItem(int position) {
		return mTimers.get(position);
	}

	public List<ParkingClimateTimer> getTimers() {
		return mTimers;
	}

	public void setTimers(List<ParkingClimateTimer> timers) {
		this.mTimers = timers == null ? null : new ArrayList<>(timers);
		notifyDataSetChanged();
	}
}
