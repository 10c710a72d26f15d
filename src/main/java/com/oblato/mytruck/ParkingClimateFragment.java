/*
 * Shows the parking-climate timers of the paired vehicle in a swipe-refreshable sectioned list,
 * and lets the user start or stop instant climate and edit or toggle timers through long-range
 * service requests. A reload fetches the timers, and a final timer update with no timer in WORKING
 * chains into an activation fetch; each fetch polls itself again after one second while the server
 * reports WORKING. Writes show a WORKING comm state at once in the status toolbar and in
 * mCommStates, keyed by VIN. The request listeners then replace it with server states, restore
 * backed-up timers on failure and re-enable the refresh controls, while failures that look like
 * lost connectivity register a receiver that reloads when a network returns.
 */
package com.oblato.mytruck;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.adobe.mobile.Analytics;
import com.oblato.mytruck.customViews.ParkingClimateStatusToolbar;
import com.oblato.mytruck.customViews.SectionedListAdapter;
import com.oblato.mytruck.longrangeservice.ILongRangeRequestListener;
import com.oblato.mytruck.longrangeservice.LongRangeHttpRequest;
import com.oblato.mytruck.longrangeservice.LongRangeRequestException;
import com.oblato.mytruck.longrangeservice.LongRangeService;
import com.oblato.mytruck.longrangeservice.MalformedResponseException;
import com.oblato.mytruck.longrangeservice.UnexpectedHttpCodeException;
import com.oblato.mytruck.longrangeservice.models.CommState;
import com.oblato.mytruck.longrangeservice.models.Pairing;
import com.oblato.mytruck.longrangeservice.models.ParkingClimateActivation;
import com.oblato.mytruck.longrangeservice.models.ParkingClimateTimer;
import com.oblato.mytruck.longrangeservice.models.ParkingClimateTimers;
import com.oblato.mytruck.longrangeservice.models.Service;
import com.oblato.mytruck.longrangeservice.requests.ParkingClimateActivationRequest;
import com.oblato.mytruck.longrangeservice.requests.ParkingClimateTimersRequest;
import com.oblato.mytruck.longrangeservice.requests.SetParkingClimateActivationRequest;
import com.oblato.mytruck.longrangeservice.requests.SetParkingClimateTimerRequest;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ParkingClimateFragment extends MyTruckFragment
implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, ParkingClimateTimerListAdapter.SwitchChanged {

	private static final String TAG = ParkingClimateFragment.class.getName();

	/**
	 * Request codes matched in onActivityResult: SEND belongs to the instant-on confirmation popup
	 * and SEND_TIMER to the send-to-truck popup opened when a timer switch is turned on.
	 */
	private static final int REQUEST_CODE_SEND = 0;
	private static final int REQUEST_CODE_CANCEL = 1;
	private static final int REQUEST_CODE_SEND_TIMER = 2;

	private ParkingClimateTimerListAdapter mTimerListAdapter;
	private SectionedListAdapter mSectionedListAdapter;
	private ListView mParkingClimateList;
	private SwipeRefreshLayout mSwipeRefreshLayout;
	/**
	 * Running timers fetch. While it is set and not cancelled, timer editing is blocked; its
	 * listener clears it in onFinished or handleError.
	 */
	private ParkingClimateTimersRequest mTimersRequest;
	/**
	 * Running activation fetch. A new reload cancels it, and so does a finishing timers update, so
	 * one activation listener at most is writing state.
	 */
	private ParkingClimateActivationRequest mActivationRequest;
	private SetParkingClimateActivationRequest mSetActivationRequest;
	private View mView;
	/**
	 * Set on first view creation, on request errors and by onStart when a timer has no id; onStart
	 * reloads while it is set and reload clears it.
	 */
	private boolean mDirty;
	private ToggleButton mStartButton;
	private ToggleButton mStopButton;
	private ParkingClimateStatusToolbar parkingClimateStatusToolbar;
	/**
	 * Keyed by timer id; holds a copy taken when editing starts, which is put back into the list
	 * when the write fails or is cancelled.
	 */
	private Map<String, ParkingClimateTimer> mBackupTimers;// backup timers map
	/**
	 * Written by every activation response and by the WORKING placeholder of an instant action, so
	 * each VIN keeps its last known state across view re-creation.
	 */
	private Map<String, CommState> mCommStates; // commState map for each vin
	/**
	 * Set from the pairing in onCreateView; only responses for this VIN may change the status
	 * toolbar.
	 */
	private String mCurrentVin;

	private ConnectivityChangeDetector mReceiver;
	private Context mContext;

	/**
	 * Guards the connectivity receiver so it is never registered or unregistered twice, since both
	 * calls can come from several paths.
	 */
	private boolean isRegistered = false;

	/**
	 * Fragment-owned timer list; setTimers gives the adapter this same list, so the fragment and
	 * the adapter share it.
	 */
	private List<ParkingClimateTimer> mTimers;
	/**
	 * True once the set-activation request has delivered an update and reset in its onFinished;
	 * while false, handleError always shows the generic failure message.
	 */
	private boolean isRequesSent = false;

