/*
 * Shows the alarm and door lock status of the paired vehicle, along with its alarm trigger
 * history. The layout is inflated once and kept in mView: later onCreateView calls return it
 * again, and onDestroyView detaches it from its parent. reload fetches the alarm status through
 * the long range service and drives the status toolbar, the swipe spinner and the delegate's
 * refresh button. reloadAlarmHistory fetches the trigger notifications into AlarmHistoryAdapter.
 * Only one request of each kind is kept, and starting a new one cancels the previous one.
 */
package com.oblato.mytruck;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.adobe.mobile.Analytics;
import com.oblato.mytruck.customViews.StatusToolbar;
import com.oblato.mytruck.longrangeservice.ILongRangeRequestListener;
import com.oblato.mytruck.longrangeservice.LongRangeHttpRequest;
import com.oblato.mytruck.longrangeservice.LongRangeRequestException;
import com.oblato.mytruck.longrangeservice.LongRangeService;
import com.oblato.mytruck.longrangeservice.models.AlarmStatus;
import com.oblato.mytruck.longrangeservice.models.AlarmStatus.Door;
import com.oblato.mytruck.longrangeservice.models.AlarmStatus.Door.DoorState;
import com.oblato.mytruck.longrangeservice.models.AlarmTriggerNotifications;
import com.oblato.mytruck.longrangeservice.models.Pairing;
import com.oblato.mytruck.longrangeservice.models.Service;
import com.oblato.mytruck.longrangeservice.requests.AlarmStatusRequest;
import com.oblato.mytruck.longrangeservice.requests.AlarmTriggersRequest;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;

