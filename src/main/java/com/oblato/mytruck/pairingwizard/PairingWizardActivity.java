/*
 * Runs a step-by-step wizard that pairs this device with a truck by VIN, or in unpair mode removes
 * every other pairing for a VIN, through a bound LongRangeService. onStart reads the mode and VIN
 * from the launching intent and binds the service. Once the connection arrives, the state of the
 * cached pairing picks the first screen. The nested FlowFragment screens call back into the
 * activity to switch screens and to start, resume or unpair. Request listeners store each update
 * and map its state to a screen through updatePairingState or updateUnpairingState. The activity
 * holds the state all of them share: the current pairing and unpairing, the request in flight for
 * each, and the visible fragment.
 */
package com.oblato.mytruck.pairingwizard;

import android.app.FragmentTransaction;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.adobe.mobile.Analytics;
import com.adobe.mobile.Config;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.oblato.mytruck.Constant;
import com.oblato.mytruck.R;
import com.oblato.mytruck.longrangeservice.ILongRangeRequestListener;
import com.oblato.mytruck.longrangeservice.LongRangeHttpRequest;
import com.oblato.mytruck.longrangeservice.LongRangeRequestException;
import com.oblato.mytruck.longrangeservice.LongRangeService;
import com.oblato.mytruck.longrangeservice.models.Pairing;
import com.oblato.mytruck.longrangeservice.models.Unpairing;
import com.oblato.mytruck.longrangeservice.requests.CreatePairingRequest;
import com.oblato.mytruck.longrangeservice.requests.CreateUnpairingRequest;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * This class allows user to pair or unpair a truck with the LongRangeService
 * 
 * You can specify EXTRA_MODE if you want to unpair or EXTRA_VIN if you want to
 * start with a particular VIN of a truck already paired
 * 
 */

public class PairingWizardActivity extends AppCompatActivity {
    private static final String TAG = PairingWizardActivity.class.getName();

    /**
     * Intent extra with the VIN to start from; onStart reads it only while mIntentVin is still
     * empty.
     */
    public static final String EXTRA_VIN = "pairing_extra_vin";

    /**
     * Intent extra selecting the mode; when absent, onStart falls back to
     * PAIRING_WIZARD_MODE_PAIR.
     */
    public static final String EXTRA_MODE = "pairing_extra_mode";
    /**
     * Result extra carrying the paired VIN, set with RESULT_OK by VehicleNameFragment and
     * PairingReadyFragment.
     */
    public static final String EXTRA_RESULT_VIN = "paired_vin";

    /**
     * Mode values compared against mIntentMode; getVin and the connection callback take the
     * pairing path for any value other than PAIRING_WIZARD_MODE_UNPAIR.
     */
    public static final int PAIRING_WIZARD_MODE_PAIR = 0;
    public static final int PAIRING_WIZARD_MODE_UNPAIR = 1;

    // Last VIN input by user
    private String mIntentVin;
    /**
     * Mode read again on every onStart; ErrorFragment also reads it directly to decide between
     * finishing and restarting the flow.
     */
    private int mIntentMode;

    // Handle to the service binder
    private ServiceConnection mConnection;
    // Handle to the service interface
    private LongRangeService mLongRangeService;
    // Flag indicating if activity is bound to the service
    private boolean mBound = false;

    /**
     * Latest pairing, taken from the service cache when the connection arrives or from listener
     * updates; set to null on FAILED, on an UNKNOWN reset and on request errors; read by getVin
     * and by the naming, ready and unpair-success screens.
     */
    private Pairing mPairing;
    /**
     * Latest unpairing, set only by CreateUnpairingListener.onUpdate and cleared on UNKNOWN,
     * FAILED or a request error.
     */
    private Unpairing mUnpairing;

    /**
     * Screen last committed by switchToFragment; the state handlers test its type so repeated
     * updates do not rebuild the validating screen, and the next transaction removes it.
     */
    private FlowFragment mCurrentFragment;

    /**
     * Pairing request in flight; start and resume cancel any previous one first, so the field
     * holds the newest; it is nulled when the request finishes or errors, and cancelled but kept
     * in onStop.
     */
    private CreatePairingRequest mCreatePairingRequest;
    /**
     * Unpairing request in flight, replaced the same way by startUnpairingForVin and nulled by its
     * listener.
     */
    private CreateUnpairingRequest mCreateUnpairingRequest;

    /**
     * Whether NewPairingInfoFragment should show its newer-trucks modal; closing the modal clears
     * it, and it is not saved, so a recreated activity shows the modal again.
     */
    public boolean isNeedToShowDialog = true;

    public String getIntentVin() {
        return mIntentVin;
    }

    /**
     * VinFragment calls this on every key event and on continue, so mIntentVin holds the last
     * trimmed VIN typed; once it is non-empty, onStart no longer replaces it with the intent
     * extra.
     */
    public void setIntentVin(final String vin) {
        mIntentVin = vin;
    }

    public LongRangeService getLongRangeService() {
        return mLongRangeService;
    }

    public void setLongRangeService(final LongRangeService lrs) {
        mLongRangeService = lrs;
    }

    public Pairing getPairing() {
        return mPairing;
    }

    public void setPairing(final Pairing pairing) {
        mPairing = pairing;
    }