	/**
	 * Kept on the fragment, not on a listener, so it carries over between polling rounds: while
	 * false, non-final timer updates do not rebuild the list.
	 */
	private boolean shouldRefreshTimerList = true;

    /**
     * Info panel shown until its OK button is tapped; the read flag is stored in preferences, so
     * it stays hidden afterwards.
     */
    private View parkingClimateInfo;

    public ListView getParkingClimateList() {
		return mParkingClimateList;
	}

	public SectionedListAdapter getSectionedListAdapter() {
		return mSectionedListAdapter;
	}

	public ParkingClimateTimerListAdapter getTimerListAdapter() {
		return mTimerListAdapter;
	}

	public List<ParkingClimateTimer> getTimers() {
		return mTimers;
	}

	/**
	 * Copies the input into a new list so later edits to mTimers leave the caller's list alone;
	 * null yields an empty list. Needs mTimerListAdapter, so it is only valid after onCreateView.
	 */
	public void setTimers(List<ParkingClimateTimer> timers) {
		if (timers != null) {
			mTimers = new ArrayList<>(timers);
		} else  {
			mTimers = new ArrayList<>();
		}
		mTimerListAdapter.setTimers(mTimers);
		Log.d(TAG, "Updating all timers.");
	}

	public boolean isDirty() {
		return mDirty;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// No view is built when restoring from a saved state.
		if (savedInstanceState != null) {
			return null;
		}

		// getPairing() and its vehicle must be present, since the VIN is read here with no null
		// check.
		Log.d(TAG, "Creating view. " + getPairing().getVehicle().getVin());
		// The maps are created only once, so the backups and comm states outlive view re-creation.
		if (mBackupTimers == null) {
			mBackupTimers = new HashMap<>();
		}

		if (mCommStates == null) {
			mCommStates = new HashMap<>();
		}

		mCurrentVin = getPairing().getVehicle().getVin();
		CommState commState = mCommStates.get(mCurrentVin);
		Log.d(TAG, "commState "
				+ (commState != null ? commState.getState() : " "));

		// A new adapter is built on every call around the current mTimers, which is still null
		// before the first fetch.
		mTimerListAdapter = new ParkingClimateTimerListAdapter(getActivity(),
				R.layout.view_parking_climate_list_item_timer, mTimers, this);

		mSectionedListAdapter = new SectionedListAdapter(getActivity(),
				R.layout.view_list_section_header);
		mSectionedListAdapter.addSection(getResources().getString(
				R.string.timers), mTimerListAdapter);

		// If we already have a view we can reuse it!
		if (mView != null) {
			// A retained view keeps its list and listeners, so only the freshly built adapter
			// needs attaching.
			mParkingClimateList.setAdapter(mSectionedListAdapter);

			return mView;
		}

        int visibility;
		// Otherwise inflate and set up the widgets like usual.
		mView = inflater.inflate(R.layout.fragment_parking_climate_list,
				container, false);

		// Reached only when the view is inflated for the first time, so the screen is tracked once
		// per inflation, not on each reuse.
		Analytics.trackState(Constant.ADBTools.TRACKSTATE_PARKING_CLIMATE_SCREEN, null);
		mSwipeRefreshLayout = (SwipeRefreshLayout) mView
				.findViewById(R.id.container);
		mSwipeRefreshLayout.setOnRefreshListener(this);
		mSwipeRefreshLayout.setColorSchemeResources(R.color.VolvoMist,
				R.color.VolvoElephant);

		mParkingClimateList = (ListView) mView
				.findViewById(R.id.parkingClimateList);
		mParkingClimateList.setAdapter(mSectionedListAdapter);
		mParkingClimateList.addHeaderView(inflater.inflate(
				R.layout.timers_list_header, mParkingClimateList, false));
		mParkingClimateList.addFooterView(inflater.inflate(
				R.layout.timers_list_footer, mParkingClimateList, false));
		mParkingClimateList
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Object item = mParkingClimateList
								.getItemAtPosition(position);
						if (item instanceof ParkingClimateTimer) {
							timerItemClicked((ParkingClimateTimer) item);
						}
					}
				});

		mParkingClimateList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView absListView, int scrollState) {
				// ignore
			}

			// Swipe-to-refresh is on only with the first row fully shown and no request running, so
			// a pull while scrolling the list does not start a reload.
			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// The first child's top goes negative once it is partly scrolled off; an empty
				// list counts as 0, so refresh stays enabled there.
				int top = absListView.getChildCount() == 0 ? 0 : absListView.getChildAt(0).getTop();
				mSwipeRefreshLayout.setEnabled(firstVisibleItem == 0 && top >= 0
						&& getFragmentDelegate().isRefreshButtonEnabled());
			}
		});

		// Forces the first onStart to load timers.
		mDirty = true;

		parkingClimateStatusToolbar = (ParkingClimateStatusToolbar) mView
				.findViewById(R.id.status_toolbar);

		parkingClimateStatusToolbar
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intent = parkingClimateStatusToolbar
								.getPopupIntent();
						startActivity(intent);
					}
				});

		mStartButton = (ToggleButton) mView
				.findViewById(R.id.startParkingClimate);
		mStopButton = (ToggleButton) mView.findViewById(R.id.stopParkingClimate);

		// Acts only when the click checks the toggle. It unchecks the stop toggle and asks for
		// confirmation; onActivityResult unchecks the start toggle again whatever the answer.
		mStartButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mStartButton.isChecked()) {
					mStopButton.setChecked(false);
					startInstantParkingClimate();
				}
			}
		});

		// Stop needs no confirmation: it sends OFF at once, and saveInstantParkingClimateAction
		// unchecks this toggle afterwards.
		mStopButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (mStopButton.isChecked()) {
							mStartButton.setChecked(false);
							stopInstantParkingClimate();
						}
					}
				});

		setUpBottomNavigation();

		// Created with the view but registered only after a failed write that looks like lost
		// connectivity.
		mReceiver = new ConnectivityChangeDetector();

        parkingClimateInfo = mView.findViewById(R.id.parkingClimateInfo);

        // The panel stays visible until the user has confirmed it once, as recorded in
        // preferences.
        visibility = isParkingClimateInfoRead() ? View.GONE : View.VISIBLE;

        parkingClimateInfo.setVisibility(visibility);

        final Button parkingClimateInfoOk = (Button) mView.findViewById(R.id.parkingClimateInfoOk);

        // The OK button may be missing from the layout, so its listener is attached only when it
        // is found.
        if (parkingClimateInfoOk != null) {
            mView.findViewById(R.id.parkingClimateInfoOk).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setParkingClimateInfoRead();
                    parkingClimateInfo.setVisibility(View.GONE);
                }
            });
        }

		return mView;
	}

    /**
     * Does nothing when the fragment is detached, since the preferences need an activity context.
     */
    private void setParkingClimateInfoRead() {
        if (getActivity() != null) {
            MyTruckPreferences prefs = new MyTruckPreferences(getActivity());
            prefs.setParkingClimateHasBeenRead();
        }
    }

    private Boolean isParkingClimateInfoRead() {
        MyTruckPreferences prefs = new MyTruckPreferences(getActivity());
        return prefs.getParkingClimateHasBeenRead();
    }

	/**
	 * Opens a confirmation popup; only a RESULT_OK answer under REQUEST_CODE_SEND goes on to send
	 * ON.
	 */
	private void startInstantParkingClimate() {
		Intent intent = new Intent(getActivity(),
				PopupPositiveNegativeActivity.class);
		intent.putExtra(PopupPositiveNegativeActivity.EXTRA_TITLE, getResources().getString(
				R.string.climateInstantOnWarningTitle));
		intent.putExtra(PopupPositiveNegativeActivity.EXTRA_TEXT, getResources().getString(
				R.string.climateInstantOnWarningText));
		intent.putExtra(PopupPositiveNegativeActivity.EXTRA_POSITIVE_BUTTON,
				getResources().getString(R.string.climateInstantOnConfirm));
		intent.putExtra(PopupPositiveNegativeActivity.EXTRA_NEGATIVE_BUTTON,
				getResources().getString(R.string.cancelInstantOn));
		startActivityForResult(intent, REQUEST_CODE_SEND);
	}

	private void stopInstantParkingClimate() {
		saveInstantParkingClimateAction(ParkingClimateActivation.State.OFF);
	}

	/**
	 * Refresh controls stay disabled until SetActivationRequestListener re-enables them in
	 * onFinished or onCancelled, so a reload cannot race the write.
	 */
	private void saveInstantParkingClimateAction(
			ParkingClimateActivation.State state) {
		String vin = getPairing().getVin();
		LongRangeService longRangeService = getFragmentDelegate()
				.getLongRangeService();
		mSetActivationRequest = longRangeService.setParkingClimateActivation(
				vin, state);
		mSetActivationRequest.setListener(new SetActivationRequestListener());

		getFragmentDelegate().setRefreshButtonEnabled(false);
		mSwipeRefreshLayout.setEnabled(false);

		mSetActivationRequest.execute();

		// A WORKING placeholder is shown right after the request starts; the listener's onUpdate
		// overwrites it with the server's state for the same VIN.
		CommState commState = new CommState(CommState.State.WORKING, null,
				longRangeService
						.getResourceString(R.string.climateInstantOnTitleContactingServer),
				longRangeService
						.getResourceString(R.string.climateInstantOnReasonContactingServer),
				System.currentTimeMillis());
		// Only the vehicle on screen updates the toolbar, but the state is stored for any VIN.
		if (vin.equals(mCurrentVin)) {
			parkingClimateStatusToolbar.setCommState(commState);
		}
		mCommStates.put(vin, commState);
		Log.d(TAG, "//mCommStates put " + commState.getState() + " " + vin);
		Log.d(TAG, "Setting comm state on instant on in onSave");
		// Leaves both toggles unchecked after an action; the start toggle is reset in
		// onActivityResult.
		mStopButton.setChecked(false);
	}

	@Override
	public void onDestroyView() {
		// The view is retained and returned again by onCreateView, so it must leave its old parent
		// first, because Android rejects adding a view that already has a parent.
		if (mView != null && mView.getParent() != null) {
			((ViewGroup) mView.getParent()).removeView(mView);
		}
		super.onDestroyView();
	}

	@Override
	public void onStart() {
		super.onStart();

		// A timer without an id has not been stored on the server yet, so the list is reloaded.
		if (mTimers != null && !mTimers.isEmpty()) {
			for (ParkingClimateTimer timer : mTimers) {
				if (timer.getId() == null) {
					mDirty = true;
					break;
				}
			}
		}

        if (mDirty) {
			reload(true);
        }
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Only the timers fetch is cancelled here; the receiver is unregistered so it does not
		// fire while the fragment is stopped.
		if (mTimersRequest != null) {
			mTimersRequest.cancel(true);
		}

		unRegisterReceiverForConnectivityChange();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mContext = getActivity();
	}

	/**
	 * Returns the retained view, which can still be set after onDestroyView has detached it.
	 */
	@Override
	public View getView() {
		return mView;
	}

	@Override
	public String getTitle(Context context) {
		return context.getString(R.string.parkingClimateTitleIphone);
	}

	@Override
	protected void onPairingChanged(Pairing newPairing) {
		reload(true);
	}

	@Override
	protected void onPairingUpdated(Pairing newPairing) {

	}

	@Override
	public void updateData() {
		reload(true);
	}

	/**
	 * Reloads timers from the long range service.
	 *
	 */
	public void reload(boolean showLoadingAnimation) {
		if (mView == null) {
			return;
		}

		if (mTimersRequest != null) {
			mTimersRequest.cancel(true);
		}
		if (mActivationRequest != null) {
			mActivationRequest.cancel(true);
		}

		getFragmentDelegate().setRefreshButtonEnabled(false);

		String vin = getPairing().getVin();
		LongRangeService longRangeService = getFragmentDelegate()
				.getLongRangeService();
		mTimersRequest = longRangeService.getParkingClimateTimers(vin, showLoadingAnimation);
		mTimersRequest.setListener(new GetTimersRequestListener());
		mTimersRequest.execute();
		mDirty = false;
	}

	/**
	 * Needs a created view, since it disables mSwipeRefreshLayout directly. A new listener is
	 * created on each call, so its polling flag starts false every round.
	 */
	public void reloadDirectActivation() {
		if (mActivationRequest != null) {
			mActivationRequest.cancel(true);
		}

		mSwipeRefreshLayout.setEnabled(false);
		getFragmentDelegate().setRefreshButtonEnabled(false);

		String vin = getPairing().getVin();
		LongRangeService longRangeService = getFragmentDelegate()
				.getLongRangeService();

		mActivationRequest = longRangeService.getParkingClimateActivation(vin);
		mActivationRequest
				.setListener(new GetActivationRequestListener());
		mActivationRequest.execute();
	}

	private void showCommStatePopup(CommState commState, String reference) {
		String message = LocalizerUtil.getLocalizedCommStateMessage(commState,
				reference, getActivity());
		getFragmentDelegate().showDialog(null, message, null);
	}

	/**
	 * Timers without an id cannot be edited. The editor opens only when no timers fetch is
	 * running, so a reload cannot overwrite the list while the user edits.
	 */
	private void timerItemClicked(final ParkingClimateTimer timer) {
		if (timer.getId() == null) {
			return;
		}

		// A timer that is still being sent only shows its comm state
		switch (timer.getCommState().getState()) {
		case WORKING:
			showCommStatePopup(timer.getCommState(), "?");
			return;
		default:
			break;
		}

		if (mTimersRequest != null && !mTimersRequest.isCancelled()) {
			return;
		}

		/*
		 * Creates a backup timer so that we can reset to the old values if the
		 * editing is cancelled. Creates a copy timer that can be edited without
		 * breaking the data in the mView.
		 */
		ParkingClimateTimer savedTimer = new ParkingClimateTimer();
		savedTimer.copy(timer);
		// The backup replaces any earlier one for the same id; a cancelled edit leaves it in the
		// map until it is replaced.
		mBackupTimers.put(timer.getId(), savedTimer);
		ParkingClimateTimer editingTimer = new ParkingClimateTimer();
		editingTimer.copy(timer);
		ParkingClimateTimerFragment f = new ParkingClimateTimerFragment();
		f.setTimer(editingTimer);

		// Save sends the edited copy, then closes the editor; cancel only closes it, so the list
		// keeps its untouched original.
		f.setActionListener(new ParkingClimateTimerFragment.ActionListener() {
			@Override
			public void onSave(ParkingClimateTimer timer) {
				save(timer);
				popFragment();
			}

			@Override
			public void onCanceled() {
				getFragmentDelegate().popFragment();
			}
		});
		getFragmentDelegate().pushFragment(f, this);
	}

	/**
	 * Sends the timer, marks it WORKING, and copies it into the mTimers entry with the same id so
	 * the list shows the pending state. A timer with a null id is sent but changes no list entry.
	 */
	private void save(ParkingClimateTimer timer) {
		LongRangeService longRangeService = getFragmentDelegate()
				.getLongRangeService();
		SetParkingClimateTimerRequest request = longRangeService
				.setParkingClimateTimer(timer);
		request.setListener(new SetTimerRequestListener(timer));

		mSwipeRefreshLayout.setEnabled(false);
		getFragmentDelegate().setRefreshButtonEnabled(false);

		request.execute();

		CommState commState = new CommState(CommState.State.WORKING, null,
				longRangeService
						.getResourceString(R.string.climateTimerTitleContactingServer),
				longRangeService
						.getResourceString(R.string.climateTimerReasonContactingServer),
				System.currentTimeMillis());
		// This compares the pairing's current VIN rather than the timer's VIN with mCurrentVin.
		if (getPairing().getVin().equals(mCurrentVin)) {
			parkingClimateStatusToolbar.setCommState(commState);
		}
		timer.setCommState(commState);

		for (ParkingClimateTimer parkingTimer : mTimers) {
			if (parkingTimer == null) {
				continue;
			}
			if (timer.getId() != null && timer.getId().equals(parkingTimer.getId())) {
				parkingTimer.copy(timer);
				Log.d(TAG, "Setting comm state on timer in onSave");
				break;
			}
		}
		mTimerListAdapter.setTimers(mTimers);
	}

	private void popFragment() {
		getFragmentDelegate().popFragment();
	}

	/**
	 * A match needs the same id and the same VIN. For example, with [A, B, C] and an update for B
	 * at index 1, removing and re-adding at 1 gives [A, B', C], so the row keeps its position.
	 * Unknown pairs are logged and ignored.
	 */
	public void updateTimer(final ParkingClimateTimer timer) {
		if (timer == null || timer.getId() == null) {
			return;
		}

		List<ParkingClimateTimer> timers = mTimerListAdapter.getTimers();

		int idx = -1;
		for (int i = 0; i < timers.size(); ++i) {
			ParkingClimateTimer currentTimer = timers.get(i);
			if (currentTimer != null && currentTimer.getId() != null
					&& currentTimer.getId().equals(timer.getId())
					&& currentTimer.getVin().equals(timer.getVin())) {
				idx = i;
				break;
			}
		}

		if (idx == -1) {
			Log.w(TAG,
					"Received an update to a timer with an unknown id/vin combination: "
							+ timer.getId() + "/" + timer.getVin());
			return;
		}

		List<ParkingClimateTimer> list = mTimerListAdapter.getTimers();
		list.remove(idx);
		list.add(idx, timer);
		mTimerListAdapter.setTimers(list);
		mTimerListAdapter.notifyDataSetChanged();
		// Points mTimers at the adapter's list so the two stay the same list.
		mTimers = mTimerListAdapter.getTimers();
		Log.d(TAG, "Updating timer: " + timer.getId());
	}

	@Override
	public Service.ServiceTypeGroup notificationServiceTypeGroup() {
		return Service.ServiceTypeGroup.PARKING_CLIMATE;
	}

	@Override
	public void onRefresh() {
		reload(true);
	}

	/**
	 * Holds the edited copy that was sent, so its id can find the backup when the write fails or
	 * is cancelled.
	 */
	private class SetTimerRequestListener implements
			ILongRangeRequestListener<ParkingClimateTimer> {

		private ParkingClimateTimer mTimer;

		public SetTimerRequestListener(ParkingClimateTimer timer) {
			mTimer = timer;
		}

		@Override
		public void onUpdate(ParkingClimateTimer timer, boolean finishingUpdate) {
			// Every progress update replaces the list row. The toolbar is set whatever the timer's
			// VIN, unlike the activation listeners.
			updateTimer(timer);
			if (timer.getCommState().getState() == CommState.State.FAILED) {
				showCommStatePopup(timer.getCommState(), "?");
			}
			parkingClimateStatusToolbar.setCommState(timer.getCommState());

		}

		@Override
		public void onCancelled() {
			// Cancelling puts the pre-edit copy back into the list and drops the backup.
			ParkingClimateTimer oldTimer = mBackupTimers.get(mTimer.getId());
			if (oldTimer != null) {
				updateTimer(oldTimer);
				mBackupTimers.remove(mTimer.getId());
			}
			mSwipeRefreshLayout.setEnabled(true);
			getFragmentDelegate().setRefreshButtonEnabled(true);
		}

		@Override
		public boolean handleError(LongRangeHttpRequest sender,
				LongRangeRequestException e) {

			// The error is classified in three ways. A cause that is not a
			// LongRangeRequestException while connected gives the definite set-failure message.
			// Connected with any other inner cause than an unexpected HTTP code or a malformed
			// response shows the exception's own message. Everything else gives the
			// possible-failure message and waits for connectivity to reload.
			String error = null;
			mDirty = true;
			ParkingClimateTimer oldTimer = mBackupTimers.get(mTimer.getId());
			if (oldTimer != null) {
				updateTimer(oldTimer);
				mBackupTimers.remove(mTimer.getId());
			}
			ConnectivityManager cMgr = (ConnectivityManager) mContext
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = cMgr.getActiveNetworkInfo();
			boolean connected = activeNetwork != null
					&& activeNetwork.isConnectedOrConnecting();

			// A ConnectException two levels down counts as offline even when the device reports an
			// active network.
			connected = connected
					&& (e.getCause() == null || !(e.getCause().getCause() instanceof ConnectException));

			int temporaryStringResource = -1;
			if (!(e.getCause() instanceof LongRangeRequestException) && connected) {
				temporaryStringResource = R.string.climateTimerSetFailMessageSegment;
			} else if (connected && !(e.getCause().getCause() instanceof UnexpectedHttpCodeException)
					&& !(e.getCause().getCause() instanceof MalformedResponseException)) {
				error = e.getLocalizedMessage();
			} else {
				registerReceiverForConnectivityChange();
				temporaryStringResource = R.string.climateTimerPossibleFailMessageSegment;
			}

			if (error == null && temporaryStringResource >= 0) {
				getFragmentDelegate().showDialog(R.string.parkingClimateError,
						temporaryStringResource,
						R.string.closeParkingClimateError);
			} else if (error != null) {
				getFragmentDelegate().showDialog(R.string.parkingClimateError,
						error, R.string.closeParkingClimateError);
			}

			// error is null whenever a resource message was used, so the toolbar then gets a null
			// message.
			parkingClimateStatusToolbar.failedFetchWithMessage(error);
			// Returns true, as the dialog has already been shown here.
			return true;
		}

		@Override
		public void onFinished() {
			mSwipeRefreshLayout.setEnabled(true);
			getFragmentDelegate().setRefreshButtonEnabled(true);
		}
	}

	private class GetActivationRequestListener implements
			ILongRangeRequestListener<ParkingClimateActivation> {

		/**
		 * Set only by a finishing update in WORKING; onFinished reads it to poll again after one
		 * second.
		 */
		private boolean shouldLaunchAutomaticPolling = false;

		@Override
		public void onUpdate(ParkingClimateActivation parkingClimate,
				boolean finishingUpdate) {
			if (parkingClimate == null) {
				return;
			}

			CommState commState = parkingClimate.getCommState();
			Log.d(TAG, "Activation comm state: " + commState.getState() + " "
					+ parkingClimate.getVin());
			// For the vehicle on screen the toolbar is given a NONE state; the real state is stored
			// in mCommStates and drives the polling check below.
			if (mCurrentVin.equals(parkingClimate.getVin())) {
				parkingClimateStatusToolbar.setCommState(new CommState(CommState.State.NONE, null, null, null, null));
			}
			// The real state is stored even when the toolbar shows NONE, so later actions can look
			// it up per VIN.
			mCommStates.put(parkingClimate.getVin(), commState);
			Log.d(TAG,
					"///mCommStates put " + commState.getState() + " "
							+ parkingClimate.getVin());
			if (finishingUpdate && (commState.getState() == CommState.State.WORKING)) {
				shouldLaunchAutomaticPolling = true;
			}
		}

		@Override
		public void onCancelled() {
			// The listener may outlive the fragment, so the delegate is touched only while it is
			// attached.
			if (ParkingClimateFragment.this.isAdded()) {
				getFragmentDelegate().setRefreshButtonEnabled(true);
				if (mSwipeRefreshLayout != null
						&& mSwipeRefreshLayout.isRefreshing()) {
					mSwipeRefreshLayout.setRefreshing(false);
                }
			}
		}

		@Override
		public boolean handleError(LongRangeHttpRequest sender,
				LongRangeRequestException e) {
			// Returns false after clearing the field; what the service does with false is up to
			// it, and onFinished is not the place that clears the field on this path.
			mActivationRequest = null;
			return false;
		}

		@Override
		public void onFinished() {
			mActivationRequest = null;
			// Each round creates a new request and listener; polling ends on the first finishing
			// update that is not WORKING, and only then are the refresh controls restored.
			if (shouldLaunchAutomaticPolling) {
				final Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						reloadDirectActivation();
					}
				}, 1000L);
			} else {
				if (mSwipeRefreshLayout.isRefreshing()) {
					mSwipeRefreshLayout.setRefreshing(false);
				}
				mSwipeRefreshLayout.setEnabled(true);
				getFragmentDelegate().setRefreshButtonEnabled(true);
			}
		}
	}

	private class SetActivationRequestListener implements
			ILongRangeRequestListener<ParkingClimateActivation> {
		@Override
		public void onUpdate(ParkingClimateActivation instantParkingClimate,
				boolean finishingUpdate) {
			// isRequesSent marks that the server answered at least once, which handleError uses to
			// pick its message.
			if (instantParkingClimate == null) {
				return;
			}
			isRequesSent = true;
			CommState instantCommState = instantParkingClimate.getCommState();
			Log.d(TAG, "Activation comm state: "
					+ instantCommState.getState() + " "
					+ instantParkingClimate.getVin());
			if (instantParkingClimate.getVin().equals(mCurrentVin)) {
				parkingClimateStatusToolbar.setCommState(instantCommState);
			}
			mCommStates.put(instantParkingClimate.getVin(), instantCommState);
			Log.d(TAG, "////mCommStates put " + instantCommState.getState() + " "
					+ instantParkingClimate.getVin());
			// A FAILED state from the server is reported in a popup as well as in the toolbar.
			if (instantCommState.getState() == CommState.State.FAILED) {
				showCommStatePopup(instantCommState, "?");
			}
		}

		@Override
		public void onCancelled() {
			mSwipeRefreshLayout.setEnabled(true);
			getFragmentDelegate().setRefreshButtonEnabled(true);
		}

		@Override
		public boolean handleError(LongRangeHttpRequest sender,
				LongRangeRequestException e) {
			// The same three-way classification as the timer handler, except that with no update
			// received yet, the definite set-failure message is always chosen. Only the last
			// branch registers the connectivity receiver.
			mSetActivationRequest = null;
			mDirty = true;
			mActivationRequest = null;
			mSetActivationRequest = null;
			String error = null;
			ConnectivityManager cMgr = (ConnectivityManager) mContext
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = cMgr.getActiveNetworkInfo();
			boolean connected = activeNetwork != null
					&& activeNetwork.isConnectedOrConnecting();

			connected = connected
					&& (e.getCause() == null || !(e.getCause().getCause() instanceof ConnectException));

			final int temporaryStringResource;
			if ((!(e.getCause() instanceof LongRangeRequestException) && connected)
					|| !isRequesSent) {
				temporaryStringResource = R.string.climateInstantOnSetFailMessageSegment;
			} else if ((connected && !(e.getCause().getCause() instanceof UnexpectedHttpCodeException)
					&& !(e.getCause().getCause() instanceof MalformedResponseException))
					|| !isRequesSent) {
				error = e.getLocalizedMessage();
				temporaryStringResource = -1;
			} else {
				temporaryStringResource = R.string.climateInstantOnPossibleFailMessageSegment;
				registerReceiverForConnectivityChange();
			}

			if (error == null && temporaryStringResource >= 0) {
				getFragmentDelegate().showDialog(R.string.parkingClimateError,
						temporaryStringResource,
						R.string.closeParkingClimateError);
			} else if (error != null) {
				getFragmentDelegate().showDialog(R.string.parkingClimateError,
						error, R.string.closeParkingClimateError);
			}

			parkingClimateStatusToolbar.failedFetchWithMessage(error);
			return true;
		}

		@Override
		public void onFinished() {
			// Resets isRequesSent so the next instant action starts with no recorded response.
			mSetActivationRequest = null;
			mSwipeRefreshLayout.setEnabled(true);
			getFragmentDelegate().setRefreshButtonEnabled(true);
			isRequesSent = false;
		}
	}

	private class GetTimersRequestListener implements
			ILongRangeRequestListener<ParkingClimateTimers> {

		/**
		 * Per listener instance, so each polling round starts with it false.
		 */
		private boolean shouldLaunchAutomaticPolling = false;

		@Override
		public void onUpdate(ParkingClimateTimers timers,
				boolean finishingUpdate) {
			// On the finishing update, a timer still in WORKING keeps the timer poll going and
			// blocks the list refresh below, so the list is set once here and not rebuilt on every
			// poll; when no timer is working, polling passes to the activation state instead.
			if (finishingUpdate) {

				// A finishing timers update starts a new activation fetch or polling round, so any
				// running activation fetch is dropped first.
				if (mActivationRequest != null) {
					mActivationRequest.cancel(true);
				}

				boolean foundWorkingTimer =  false;
				ParkingClimateTimer workingTimer = null;

				// Stops at the first WORKING timer. With items [idle, WORKING, idle] the second
				// one sets the toolbar, the list is set once, and the flag turns off refresh. The
				// next reload(false) round then skips its non-final updates until a finishing
				// update has no WORKING timer. A null item list counts as no working timer.
				if (timers.getItems() != null) {
					for (ParkingClimateTimer timer : timers.getItems()) {
						switch (timer.getCommState().getState()) {
							case WORKING:
								foundWorkingTimer = true;
								workingTimer = timer;
								break;
							default:
								break;
						}

						if (foundWorkingTimer) {
							break;
						}
					}

					if (foundWorkingTimer) {
						setTimers(timers.getItems());
						shouldLaunchAutomaticPolling = true;
						shouldRefreshTimerList = false;
						parkingClimateStatusToolbar
								.setCommState(workingTimer.getCommState());
					}

				}

				if (!shouldLaunchAutomaticPolling) {
					shouldRefreshTimerList = true;
					reloadDirectActivation();
				}
			}

			// With polling active this is false, so the finishing update does not set the list a
			// second time.
			if (shouldRefreshTimerList) {
				setTimers(timers.getItems());
			}
		}

		@Override
		public void onCancelled() {
			// Cancelling resets the flag, so a later reload refreshes the list normally.
			shouldRefreshTimerList = true;
			if (ParkingClimateFragment.this.isAdded()) {
				getFragmentDelegate().setRefreshButtonEnabled(true);
				if (mSwipeRefreshLayout != null
						&& mSwipeRefreshLayout.isRefreshing()) {
					mSwipeRefreshLayout.setRefreshing(false);
                }
			}
		}

		@Override
		public boolean handleError(LongRangeHttpRequest sender,
				LongRangeRequestException e) {
			// Clearing the request re-enables timer editing; mDirty makes the next onStart retry.
			shouldRefreshTimerList = true;
			mTimersRequest = null;
			mDirty = true;
			getFragmentDelegate().setRefreshButtonEnabled(true);
			parkingClimateStatusToolbar.failedFetchWithMessage(e.getMessage());
			return false;
		}

		@Override
		public void onFinished() {
			mTimersRequest = null;
			// Polling stops once the fragment is not visible; the next onStart or refresh starts
			// it again.
			if (shouldLaunchAutomaticPolling && isVisible()) {
				final Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						reload(false);
					}
				}, 1000L);
			}
		}
	}

	private class ConnectivityChangeDetector extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Only connectivity broadcasts are acted on.
			if (!action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				return;
			}

			ConnectivityManager cMgr = (ConnectivityManager) mContext
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = cMgr.getActiveNetworkInfo();
			boolean connected = activeNetwork != null
					&& activeNetwork.isConnectedOrConnecting();
			// Any connection unregisters the receiver, but only a visible fragment reloads. While
			// offline it stays registered for the next change.
			if (connected && isVisible()) {
				unRegisterReceiverForConnectivityChange();
				reload(true);
			} else {
				if (connected) {
					unRegisterReceiverForConnectivityChange();
				}
			}
		}
	}

	/**
	 * mContext is set in onActivityCreated, so this needs that call to have run first.
	 */
	private void registerReceiverForConnectivityChange() {

		if (!isRegistered) {
			mContext.registerReceiver(mReceiver, new IntentFilter(
					ConnectivityManager.CONNECTIVITY_ACTION));
			isRegistered = true;
		}
	}

	private void unRegisterReceiverForConnectivityChange() {
		if (isRegistered) {
			mContext.unregisterReceiver(mReceiver);
			isRegistered = false;
		}
	}

	private ParkingClimateTimer clickedTimer;

	/**
	 * The timer is kept in clickedTimer until the popup result arrives. Turning a timer off is
	 * sent at once; turning one on asks for confirmation first.
	 */
	@Override
	public void onSwitchChanged(ParkingClimateTimer timer) {
		clickedTimer = timer;
		if (!clickedTimer.isEnabled()) {
			save(clickedTimer);
		} else {
			showSendToTruckPopup();
		}
	}

	private void setUpBottomNavigation() {
		// The lock tab is shown only when the pairing offers the alarm-status service.
		Boolean serviceAvailable = getPairing().hasService(Service.ServiceType.ALARM_STATUS);

		mView.findViewById(R.id.tab_lock).setVisibility(
				serviceAvailable ? View.VISIBLE : View.GONE);

		mView.findViewById(R.id.tab_dashboard).setOnClickListener(this);

		TextView pcTabButton = (TextView) mView
				.findViewById(R.id.tab_parkingclimate);
		pcTabButton.setOnClickListener(this);
		// The parking-climate tab is drawn in its active style, since it marks the current screen.
		pcTabButton
				.setCompoundDrawablesWithIntrinsicBounds(
						null,
						getResources().getDrawable(
								R.drawable.ic_parking_climate_active), null,
						null);
		pcTabButton.setTextColor(getResources().getColor(
				R.color.navi_background_active));

		mView.findViewById(R.id.tab_lock).setOnClickListener(this);
		mView.findViewById(R.id.tab_settings).setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.tab_dashboard:
			getFragmentDelegate().pushFragment(new DashboardFragment());
			break;
		case R.id.tab_lock:
			getFragmentDelegate().pushFragment(new AlarmAndLockStatusFragment());
			break;
		// The current screen's tab does nothing.
		case R.id.tab_parkingclimate:
			break;
		case R.id.tab_settings:
			getFragmentDelegate().pushFragment(new TruckSettingsFragment());
			break;
		default:
			break;
		}
	}

	@Override
	public boolean hasUpdateButton() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The start toggle is unchecked for every answer; only OK sends ON.
		if (requestCode == REQUEST_CODE_SEND) {
			mStartButton.setChecked(false);
			if (resultCode == Activity.RESULT_OK) {
				saveInstantParkingClimateAction(ParkingClimateActivation.State.ON);
			}
		} else if (requestCode == REQUEST_CODE_CANCEL) {
			mStartButton.setChecked(false);
			if (resultCode == Activity.RESULT_OK) {
			} else if (resultCode == Activity.RESULT_CANCELED) {
				getFragmentDelegate().hideDrawer();
			}
		} else if (requestCode == REQUEST_CODE_SEND_TIMER) {
			if (resultCode == Activity.RESULT_OK) {
				save(clickedTimer);
			} else if (resultCode == Activity.RESULT_CANCELED) {
				reload(false);
			}
		}
	}

	/**
	 * Uses its own popup layout; the answer arrives under REQUEST_CODE_SEND_TIMER.
	 */
	private void showSendToTruckPopup() {
		Intent intent = new Intent(getActivity(),
				PopupPositiveNegativeActivity.class);
		intent.putExtra(PopupPositiveNegativeActivity.EXTRA_LAYOUT_RESOURCE,
				R.layout.activity_popup_negative_cancel);
		intent.putExtra(PopupPositiveNegativeActivity.EXTRA_TITLE, getResources().getString(
				R.string.send_to_truck));
		intent.putExtra(PopupPositiveNegativeActivity.EXTRA_POSITIVE_BUTTON,
				getResources().getString(R.string.send));
		intent.putExtra(PopupPositiveNegativeActivity.EXTRA_NEGATIVE_BUTTON,
				getResources().getString(R.string.cancelTimerProgramming));
		startActivityForResult(intent, REQUEST_CODE_SEND_TIMER);
	}
}
