/*
 * Shows and edits the settings of the selected truck pairing: name, photo, expiry date, user count
 * and a theft-alarm subscription switch, plus a bottom tab bar leading to other screens. onStart,
 * onPairingChanged and onPairingUpdated all route into loadViewContent, which fills the labels
 * from getPairing() and, when fromScratch is true, also starts server requests for the pairing and
 * its alarm subscription through the delegate's LongRangeService. Running requests are held in
 * fields so a newer request cancels the older one, and onStop cancels the fetches. The view is
 * inflated once and reused. The alarm switch's listener is detached whenever a server result sets
 * the switch.
 */
package com.oblato.mytruck;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.adobe.mobile.Analytics;
import com.oblato.mytruck.longrangeservice.ILongRangeRequestListener;
import com.oblato.mytruck.longrangeservice.LongRangeHttpRequest;
import com.oblato.mytruck.longrangeservice.LongRangeRequestException;
import com.oblato.mytruck.longrangeservice.LongRangeService;
import com.oblato.mytruck.longrangeservice.models.AlarmSubscription;
import com.oblato.mytruck.longrangeservice.models.Pairing;
import com.oblato.mytruck.longrangeservice.models.Service;
import com.oblato.mytruck.longrangeservice.requests.AlarmStatusSubscriptionRequest;
import com.oblato.mytruck.longrangeservice.requests.PairingRequest;
import com.oblato.mytruck.longrangeservice.requests.SetAlarmStatusSubscriptionRequest;
import com.oblato.mytruck.pairingwizard.PairingWizardActivity;

import java.io.File;
import java.util.Date;

public class TruckSettingsFragment extends MyTruckFragment implements View.OnClickListener {

	private static final String TAG = TruckSettingsFragment.class.getName();

	/**
	 * Inflated once and kept across view recreation. onCreateView hands it back and getView is
	 * overridden to return it, so onDestroyView must detach it from its old parent.
	 */
	private View mView;

	/**
	 * Last subscription delivered by either alarm listener; reset to null whenever a fresh status
	 * load starts.
	 */
	private AlarmSubscription mAlarmSubscription;
	/**
	 * Requests currently in flight. Each is cancelled before being replaced; the two alarm
	 * requests are cleared to null by their listeners' onFinished.
	 */
	private AlarmStatusSubscriptionRequest mAlarmStatusSubscriptionRequest;
	private SetAlarmStatusSubscriptionRequest mSetAlarmSubscriptionRequest;
	private PairingRequest mPairingRequest;

	private TextView mNumberOfTruckUsersTextView;
	private TextView mValidToTextView;
    private Button mRemoveOthersButton;

	private ProgressBar mTheftAlarmProgressView;
	private Switch mTheftAlarmSwitch;

	/**
	 * Request codes for startActivityForResult: onActivityResult treats 100 as the remove-truck
	 * confirmation and 200 as return from the unpair wizard.
	 */
	public static final int REMOVE_TRUCK_CONFIRM_CODE = 100;
	public static final int UNPAIR_ACTIVITY_REQUEST_CODE = 200;

    @Override
    public void onStart() {
        super.onStart();
        // true makes this load also fetch the pairing and the alarm status from the server, not
        // just fill in cached values.
        loadViewContent(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Running fetches are cancelled and forgotten so their listeners stop updating the view; a
        // set-alarm request is not touched here.
        if (mAlarmStatusSubscriptionRequest != null) {
            mAlarmStatusSubscriptionRequest.cancel(true);
            mAlarmStatusSubscriptionRequest = null;
        }
        if (mPairingRequest != null) {
            mPairingRequest.cancel(true);
            mPairingRequest = null;
        }
    }

    @Override
    protected void onPairingChanged(Pairing pairing) {
        // false refreshes the screen from getPairing() without starting any network request.
        loadViewContent(false);
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.truckSettings);
    }

