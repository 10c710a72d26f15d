/*
 * Shows the user's paired trucks in a list and routes taps: an established pairing is selected and
 * the dashboard is pushed, while any other state reopens the pairing wizard for that vehicle.
 * setPairingsList is the single way data comes in; it stores the pairings, rebuilds the adapter's
 * list on the UI thread and, for established pairings close to expiry, may open a subscription
 * popup. A long press starts an action mode whose remove item opens a confirmation popup.
 * mPendingDeletePairing and pairingId carry the chosen pairing over to onActivityResult, which
 * removes the truck or stores a snooze time in the activity's preferences.
 */
package com.oblato.mytruck;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;

import com.adobe.mobile.Analytics;
import com.oblato.mytruck.longrangeservice.models.Pairing;
import com.oblato.mytruck.longrangeservice.models.Pairings;
import com.oblato.mytruck.pairingwizard.PairingWizardActivity;

import java.util.Date;

/**
 * Fragment that lists user's trucks and allows to enter connect truck screen.
 */
public class TruckListFragment extends MyTruckFragment {


    private static final String TAG = TruckListFragment.class.getName();

    /**
     * Request code for the remove-truck confirmation popup, matched in onActivityResult.
     */
    public static final int REMOVE_TRUCK_CODE   = 666;
    /**
     * Request code for the subscription expiration popup, matched in onActivityResult.
     */
    private static final int EXPIRATION_DATE_REQUEST_CODE = 900;
    /**
     * One day in milliseconds (24 × 60 × 60 × 1000); the warning window and both snooze lengths
     * are multiples of it.
     */
    private static final long DAY_IN_MS = 86400000;
    /**
     * Root view kept across onDestroyView so that a later onCreateView reuses it instead of
     * inflating again.
     */
    private View mView;
    private ListView mTruckList;
    private TruckListSectionAdapter truckListSectionAdapter;
    private Button mConnectTruckButton;
    private Button mExitDemoModeButton;
    /**
     * Non-null while the manage-trucks action mode is open; item clicks and further long presses
     * are ignored during that time, and onDestroyActionMode clears it.
     */
    private ActionMode mActionMode = null;
    /**
     * Last list passed to setPairingsList, replayed when the view is reused or a pairing changes.
     */
    private Pairings mPairings;
    /**
     * Pairing chosen for removal, held between openConfirmationPopup and the popup's result.
     */
    private Pairing mPendingDeletePairing;
    /**
     * Id of the pairing whose expiration popup was opened last; onActivityResult stores the snooze
     * time under it. If several pairings qualify in one update, it holds the last one.
     */
    private String pairingId;

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.allTrucks);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Restored state: no view is created
        if (savedInstanceState != null) {
            return null;
        }

        // A view kept from an earlier creation is returned after refreshing the list from the
        // stored pairings, so listeners and the adapter are not set up twice.
        if (mView != null) {
            setPairingsList(mPairings);
            return mView;
        }

        mView = inflater.inflate(R.layout.fragment_truck_list, container, false);
        Analytics.trackState(Constant.ADBTools.TRACKSTATE_HOME_SCREEN, null);
        // The adapter starts empty (getCount returns 0 for a null list) until setPairingsList
        // supplies data.
        truckListSectionAdapter =  new TruckListSectionAdapter(getActivity(), null);

        mConnectTruckButton = (Button) mView.findViewById(R.id.connectButton);
        mConnectTruckButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In demo mode the wizard is blocked, and a toast asks the user to turn demo mode
                // off first.
                if (DemoModeManager.isDemoModeActivated())
                {
                    Toast.makeText(getActivity(), R.string.turn_off_demo, Toast.LENGTH_LONG).show();
                }
                else
                {
                    Intent pairingsWizardIntent = new Intent(getActivity(), PairingWizardActivity.class);
                    // Started from the activity rather than the fragment, so the wizard's result
                    // is delivered to the activity under PAIRING_ACTIVITY_REQUEST_CODE.
                    getActivity().startActivityForResult(pairingsWizardIntent, MyTruckActivity.PAIRING_ACTIVITY_REQUEST_CODE);
                }
            }
        });

        mTruckList = (ListView) mView.findViewById(R.id.truckList);
        mTruckList.setAdapter(truckListSectionAdapter);
        // The header and footer occupy list positions, so rows are read back through
        // getItemAtPosition, which returns the header or footer data rather than a Pairing for
        // them; the instanceof checks skip those rows.
        mTruckList.addHeaderView(inflater.inflate(R.layout.truck_list_header, mTruckList, false));
        mTruckList.addFooterView(inflater.inflate(R.layout.truck_list_footer, mTruckList, false));
        mTruckList.setOnItemClickListener(new PairingListItemClickListener());

        mTruckList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) {

                if (mActionMode != null) {
                    // There is an already open context menu. Just ignore long click.
                    return false;
                }
                Object selectedItem = mTruckList.getItemAtPosition(position);
                if (selectedItem instanceof Pairing) {
                    Pairing selectedPairing = (Pairing) selectedItem;
                    // The callback keeps the pairing and the pressed row so it can title the mode
                    // and clear the row's selection when the mode ends.
                    mActionMode = ((AppCompatActivity)getActivity()).startSupportActionMode(new ManageTrucksActionMode(selectedPairing, view));
                    view.setSelected(true);
                }
                // Returning true consumes the long press even on the header or footer, so no click
                // follows it.
                return true;
            }
        });

        setPairingsList(mPairings);
        return mView;
    }

    @Override
    public View getView() {
        return mView;
    }

    @Override
    public void onDestroyView() {
        // The retained view is detached from its old parent so it can be added to a new container
        // when onCreateView returns it again.
        if (mView != null && mView.getParent() != null)
            ((ViewGroup) mView.getParent()).removeView(mView);
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        // An open action mode is closed on pause, which runs onDestroyActionMode and re-enables
        // the list and the button.
        if (mActionMode != null) {
            mActionMode.finish();
        }
        super.onPause();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        getFragmentDelegate().setHomeAsUpEnabled(false);
    }

    /**
     * Accepts null, which yields an empty list. Filtering runs on the calling thread; only the
     * adapter update is posted to the UI thread, and it is skipped when the fragment has no
     * activity, though mPairings is still stored for later.
     */
    public void setPairingsList(Pairings pairings) {

        // Store pairings for later use.
        mPairings = pairings;

        Log.i(TAG, "Updating parings fragment lists.");

        // A new list is built, so the adapter does not hold the caller's Pairings object.
        final Pairings allPairings = new Pairings();
        if (pairings != null) {
            for (Pairing pairing:pairings) {
                // Every state listed here is kept; only ESTABLISHED pairings are also checked for
                // an expiration warning, which may start one popup per pairing.
                switch (pairing.getState()) {
                    case ESTABLISHED:
                        allPairings.add(pairing);
                        showExpirationDialog(pairing);
                        break;
                    case VALIDATING:
                    case PENDING:
                        allPairings.add(pairing);
                        break;
                    case REVOKED:
                    case FAILED:
                    case UNKNOWN:
                        allPairings.add(pairing);
                        break;
                }
            }
        }

        if (getActivity()!=null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    truckListSectionAdapter.setPairings(allPairings);
                    truckListSectionAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * The popup is shown only when now is after expiry minus five days and before expiry, and no
     * stored snooze reaches now. For example, with expiry on day 10 it shows from just after day 5
     * until just before day 10; a snooze saved until day 7 hides it while now is before day 7. A
     * stored value of 0 counts as no snooze.
     */
    private void showExpirationDialog(Pairing pairing) {
        if (pairing == null || getActivity() == null)
            return;

        Long expTime = pairing.getExpiryTime();
        Date expDate = new Date(expTime.longValue());
        Date firstWarningDate = new Date(expTime.longValue() - 5 * DAY_IN_MS);
        Date currentTime = new Date(System.currentTimeMillis());
        if (!currentTime.after(firstWarningDate) || !(currentTime.before(expDate)))
            return;
        long snoozeTime = ((MyTruckActivity)getActivity()).getMyTruckPreferences().skipExpirationDialog(pairing.getPairingId());
        Date snoozeDate = new Date(snoozeTime);
        if (snoozeTime!=0 && !snoozeDate.before(currentTime))
            return;
        pairingId = pairing.getPairingId();
        showExpirationDateDialog(expDate.toString(), pairing.getName());
    }

    /**
     * Opens a popup with OK and remind-later buttons; its result comes back to this fragment's
     * onActivityResult under EXPIRATION_DATE_REQUEST_CODE.
     */
    public void showExpirationDateDialog(String expDate, String pairingName) {
        Intent intent = new Intent(getActivity(), PopupPositiveNegativeActivity.class);
        intent.putExtra(PopupPositiveNegativeActivity.EXTRA_LAYOUT_RESOURCE, R.layout.activity_popup_positive_negative);
        intent.putExtra(PopupPositiveNegativeActivity.EXTRA_TITLE, pairingName);
        intent.putExtra(PopupPositiveNegativeActivity.EXTRA_TEXT, String.format(getResources().getString(R.string.my_truck_subscription), expDate));
        intent.putExtra(PopupPositiveNegativeActivity.EXTRA_POSITIVE_BUTTON, getStrings(android.R.string.ok));
        intent.putExtra(PopupPositiveNegativeActivity.EXTRA_NEGATIVE_BUTTON, getStrings(R.string.remind_later));
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, EXPIRATION_DATE_REQUEST_CODE);
    }

    private String getStrings(int resId) {
        return getResources().getString(resId);
    }

    /**
     * Reopens the wizard with the vehicle's VIN so pairing resumes for that truck; like the
     * connect button, it reports to the activity.
     */
    private void startPairingWizard(Pairing pairing) {
        Intent pairingsWizardIntent = new Intent(getActivity(), PairingWizardActivity.class);
        pairingsWizardIntent.putExtra(PairingWizardActivity.EXTRA_VIN, pairing.getVehicle().getVin());
        getActivity().startActivityForResult(pairingsWizardIntent, MyTruckActivity.PAIRING_ACTIVITY_REQUEST_CODE);
    }


    /**
     * Both change callbacks rebuild from the stored list rather than from the single pairing
     * passed in, so the whole list and the expiry checks run again.
     */
    @Override
    protected void onPairingChanged(Pairing pairing) {
        setPairingsList(mPairings);
    }

    @Override
    protected void onPairingUpdated(Pairing pairing) {
        setPairingsList(mPairings);
    }

    @Override
    public boolean allowsNullPairing() {
        return true;
    }

    @Override
    public boolean shouldPopFragment() {
        return true;
    }

    /**
     * Remembers the pairing before launching so the result handler knows which one to remove; a
     * later call replaces it.
     */
    private void openConfirmationPopup(Pairing pairingToRemove){
        Intent intent = new Intent(getActivity(), PopupPositiveNegativeActivity.class);
        intent.putExtra(PopupPositiveNegativeActivity.EXTRA_LAYOUT_RESOURCE, R.layout.activity_popup_negative_cancel);
        intent.putExtra(PopupPositiveNegativeActivity.EXTRA_TITLE, getResources().getString(R.string.removeTruckConfirmTitle));
        intent.putExtra(PopupPositiveNegativeActivity.EXTRA_POSITIVE_BUTTON, getResources().getString(R.string.removeTruckConfirmTitle));
        intent.putExtra(PopupPositiveNegativeActivity.EXTRA_NEGATIVE_BUTTON, getResources().getString(R.string.cancelRemovePairing));
        mPendingDeletePairing = pairingToRemove;
        startActivityForResult(intent, REMOVE_TRUCK_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On OK the delegate removes the pending pairing, and on cancel it is dropped; other
        // result codes leave it as it is.
        if (requestCode == REMOVE_TRUCK_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                if (mPendingDeletePairing != null) {
                    getFragmentDelegate().removePairing(this,mPendingDeletePairing);
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                mPendingDeletePairing = null;
            }
        } else if (requestCode == EXPIRATION_DATE_REQUEST_CODE) {
            // OK snoozes the expiration popup for five days and remind-later for one day, both
            // counted from now; for example, OK pressed at time t stores t + 432000000 ms.
            MyTruckPreferences myTruckPreferences = ((MyTruckActivity) getActivity()).getMyTruckPreferences();
            Date currentTime = new Date(System.currentTimeMillis());
            long time = currentTime.getTime();
            if (resultCode == Activity.RESULT_OK) {
                Date snoozeTime = new Date(time+5*DAY_IN_MS);
                myTruckPreferences.setSkipExpirationDialog(pairingId, snoozeTime.getTime());
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Date snoozeTime = new Date(time+DAY_IN_MS);
                myTruckPreferences.setSkipExpirationDialog(pairingId, snoozeTime.getTime());
            }
        }
    }

    /**
     * Ignores taps while the action mode is open and on rows that are not pairings.
     */
    private class PairingListItemClickListener implements AdapterView.OnItemClickListener {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (mActionMode != null) {
                return;
            }
            Object selectedItem = mTruckList.getItemAtPosition(position);
            if (selectedItem instanceof Pairing) {
                Pairing pairing = (Pairing) selectedItem;
                Pairing.State state = pairing.getState();
                Log.d(TAG, "State -> " + state.name());
                switch (pairing.getState()) {
                    case ESTABLISHED:
                        // The pairing is selected before the dashboard is pushed, so it is already
                        // current when the dashboard appears.
                        getFragmentDelegate().selectPairing(TruckListFragment.this, pairing);
                        getFragmentDelegate().pushFragment(new DashboardFragment());
                        break;
                    case VALIDATING:
                    case PENDING:
                    case REVOKED:
                    case FAILED:
                    case UNKNOWN:
                        startPairingWizard(pairing);
                        break;
                }

            }
        }
    }

    /**
     * Callback for the long-press menu: while it is open the list and the connect button are
     * disabled, and closing it restores them and clears the row's selected state.
     */
    private class ManageTrucksActionMode implements ActionMode.Callback {

        private Pairing mPressedPairing;
        private View mSelectedView;

        public ManageTrucksActionMode (Pairing pairing, View selectedView) {
            mPressedPairing = pairing;
            mSelectedView = selectedView;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.manage_truck_list, menu);
            mTruckList.setEnabled(false);
            mConnectTruckButton.setEnabled(false);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            mode.setTitle(mPressedPairing.getName());
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.menu_remove:
                    if (mPressedPairing != null) {
                        openConfirmationPopup(mPressedPairing);
                    }
                    // The mode is closed right after the popup starts; the pairing lives on in
                    // mPendingDeletePairing.
                    mode.finish();
                    return true;
                default:
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing mActionMode lets clicks and long presses work again.
            mActionMode = null;
            mSelectedView.setSelected(false);
            mTruckList.setEnabled(true);
            mConnectTruckButton.setEnabled(true);
        }
    }
}