    /**
     * Obtain vin based upon the mode and current objects
     * 
     * @return the vin of the current (un)pairing, or the last vin input
     */
    public String getVin() {
        // Starts from the last input VIN and prefers the VIN of the mode's current object.
        // Example: in pair mode with mIntentVin "A1" and mPairing holding "B2" it returns "B2";
        // with mPairing null it returns "A1".
        String vin = mIntentVin;
        if (mIntentMode == PAIRING_WIZARD_MODE_UNPAIR) {
            if (mUnpairing != null) {
                vin = mUnpairing.getVin();
            }
        } else {
            if (mPairing != null) {
                vin = mPairing.getVin();
            }
        }
        return vin;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the layout is set here; the flow itself begins in onStart, because binding and the
        // first screen depend on the service connection made there.
        setContentView(R.layout.activity_pairing_wizard);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the analytics SDK's lifecycle collection, paired with collectLifecycleData in
        // onResume.
        Config.pauseCollectingLifecycleData();
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onResume() {
        super.onResume();
        Config.collectLifecycleData(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The action bar is hidden because each FlowFragment supplies its own title view.
        getSupportActionBar().hide();

        // Extract data from intent
        Intent intent = getIntent();
        if (intent != null) {
            // Re-read on every start, so the mode always follows the launching intent.
            mIntentMode = intent.getIntExtra(EXTRA_MODE, PAIRING_WIZARD_MODE_PAIR);
            // Set the vin if we don't have one already (by pairing)
            if (StringUtils.isEmpty(mIntentVin)) {
                // Because setIntentVin fills mIntentVin as the user types, a VIN entered before
                // the activity was stopped survives the next start.
                mIntentVin = intent.getStringExtra(EXTRA_VIN);
            }
        }

        // Setup the interface to the service's state
        mConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(final ComponentName className, IBinder service) {
                // The cast assumes the service returns its LocalBinder, that is, it runs in this
                // process.
                LongRangeService.LocalBinder binder = (LongRangeService.LocalBinder) service;
                // mBound must be true before either update*State call, because switchToFragment
                // drops every switch while unbound.
                mLongRangeService = binder.getService();
                // Keep track of the binding state
                mBound = true;
                // Get the cached pairing (may be null) and show the mode-specific first screen
                if (mIntentMode == PAIRING_WIZARD_MODE_UNPAIR) {
                    // In unpair mode the cached pairing is loaded so UnpairingSuccessFragment can
                    // show its name; the first screen comes from the UNKNOWN state with no
                    // unpairing.
                    mPairing = mLongRangeService.getCachedPairing(mIntentVin);
                    // Passing null is fine here: the UNKNOWN branch never reads the unpairing
                    // argument. It shows UnpairingInfoFragment and drops any stale unpairing and
                    // request.
                    updateUnpairingState(null, Unpairing.State.UNKNOWN);
                } else {
                    // mPairing lives as long as the activity instance, so a pairing received
                    // during an earlier start is kept instead of being replaced from the cache.
                    if (mPairing == null) {
                        // With mPairing null in pair mode, getVin returns mIntentVin, so this
                        // checks that a VIN is known before the cache lookup.
                        if (!StringUtils.isEmpty(getVin())) {
                            // Try to seed the pairing from the cache
                            mPairing = mLongRangeService.getCachedPairing(mIntentVin);
                        }
                    }
                    // State to handle (at time of onStart)
                    Pairing.State state = mPairing == null ? Pairing.State.UNKNOWN : mPairing.getState();
                    // Example: a cached PENDING pairing shows ValidatingPairingFragment and
                    // resumes the request; no cache and no VIN gives UNKNOWN and
                    // NewPairingInfoFragment; no cache but a VIN gives UNKNOWN, which leaves the
                    // current screen as it is.
                    updatePairingState(mPairing, state);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                // Later switches are ignored until the service reconnects; mLongRangeService keeps
                // its old reference.
                mBound = false;
            }
        };

        // Bind to the service, creating it if needed
        Intent serviceIntent = new Intent(this, LongRangeService.class);
        // BIND_AUTO_CREATE starts the service if needed; onServiceConnected arrives later on the
        // main thread, and each onStart makes a fresh connection that onStop unbinds.
        this.bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Cancel requests, if any
     * 
     * @see android.app.Activity#onStop()
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Disconnect from the service: the binding made in onStart stands whether or not the
        // connection has arrived yet, or was lost since.
        if (mConnection != null) {
            this.unbindService(mConnection);
            // Clearing the field stops a second unbind of the same connection if onStop runs again
            // before onStart.
            mConnection = null;
            mBound = false;
        }
        if (mCreatePairingRequest != null) {
            // The request is cancelled but the field is kept, so on the next start a PENDING or
            // VALIDATING state sees isCancelled and resumes the pairing.
            mCreatePairingRequest.cancel(true);
        }
    }

    /**
     * Update display based upon state (of pairing)
     * 
     * @param state
     */
    private void updatePairingState(final Pairing pairing, final Pairing.State state) {
        // The pairing argument is read only by FAILED and REVOKED; the other branches work on
        // mPairing, which the listener sets before calling here.
        switch (state) {
        // VehicleNameFragment reads getPairing() as soon as its view is built, so this branch
        // relies on mPairing being set.
        case ESTABLISHED:
            // Name the vehicle and finish
            switchToFragment(new VehicleNameFragment());
            break;
        case UNKNOWN:
            // UNKNOWN resets the flow only when no VIN was ever entered or passed in; with a VIN
            // present the current screen stays.
            if (StringUtils.isEmpty(mIntentVin)) {
                // User never started this process
                switchToFragment(new NewPairingInfoFragment());
                // Drop the stale pairing and request
                mPairing = null;
                if (mCreatePairingRequest != null) {
                    mCreatePairingRequest.cancel(true);
                    mCreatePairingRequest = null;
                }
            }
            break;
        case FAILED:
            // Give user a failure screen
            ErrorFragment failed = new ErrorFragment();
            // The message shown is the pairing's own state detail.
            failed.setMessage(pairing.getStateDetail());
            switchToFragment(failed);
            // Drop the stale pairing and request
            mPairing = null;
            // With mPairing null, a later PENDING or VALIDATING update cannot resume, and the next
            // start goes back to the cache lookup.
            if (mCreatePairingRequest != null) {
                mCreatePairingRequest.cancel(true);
                mCreatePairingRequest = null;
            }
            break;
        case REVOKED:
            // REVOKED keeps the pairing and any request; its reconnect button leads to
            // ReconnectPairingInfoFragment and then back to VIN entry.
            RevokedPairingFragment revoked = new RevokedPairingFragment();
            revoked.setMessage(pairing.getStateDetail());
            switchToFragment(revoked);
            break;
        case PENDING:
            // The type check means repeated PENDING updates keep the same validating screen and
            // its running fade animation.
            if (!(mCurrentFragment instanceof ValidatingPairingFragment)) {
                switchToFragment(new ValidatingPairingFragment());
            }
            // Check that we have a valid request in flight
            if (mPairing != null) {
                // A live request is one that is non-null and not cancelled; the field is null
                // after onFinished or handleError and cancelled after onStop. Example: stop during
                // PENDING, then restart, and the cached PENDING pairing is resumed here.
                if (mCreatePairingRequest == null || mCreatePairingRequest.isCancelled()) {
                    // No live request: resume the pairing
                    resumePairing(mPairing);
                }
            }
            break;
        case VALIDATING:
            // VALIDATING is handled the same way as PENDING: same screen, same resume check.
            if (!(mCurrentFragment instanceof ValidatingPairingFragment)) {
                switchToFragment(new ValidatingPairingFragment());
            }
            // Check that we have a valid request in flight
            if (mPairing != null) {
                if (mCreatePairingRequest == null || mCreatePairingRequest.isCancelled()) {
                    // No live request: resume the pairing
                    resumePairing(mPairing);
                }
            }
        default:
            break;
        }
    }

    /**
     * Start the pairing process, that is, kick off the service mechanism
     */
    public void startPairingForVin(String vin) {
        // Cancel any existing request before issuing our own
        if (mCreatePairingRequest != null) {
            // Cancelling first leaves the field holding only the newest request.
            mCreatePairingRequest.cancel(true);
        }
        // mLongRangeService is set only once the connection arrives; the callers are screens that
        // switchToFragment shows only while bound.
        mCreatePairingRequest = mLongRangeService.createPairing(vin);
        mCreatePairingRequest.setListener(new CreatePairingListener());
        // Each request gets its own listener, which writes back into the shared mPairing and
        // mCreatePairingRequest fields.
        mCreatePairingRequest.execute();
    }

    /**
     * Resume the pairing process, that is, kick off the service mechanism
     */
    public void resumePairing(Pairing pairing) {
        // Cancel any existing request before issuing our own
        if (mCreatePairingRequest != null) {
            mCreatePairingRequest.cancel(true);
        }
        // Resuming works from the existing Pairing object rather than from a VIN typed by the
        // user.
        mCreatePairingRequest = mLongRangeService.resumePairing(pairing);
        mCreatePairingRequest.setListener(new CreatePairingListener());
        mCreatePairingRequest.execute();
    }

    /**
     * Listener for pairing requests
     */
    private class CreatePairingListener implements ILongRangeRequestListener<Pairing> {
        @Override
        public void onUpdate(Pairing pairing, boolean finishingUpdate) {
            // Each update is stored before rendering, so the state handler and the screens it
            // opens see the same pairing; finishingUpdate is not used.
            mPairing = pairing;
            updatePairingState(mPairing, mPairing.getState());
        }

        /**
         * Clearing the field lets the next PENDING or VALIDATING update, or a new start, see that
         * no request is live.
         */
        @Override
        public void onFinished() {
            // Clear the cached request
            mCreatePairingRequest = null;
        }

        @Override
        public boolean handleError(LongRangeHttpRequest request, LongRangeRequestException e) {
            // The request itself failed, update UI accordingly
            Log.d(TAG, "Create pairing failed and handled.", e);
            // Clear cached pairing & request
            mPairing = null;
            // Both are cleared so no later state update resumes the failed pairing; the error
            // screen's button in pair mode goes back to NewPairingInfoFragment.
            mCreatePairingRequest = null;
            // Display error fragment
            ErrorFragment failed = new ErrorFragment();
            failed.setMessage(e.getLocalizedMessage());
            switchToFragment(failed);
            // Returning true reports to the request that this listener has handled the error.
            return true;
        }

        /**
         * The cancels shown in this activity all come from the activity itself, which has already
         * replaced or kept the field as it needs.
         */
        @Override
        public void onCancelled() {
        }
    }

    /**
     * Update UI based upon unpairing state
     * 
     * @param state
     */
    private void updateUnpairingState(Unpairing unpairing, Unpairing.State state) {
        // The unpairing argument is read only in FAILED; the connection callback passes null
        // together with UNKNOWN.
        switch (state) {
        case PENDING:
            // Same guard as for pairing: repeated PENDING or VALIDATING updates keep the current
            // validating screen.
            if (!(mCurrentFragment instanceof ValidatingUnpairingFragment)) {
                switchToFragment(new ValidatingUnpairingFragment());
            }
            break;
        case VALIDATING:
            if (!(mCurrentFragment instanceof ValidatingUnpairingFragment)) {
                switchToFragment(new ValidatingUnpairingFragment());
            }
            break;
        case UNKNOWN:
            // Unlike the pairing UNKNOWN branch, this always shows the info screen, whatever VIN
            // is known.
            switchToFragment(new UnpairingInfoFragment());
            // Drop the stale unpairing and request
            mUnpairing = null;
            if (mCreateUnpairingRequest != null) {
                mCreateUnpairingRequest.cancel(true);
                mCreateUnpairingRequest = null;
            }
            break;
        case FAILED:
            // Give user a failure screen
            ErrorFragment failed = new ErrorFragment();
            failed.setTitle(getResources().getString(R.string.removalFailed));
            String message = unpairing.getStateDetail();
            // An empty or null state detail falls back to the generic retry-later text.
            if (StringUtils.isEmpty(message)) {
                // Better than nothing...
                message = getResources().getString(R.string.retryLater);
            }
            failed.setMessage(message);
            // The custom button text goes with the unpair-mode behaviour of ErrorFragment: its
            // button finishes the activity with RESULT_CANCELED.
            failed.setButtonText(getResources().getString(R.string.unpairingFailureDismissButtonTitle));
            switchToFragment(failed);
            // Drop the stale unpairing and request
            mUnpairing = null;
            if (mCreateUnpairingRequest != null) {
                mCreateUnpairingRequest.cancel(true);
                mCreateUnpairingRequest = null;
            }
            break;
        case SUCCESS:
            // The success screen takes the truck name from mPairing, which the connection callback
            // loaded from the cache in unpair mode.
            switchToFragment(new UnpairingSuccessFragment());
            break;
        default:
            break;
        }
    }

    /**
     * Listener for unpairing requests
     */
    private class CreateUnpairingListener implements ILongRangeRequestListener<Unpairing> {
        @Override
        public void onUpdate(Unpairing unpairing, boolean finishingUpdate) {
            // Stores the update first, then renders it; finishingUpdate is not used.
            mUnpairing = unpairing;
            updateUnpairingState(mUnpairing, mUnpairing.getState());
        }

        /**
         * Clearing the field lets startUnpairingForVin know there is no request left to cancel.
         */
        @Override
        public void onFinished() {
            // Clear the cached request
            mCreateUnpairingRequest = null;
        }

        @Override
        public boolean handleError(LongRangeHttpRequest request, LongRangeRequestException e) {
            // The request itself failed, update UI accordingly
            Log.d(TAG, "Create un-pairing failed and handled.", e);
            // Clear cached unpairing & request
            mUnpairing = null;
            // Both are cleared so a stale unpairing is not reused once the error screen is shown.
            mCreateUnpairingRequest = null;
            // Display error fragment
            ErrorFragment failed = new ErrorFragment();
            // Title, message and button match the FAILED branch of updateUnpairingState, so both
            // kinds of failure look the same to the user.
            failed.setTitle(getResources().getString(R.string.removalFailed));
            failed.setMessage(e.getLocalizedMessage());
            failed.setButtonText(getResources().getString(R.string.unpairingFailureDismissButtonTitle));
            switchToFragment(failed);
            return true;
        }

        /**
         * The only cancel shown comes from this activity replacing or dropping its own request.
         */
        @Override
        public void onCancelled() {
        }
    }

    /**
     * Start unpairing all other devices for the given vin, cancelling any previous unpairing request
     * 
     * @param vin
     */
    private void startUnpairingForVin(String vin) {
        // Cancel any existing request before issuing our own
        if (mCreateUnpairingRequest != null) {
            // Cancelling first leaves the field holding only the newest unpairing request.
            mCreateUnpairingRequest.cancel(true);
        }
        // The VIN comes from getVin(), which in unpair mode is the current unpairing's VIN or else
        // mIntentVin.
        mCreateUnpairingRequest = mLongRangeService.createUnpairing(vin);
        mCreateUnpairingRequest.setListener(new CreateUnpairingListener());
        mCreateUnpairingRequest.execute();
    }

    /**
     * Change the main content view
     * 
     * @param newFragment
     */
    public void switchToFragment(final FlowFragment newFragment) {
        // Don't do the transition if we're about to be destroyed
        if (this.isFinishing()) {
            // A finishing activity gets no new screen; the switch is logged and dropped.
            Log.w(TAG, "Request to switch to fragment (" + newFragment + ") but activity is finishing.");
            return;
        }
        // Don't attempt transition if we're not bound to the service
        if (!mBound) {
            // Switches requested before the connection arrives or after it is lost are dropped,
            // which is why the first screen is chosen inside onServiceConnected.
            Log.w(TAG, "Request to switch to fragment (" + newFragment + ") but service is not bound.");
            return;
        }
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // The first screen appears without animation; later screens fade in.
        if (mCurrentFragment == null) {
            transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        } else {
            // The old screen is removed and the new one placed in content_frame within the same
            // transaction.
            transaction.remove(mCurrentFragment);
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        }
        transaction.replace(R.id.content_frame, newFragment);
        // commitAllowingStateLoss lets switches triggered by async listener callbacks commit even
        // after the state was saved, at the cost of that switch not being restored.
        transaction.commitAllowingStateLoss();
        // The field is updated at once even though the transaction runs later, so the type checks
        // in the state handlers see the screen just requested.
        mCurrentFragment = newFragment;
    }

    /**
     * State for searching for a VIN (user input Truck VIN)
     */
    public static class VinFragment extends FlowFragment {
        /**
         * Set in getContentView and used in onViewCreated, so getContentView must run first.
         */
        private PairingWizardStateInputView mContentView;

        /**
         * Returns the raw, untrimmed text.
         */
        public String getVin() {
            return mContentView.getEditText().getText().toString();
        }

        @Override
        public void onViewCreated(View v, Bundle savedInstanceState) {
            super.onViewCreated(v, savedInstanceState);
            getTitleView().setText(R.string.truckVin_low);
            getTopTextView().setVisibility(View.VISIBLE);
            getTopTextView().setText(R.string.enterVin);
            getBottomTextView().setVisibility(View.GONE);
            getContinueButton().setText(getResources().getString(R.string.continueFromVINButton));
            // Each key event copies the trimmed text to the activity; returning false lets the
            // EditText still handle the key normally.
            mContentView.getEditText().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    String vin = StringUtils.trim(mContentView.getEditText().getText().toString());
                    getPairingWizardActivity().setIntentVin(vin);
                    return false;
                }
            });
            getContinueButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The VIN is stored, then the sending screen is shown, then the request
                    // starts, so listener updates replace the sending screen.
                    String vin = StringUtils.trim(mContentView.getEditText().getText().toString());
                    // Update the global vin
                    getPairingWizardActivity().setIntentVin(vin);
                    getPairingWizardActivity().switchToFragment(new SendingPairingFragment());
                    getPairingWizardActivity().startPairingForVin(vin);
                }
            });
        }

        @Override
        protected PairingWizardContentView getContentView(LayoutInflater inflater, ViewGroup group, Bundle savedInstaceState) {
            // Inflated with no parent, so FlowFragment decides where the view goes.
            mContentView = (PairingWizardStateInputView) inflater.inflate(R.layout.view_pairing_wizard_state_input, null);
            EditText editText = mContentView.getEditText();
            // Prefilled from the activity's getVin, so coming back to this screen shows the
            // pairing's VIN or the last one typed.
            editText.setText(getPairingWizardActivity().getVin());
            editText.setHint(getResources().getString(R.string.vehicleIdentificationNumber));
            // LengthFilter caps input at VIN_MAX_LENGTH characters and AllCaps upper-cases what is
            // typed.
            editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(PairingUtil.VIN_MAX_LENGTH), new InputFilter.AllCaps() });
            editText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    // The check is skipped while the fragment is detached or being removed,
                    // because setContinueState needs its resources and views.
                    if (!isRemoving() && isAdded()) {
                        setContinueState(s.toString());
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });
            // Sets the button and instructions for the prefilled text, since the watcher fires
            // only on later edits.
            setContinueState(editText.getText().toString());
            return mContentView;
        };

        /**
         * The two error results show red messages and any other result shows a counter. Example: 5
         * characters and a non-OK result show "5/" plus VIN_MAX_LENGTH with a dimmed, disabled
         * button; an OK result enables the button and blanks the text.
         */
        private void setContinueState(String vinValue) {

            // Perform simple vin syntax check and show error box based on result
            if (PairingUtil.simpleVinValidation(vinValue) == PairingUtil.ValidationResult.INVALID_CHARACTERS) {
                mContentView.setTextInstructions(getResources().getString(R.string.invalidCharactesVin), R.color.VolvoDashboardRed);

            } else if (PairingUtil.simpleVinValidation(vinValue) == PairingUtil.ValidationResult.CHECK_DIGIT_ERROR) {
                mContentView.setTextInstructions(getResources().getString(R.string.invalidVin), R.color.VolvoDashboardRed);
            } else {
                // String.format uses the default locale for the digits.
                mContentView.setTextInstructions(String.format("%d/%d", vinValue.length(), PairingUtil.VIN_MAX_LENGTH));
            }

            // Perform simple vin syntax check and show continue button based on result
            if (PairingUtil.simpleVinValidation(vinValue) == PairingUtil.ValidationResult.OK) {
                getContinueButton().setAlpha(1f);
                getContinueButton().setEnabled(true);

                // On a valid VIN the counter written just above is replaced by empty text.
                mContentView.setTextInstructions("");
            } else {
                getContinueButton().setAlpha(0.5f);
                getContinueButton().setEnabled(false);
            }
        };

    }

    public static class ErrorFragment extends FlowFragment {
        /**
         * Title, message and button text are set by the caller before the view is built and are
         * read in onViewCreated.
         */
        String mTitle;
        String mMessage;
        String mButtonText;

        public void setTitle(String title) {
            mTitle = title;
        }

        public void setMessage(String message) {
            mMessage = message;
        }

        public void setButtonText(String text) {
            mButtonText = text;
        }

        @Override
        public void onViewCreated(View v, Bundle savedInstanceState) {
            super.onViewCreated(v, savedInstanceState);
            // The default title stays when mTitle is null or empty.
            getTitleView().setText(R.string.error_low);
            if (!StringUtils.isEmpty(mTitle)) {
                getTitleView().setText(mTitle);
            }
            getTopTextView().setVisibility(View.GONE);
            getBottomTextView().setText(mMessage);
            // Only null falls back to the try-again text; an empty string gives a blank button.
            String buttonText = mButtonText == null ? getString(R.string.tryAgain) : mButtonText;
            getContinueButton().setText(buttonText);
            getContinueButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In unpair mode the button ends the wizard with RESULT_CANCELED; in pair mode
                    // it restarts at NewPairingInfoFragment.
                    if (getPairingWizardActivity().mIntentMode == PAIRING_WIZARD_MODE_UNPAIR) {
                        getPairingWizardActivity().setResult(RESULT_CANCELED);
                        getPairingWizardActivity().finish();
                    } else {
                        getPairingWizardActivity().switchToFragment(new NewPairingInfoFragment());
                    }
                }
            });
        }

        @Override
        protected PairingWizardContentView getContentView(LayoutInflater inflater, ViewGroup group, Bundle savedInstaceState) {
            // Reuses the progress layout with the spinner hidden and an error icon in its place.
            PairingWizardStateProgressView progressView = (PairingWizardStateProgressView) inflater.inflate(
                    R.layout.view_pairing_wizard_pairing_progress, null);
            progressView.hideProgress();
            progressView.setDrawable(R.drawable.ic_error);
            return progressView;
        }
    };

    /**
     * State for validating unpairing
     */
    public static class ValidatingUnpairingFragment extends FlowFragment {
        @Override
        public void onViewCreated(View v, Bundle savedInstanceState) {
            super.onViewCreated(v, savedInstanceState);
            getTitleView().setText(R.string.confirmRemoval_low);
            getTopTextView().setVisibility(View.GONE);
            getBottomTextView().setText(R.string.unpairWaitForButtonFlashMessage);
            getContinueButton().setVisibility(View.GONE);
        }

        @Override
        public PairingWizardContentView getContentView(LayoutInflater inflater, ViewGroup group, Bundle savedInstaceState) {
            PairingWizardStateProgressView progressView = (PairingWizardStateProgressView) inflater.inflate(
                    R.layout.view_pairing_wizard_pairing_progress, null);
            // Shows the truck button image with a pulsing glow while the user confirms on the
            // truck, like ValidatingPairingFragment.
            progressView.setDrawable(R.drawable.vas_btn);
            progressView.setFadeDrawable(R.drawable.vas_glow);
            progressView.setFadeVisibility(View.VISIBLE);
            progressView.startFadeAnimation();
            return progressView;
        }
    }

    /**
     * wait fragment after un-pair button pressed. This fragment helps to avoid 'fast click'
     * scenario: when user clicks 'remove all pairings' button multiple times the spinner rotates
     * continuously
     */
    public static class SendingUnpairingFragment extends FlowFragment {

        @Override
        public void onViewCreated(View v, Bundle savedInstanceState) {
            super.onViewCreated(v, savedInstanceState);
            getTitleView().setText(R.string.unpairingSendingTitle_low);
            getBottomTextView().setText(R.string.unpairLoadingMessage);
            getContinueButton().setVisibility(View.GONE);
            getTopTextView().setVisibility(View.GONE);
        }

        @Override
        protected PairingWizardContentView getContentView(LayoutInflater inflater, ViewGroup group, Bundle savedInstaceState) {
            PairingWizardStateProgressView progressView = (PairingWizardStateProgressView) inflater.inflate(
                    R.layout.view_pairing_wizard_pairing_progress, null);
            // Only the fade layer is hidden; the progress indicator of this layout is left visible
            // as the waiting spinner.
            progressView.setFadeVisibility(View.GONE);
            return progressView;
        }
    }

    /**
     * Informs user that this truck is already paired with another device
     */
    public static class UnpairingInfoFragment extends FlowFragment {
        @Override
        public void onViewCreated(View v, Bundle savedInstanceState) {
            super.onViewCreated(v, savedInstanceState);
            getTitleView().setText(R.string.removeAllOthers_low);
            getTopTextView().setText(R.string.needForRemovingOtherUsers);
            getBottomTextView().setVisibility(View.GONE);
            getContinueButton().setVisibility(View.GONE);
            // This screen swaps the continue button for the remove button.
            getRemoveButton().setVisibility(View.VISIBLE);
            getRemoveButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The sending screen is shown before the request starts, so listener updates
                    // replace it.
                    getPairingWizardActivity().switchToFragment(new SendingUnpairingFragment());
                    getPairingWizardActivity().startUnpairingForVin(getPairingWizardActivity().getVin());
                }
            });
        }

        @Override
        protected PairingWizardContentView getContentView(LayoutInflater inflater, ViewGroup group, Bundle savedInstaceState) {
            return (PairingWizardContentView) inflater.inflate(R.layout.view_pairing_wizard_state_unpair_info, null);
        }
    }

    /**
     * Unpairing succeeded
     */
    public static class UnpairingSuccessFragment extends FlowFragment {
        @Override
        public void onViewCreated(View v, Bundle savedInstanceState) {
            super.onViewCreated(v, savedInstanceState);
            getTitleView().setText(R.string.removalSuccessful_low);
            // mPairing is read directly; with no cached pairing the name shows as "?".
            Pairing pairing = getPairingWizardActivity().mPairing;
            String pairedTo = pairing == null ? "?" : pairing.getName();
            String text = getResources().getString(R.string.youAreNowOnlyUserPaired, pairedTo);
            getBottomTextView().setVisibility(View.GONE);
            getTopTextView().setText(text);
            getContinueButton().setText(getResources().getString(R.string.continueAfterUnpairButton));
            getContinueButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Finishes without setting a result here.
                    getPairingWizardActivity().finish();
                }
            });
        }

        @Override
        protected PairingWizardContentView getContentView(LayoutInflater inflater, ViewGroup group, Bundle savedInstaceState) {
            PairingWizardStateProgressView progressView = (PairingWizardStateProgressView) inflater.inflate(
                    R.layout.view_pairing_wizard_pairing_progress, null);
            progressView.setDrawable(R.drawable.ic_success);
            progressView.hideProgress();
            progressView.setVisibility(View.VISIBLE);
            return progressView;
        }
    }

    /**
     * State for telling the user the pairing was revoked and offering to reconnect
     */
    public static class RevokedPairingFragment extends FlowFragment {
        /**
         * Message set by updatePairingState from the pairing's state detail before the view is
         * built.
         */
        String mMessage;

        public void setMessage(String message) {
            mMessage = message;
        }

        @Override
        public void onViewCreated(View v, Bundle savedInstanceState) {
            super.onViewCreated(v, savedInstanceState);
            getTitleView().setText(R.string.disconnected);
            getTopTextView().setVisibility(View.GONE);
            getContinueButton().setText(R.string.reconnect);
            getBottomTextView().setText(mMessage);
            getContinueButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reconnect leads through the instructions screen to VIN entry, which starts a
                    // new pairing.
                    getPairingWizardActivity().switchToFragment(new ReconnectPairingInfoFragment());
                }
            });
        }

        @Override
        protected PairingWizardContentView getContentView(LayoutInflater inflater, ViewGroup group, Bundle savedInstaceState) {
            PairingWizardStateProgressView progressView = (PairingWizardStateProgressView) inflater.inflate(
                    R.layout.view_pairing_wizard_pairing_progress, null);
            progressView.hideProgress();
            progressView.setDrawable(R.drawable.revoked);
            return progressView;
        }
    }

    /**
     * State for explaining how to reconnect to the truck before entering the VIN again
     */
    public static class ReconnectPairingInfoFragment extends FlowFragment {
        @Override
        public void onViewCreated(View v, Bundle savedInstanceState) {
            super.onViewCreated(v, savedInstanceState);
            getTitleView().setText(R.string.reconnectTruck_low);
            getTopTextView().setText(R.string.needForReconnectingTruck);
            getContinueButton().setText(getResources().getString(R.string.continueFromRepairInfoButton));
            getContinueButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Goes to VIN entry, where continue starts a new pairing request.
                    getPairingWizardActivity().switchToFragment(new VinFragment());
                }
            });
        }

        @Override
        protected PairingWizardContentView getContentView(LayoutInflater inflater, ViewGroup group, Bundle savedInstaceState) {
            return (PairingWizardContentView) inflater.inflate(R.layout.view_pairing_wizard_reconnect_info, null);
        }
    }

    /**
     * Informs user what is needed to connect a new truck
     */
    public static class NewPairingInfoFragment extends FlowFragment {

        /**
         * Newer-trucks overlay found in onViewCreated; setupModal and the open and close helpers
         * need it set.
         */
        private FrameLayout modal;

        @Override
        public void onViewCreated(final View v, Bundle savedInstanceState) {
            super.onViewCreated(v, savedInstanceState);

            getTitleView().setText(R.string.connectNewTruck_low);
            // Gives this first screen a taller header than the other steps.
            setHeaderSize(v);
            getTopTextView().setText(R.string.neededForConnectingTruck);
            getBottomTextView().setVisibility(View.GONE);
            //Show the button image
            v.findViewById(R.id.image_connect).setVisibility(View.VISIBLE);
            getContinueButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //Hide the button image
                    v.findViewById(R.id.image_connect).setVisibility(View.GONE);
                    // The image is hidden before switching to VIN entry.
                    getPairingWizardActivity().switchToFragment(new VinFragment());
                }
            });

            // Must be looked up before setupModal, which finds its buttons inside it.
            modal = (FrameLayout) v.findViewById(R.id.newer_trucks_info);

            //Show the newer trucks info dialog
            setupModal();
        }

        private void setHeaderSize(View v) {
            LinearLayout headerLayout = (LinearLayout) v.findViewById(R.id.flow_top_view);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) headerLayout.getLayoutParams();
            // The header height comes from a dimension resource and the width fills the parent.
            params.height = (int) getResources().getDimension(R.dimen.pairing_header_height_first_screen);
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            headerLayout.setLayoutParams(params);
        }

        @Override
        protected PairingWizardContentView getContentView(LayoutInflater inflater, ViewGroup group, Bundle savedInstaceState) {
            return (PairingWizardContentView) inflater.inflate(R.layout.view_pairing_wizard_state_info, null);
        }

        private void openModal() {
            //Show the dialog unless the user already dismissed it
            if (getPairingWizardActivity().isNeedToShowDialog) {
                // The overlay appears only while the activity flag is still true.
                modal.setVisibility(View.VISIBLE);
            }
        }

        private void closeModal() {
            modal.setVisibility(View.GONE);
            // The flag is cleared on the activity, so later visits to this screen in the same
            // activity skip the overlay.
            getPairingWizardActivity().isNeedToShowDialog = false;
        }

        private void navigateToPlayStore() {
            // Opens the app's store listing through the market URI scheme.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=com.oblato.my_truck"));
            startActivity(intent);
        }

        private void setupModal() {
            Button understoodBtn = (Button) modal.findViewById(R.id.newer_trucks_info_understood_btn);
            Button goToStoreBtn = (Button) modal.findViewById(R.id.newer_trucks_info_go_to_store_btn);

            understoodBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeModal();
                }
            });
            goToStoreBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    navigateToPlayStore();
                }
            });

            // Opened only after both buttons have their listeners.
            openModal();
        }
    }

    /**
     * Look, a valid Pairing! We're waiting around for the user to do something
     */
    public static class ValidatingPairingFragment extends FlowFragment {
        @Override
        public void onViewCreated(View v, Bundle savedInstanceState) {
            super.onViewCreated(v, savedInstanceState);
            getTitleView().setText(R.string.confirmPairing_low);
            getTopTextView().setVisibility(View.GONE);
            getBottomTextView().setText(R.string.pairWaitForButtonFlashMessage);
            getContinueButton().setVisibility(View.GONE);
        }

        @Override
        public PairingWizardContentView getContentView(LayoutInflater inflater, ViewGroup group, Bundle savedInstaceState) {
            PairingWizardStateProgressView progressView = (PairingWizardStateProgressView) inflater.inflate(
                    R.layout.view_pairing_wizard_pairing_progress, null);
            // Same pulsing button image as the unpair validation screen.
            progressView.setDrawable(R.drawable.vas_btn);
            progressView.setFadeDrawable(R.drawable.vas_glow);
            progressView.setFadeVisibility(View.VISIBLE);
            progressView.startFadeAnimation();
            return progressView;
        }
    }
    
    /**
     * wait fragment after pair button pressed. This fragment helps to avoid 'fast click' scenario:
     * when user clicks 'pair' button multiple times the spinner rotates continuously
     */
    public static class SendingPairingFragment extends FlowFragment {

        @Override
        public void onViewCreated(View v, Bundle savedInstanceState) {
            super.onViewCreated(v, savedInstanceState);
            getTitleView().setText(R.string.pairingSendingTitle_low);
            getBottomTextView().setText(R.string.pairPendingMessage);
            getContinueButton().setVisibility(View.GONE);
            getTopTextView().setVisibility(View.GONE);
        }

        @Override
        protected PairingWizardContentView getContentView(LayoutInflater inflater, ViewGroup group, Bundle savedInstaceState) {
            PairingWizardStateProgressView progressView = (PairingWizardStateProgressView) inflater.inflate(
                    R.layout.view_pairing_wizard_pairing_progress, null);
            // Only the fade layer is hidden; the progress indicator is left as the waiting
            // spinner.
            progressView.setFadeVisibility(View.GONE);
            return progressView;
        }
    }

    /**
     * State for naming the truck/vehicle that we just paired
     */
    public static class VehicleNameFragment extends FlowFragment {
        PairingWizardStateInputView mContentView;

        @Override
        public void onViewCreated(View v, Bundle savedInstanceState) {
            super.onViewCreated(v, savedInstanceState);

            // Build the analytics context data
            Pairing p = getPairingWizardActivity().getPairing();
            // getPairing() must be non-null here; the ESTABLISHED branch opens this screen right
            // after the listener stores the pairing.
            Map<String, Object> contextData = new HashMap<>();
            contextData.put(Constant.ADBTools.TRACKKEY_TRUCK_VIN_PAIRED, p.getVin());

            //Check if the user has paired a truck before to know if we want to send the "has paired a truck" variable
            SharedPreferences prefs =  getActivity().getSharedPreferences(Constant.SharedPreferencesConst.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
            // The flag lives in private shared preferences, so the device identifier entry is
            // added only the first time this device pairs a truck; after that the flag is true.
            if (!prefs.getBoolean(Constant.SharedPreferencesConst.SHARED_PREFERENCES_HAS_PAIRED_A_TRUCK, false)) {
                contextData.put(Constant.ADBTools.TRACKKEY_HAS_PAIRED_A_TRUCK, Tools.getUniqueDeviceIdentifier(getActivity()));
                // apply writes the flag asynchronously.
                prefs.edit().putBoolean(Constant.SharedPreferencesConst.SHARED_PREFERENCES_HAS_PAIRED_A_TRUCK, true).apply();
            }

            Analytics.trackAction(Constant.ADBTools.TRACKACTION_PARING_TRUCK, null);


            getTitleView().setText(R.string.nicknameYourTruck_low);
            getBottomTextView().setVisibility(View.GONE);
            getTopTextView().setVisibility(View.VISIBLE);
            getTopTextView().setText(R.string.giveTruckNickname);
            // Update the activity's intent so it propagates back to the caller
            Intent resultIntent = new Intent();
            // The result is set as soon as this screen appears, so leaving before naming still
            // returns RESULT_OK with the VIN.
            resultIntent.putExtra(EXTRA_RESULT_VIN, getPairingWizardActivity().getPairing().getVin());
            getPairingWizardActivity().setResult(RESULT_OK, resultIntent);
            getContinueButton().setText(getResources().getString(R.string.continueFromPairingCompleteNicknameButton));
            getContinueButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The typed name is trimmed, stored on the pairing and sent to the service;
                    // the ready screen then opens without waiting for the reply.
                    String name = mContentView.getEditText().getText().toString();
                    name = StringUtils.trim(name);
                    Pairing pairing = getPairingWizardActivity().getPairing();
                    if (pairing != null) {
                        pairing.setName(name);
                        // Send the new name to the service
                        getPairingWizardActivity().getLongRangeService().setPairing(pairing).execute();
                    }
                    getPairingWizardActivity().switchToFragment(new PairingReadyFragment());
                }
            });
        }

        @Override
        protected PairingWizardContentView getContentView(LayoutInflater inflater, ViewGroup group, Bundle savedInstaceState) {
            mContentView = (PairingWizardStateInputView) inflater.inflate(R.layout.view_pairing_wizard_state_input, null);
            EditText editText = mContentView.getEditText();
            // The vehicle is named after the pairing, not the other way 'round...
            String name = getPairingWizardActivity().getPairing().getName();
            if (name.equals("UNKNOWN")) {
                // Give it a name
                RuntimeExceptionDao<Pairing, String> pairingDao = getPairingWizardActivity().getLongRangeService().getDatabaseHelper().getPairingDao();
                long numPairing = pairingDao.countOf();
                name = String.format(getString(R.string.truckX), numPairing);
            }
            editText.setText(name);
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    String name = s.toString();
                    // Any non-empty name enables the button; the watcher runs only on edits, so
                    // the button keeps its first state until the text changes.
                    if (!name.equals("") && name.length()>0) {
                        getContinueButton().setAlpha(1f);
                        getContinueButton().setEnabled(true);
                    }

                    else {
                        getContinueButton().setAlpha(0.5f);
                        getContinueButton().setEnabled(false);
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });
            return mContentView;
        };
    }

    /**
     * State for telling the user the truck is ready and allowing them to move along
     */
    public static class PairingReadyFragment extends FlowFragment {
        @Override
        public void onViewCreated(View v, Bundle savedInstanceState) {
            super.onViewCreated(v, savedInstanceState);
            getTitleView().setText(R.string.readyToGo_low);
            getBottomTextView().setVisibility(View.GONE);
            getTopTextView().setText(R.string.truckReady);
            getContinueButton().setText(getResources().getString(R.string.continueFromPairingDoneButton));
            getContinueButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Update the activity's intent so it propagates back to the caller
                    Intent resultIntent = new Intent();
                    // Sets the same OK result and VIN as the naming screen, then closes the
                    // wizard.
                    resultIntent.putExtra(EXTRA_RESULT_VIN, getPairingWizardActivity().getPairing().getVin());
                    getPairingWizardActivity().setResult(RESULT_OK, resultIntent);
                    getPairingWizardActivity().finish();
                }
            });
        }

        @Override
        protected PairingWizardContentView getContentView(LayoutInflater inflater, ViewGroup group, Bundle savedInstaceState) {
            PairingWizardStateProgressView progressView = (PairingWizardStateProgressView) inflater.inflate(
                    R.layout.view_pairing_wizard_pairing_progress, null);
            // Reuses the progress layout with a success icon and no spinner.
            progressView.setDrawable(R.drawable.ic_success);
            progressView.hideProgress();
            progressView.setVisibility(View.VISIBLE);
            return progressView;
        }
    };
}