    @Override
    protected void onPairingUpdated(Pairing pairing) {
        loadViewContent(false);
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// When restoring from saved state no view is built and null is returned.
		if (savedInstanceState != null) {
			return null;
		}

		// Reuse the view inflated earlier, with its listeners already attached.
		if (mView != null) {
			return mView;
		}

		mView = inflater.inflate(R.layout.fragment_truck_settings, container, false);
        Analytics.trackState(Constant.ADBTools.TRACKSTATE_TRUCK_SETTINGS_SCREEN, null);

		mView.findViewById(R.id.truckNameItem).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						// Renaming is left to the host, which gets this fragment and the current
						// pairing.
						getFragmentDelegate().changeNameForPairing(TruckSettingsFragment.this, getPairing());
					}
				});

		mView.findViewById(R.id.truckPhotoItem).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                PhotoActionDialogFragment fragment = PhotoActionDialogFragment.newInstance();
                fragment.show(getChildFragmentManager(), null);
                fragment.setPhotoActionDialogListener(new PhotoActionDialogFragment.PhotoActionDialogListener() {
                    @Override
                    public void onDeleteSelected() {
                        removeTruckPhoto(getPairing());
                    }

                    @Override
                    public void onTakePictureSelected() {
                        // The capture output goes to the URI Photos derives for this pairing.
                        Intent intent = Photos.createPhotoCaptureIntent(Photos.uriForPairing(getPairing()));
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        getActivity().startActivityForResult(intent, REMOVE_TRUCK_CONFIRM_CODE);
                    }

                    @Override
                    public void onChooseExistingSelected() {
                        Intent intent = Photos.createExistingPhotoPickerIntent();
                        getActivity().startActivityForResult(intent, REMOVE_TRUCK_CONFIRM_CODE);
                    }
                });
			}
		});

		mView.findViewById(R.id.removeTruckButton)
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						removeTruck();
					}
				});

        mRemoveOthersButton = (Button) mView.findViewById(R.id.removeOtherUsersButton);
        mRemoveOthersButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                removeOtherUsers();
            }
        });

		mTheftAlarmProgressView = (ProgressBar) mView.findViewById(R.id.theftAlarmProgressView);
		mTheftAlarmSwitch = (Switch) mView.findViewById(R.id.theftAlarmSwitch);
		// Kept in a field so the alarm listeners can detach and reattach it around their
		// setChecked calls.
		mTheftAlarmSwitch.setOnCheckedChangeListener(mTheftAlarmSwitchListener);

		mValidToTextView = (TextView) mView.findViewById(R.id.validToTextView);

		mNumberOfTruckUsersTextView = (TextView) mView.findViewById(R.id.numberOfTruckUsersTextView);

		// Reads getPairing()'s services, so a pairing must already be selected.
		setUpBottomNavigation();

		return mView;
	}

    /**
     * Deletes the pairing's stored photo file, drops its cached bitmap and notifies the delegate
     * that the pairing was updated. If no file exists nothing happens; a failed delete is only
     * logged, and the cache clear and notification still follow.
     */
    private void removeTruckPhoto(Pairing pairing) {
        File file = Photos.fileForPairing(pairing);
        if (file != null && file.exists()) {
            if (!file.delete()) {
                Log.w(TAG, "Failed to delete truck photo: " + file.getAbsolutePath());
            }
            Photos.clearBitmapCacheForPairing(pairing);
            getFragmentDelegate().notifyPairingUpdated(this, pairing);
        }
    }

	@Override
	public View getView() {
		return mView;
	}

    @Override
    public void onDestroyView() {
        // The kept view may still sit in the previous container; removing it lets onCreateView
        // return it to a new container, since a view with a parent cannot be added again.
        if (mView != null && mView.getParent() != null) {
            ((ViewGroup) mView.getParent()).removeView(mView);
        }
        super.onDestroyView();
    }

    /**
     * Each user toggle sends a set request straight away.
     */
    private CompoundButton.OnCheckedChangeListener mTheftAlarmSwitchListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			setAlarmSubscriptionStatus(isChecked);
		}
	};

	/**
	 * Fills name, expiry and user count synchronously, then updates the alarm row. With
	 * fromScratch it also re-fetches the pairing; each update rewrites the expiry date and makes
	 * the result the selected pairing through the delegate. Returns early when there is no view or
	 * no activity, such as after detach.
	 */
	protected void loadViewContent(boolean fromScratch) {
		if (mView == null || getActivity() == null) {
			return;
		}

		Pairing pairing = getPairing();
		TextView truckNameTextView = (TextView) mView.findViewById(R.id.truckNameValue);
		truckNameTextView.setText(pairing.getName());

        setValidDateForPairing(pairing);

        setPairingCountForPairing(pairing);

        loadAlarmStatusForPairing(pairing, fromScratch);

        if (fromScratch) {
            // Cancel any earlier pairing fetch so only one listener updates the view.
            if (mPairingRequest != null) {
                mPairingRequest.cancel(true);
            }

            LongRangeService service = getFragmentDelegate().getLongRangeService();
            mPairingRequest = service.getPairing(pairing.getPairingId());
            mPairingRequest.setListener(new ILongRangeRequestListener<Pairing>() {

                @Override
                public void onUpdate(Pairing result, boolean finishingUpdate) {
                    setValidDateForPairing(result);
                    getFragmentDelegate().selectPairing(TruckSettingsFragment.this, result);
                }

                @Override
                public void onCancelled() {
                }

                @Override
                public boolean handleError(LongRangeHttpRequest sender, LongRangeRequestException e) {
                    return false;
                }

                @Override
                public void onFinished() {
                }
            });

            mPairingRequest.execute();
        }
	}

    private void setValidDateForPairing(Pairing pairing) {
        // Empty text when no expiry is set; otherwise the value is read as milliseconds since the
        // epoch and shown in the device's medium date format.
        String validTo = "";
        if (pairing.getExpiryTime() != null) {
            Date date = new Date(pairing.getExpiryTime());
            validTo = DateFormat.getMediumDateFormat(getActivity()).format(date);
        }
        mValidToTextView.setText(validTo);
    }

    private void setPairingCountForPairing(Pairing pairing) {
        String pairingCount;
        int numberOfPairings = pairing.getVehicle().getPairingsCount();
        // With 1 user the message names the pairing and removing others is disabled; with 3, the
        // count string gets 3 and the button is enabled. A count of 0 also takes the else branch.
        if (numberOfPairings == 1) {
            pairingCount = String.format(getActivity().getResources().getString(R.string.youAreOnlyUser), pairing.getName());
            mRemoveOthersButton.setEnabled(false);
        } else {
            pairingCount = (String.format(getActivity().getResources().getString(R.string.nrOfTruckUsers), numberOfPairings));
            mRemoveOthersButton.setEnabled(true);
        }
        mNumberOfTruckUsersTextView.setText(pairingCount);
    }


    /**
     * Shows or hides the alarm row and its header by whether getPairing() has the
     * ALARM_SUBSCRIPTION service, while the VIN comes from the argument. When loading from scratch
     * it clears the cached subscription, swaps the switch for a spinner and fetches the status by
     * VIN; AlarmStatusListener.onFinished swaps them back.
     */
    public void loadAlarmStatusForPairing(Pairing pairing, boolean fromScratch) {
        LongRangeService service = getFragmentDelegate().getLongRangeService();

        boolean hasService = getPairing().hasService(Service.ServiceType.ALARM_SUBSCRIPTION);

        View switchItemView =  mView.findViewById(R.id.theftAlarmSwitchItem);
        View switchItemHeaderView =  mView.findViewById(R.id.theftAlarmSwitchItemHeader);
        switchItemView.setVisibility(hasService ? View.VISIBLE: View.GONE);
        // The header always follows the row's visibility.
        switchItemHeaderView.setVisibility(switchItemView.getVisibility());

        if (hasService && fromScratch) {
            if (mAlarmStatusSubscriptionRequest != null) {
                mAlarmStatusSubscriptionRequest.cancel(true);
            }

            mAlarmSubscription = null;
            mTheftAlarmSwitch.setVisibility(View.INVISIBLE);
            mTheftAlarmProgressView.setVisibility(View.VISIBLE);

            mAlarmStatusSubscriptionRequest = service.getAlarmStatusSubscription(pairing.getVin());
            mAlarmStatusSubscriptionRequest.setListener(new AlarmStatusListener());
            mAlarmStatusSubscriptionRequest.execute();
        }
    }

    /**
     * Sends the new on/off state for the current pairing's VIN, cancelling a set still in flight
     * so the last toggle wins. The switch hides behind the spinner until
     * SetAlarmStatusListener.onFinished, and its checked state then comes from the server's reply.
     */
    private void setAlarmSubscriptionStatus(boolean status) {
		if (mSetAlarmSubscriptionRequest != null) {
			mSetAlarmSubscriptionRequest.cancel(true);
		}

		Pairing pairing = getPairing();
		LongRangeService service = getFragmentDelegate().getLongRangeService();
		mTheftAlarmSwitch.setVisibility(View.INVISIBLE);
		mTheftAlarmProgressView.setVisibility(View.VISIBLE);

		mSetAlarmSubscriptionRequest = service.setAlarmStatusSubscription(pairing.getVin(), status);
		mSetAlarmSubscriptionRequest.setListener(new SetAlarmStatusListener());
		mSetAlarmSubscriptionRequest.execute();
	}

	/**
	 * Opens a confirmation popup whose positive button reuses the title text. Removal happens only
	 * later, in onActivityResult, on RESULT_OK.
	 */
	private void removeTruck() {
		Intent intent = new Intent(getActivity(), PopupPositiveNegativeActivity.class);
		intent.putExtra(PopupPositiveNegativeActivity.EXTRA_LAYOUT_RESOURCE,
				R.layout.activity_popup_negative_cancel);
		intent.putExtra(PopupPositiveNegativeActivity.EXTRA_TITLE, getResources().getString(
				R.string.removeTruckConfirmTitle));
		intent.putExtra(PopupPositiveNegativeActivity.EXTRA_POSITIVE_BUTTON, getResources()
				.getString(R.string.removeTruckConfirmTitle));
		intent.putExtra(PopupPositiveNegativeActivity.EXTRA_NEGATIVE_BUTTON, getResources()
				.getString(android.R.string.cancel));
		startActivityForResult(intent, REMOVE_TRUCK_CONFIRM_CODE);
	}

    /**
     * Starts the pairing wizard in unpair mode for this truck's VIN. Whatever result comes back,
     * onActivityResult reloads the view from scratch so the user count is current.
     */
    private void removeOtherUsers() {
        Intent intent = new Intent(getActivity(), PairingWizardActivity.class);
        intent.putExtra(PairingWizardActivity.EXTRA_VIN, getPairing().getVin());
        intent.putExtra(PairingWizardActivity.EXTRA_MODE, PairingWizardActivity.PAIRING_WIZARD_MODE_UNPAIR);
        startActivityForResult(intent, UNPAIR_ACTIVITY_REQUEST_CODE);
    }

    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than RESULT_OK, such as cancel or back, keeps the pairing.
		if (requestCode == REMOVE_TRUCK_CONFIRM_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				getFragmentDelegate().removePairing(this, getPairing());
			}
        } else if (requestCode == UNPAIR_ACTIVITY_REQUEST_CODE) {
            loadViewContent(true);
        }
	}

	/**
	 * Puts the fetched subscription on the switch. The checked-change listener is detached around
	 * setChecked; otherwise showing the server's value would call setAlarmSubscriptionStatus and
	 * send it straight back.
	 */
	private class AlarmStatusListener implements ILongRangeRequestListener<AlarmSubscription> {

		@Override
		public void onUpdate(AlarmSubscription subscription, boolean finishingUpdate) {
			mAlarmSubscription = subscription;
			mTheftAlarmSwitch.setOnCheckedChangeListener(null);
			mTheftAlarmSwitch.setChecked(mAlarmSubscription.isEnabled());
			mTheftAlarmSwitch.setOnCheckedChangeListener(mTheftAlarmSwitchListener);
		}

		@Override
		public void onCancelled() {

		}

		@Override
		public boolean handleError(LongRangeHttpRequest sender, LongRangeRequestException e) {
			return false;
		}

		@Override
		public void onFinished() {
			// Restores the switch whatever the outcome and marks no fetch in flight; if no update
			// arrived, the switch keeps its earlier checked state.
			mTheftAlarmProgressView.setVisibility(View.INVISIBLE);
			mTheftAlarmSwitch.setVisibility(View.VISIBLE);
			mAlarmStatusSubscriptionRequest = null;
		}

	}

	/**
	 * Same handling after a set, so the switch ends on the value the server returns, which may
	 * differ from the user's tap.
	 */
	private class SetAlarmStatusListener implements ILongRangeRequestListener<AlarmSubscription> {

		@Override
		public void onUpdate(AlarmSubscription subscription, boolean finishingUpdate) {
			mAlarmSubscription = subscription;
			mTheftAlarmSwitch.setOnCheckedChangeListener(null);
			mTheftAlarmSwitch.setChecked(mAlarmSubscription.isEnabled());
			mTheftAlarmSwitch.setOnCheckedChangeListener(mTheftAlarmSwitchListener);
		}

		@Override
		public void onCancelled() {

		}

		@Override
		public boolean handleError(LongRangeHttpRequest sender, LongRangeRequestException e) {
			return false;
		}

		@Override
		public void onFinished() {
			mTheftAlarmProgressView.setVisibility(View.INVISIBLE);
			mTheftAlarmSwitch.setVisibility(View.VISIBLE);
			mSetAlarmSubscriptionRequest = null;
		}

	}
	/**
	 * The lock tab shows only with the ALARM_STATUS service, a different service from the one the
	 * alarm row checks. The settings tab gets its active icon and color, and all four tabs route
	 * clicks to onClick.
	 */
	private void setUpBottomNavigation() {
		boolean hasService = getPairing().hasService(Service.ServiceType.ALARM_STATUS);

		mView.findViewById(R.id.tab_lock).setVisibility(hasService ? View.VISIBLE : View.GONE);
		mView.findViewById(R.id.tab_dashboard).setOnClickListener(this);
		mView.findViewById(R.id.tab_parkingclimate).setOnClickListener(this);
		mView.findViewById(R.id.tab_lock).setOnClickListener(this);

		TextView tab = (TextView) mView.findViewById(R.id.tab_settings);
		tab.setOnClickListener(this);
		tab.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_settings_active), null, null);
		tab.setTextColor(getResources().getColor(R.color.navi_background_active));
	}

	@Override
	public void onClick(View v) {
		// A settings tab click falls to default and does nothing, since this screen is already
		// showing.
		switch(v.getId()) {
			case R.id.tab_dashboard:
				getFragmentDelegate().pushFragment(new DashboardFragment());
				break;
			case R.id.tab_parkingclimate:
				getFragmentDelegate().pushFragment(new ParkingClimateFragment());
				break;
			case R.id.tab_lock:
				getFragmentDelegate().pushFragment(new AlarmAndLockStatusFragment());
				break;
			default:
				break;
		}
	}
}