public class AlarmAndLockStatusFragment extends MyTruckFragment implements
		SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

	private static final String TAG = AlarmAndLockStatusFragment.class.getName();

	/**
	 * Alarm status request in flight, or null. onFinished sets it back to null, and onStart reads
	 * it to decide whether to reload.
	 */
	private AlarmStatusRequest mAlarmStatusRequest;
	/**
	 * Alarm history request in flight, or null once it has finished.
	 */
	private AlarmTriggersRequest mAlarmHistoryRequest;

	private TextView mAlarmStatus;
	private ImageView mAlarmStatusIconView;
	private TextView mAlarmStatusTimeStamp;

	private TextView mDoorlockStatus;
	private ImageView mDoorlockIcon;
	private TextView mDoorlockTimeStamp;

	private TextView mLoadingTextView;

	private TextView mNoAlarmTextView;

	private DateFormat mDateFormat;

	private ListView mListView;
	private AlarmHistoryAdapter mAlarmHistoryAdapter;

	private StatusToolbar mStatusToolbar;

	/**
	 * True until updateAlarmStatus gets a non-null status. While it is true, onResume resets the
	 * labels; onPairingChanged sets it again when the vehicle changes.
	 */
	private boolean mUnknownState = true;

	private SwipeRefreshLayout swipeRefreshLayout;

	/**
	 * VIN of the last pairing seen by onPairingChanged. It starts null, so the first pairing
	 * always counts as a change.
	 */
	private String mVin;

	private View mView;

	/**
	 * Builds the formatter lazily (medium date, short time, default time zone) and shares it
	 * between both timestamp labels.
	 */
	public DateFormat getDateFormatter() {

		if (mDateFormat == null) {
			mDateFormat = SimpleDateFormat.getDateTimeInstance(
					SimpleDateFormat.MEDIUM, SimpleDateFormat.SHORT);
			mDateFormat.setTimeZone(TimeZone.getDefault());
		}

		return mDateFormat;

	}

	/**
	 * Return the title of this screen
	 * 
	 * @param context
	 *            Context
	 */
	@Override
	public String getTitle(Context context) {
		return context.getString(R.string.alarmAndLock);
	}

	@Override
	protected void onPairingChanged(Pairing pairing) {
		// Both fetches are redone only for a different vehicle. They also need an attached
		// activity, and the history fetch needs the adapter, which exists only after onCreateView.
		if (!pairing.getVin().equals(mVin)) {
			if (getActivity() != null) {
				reload();
				if (mAlarmHistoryAdapter != null) {
					mAlarmHistoryAdapter.clear();
					reloadAlarmHistory();
				}
			}
			mUnknownState = true;
		}
		mVin = pairing.getVin();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Returns no view when restoring from saved state. Otherwise the cached view is reused, so
		// the setup below runs at most once per fragment instance.
		if (savedInstanceState != null) {
			return null;
		}

		if (mView != null) {
			return mView;
		}

		mView = inflater.inflate(R.layout.fragment_alarm_and_lock_status,
				container, false);

		Analytics.trackState(Constant.ADBTools.TRACKSTATE_ALARM_SCREEN, null);

		swipeRefreshLayout = (SwipeRefreshLayout) mView
				.findViewById(R.id.container);
		swipeRefreshLayout.setOnRefreshListener(this);
		swipeRefreshLayout.setColorSchemeResources(R.color.VolvoMist,
				R.color.VolvoElephant);

		mStatusToolbar = (StatusToolbar) mView
				.findViewById(R.id.status_toolbar);
		// Tapping the toolbar opens the popup intent supplied by the toolbar.
		mStatusToolbar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent popupIntent = mStatusToolbar.getPopupIntent();
				startActivity(popupIntent);
			}
		});

		mAlarmStatusIconView = (ImageView) mView
				.findViewById(R.id.alarmStatusIcon);
		mAlarmStatusIconView.setBackgroundResource(R.drawable.ic_alarm);

		mAlarmStatus = (TextView) mView.findViewById(R.id.alarmStatus);
		mAlarmStatusTimeStamp = (TextView) mView.findViewById(R.id.timestamp);

		mDoorlockStatus = (TextView) mView.findViewById(R.id.doorlockStatus);
		mDoorlockIcon = (ImageView) mView.findViewById(R.id.doorlockStatusIcon);
		mDoorlockTimeStamp = (TextView) mView.findViewById(R.id.doorTimestamp);

		// Labels show unknown text until a status arrives.
		setUnknownState();

		setUpBottomNavigation();

		// Resource 0 is passed because the adapter inflates its own row layouts in getView.
		mAlarmHistoryAdapter = new AlarmHistoryAdapter(getActivity(), 0);
		mListView = (ListView) mView.findViewById(R.id.history_list);
		mListView.setAdapter(mAlarmHistoryAdapter);
		mLoadingTextView = (TextView) mView.findViewById(R.id.loading);
		mLoadingTextView.setVisibility(View.INVISIBLE);

		mNoAlarmTextView = (TextView) mView
				.findViewById(R.id.empty_history_textview);

		// The empty label appears when the adapter reports a count of 0, which happens whenever
		// there are no entries.
		mListView.setEmptyView(mNoAlarmTextView);
		reloadAlarmHistory();

		return mView;
	}

	/**
	 * Returns the cached layout so callers see the same instance that onCreateView built.
	 */
	@Override
	public View getView() {
		return mView;
	}

	@Override
	public void onStart() {
		super.onStart();

		// A running request is left alone. A finished request has been nulled, and a cancelled one
		// reports isCancelled, so both cause a fresh fetch.
		if (mAlarmStatusRequest == null || mAlarmStatusRequest.isCancelled()) {
			reload();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mUnknownState) {
			setUnknownState();
		}
	}

	@Override
	public void onDestroyView() {
		// Detaching the cached view lets onCreateView hand it to a new container without a "child
		// already has a parent" error.
		if (mView != null && mView.getParent() != null) {
			ViewGroup parent = (ViewGroup) mView.getParent();
			parent.removeView(mView);
		}
		super.onDestroyView();
	}

	private void reloadAlarmHistory() {
		// Returns silently without a paired vehicle or without the ALARM_TRIGGER_NOTIFICATIONS
		// service, leaving the list as it is.
		if (getPairing() == null || getPairing().getVehicle() == null) {
			return;
		}

		LongRangeService longRangeService = getFragmentDelegate()
				.getLongRangeService();

		if (!getPairing().hasService(
				Service.ServiceType.ALARM_TRIGGER_NOTIFICATIONS)) {
			return;
		}

		if (mAlarmHistoryRequest != null) {
			mAlarmHistoryRequest.cancel(true);
		}

		// The loading label stays visible until onFinished hides it, including after an error.
		mLoadingTextView.setVisibility(View.VISIBLE);

		mAlarmHistoryRequest = longRangeService.getAlarmTriggers(getPairing()
				.getVin(), 0L);
		mAlarmHistoryRequest
				.setListener(new ILongRangeRequestListener<AlarmTriggerNotifications>() {
					@Override
					public void onUpdate(AlarmTriggerNotifications data,
							boolean finishingUpdate) {
						// Each update replaces the whole list; the adapter then sorts it newest
						// first.
						mAlarmHistoryAdapter.reload(getPairing(), data);

					}

					@Override
					public boolean handleError(
							LongRangeHttpRequest request,
							LongRangeRequestException exception) {
						Log.e(TAG,
								"Error while fetching alarm history data request",
								exception);
						return false;
					}

					@Override
					public void onFinished() {
						// Clearing the reference means the next reload has nothing to cancel.
						mAlarmHistoryRequest = null;
						mLoadingTextView.setVisibility(View.INVISIBLE);
					}

					@Override
					public void onCancelled() {
					}
				});
		mAlarmHistoryRequest.execute();
	}

	private void reload() {
		// The pending request is cancelled before the checks below, so a call made while detached
		// still stops it.
		if (mAlarmStatusRequest != null) {
			mAlarmStatusRequest.cancel(true);
		}

		if (getPairing() == null || getFragmentDelegate() == null
				|| mView == null) {
			return;
		}
		LongRangeService longRangeService = getFragmentDelegate()
				.getLongRangeService();
		if (!getPairing().hasService(Service.ServiceType.ALARM_STATUS)) {
			return;
		}
		// The toolbar stays in fetching mode until setCommState or failedFetchWithMessage ends it.
		mStatusToolbar.startFetch();

		// The status view is only updated from the finishing update; an interim update still
		// refreshes the toolbar comm state and stops the swipe spinner.
		mAlarmStatusRequest = longRangeService.getAlarmStatus(getPairing()
				.getVin(), true);

		mAlarmStatusRequest
				.setListener(new ILongRangeRequestListener<AlarmStatus>() {
					@Override
					public void onUpdate(AlarmStatus data, boolean finishingUpdate) {

						if (getActivity() != null && finishingUpdate) {
							updateAlarmStatus(data);
						}
						// The comm state is updated on every update, interim or final.
						mStatusToolbar.setCommState(data.getCommState());
						if (swipeRefreshLayout != null
								&& swipeRefreshLayout.isRefreshing())
							swipeRefreshLayout.setRefreshing(false);
					}

					@Override
					public boolean handleError(
							LongRangeHttpRequest request,
							LongRangeRequestException exception) {
						Log.e(TAG, "Error while fetching alarm status data request",
								exception);
						// Shows the error text in the toolbar and re-enables the refresh button
						// here, because onFinished might not follow an error.
						mStatusToolbar.failedFetchWithMessage(exception
								.getLocalizedMessage());
						getFragmentDelegate().setRefreshButtonEnabled(true);
						if (swipeRefreshLayout != null
								&& swipeRefreshLayout.isRefreshing())
							swipeRefreshLayout.setRefreshing(false);


						return false;
					}

					@Override
					public void onFinished() {
						mAlarmStatusRequest = null;
						getFragmentDelegate().setRefreshButtonEnabled(true);
					}

					// The request field is not cleared here. The cancelled request stays, so
					// onStart sees isCancelled and reloads.
					@Override
					public void onCancelled() {
						getFragmentDelegate().setRefreshButtonEnabled(true);
						if (swipeRefreshLayout != null
								&& swipeRefreshLayout.isRefreshing())
							swipeRefreshLayout.setRefreshing(false);
					}

				});
		mAlarmStatusRequest.execute();

		// The refresh button stays disabled while the request runs. onFinished, onCancelled or
		// handleError re-enable it.
		getFragmentDelegate().setRefreshButtonEnabled(false);
	}

	/**
	 * Resets the texts, the lock icon and both timestamps; the alarm icon keeps its last
	 * background. It needs the views from onCreateView and an attached activity.
	 */
	public void setUnknownState() {
		mAlarmStatus.setText(getString(R.string.alarmStateUnknown));

		mDoorlockStatus.setText(getString(R.string.doorStateUnknown));
		mDoorlockIcon.setImageDrawable(getActivity().getResources()
				.getDrawable(R.drawable.ic_lock));

		mAlarmStatusTimeStamp.setText("");
		mDoorlockTimeStamp.setText("");
	}

	public void updateAlarmStatus(AlarmStatus status) {

		if (getActivity() == null) {
			return;
		}

		// Resetting first means any part the status leaves out shows unknown text instead of a
		// stale value.
		setUnknownState();

		if (status == null) {
			return;
		}

		mUnknownState = false;

		String state = status.getState();

		// Only "on" and "off" (in any case) change the icon; any other state keeps the current
		// background.
		if ("on".equalsIgnoreCase(state)) {
			mAlarmStatusIconView
					.setBackgroundResource(R.drawable.ic_motionsensor_cab_95302188);
		} else if ("off".equalsIgnoreCase(state)) {
			mAlarmStatusIconView.setBackgroundResource(R.drawable.ic_alarm);
		}

		String title = status.getTitle();

		// An empty title keeps the unknown alarm text.
		if (!StringUtils.isEmpty(title)) {
			mAlarmStatus.setText(title);
		}

		String description = null;

		boolean doorsLocked = false;

		Door driverDoor = null;

		Door passengerDoor = null;

		if (status.getDoors() != null) {
			// Doors are matched by name; if a name appears twice, the later door wins.
			for (int i = 0; i < status.getDoors().size(); i++) {
				Door door = status.getDoors().get(i);

				if (door.getName().equals("driverDoor")) {
					driverDoor = door;
				}

				if (door.getName().equals("passengerDoor")) {
					passengerDoor = door;
				}
			}
		}

		// Example: driver LOCKED and passenger UNLOCKED give the passengerDoorUnlocked text and
		// keep the plain lock icon. Only both LOCKED sets the locked icon. If either door is
		// missing, or the states are a pair no branch covers, description stays null and the
		// unknown text remains.
		if (passengerDoor != null && driverDoor != null) {
			DoorState passengerDoorState = passengerDoor.getState();
			DoorState driverDoorState = driverDoor.getState();

			if (passengerDoorState != null && driverDoorState != null) {
				if (passengerDoorState.equals(DoorState.LOCKED)
						&& driverDoorState.equals(DoorState.LOCKED)) {
					description = getActivity().getResources().getString(
							R.string.doorsAreLocked);
					doorsLocked = true;
				} else if (driverDoorState.equals(DoorState.LOCKED)
						&& passengerDoorState.equals(DoorState.UNLOCKED)) {
					description = getActivity().getResources().getString(
							R.string.passengerDoorUnlocked);

				} else if (driverDoorState.equals(DoorState.UNLOCKED)
						&& passengerDoorState.equals(DoorState.LOCKED)) {
					description = getActivity().getResources().getString(
							R.string.driverDoorUnlocked);

				} else if (driverDoorState.equals(DoorState.UNLOCKED)
						&& passengerDoorState.equals(DoorState.UNLOCKED)) {
					description = getActivity().getResources().getString(
							R.string.doorsAreUnlocked);
				}
			} else {
				// Both doors were found but at least one reported no state.
				description = getActivity().getResources().getString(
						R.string.doorStateUnknown);
			}

		}

		if (!StringUtils.isEmpty(description)) {
			mDoorlockStatus.setText(description);
		}

		if (doorsLocked) {
			mDoorlockIcon.setImageDrawable(getActivity().getResources()
					.getDrawable(R.drawable.ic_locked_generallocking_95301506));
		}

		// Both labels get the same timestamp, in milliseconds since the epoch; in demo mode the
		// current time is shown instead.
		if (status.getUpdatedTime() != null) {

			Long updatedTime = status.getUpdatedTime();

			// Demo mode shows the current time instead
			if (DemoModeManager.isDemoModeActivated()) {
				updatedTime = Calendar.getInstance().getTimeInMillis();
			}

			Date d = new Date(updatedTime);
			mAlarmStatusTimeStamp.setText(getDateFormatter().format(d));
			mDoorlockTimeStamp.setText(getDateFormatter().format(d));
		}
	}

	public void switchToAlarmHistoryFragment(Pairing pairing) {
		getFragmentDelegate().pushFragment(new AlarmHistoryFragment(), this);
	}

	/**
	 * Does the same as a swipe refresh.
	 */
	@Override
	public void updateData() {
		reload();
	}

	@Override
	protected void onPairingUpdated(Pairing pairing) {
	}

	@Override
	public Service.ServiceTypeGroup notificationServiceTypeGroup() {
		return Service.ServiceTypeGroup.ALARM;
	}

	@Override
	public boolean hasUpdateButton() {
		return true;
	}

	@Override
	public void onRefresh() {
		reload();
	}

	/**
	 * Registers this fragment for the four tabs and styles the lock tab, with the active icon and
	 * colour, as the current one.
	 */
	private void setUpBottomNavigation() {
		mView.findViewById(R.id.tab_dashboard).setOnClickListener(this);
		mView.findViewById(R.id.tab_parkingclimate).setOnClickListener(this);

		TextView tab = (TextView) mView.findViewById(R.id.tab_lock);
		tab.setOnClickListener(this);
		tab.setCompoundDrawablesWithIntrinsicBounds(
				null,
				getResources().getDrawable(
						R.drawable.ic_alarm_and_lock_active), null, null);
		tab.setTextColor(getResources().getColor(
				R.color.navi_background_active));

		mView.findViewById(R.id.tab_settings).setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tab_dashboard:
			getFragmentDelegate().pushFragment(new DashboardFragment());
			break;
		// The lock tab is this screen, so tapping it does nothing.
		case R.id.tab_lock:
			break;
		case R.id.tab_parkingclimate:
			getFragmentDelegate().pushFragment(new ParkingClimateFragment());
			break;
		case R.id.tab_settings:
			getFragmentDelegate().pushFragment(new TruckSettingsFragment());
			break;

		}
	}
}
