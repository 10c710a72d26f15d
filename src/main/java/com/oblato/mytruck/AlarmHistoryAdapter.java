/*
 * Fills the history list with alarm trigger notifications, newest first, plus one footer row.
 * reload replaces the contents, records the entry count in mCount, sorts with
 * AlarmHistoryComparator and notifies the list. getCount reports mCount + 1 when there are
 * entries, so position mCount is a bottom shadow row, and 0 when there are none, so the ListView
 * shows its empty view. Every row is disabled.
 */
package com.oblato.mytruck;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.oblato.mytruck.longrangeservice.models.AlarmTriggerNotification;
import com.oblato.mytruck.longrangeservice.models.Pairing;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class AlarmHistoryAdapter extends ArrayAdapter<AlarmTriggerNotification> {

	/**
	 * Number of real entries, which is also the position of the footer row.
	 */
	private int mCount = 0;

	private DateFormat mDateFormat;

	/**
	 * Pairing whose name fills the row titles; reload sets it.
	 */
	private Pairing mPairing;

	public AlarmHistoryAdapter(Context context, int resource) {
		super(context, resource);
	}

	private DateFormat getDateFormatter() {
		if (mDateFormat == null) {
			mDateFormat = SimpleDateFormat.getDateTimeInstance(
					SimpleDateFormat.MEDIUM, SimpleDateFormat.SHORT);
			mDateFormat.setTimeZone(TimeZone.getDefault());
		}

		return mDateFormat;
	}

	/**
	 * Example: three notifications give mCount 3 and getCount 4, with entries at positions 0–2 and
	 * the footer at 3. A null list gives 0 rows.
	 */
	public void reload(Pairing pairing, List<AlarmTriggerNotification> data) {

		mPairing = pairing;
		clear();
		if (data != null) {
			addAll(data);
		}
		mCount = data == null ? 0 : data.size();
		sort();
	}

	@Override
	public void clear() {
		// Resetting mCount keeps getCount from reporting a footer over an emptied list.
		mCount = 0;
		super.clear();
	}

	private void sort() {
		super.sort(new AlarmHistoryComparator());
		notifyDataSetChanged();
	}

	@Override
	public boolean isEnabled(int position) {
		// Rows cannot be clicked or selected.
		return false;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public int getItemViewType(int position) {

		// Type 0 is the footer and type 1 an entry; with two types declared, the list never hands
		// an entry view to the footer.
		if (position == mCount) {
			return 0;
		}

		return 1;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getCount() {

		int count = 0;

		if (mCount == 0) {
			return count;
		} else {
			count = mCount + 1;
		}

		return count;

	}

	/**
	 * Returns the View of the position.
	 * 
	 * @param position
	 *            Int
	 * @param convertView
	 *            View
	 * @param parent
	 *            ViewGroup
	 * @return View Of The Position
	 */
	public View getView(int position, View convertView, ViewGroup parent) {

		if (position == mCount) {
			// The footer is inflated fresh each time and does not reuse convertView.
			return LayoutInflater.from(getContext()).inflate(R.layout.view_list_bottom_shadow, null);
		}

		LayoutInflater inflater = LayoutInflater.from(getContext());
		convertView = convertView == null ? inflater.inflate(
				R.layout.view_alarm_history_item, null) : convertView;

		AlarmTriggerNotification ev = getItem(position);

		((TextView) convertView.findViewById(R.id.title)).setText(getCauseString(ev,mPairing));
		// getTime is taken as milliseconds since the epoch.
		Date d = new Date(ev.getTime());
		((TextView) convertView.findViewById(R.id.timestamp))
				.setText(getDateFormatter().format(d));

		return convertView;
	}

	public void clickItem(int position, View v) {
	}

	/**
	 * Maps each known cause to a message formatted with the vehicle name. An unrecognised cause
	 * falls back to the unknown alarm text, which has no name.
	 */
	private String getCauseString(AlarmTriggerNotification notification, Pairing pairing) {

		switch (notification.getCause()) {
			case "panic":
				return getContext().getString(
						R.string.panicAlarmActivated, pairing.getName());
			case "driverDoorOpened":
				return getContext().getString(
						R.string.driverDoorOpened, pairing.getName());
			case "passengerDoorOpened":
				return getContext().getString(
						R.string.passangerDoorOpened, pairing.getName());
			case "motionSensorTriggered":
				return getContext().getString(
						R.string.motionDetectedInCab, pairing.getName());
			case "cabTilted":
				return getContext().getString(
						R.string.cabHasBeenTilted, pairing.getName());
			case "luggageCompartmentOpened":
				return getContext().getString(
						R.string.luggageCompartmentOpened, pairing.getName());
			case "frontHatchOpened":
				return getContext().getString(
						R.string.engineHatchOpened, pairing.getName());
			case "trailerAlarmTriggered":
				return getContext().getString(
						R.string.alarmTriggerTrailer, pairing.getName());
			case "sirenConnectionTampered":
				return getContext().getString(
						R.string.sirenTamperedWith, pairing.getName());
			case "doorsConnectionTampered":
				return getContext().getString(
						R.string.doorSensorTamperedWith, pairing.getName());
			case "otherTamperedIssues":
				return getContext().getString(
						R.string.alarmHasBeenTamperedWith, pairing.getName());
			case "otherError":
				return getContext().getString(
						R.string.alarmTriggeredIn, pairing.getName());
			default:
				return getContext().getString(R.string.alarmStateUnknown);
		}
	}
}
