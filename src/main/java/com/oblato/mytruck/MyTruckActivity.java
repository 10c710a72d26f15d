/*
 * Acts as the app's main screen: it hosts a stack of truck fragments, tracks which pairing is
 * selected, and relays work between those fragments, the bound LongRangeService and child
 * activities. onStart binds the service, and onServiceConnected calls requestPairings.
 * GetPairingsRequestListener then fills mPairings, restores the saved VIN once, falls back to the
 * first established pairing, and registers the broadcast receiver that carries alarms, errors and
 * notifications. Each change to the current pairing or to the fragment stack goes through
 * setCurrentPairing or onPushPop, which validate the pairing and push it to the visible fragment.
 * Child screens such as the PIN lock, photo picker, name prompt and pairing wizard report back
 * through onActivityResult, keyed by the request codes below.
 */
package com.oblato.mytruck;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.adobe.mobile.Analytics;
import com.adobe.mobile.Config;
import com.crashlytics.android.Crashlytics;
import com.oblato.mytruck.debug.DebugSettingsActivity;
import com.oblato.mytruck.fingerprint.EnableDisableFingerprintByUserFragment;
import com.oblato.mytruck.infobooklet.InfoBookletActivity;
import com.oblato.mytruck.longrangeservice.ILongRangeRequestListener;
import com.oblato.mytruck.longrangeservice.LongRangeHttpRequest;
import com.oblato.mytruck.longrangeservice.LongRangeRequestException;
import com.oblato.mytruck.longrangeservice.LongRangeService;
import com.oblato.mytruck.longrangeservice.models.AlarmTriggerNotification;
import com.oblato.mytruck.longrangeservice.models.Notification;
import com.oblato.mytruck.longrangeservice.models.Pairing;
import com.oblato.mytruck.longrangeservice.models.Pairings;
import com.oblato.mytruck.longrangeservice.models.Service;
import com.oblato.mytruck.longrangeservice.requests.PairingRequest;
import com.oblato.mytruck.longrangeservice.requests.PairingsRequest;
import com.oblato.mytruck.longrangeservice.requests.RemovePairingRequest;
import com.oblato.mytruck.longrangeservice.requests.SetPairingRequest;
import com.oblato.mytruck.pairingwizard.PairingWizardActivity;
import com.oblato.mytruck.pairingwizard.Tools;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import org.apache.commons.lang3.StringUtils;

/**
 * Implements MyTruckFragmentDelegate, so fragments call back into selectPairing, pushFragment,
 * popFragment, notifyPairingUpdated and the dialog helpers instead of touching each other. Most of
 * these callbacks read or replace mCurrentPairing. Several of them assume the long range service
 * is already bound.
 */
public class MyTruckActivity extends AppCompatActivity implements MyTruckFragmentDelegate {

    /**
     * Request codes are matched one by one in onActivityResult, so each value must stay distinct,
     * including REQUEST_IMAGE_CAPTURE below. The codes 0 used for the about and manual screens
     * fall through every branch and are ignored.
     */
    private static final int PIN_LOCK_ACTIVITY_REQUEST_CODE = 600;
    private static final int PIN_CREATE_ACTIVITY_REQUEST_CODE = 650;
    protected static final int PAIRING_ACTIVITY_REQUEST_CODE = 700;
    private static final int INFO_BOOKLET_REQUEST_CODE = 500;
    private static final int SHOW_ALARM_TRIGGER_INFO_REQUEST_CODE = 400;
    private static final int CHANGE_TRUCK_NAME_REQUEST_CODE = 300;
    private static final int REMOVE_TRUCK_PHOTO_REQUEST_CODE = 200;
    public static final int PICK_IMAGE_ACTIVITY_REQUEST_CODE = 100;
    private static final int DEBUG_SETTINGS_REQUEST_CODE = 800;
    /**
     * Extra key read from the info booklet result: when its boolean is true, the activity restarts
     * in the new mode instead of opening the pairing wizard.
     */
    public static final String INFO_BOOKLET_OPEN_PAIRING_WIZARD_KEY = "openPairingWizardKey";
    public static final String DEMO_MODE_ACTIVE = "demoModeActive";

    private AlarmAndLockStatusFragment mAlarmAndLockStatusFragment;

    private final static String TAG = MyTruckActivity.class.getName();
    /**
     * Static, so one preferences object is shared by every instance of this activity and survives
     * recreation. getMyTruckPreferences creates it lazily, and refreshPreferences or
     * setMyTruckPreferences replace it.
     */
    private static MyTruckPreferences sMyTruckPreferences;
    /**
     * Each entry pairs a fragment with the VIN that was current when it was pushed. Popping
     * restores that VIN through restorePairing. The root entry is always the truck list with a
     * null VIN.
     */
    private PairStack<MyTruckFragment, String> mFragmentStack;
    private Handler mHandler;

    /**
     * The first caller's context is used to build the shared instance, and later calls return that
     * same object until it is replaced.
     */
    public MyTruckPreferences getMyTruckPreferences() {
        if (sMyTruckPreferences == null) {
            sMyTruckPreferences = new MyTruckPreferences(this);
        }
        return sMyTruckPreferences;
    }

    /**
     * Replaces the shared instance for every later caller of getMyTruckPreferences, including
     * other instances of this activity.
     */
    public static void setMyTruckPreferences(MyTruckPreferences myTruckPreferences) {
        sMyTruckPreferences = myTruckPreferences;
    }

    private static final String FRAGMENT_TAG = "CURRENT_FRAGMENT";

    // The currently selected pairing, or null.
    private Pairing mCurrentPairing;
    // The cached pairings from the Long Range Service API.
    private Pairings mPairings;
    /**
     * Stays false until the first finishing pairings update has applied the VIN saved in
     * preferences. It is reset after a successful pairing wizard so the new truck's VIN is applied
     * on the next finishing update.
     */
    private boolean mCurrentPairingSetFromPref;

    // The currently bound long range service
    private LongRangeService mLongRangeService;

    // The TruckListFragment
    private TruckListFragment mAllTrucksFragment;

    /**
     * Result code for the camera intent started by startImageCaptureActivity. Its result is
     * handled by onPickPhotoResult, the same as PICK_IMAGE_ACTIVITY_REQUEST_CODE.
     */
    private final int REQUEST_IMAGE_CAPTURE = 1;

    private MyTruckFragment mCurrentFragment;

    /**
     * Holds at most one unread notification per consecutive run of a service type.
     * onLongRangeNotificationUnread rebuilds it, and checkUnreadNotificationsForFragment removes
     * the entries the visible fragment consumes.
     */
    ArrayList<Notification> mUnreadNotifications = new ArrayList<>();

    // Long range request handles
    private PairingsRequest mGetPairingsRequest;
    private PairingRequest mGetPairingRequest;

    // Temporarily store a picked truck image file path until we know which pairing it belongs to.
    private Uri uriToLastTakenImage;
    private File mReturnedPhotoFile = null;
    /**
     * Set when the camera returns before any pairing is selected. GetPairingsRequestListener
     * copies the photo once a pairing is restored and then clears this flag.
     */
    private boolean mUnhandledPhotoReturned = false;

    // Tracks whether the fragment (activity) has been paused.
    private boolean mIsPaused = true;

    // Contains the list of active action modes
    private List<ActionMode> mActiveActionModes;

    /**
     * Tracks the binding between onServiceConnected and onServiceDisconnected or onStop.
     * mLongRangeService itself is left in place after unbinding.
     */
    private boolean mLongRangeServiceBound = false;

    // Whether the PIN was unlocked (or not needed) during this session
    private boolean mSuccessfullyUnlockedPinDuringThisSession = false;
    /**
     * Set when a wrong PIN result arrives before the service is bound. The device reset is then
     * carried out in onServiceConnected instead.
     */
    private boolean mPinLockFailed = false;
    /**
     * Non-null exactly while the receiver is registered. registerLongRangeServiceBroadcastReceiver
     * uses this as its guard against double registration, and onPause and onDestroy null it after
     * unregistering.
     */
    private BroadcastReceiver mBroadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i(TAG, "OnCreate");

        // The overlay must be applied before setContentView inflates the layout, or the red demo
        // colours would not reach the views created below.
        if (DemoModeManager.isDemoModeActivated()) {
            getTheme().applyStyle(R.style.OverlayPrimaryColorRed, true);
        }

        Fabric.with(this, new Crashlytics());

        // Truck photos are kept in the app-specific external pictures directory. Photos must know
        // this directory before any fragment asks for a photo file.
        Photos.setStorageDirectory(getExternalFilesDir(Environment.DIRECTORY_PICTURES));
        mCurrentPairingSetFromPref = false;
        setContentView(R.layout.activity_my_truck);

        Config.setContext(this.getApplicationContext());
        Analytics.trackAction(Constant.ADBTools.TRACKACTION_APP_LAUNCH, null);

        LayoutInflater.from(this);

        mHandler = new Handler();

        // The five fragments are created once per activity. Each one observes pairing changes
        // through mPairingObservable and uses this activity as its delegate.
        List<MyTruckFragment> fragments = new ArrayList<>();

        mDashboardFragment = new DashboardFragment();
        fragments.add(mDashboardFragment);

        mParkingClimateFragment = new ParkingClimateFragment();
        fragments.add(mParkingClimateFragment);

        mTruckSettingsFragment = new TruckSettingsFragment();
        fragments.add(mTruckSettingsFragment);

        mAllTrucksFragment = new TruckListFragment();
        fragments.add(mAllTrucksFragment);

        mAlarmAndLockStatusFragment = new AlarmAndLockStatusFragment();
        fragments.add(mAlarmAndLockStatusFragment);

        for (MyTruckFragment fragment : fragments) {
            mPairingObservable.addObserver(fragment);
            fragment.setFragmentDelegate(this);
        }

        // The truck list is the permanent root of the stack, pushed with a null VIN because it
        // needs no selected pairing.
        mFragmentStack = new PairStack<>();
        mFragmentStack.push(mAllTrucksFragment, null);
        mCurrentFragment = mAllTrucksFragment;
        mCurrentFragment.setFragmentDelegate(this);

        configureActionBar();
        this.setFragment(null, mAllTrucksFragment);
        mActiveActionModes = new ArrayList<>();

        // The clean-start flag on the application forces the PIN screen only on a fresh launch,
        // and it is cleared so that later recreations do not force it. Writing the timestamp here
        // means the presentPinLockIfNeeded(false) call in onResume sees a recent activity and does
        // not open a second PIN screen.
        if (((MyTruckApplication)getApplication()).getCleanStart()) {
            presentPinLockIfNeeded(true);
            ((MyTruckApplication)getApplication()).setCleanStart(false);
            getMyTruckPreferences().setUserLastActivityTimestamp(new Date().getTime());
        }
    }

    @Override
    protected void onDestroy() {
        Log.v(TAG, "onDestroy");
        // The selected VIN is written before teardown so the next launch can restore it through
        // GetPairingsRequestListener.
        saveCurrentState();
        if (mBroadcastReceiver != null) {
            Log.v(TAG, "unregistering Broadcastreceiver.");
            // The receiver holds a reference to this activity, so it is unregistered here too in
            // case onPause did not already do it.
            unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Bind to the long range service
        Intent intent = new Intent(this, LongRangeService.class);
        // Binding happens on every start and unbinding on every stop. BIND_AUTO_CREATE creates the
        // service if it is not running, and the pairings load begins only in onServiceConnected.
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unbind from the Long Range Service
        if (mConnection != null) {
            // mConnection is assigned at construction and never cleared, so this check always
            // passes and every onStop unbinds.
            unbindService(mConnection);
            mLongRangeServiceBound = false;
        }
    }

    @Override
    protected void onPause() {
        Log.v(TAG, "onPause");
        super.onPause();
        // Unregistering while paused means broadcasts from the service are not handled until
        // onResume or the next pairings update registers the receiver again.
        Config.pauseCollectingLifecycleData();
        mIsPaused = true;

        if (mBroadcastReceiver != null) {
            Log.v(TAG, "unregistering Broadcastreceiver.");
            unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
        }
        // The timestamp is refreshed only for an unlocked session, so the 15-minute window in
        // presentPinLockIfNeeded counts from the moment the user left. A locked session never
        // extends it.
        if (mSuccessfullyUnlockedPinDuringThisSession) {
            getMyTruckPreferences().setUserLastActivityTimestamp(new Date().getTime());
        }
    }

    /**
     * A null current pairing leaves the previously saved VIN untouched.
     */
    private void saveCurrentState() {
        if (mCurrentPairing != null) {
            getMyTruckPreferences().setCurrentPairingVin(mCurrentPairing.getVin());
        }
    }
    @Override
    protected void onResume() {
        Log.v(TAG, "onResume");
        super.onResume();

       Config.collectLifecycleData(this);
       mIsPaused = false;

        // Before the first pairings load the receiver is not registered here.
        // GetPairingsRequestListener registers it once pairings arrive. In demo mode it is never
        // registered.
        if (mPairings != null && !DemoModeManager.isDemoModeActivated()) {
            registerLongRangeServiceBroadcastReceiver();
        }
        // Each check may start another activity. They run in this order so that the crash notice,
        // booklet, PIN creation and PIN lock are all requested on the same resume.
        presentIllegalStateMessageIfNeeded();
        presentInfoBookletIfNeeded();
        presentForcePinCreateIfNeeded();
        presentPinLockIfNeeded(false);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // pop to the root fragment and remove all from the stack
        popToRootFragment();
        super.onRestoreInstanceState(savedInstanceState);
    }

    public Pairing getCurrentPairing() {
        return mCurrentPairing;
    }

    /**
     * Compares by object identity, so passing the same object is a no-op while an equal pairing
     * from a freshly loaded list still goes through. A null pairing sends the user back to the
     * root if the visible fragment cannot show an empty pairing.
     */
    private void setCurrentPairing(Pairing pairing) {

        if (pairing == mCurrentPairing) {
            return;
        }

        mCurrentPairing = pairing;

        // The action bar subtitle shows the pairing name, so it is refreshed before the fragment
        // receives the new pairing.
        configureActionBar();

        if (mCurrentFragment != null) {
            // Validate against the allowsNullPairing property of the current fragment.
            if (mCurrentPairing == null && !mCurrentFragment.allowsNullPairing()) {
                Log.w(TAG, "Pairing is null, and current fragment ("+ mCurrentFragment.getClass().getName() +") does not allow that. Will pop to root.");
                popToRootFragment();
            } else {
                mCurrentFragment.setPairing(mCurrentPairing);
            }
        }
    }

    public Pairings getPairings() {
        return mPairings;
    }

    public void setPairings(Pairings pairings) {
        mPairings = pairings;
    }

    public MyTruckFragment getCurrentFragment() {
        return mCurrentFragment;
    }

    /**
     * Returns true only when pairings are loaded, the VIN is non-empty and a pairing with that
     * exact VIN exists. In every other case the current pairing is left unchanged.
     */
    private boolean setCurrentPairingFromVin(String vin) {
        // Called when restoring a saved state or when we have pairings
        if (mPairings != null && vin != null && vin.length() > 0) {
            for (Pairing pairing : mPairings) {
                if (pairing.getVin().equals(vin)) {
                    setCurrentPairing(pairing);
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onSupportActionModeStarted(ActionMode mode) {
        super.onSupportActionModeStarted(mode);
        // Every started action mode is tracked until it finishes, so mActiveActionModes holds only
        // the modes that are still open.
        mActiveActionModes.add(mode);
    }

    @Override
    public void onSupportActionModeFinished(ActionMode mode) {
        super.onSupportActionModeFinished(mode);
        mActiveActionModes.remove(mode);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private Menu mMenu;
    private TruckSettingsFragment mTruckSettingsFragment;
    private ParkingClimateFragment mParkingClimateFragment;
    private DashboardFragment mDashboardFragment;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Fingerprint stays hidden unless the device supports it. The demo and exit-demo items are
        // mutually exclusive.
        getMenuInflater().inflate(R.menu.menu_options, menu);
        if(Utils.isPossibleToUseFingerprint(getApplication())){
            menu.findItem(R.id.menu_fingerprint).setVisible(true);
        }
        if (DemoModeManager.isDemoModeActivated()) {
            menu.findItem(R.id.menu_exit_demo).setVisible(true);
            menu.findItem(R.id.menu_demo).setVisible(false);
        } else {
            menu.findItem(R.id.menu_exit_demo).setVisible(false);
            menu.findItem(R.id.menu_demo).setVisible(true);
        }
        // The menu is kept so later calls to setActionBarUpdateButtonVisibility and
        // setRefreshButtonEnabled can reach the update item. Before this point those calls do
        // nothing.
        mMenu = menu;
        setActionBarUpdateButtonVisibility(mCurrentFragment != null && mCurrentFragment.hasUpdateButton());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // Respond to the action bar's Up/Home button
                return popToRootFragment();
            case R.id.menu_about:
                startActivityForResult(new Intent(this, AboutActivity.class), 0);
                return true;
            case R.id.menu_passcode:
                startActivityForResult(new Intent(this, PinCreateActivity.class), PIN_CREATE_ACTIVITY_REQUEST_CODE);
                return true;
            case R.id.menu_manual:
                startActivityForResult(new Intent(this, AppManualActivity.class), 0);
                return true;
            case R.id.menu_demo:
                // Switching demo mode restarts the whole activity through
                // refreshAfterChangingMode, so the theme, menu and receiver registration are
                // rebuilt for the new mode.
                DemoModeManager.setDemoModeActivated(true);
                refreshAfterChangingMode();
                return true;
            case R.id.menu_exit_demo:
                DemoModeManager.setDemoModeActivated(false);
                refreshAfterChangingMode();
                return true;
            case R.string.menu_debug_settings:
                startActivityForResult(new Intent(this, DebugSettingsActivity.class), DEBUG_SETTINGS_REQUEST_CODE);
                return true;
            case R.id.menu_update:
                if (mCurrentFragment != null) {
                    // The refresh itself is left to the visible fragment.
                    mCurrentFragment.updateData();
                }
                return true;
            case R.id.menu_fingerprint:
                new EnableDisableFingerprintByUserFragment().show(getFragmentManager(), "askAboutFingerpring");
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Marking the booklet as read keeps the restarted activity from opening it again on resume.
     * finish followed by startActivity with the same intent makes the new instance run onCreate,
     * where the demo theme is decided again.
     */
    private void refreshAfterChangingMode() {
        getTheme().applyStyle(R.style.OverlayPrimaryColorRed, true);
        refreshPreferences();
        getMyTruckPreferences().setInfoBookletHasBeenRead();
        finish();
        startActivity(getIntent());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "OnActivityResult");
        if (requestCode == PICK_IMAGE_ACTIVITY_REQUEST_CODE) {
            // Both the gallery picker and the camera result arrive in onPickPhotoResult; see also
            // the REQUEST_IMAGE_CAPTURE branch below.
            onPickPhotoResult(resultCode, data);
        } else if (requestCode == REMOVE_TRUCK_PHOTO_REQUEST_CODE) {
            if (resultCode== Activity.RESULT_OK) {
                removeTruckPhoto();
            }
        } else if (requestCode == CHANGE_TRUCK_NAME_REQUEST_CODE) {
            if (resultCode== Activity.RESULT_OK) {
                if (data != null) {
                    String name = data.getStringExtra(PopupPromptActivity.EXTRA_RESULT);
                    setTruckName(name);
                }
            }
        } else if (requestCode == SHOW_ALARM_TRIGGER_INFO_REQUEST_CODE) {
            if (resultCode== Activity.RESULT_OK) {
                // The alarm popup returns the VIN of the alarmed truck. That pairing is selected,
                // a PIN may be required, and the alarm history is opened for it.
                String vin = data.getStringExtra(AlarmTriggerPopupActivity.EXTRA_VIN);
                Pairing pairing = mPairings.pairingFromVin(vin);
                    if (pairing != null) {
                        setCurrentPairing(pairing);

                        presentForcePinCreateIfNeeded();

                        hideDrawer();
                        mAlarmAndLockStatusFragment.switchToAlarmHistoryFragment(pairing);
                    } else {
                        Log.w(TAG, "User wants to see alarm trigger info for pairing with VIN: " + vin + ", but a pairing with that VIN was not found.");
                    }
            }
        } else if (requestCode == INFO_BOOKLET_REQUEST_CODE) {
            if (resultCode== Activity.RESULT_OK) {
                // When the booklet reports that demo mode was chosen, the activity restarts.
                // Otherwise the pairing wizard opens after a 100 ms delay, posted on a new
                // Handler.
                if (data.getExtras()!= null && data.getExtras().getBoolean (DEMO_MODE_ACTIVE)) {
                        refreshAfterChangingMode();
                } else {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(getApplicationContext(), PairingWizardActivity.class);
                            startActivityForResult(intent, PAIRING_ACTIVITY_REQUEST_CODE);
                        }
                    }, 100L);
                }
            }
        } else if (requestCode == PIN_LOCK_ACTIVITY_REQUEST_CODE) {
            // RESULT_FIRST_USER means the correct PIN was entered. RESULT_CANCELED sets the
            // clean-start flag and closes the app, so the next launch forces the PIN again. Any
            // other code resets the device, or defers the reset through mPinLockFailed when the
            // service is not yet bound.
            if (resultCode == Activity.RESULT_FIRST_USER) {
                Log.d(TAG, "Correct PIN entered");
                getMyTruckPreferences().setUserLastActivityTimestamp(new Date().getTime());
                mSuccessfullyUnlockedPinDuringThisSession = true;
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Log.d(TAG, "Probably pressed back from Pin Lock");
                ((MyTruckApplication) getApplication()).setCleanStart(true);
                finish();
            } else {
                // Refresh setup for new lock
                Log.i(TAG, "Wrong PIN code, resetting the device...");
                if (getLongRangeService() == null) {
                    mPinLockFailed = true;
                } else {
                    getLongRangeService().resetDevice();
                    getLongRangeService().signupOrLogin();
                }
            }
        } else if (requestCode == PAIRING_ACTIVITY_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // A new truck has been successfully paired.

                // Navigate to truck list (in case we were in Settings or Manuals now), and load pairings
                popToRootFragment(true);
                String vin = data.getStringExtra(PairingWizardActivity.EXTRA_RESULT_VIN);

                // Wait with setting current pairing until the new request gives a result,
                // if the request finds the pairing, it will be displayed
                getMyTruckPreferences().setCurrentPairingVin(vin);
                // The VIN is only stored here; clearing the flag lets the next finishing pairings
                // update select it.
                mCurrentPairingSetFromPref = false;
            }
            // Runs for every wizard result, including a cancelled one, so the list always reflects
            // the server after the wizard closes.
            requestPairings();
        } else if (requestCode == DEBUG_SETTINGS_REQUEST_CODE) {
            if (data == null) {
                return;
            }
            String url = data.getStringExtra("url");
            if (url != null && url.length() > 0 && url.startsWith("http")) {
                getMyTruckPreferences().setApiRootUrl(url);
                getLongRangeService().resetDevice();
                getLongRangeService().signupOrLogin();
            } else {
                showDialog("Error", "Not a valid url: "+url, null);
            }
        }else if (requestCode == REQUEST_IMAGE_CAPTURE) {
            onPickPhotoResult(resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // The activity only closes when nothing could be popped and the truck list is showing. If
        // the visible fragment refuses a pop while deeper in the stack, the back press is
        // swallowed.
        if (!popFragment() && mCurrentFragment == mAllTrucksFragment) {
            super.onBackPressed();
            return;
        }
    }

    private void presentIllegalStateMessageIfNeeded() {
        MyTruckPreferences prefs = getMyTruckPreferences();
        // The flag is cleared before the dialog is shown, so the recovery notice appears only once
        // per inconsistent shutdown.
        if (prefs.getAppClosedWithInconsistentState() == true) {
            prefs.setAppClosedWithInconsistentState(false);
            showDialog(getResources().getString(R.string.internalConsistencyError), getResources().getString(R.string.applicationHasRecovered), getResources().getString(R.string.continueAfterCrashButton));
        }
    }

    private void presentForcePinCreateIfNeeded() {
        // A PIN must be created only outside demo mode, when none is stored and the selected
        // pairing is ESTABLISHED. This is also re-checked after an alarm popup selects a pairing.
        if (!DemoModeManager.isDemoModeActivated() && getMyTruckPreferences().getUserPin() == null) {
            if (mCurrentPairing != null && mCurrentPairing.getState() == Pairing.State.ESTABLISHED) {
                Log.d(TAG, "Presenting force PIN create view");
                Intent pinCreateInfoIntent = new Intent(this, PinCreateInfoActivity.class);
                startActivityForResult(pinCreateInfoIntent, PIN_CREATE_ACTIVITY_REQUEST_CODE);
            }
        }
    }

    /**
     * With no PIN stored, the session counts as unlocked so that pairing and PIN creation can go
     * ahead. Otherwise the lock screen is skipped only when forcePin is false and the last
     * activity is between 0 and 15 minutes ago.
     */
    private void presentPinLockIfNeeded(boolean forcePin) {
        if (DemoModeManager.isDemoModeActivated()) return;

        MyTruckPreferences prefs = getMyTruckPreferences();
        if(prefs.getUserPin() == null) {
            // Not pin set, mark as success so we can start pairing and creating PIN
            mSuccessfullyUnlockedPinDuringThisSession = true;
            return;
        }

        // A stored timestamp of 0 skips this block and always shows the lock.
        if (!forcePin && prefs.getUserLastActivityTimestamp() != 0) {
            long diff = (new Date().getTime()) - prefs.getUserLastActivityTimestamp();

            // 1000 * 60 * 15 = 900000 ms. With a last activity at 10:00:00, a resume at 10:14:59
            // gives a diff of 899000, which skips the lock and refreshes the timestamp. A resume
            // at 10:15:00 gives 900000 and locks. A negative diff, from a clock moved backwards,
            // also locks.
            if (!(diff < 0) && !(diff >= 1000 * 60 * 15)) {
                prefs.setUserLastActivityTimestamp((new Date().getTime()));
                // Pin unlocked recently, so mark as success
                mSuccessfullyUnlockedPinDuringThisSession = true;
                return;
            }
        }
        mSuccessfullyUnlockedPinDuringThisSession = false;
        // PIN lock activity need to be started so that the user can deside if he wants to unlock the app or not
        startActivityForResult(new Intent(this, PinLockActivity.class), PIN_LOCK_ACTIVITY_REQUEST_CODE);
    }

    private void configureActionBar() {

        String title = null;
        String subtitle = null;
        // The title comes from the visible fragment, or the app name when there is none. The
        // subtitle is the pairing name only when both a fragment and a pairing exist, and
        // otherwise it is cleared to null.
        if (mCurrentFragment != null && mCurrentPairing != null) {
            title = mCurrentFragment.getTitle(this);
            subtitle = mCurrentPairing.getName();
        } else if (mCurrentFragment != null) {
            title = mCurrentFragment.getTitle(this);
        } else {
            title = getString(R.string.app_name);
        }

        ActionBar actionBar = getSupportActionBar();
        // In demo mode a marker string is appended to whatever title was chosen.
        title = DemoModeManager.isDemoModeActivated() ? title + " " + getString(R.string.demo_mode_info) : title;
        actionBar.setTitle(title);

        actionBar.setSubtitle(subtitle);
        setActionBarUpdateButtonVisibility(mCurrentFragment != null && mCurrentFragment.hasUpdateButton());
    }

    /**
     * Does nothing until the service is bound, and onServiceConnected calls it again at that
     * point. A request already in flight is cancelled, so only the newest request's listener
     * updates mPairings.
     */
    private void requestPairings() {
        if (getLongRangeService() == null) {
            return;
        }
        if (mGetPairingsRequest != null) {
            mGetPairingsRequest.cancel(true);
        }

        mGetPairingsRequest = getLongRangeService().getPairings();
        mGetPairingsRequest.setListener(new GetPairingsRequestListener());
        mGetPairingsRequest.execute();
    }

    /**
     * Receives one or more updates per request; finishingUpdate marks the final one. Every update
     * replaces the list, while restoring the saved VIN and the fallback selection depend on the
     * flags below.
     */
    private class GetPairingsRequestListener implements ILongRangeRequestListener<Pairings> {

        @Override
        public void onUpdate(Pairings pairings, boolean finishingUpdate) {

            mPairings = pairings;
            // The truck list is refreshed on every update, not only the finishing one, so
            // intermediate results appear as soon as they arrive.
            mAllTrucksFragment.setPairingsList(mPairings);

            // The saved VIN is applied only once, on the first finishing update, so later updates do
            // not override a pairing the user has picked since.
            if (!mCurrentPairingSetFromPref && finishingUpdate) {
                mCurrentPairingSetFromPref = true;
                String vin = getMyTruckPreferences().getCurrentPairingVin();
                // The restored pairing is applied before any pending camera photo is copied,
                // because the copy targets the current pairing's file.
                boolean pairingSet = setCurrentPairingFromVin(vin);
                Log.v(TAG, "Showing drawer after pairing set from pref.");
                if (pairingSet) {
                    showDrawer();
                    if (mUnhandledPhotoReturned) {
                        // When no returned file was stored, the camera's output file for the newly
                        // selected pairing is used as the source.
                        File photoFile = (mReturnedPhotoFile == null) ? Photos.fileForNewPhotoForPairing(mCurrentPairing) : mReturnedPhotoFile;
                        movePhotoToPairingFile(photoFile);
                        mUnhandledPhotoReturned = false;
                    }
                }
            } else if (mCurrentPairingSetFromPref && mCurrentPairing != null && finishingUpdate) {
                // Looking the VIN up again swaps mCurrentPairing for the matching object from the
                // new list. Because setCurrentPairing compares identity, fragments then receive
                // the fresh object.
                setCurrentPairingFromVin(mCurrentPairing.getVin());
            }

            // Fall back to the first established pairing if the current one is missing or not established
            boolean needStateUpdate = mCurrentPairing == null ? true : false;
            if (!needStateUpdate) {
                needStateUpdate = !mPairings.containsPairingWithId(mCurrentPairing.getPairingId());
            }
            if (!needStateUpdate) {
                needStateUpdate = mCurrentPairing.getState() != Pairing.State.ESTABLISHED;
            }

            if (needStateUpdate) {
                Pairing firstEstablishedPairing = null;
                for (Pairing pairing : mPairings) {
                    if (pairing.getState() == Pairing.State.ESTABLISHED) {
                        firstEstablishedPairing = pairing;
                        break;
                    }
                }
                setCurrentPairing(firstEstablishedPairing);
            }

            // The receiver is registered only while resumed and outside demo mode. The guard in
            // registerLongRangeServiceBroadcastReceiver makes repeated calls harmless.
            if (!mIsPaused && !DemoModeManager.isDemoModeActivated()) {
                registerLongRangeServiceBroadcastReceiver();
            }
        }

        @Override
        public void onFinished() {
            mGetPairingsRequest = null;
            // The upgrade check runs after each load, so onAppUpgrade can see the pairings that
            // were just received.
            isAppUgrade();
        }

        @Override
        public void onCancelled() {
            Log.w(TAG, "Cancelled pairingsrequest...");
        }

        @Override
        public boolean handleError(LongRangeHttpRequest request, LongRangeRequestException exception) {
            Log.w(TAG, "Failed to get pairings", exception);
            // Asked before the service had a session: the receiver's NEW_SESSION reloads them.
            if (request != null && request.httpCode() == LongRangeHttpRequest.HttpCode.UNAUTHORIZED && !mIsPaused && !DemoModeManager.isDemoModeActivated()) {
                registerLongRangeServiceBroadcastReceiver();
            }
            return false;
        }
    }

    private void onPickPhotoResult(int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            // No data URI means the camera wrote to the file given as its output, so that file is
            // copied. Without a selected pairing the copy waits for GetPairingsRequestListener.
            if (data == null || data.getData() == null) {
                // ACTION_IMAGE_CAPTURE starts with an image file on a given URI
                if (mCurrentPairing != null) {
                    movePhotoToPairingFile(Photos.fileForNewPhotoForPairing(mCurrentPairing));
                } else {
                    mUnhandledPhotoReturned = true;
                }
            } else {
                // ACTION_PICK returns a stream for an existing file
                Uri returnUri = data.getData();
                try {
                    // A picked image is read through the content resolver. The stream is closed by
                    // the background copy, not here.
                    movePhotoToPairingFile(getContentResolver().openInputStream(returnUri));
                } catch (FileNotFoundException fnfe) {
                    Log.w(TAG, "Photo not found");
                }
            }
        } else if (resultCode != RESULT_CANCELED) {
            // Cancelling the picker is silent, and any other non-OK code is only logged.
            Log.w(TAG, "Photo picker activity failed");
        }
    }
    /**
     * The destination is resolved from the current pairing before the task starts. The copy runs
     * on a background thread in 1024-byte chunks, and any failure is logged without being
     * rethrown. onPostExecute runs on the main thread, where it clears the cached bitmap and
     * notifies observers.
     */
    private void movePhotoToPairingFile(File photoFile) {
        final File file = Photos.fileForPairing(mCurrentPairing);

        AsyncTask<Void,Void,Void> task = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                FileInputStream fis = null;
                FileOutputStream fos = null;
                try {
                    fis = new FileInputStream(photoFile);
                    fos = new FileOutputStream(file);
                    byte[] buffer = new byte[1024];
                    int len = fis.read(buffer);
                    while (len != -1) {
                        fos.write(buffer, 0, len);
                        len = fis.read(buffer);
                    }
                } catch (Throwable t) {
                    Log.e(TAG, "Failed to copy truck photo from "+photoFile+" to "+file, t);
                } finally {
                    try {
                        fis.close();
                    } catch (Throwable t) {
                        // ignored
                    }
                    try {
                        fos.close();
                    } catch (Throwable t) {
                        // ignored
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // mCurrentPairing is read again at post time and passed to notifyPairingUpdated,
                // which accepts only the current pairing. Both reads therefore refer to the same
                // object.
                Photos.clearBitmapCacheForPairing(mCurrentPairing);
                notifyPairingUpdated(null, mCurrentPairing);
            }

        };
        task.execute();
    }

    /**
     * Same copy as the File overload, but it reads from a stream that the caller already opened
     * and closes it when done.
     */
    private void movePhotoToPairingFile(final InputStream inputStream) {
        final File file = Photos.fileForPairing(mCurrentPairing);

        AsyncTask<Void,Void,Void> task = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(file);
                    byte[] buffer = new byte[1024];
                    int len = inputStream.read(buffer);
                    while (len != -1) {
                        fos.write(buffer, 0, len);
                        len = inputStream.read(buffer);
                    }
                } catch (Throwable t) {
                    Log.e(TAG, "Failed to copy truck photo", t);
                } finally {
                    try {
                        inputStream.close();
                    } catch (Throwable t) {
                        // ignored
                    }
                    try {
                        fos.close();
                    } catch (Throwable t) {
                        // ignored
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                Photos.clearBitmapCacheForPairing(mCurrentPairing);
                notifyPairingUpdated(null, mCurrentPairing);
            }

        };
        task.execute();
    }

    /**
     * The cache is cleared and observers are notified only when a photo file existed. A failed
     * delete is logged and still clears the cache.
     */
    private void removeTruckPhoto() {
        File file = Photos.fileForPairing(mCurrentPairing);
        if (file != null && file.exists()) {
            if (!file.delete()) {
                Log.w(TAG, "Failed to delete truck photo: "+file.getAbsolutePath());
            }
            Photos.clearBitmapCacheForPairing(mCurrentPairing);
            notifyPairingUpdated(null, mCurrentPairing);
        }
    }

    /**
     * Needs a bound service and a non-null current pairing. The name is changed on the local
     * object before the request is sent, and observers are told only on the finishing update.
     */
    private void setTruckName(String name) {
        LongRangeService service = getLongRangeService();
        mCurrentPairing.setName(name);
        SetPairingRequest request = service.setPairing(mCurrentPairing);
        request.setListener(new ILongRangeRequestListener<Pairing>() {
            @Override
            public boolean handleError(LongRangeHttpRequest request, LongRangeRequestException exception) {
                return false;
            }

            @Override
            public void onUpdate(Pairing result, boolean finishingUpdate) {
                if (finishingUpdate) {
                    notifyPairingUpdated(null, result);
                }
            }

            @Override
            public void onCancelled() {
            }

            @Override
            public void onFinished() {
            }
        });
        request.execute();
    }

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The cast assumes the service runs in this process and hands out its LocalBinder.
            LongRangeService.LocalBinder binder = (LongRangeService.LocalBinder) service;
            mLongRangeService = binder.getService();
            mLongRangeServiceBound = true;
            // Completes a device reset requested by a wrong PIN that arrived before the service
            // was bound. The reset comes first, so the pairings load below uses the new login.
            if (mPinLockFailed) {
                Log.d(TAG, "Pinlock failed, and device is reset after service was bound.");
                mPinLockFailed = false;
                getLongRangeService().resetDevice();
                getLongRangeService().signupOrLogin();
            }
           requestPairings();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mLongRangeServiceBound = false;
        }
    };

    @Override
    public LongRangeService getLongRangeService() {
        return mLongRangeService;
    }

    /**
     * The pairing is selected locally right away. A fresh single-pairing request is then started,
     * cancelling any previous one; its updates are ignored and only completion and errors are
     * handled.
     */
    @Override
    public void selectPairing(MyTruckFragment fragment, Pairing pairing) {
        setCurrentPairing(pairing);

        if (pairing == null) {
            return;
        }

        if (mGetPairingRequest != null) {
            mGetPairingRequest.cancel(true);
        }

        // Needs a bound service. A null pairing returns before reaching this point.
        mGetPairingRequest = getLongRangeService().getPairing(pairing.getPairingId());
        mGetPairingRequest.setListener(new ILongRangeRequestListener<Pairing>() {

            @Override
            public void onUpdate(Pairing result, boolean finishingUpdate) {
            }

            @Override
            public void onFinished() {
                mGetPairingRequest = null;
            }

            @Override
            public boolean handleError(LongRangeHttpRequest request, LongRangeRequestException exception) {
                Log.w(TAG, "Failed to get pairing", exception);
                return false;
            }

            @Override
            public void onCancelled() {
            }
        });
        mGetPairingRequest.execute();
    }

    /**
     * Only the object in mCurrentPairing is accepted, and any other object throws. Observers are
     * notified first, then the action bar is refreshed and the pairings list reloaded.
     */
    @Override
    public void notifyPairingUpdated(MyTruckFragment fragment, Pairing pairing) {
        if (pairing != mCurrentPairing) {
            throw new RuntimeException("Can only update current pairing");
        }

        mPairingObservable.notifyPairingChanged(pairing);
        configureActionBar();
        requestPairings();
    }

    /**
     * The pairing is removed locally at once: it is taken out of the list, deselected and its
     * photo deleted. The server request follows. Both success and failure reload the pairings, so
     * the list ends up matching the server.
     */
    @Override
    public void removePairing(MyTruckFragment fragment, final Pairing pairing) {

        mPairings.remove(mPairings.pairingForId(pairing.getPairingId()));
        mAllTrucksFragment.setPairingsList(mPairings);
        setCurrentPairing(null);

        File file = Photos.fileForPairing(pairing);
        if (file != null && file.exists()) {
            if (!file.delete()) {
                Log.w(TAG, "Failed to delete pairing photo: "+file.getAbsolutePath());
            }
        }

        RemovePairingRequest request = getLongRangeService().removePairing(pairing.getPairingId());
        request.setListener(new ILongRangeRequestListener<Void>() {

            @Override
            public void onUpdate(Void value, boolean finishingUpdate) {

            }

            @Override
            public void onFinished() {
                requestPairings();
            }

            @Override
            public boolean handleError(LongRangeHttpRequest request, LongRangeRequestException exception) {

                String title = getString(R.string.removeTruckError);
                // The server's localized error text fills the message template. Returning true
                // marks this error as handled by the dialog shown here.
                String message = getString(R.string.serverErrorWhenRemovingTruckX, exception.getLocalizedMessage());
                String button = getString(R.string.closeRemoveTruckError);
                showDialog(title, message, button);
                requestPairings();

                return true;
            }

            @Override
            public void onCancelled() {

            }
        });
        request.execute();
    }

    /**
     * Both preconditions throw: the pairing must be non-null and must be the current pairing. A
     * missing URI is logged and nothing is started. The capture result returns to
     * onPickPhotoResult.
     */
    @Override
    public void pickPhotoForPairing(MyTruckFragment parentFragment, Pairing pairing) {
        if (pairing == null) {
            throw new RuntimeException("Pairing must not be null");
        } else if (pairing != mCurrentPairing) {
            throw new RuntimeException("Can only change photo for current pairing");
        }

        Uri uriForPicture = Photos.uriForPairing(pairing);
        if (uriForPicture == null) {
            Log.w(TAG, "Failed to create URI for pairing: "+pairing.getVin());
            return;
        }

        startActivityForResult(Photos.createPhotoCaptureIntent(uriForPicture), PICK_IMAGE_ACTIVITY_REQUEST_CODE);
    }

    @Override
    public void changeNameForPairing(MyTruckFragment parentFragment, Pairing pairing) {
        // The prompt is prefilled with the current name and shows the VIN as read-only text. An OK
        // result goes through onActivityResult to setTruckName.
        if (pairing != mCurrentPairing) {
            throw new RuntimeException("Can only change name for current pairing");
        }

        Intent intent = new Intent(this, PopupPromptActivity.class);
        intent.putExtra(PopupPromptActivity.EXTRA_TITLE, getResources().getString(R.string.truckNameEditorTitle));
        intent.putExtra(PopupPromptActivity.EXTRA_EDIT_TEXT, pairing.getName());
        intent.putExtra(PopupPromptActivity.EXTRA_TEXT, "VIN: " + pairing.getVin());
        intent.putExtra(PopupPromptActivity.EXTRA_POSITIVE_BUTTON, getResources().getString(android.R.string.ok));
        intent.putExtra(PopupPromptActivity.EXTRA_NEGATIVE_BUTTON, getResources().getString(android.R.string.cancel));
        startActivityForResult(intent, CHANGE_TRUCK_NAME_REQUEST_CODE);
    }

    /**
     * Both resource overloads resolve their ids and pass the strings to the String overload.
     */
    @Override
    public void showDialog(int titleStringId, int bodyStringId, int positiveButtonStringId) {
        showDialog(getString(titleStringId), getString(bodyStringId), getString(positiveButtonStringId));
    }

    @Override
    public void showDialog(int titleStringId, String bodyText, int positiveButtonStringId) {
        showDialog(getString(titleStringId), bodyText, getString(positiveButtonStringId));
    }

    /**
     * Started without a result code, so dismissing the popup never reaches onActivityResult. A
     * null button title falls back to the platform's OK string.
     */
    @Override
    public void showDialog(String title, String bodyText, String positiveButtonTitle) {
        Intent popup = new Intent(this, PopupPositiveNegativeActivity.class);
        popup.putExtra(PopupPositiveNegativeActivity.EXTRA_LAYOUT_RESOURCE, R.layout.activity_popup_positive_negative);
        popup.putExtra(PopupPositiveNegativeActivity.EXTRA_TITLE, title);
        popup.putExtra(PopupPositiveNegativeActivity.EXTRA_TEXT, bodyText);
        popup.putExtra(PopupPositiveNegativeActivity.EXTRA_POSITIVE_BUTTON, positiveButtonTitle == null ? getString(android.R.string.ok) : positiveButtonTitle);
        startActivity(popup);
    }

    private void setFragment(MyTruckFragment oldFrag, MyTruckFragment newFrag) {
        // Does nothing when both fragments are the same object. When both are given, the second
        // replace in the same transaction wins, so only newFrag remains in the container.
        if (oldFrag != null && newFrag != null && oldFrag.equals(newFrag)) {
            return;
        }
        FragmentManager fragmentManager = this.getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (oldFrag != null) {
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
            transaction.replace(R.id.content_frame, oldFrag, FRAGMENT_TAG);
        }
        if (newFrag != null) {
            Log.d(TAG, "Frag trans, open new.");
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.replace(R.id.content_frame, newFrag, FRAGMENT_TAG);
        }
        // State loss is allowed because this can run from network callbacks after the activity has
        // saved its state.
        transaction.commitAllowingStateLoss();
    }

    private void restorePairing(String vin){
        Pairing pairing = mPairings.pairingFromVin(vin);

        if (mCurrentPairing != pairing && pairing != null) {
            setCurrentPairing(pairing);
        }
    }

    /**
     * Pushes with no parent, so popToParentFragment returns false for this fragment.
     */
    @Override
    public void pushFragment(MyTruckFragment frag) {
        pushFragment(frag, null);
    }

    @Override
    public void pushFragment(MyTruckFragment frag, MyTruckFragment parent) {
        // A fragment that needs a pairing cannot be pushed while none is selected, so the stack
        // pops to the root instead. Pushing the fragment that is already visible does nothing.
        if (this.mCurrentPairing == null && !frag.allowsNullPairing()) {
            Log.w(TAG, "Trying to push a fragment when current pairing is null and target fragment does not support null pairing. Will pop to root instead.");
            popToRootFragment();
            return;
        }
        if (this.mCurrentFragment == frag) return;
        frag.setParent(parent);
        frag.setFragmentDelegate(this);
        MyTruckFragment toClose = mCurrentFragment;

        mCurrentFragment = frag;
        // The VIN stored with the entry lets popFragment restore this pairing when the user
        // returns to this fragment.
        mFragmentStack.push(mCurrentFragment, mCurrentPairing != null ? mCurrentPairing.getVin() : null);
        this.setFragment(toClose, mCurrentFragment);

        mFragmentStackListener.onPushPop();
        Log.d(TAG, "Setting mCurrentFragment to:" + mCurrentFragment);
    }

    @Override
    public boolean popFragment() {
        // Returns false when the visible fragment refuses to pop or only the root is left. For a
        // stack of list (null), dashboard (VIN A) and settings (VIN A), a pop shows the dashboard
        // and restores VIN A.
        if (!mCurrentFragment.shouldPopFragment() || mFragmentStack.size() <= 1) {
            return false;
        }

        MyTruckFragment toClose = mFragmentStack.pop().first();
        mCurrentFragment = mFragmentStack.lastElement().first();
        restorePairing(mFragmentStack.lastElement().second());

        this.setFragment(toClose, mCurrentFragment);
        mFragmentStackListener.onPushPop();
        Log.d(TAG, "Setting mCurrentFragment to:" + mCurrentFragment);
        return true;
    }

    /**
     * Pops entries until the parent is on top. If the parent is not in the stack, popping stops at
     * the last remaining entry, which is the root. The visible fragment's shouldPopFragment must
     * agree, and a missing parent returns false.
     */
    public boolean popToParentFragment() {
        MyTruckFragment newFrag = mCurrentFragment.getParent();
        MyTruckFragment fragToClose = mCurrentFragment;

        if (!mCurrentFragment.shouldPopFragment() || mFragmentStack.size() <= 1 || newFrag == null) {
            return false;
        }

        while (mFragmentStack.lastElement().first() != newFrag && mFragmentStack.size() > 1) {
            // frag is not in the stack, pop the stack
            mFragmentStack.pop();
        }

        mCurrentFragment = mFragmentStack.lastElement().first();
        restorePairing(mFragmentStack.lastElement().second());

        this.setFragment(fragToClose, mCurrentFragment);
        mFragmentStackListener.onPushPop();
        Log.d(TAG, "Setting through popToParentFragment mCurrentFragment to:" + mCurrentFragment);
        return true;
    }

    private boolean popToRootFragment() {
        return popToRootFragment(false);
    }

    /**
     * Passing true skips the visible fragment's veto; the pairing wizard result uses this. The
     * stack is rebuilt with only the truck list and a null VIN.
     */
    private boolean popToRootFragment(boolean force) {

        if (!force && !mCurrentFragment.shouldPopFragment()) return false;

        MyTruckFragment toClose = mCurrentFragment;
        mCurrentFragment = mAllTrucksFragment;
        mFragmentStack.clear();
        mFragmentStack.push(mCurrentFragment, null);

        this.setFragment(toClose, mCurrentFragment);
        mFragmentStackListener.onPushPop();
        Log.d(TAG, "Setting through popToRootFragment mCurrentFragment to:" + mCurrentFragment);
        return true;
    }

    /**
     * Runs after every push or pop. It checks that the visible fragment can accept the current
     * pairing (popping to the root if not), hands the pairing over, and refreshes the title. It
     * also marks as read any notifications belonging to the new fragment's group.
     */
    private OnPushPopListener mFragmentStackListener = new OnPushPopListener() {

        @Override
        public void onPushPop() {
            if (mCurrentFragment != null) {
                // Validate against the allowsNullPairing property of the current fragment.
                if (mCurrentPairing == null && !mCurrentFragment.allowsNullPairing()) {
                    Log.w(TAG, "Pairing is null, and current fragment ("+ mCurrentFragment.getClass().getName() +") does not allow that. Will pop to root.");
                    popToRootFragment();
                } else {
                    mCurrentFragment.setPairing(mCurrentPairing);
                }
                mCurrentFragment.getHierarchyLevel();
            }
            configureActionBar();
            checkUnreadNotificationsForFragment(mCurrentFragment);
            updateNotficationsInUI();
        }
    } ;

    private interface OnPushPopListener {
        void onPushPop();
    }

    private PairingObservable mPairingObservable = new PairingObservable();

    @Override
    public void addPairingObserver(Observer observer) {
        mPairingObservable.addObserver(observer);
    }

    @Override
    public void deletePairingObserver(Observer observer) {
        mPairingObservable.deleteObserver(observer);
    }

    /**
     * setChanged is needed before every notify, because notifyObservers in java.util.Observable
     * does nothing unless the changed flag is set.
     */
    private static class PairingObservable extends Observable {

        public void notifyPairingChanged(Pairing pairing) {
            setChanged();
            notifyObservers(pairing);
        }
    }

    /**
     * Ignored until onCreateOptionsMenu has stored the menu. onCreateOptionsMenu applies the
     * current fragment's setting itself.
     */
    public void setActionBarUpdateButtonVisibility(boolean visible) {
        if (mMenu == null) {
            return;
        }

        MenuItem item = mMenu.findItem(R.id.menu_update);
            if (item != null) {
                item.setVisible(visible);
            }
    }

    /**
     * Returns false when the menu or the update item does not exist yet.
     */
    @Override
    public boolean isRefreshButtonEnabled() {
        if (mMenu != null) {
            MenuItem item = mMenu.findItem(R.id.menu_update);
            if (item != null) {
                return item.isEnabled();
            }
        }
        return false;
    }

    @Override
    public void setRefreshButtonEnabled(boolean enabled) {
        if (mMenu == null) {
            return;
        }

        MenuItem item = mMenu.findItem(R.id.menu_update);
        if (item != null) {
            item.setEnabled(enabled);
        }
    }

    /**
     * Has no effect in this activity. GetPairingsRequestListener and the alarm result still call
     * it and hideDrawer.
     */
    @Override
    public void showDrawer() {
    }

    @Override
    public void hideDrawer() {
    }

    @Override
    public void setHomeAsUpEnabled(boolean enable) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(enable);
        getSupportActionBar().setDisplayShowHomeEnabled(enable);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Registers only once; repeated calls while a receiver is stored return at once. The receiver
     * is not exported, so only broadcasts from inside this app reach it.
     */
    public void registerLongRangeServiceBroadcastReceiver () {
        if (mBroadcastReceiver != null) {
            return;
        }
        mBroadcastReceiver =
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (intent == null) {
                            return;
                        }
                        String action = intent.getAction();

                        // The sticky copy of each handled intent is removed, so it is not
                        // delivered again the next time the receiver is registered.
                        removeStickyBroadcast(intent);

                        if ("com.oblato.mytruck.longrangeservice.ALARM_TRIGGER".equals(action)) {
                            onLongRangeAlarmTrigger(intent);
                        } else if ("com.oblato.mytruck.longrangeservice.GENERIC_ERROR".equals(action)) {
                            onLongRangeGenericError(intent);
                        } else if ("com.oblato.mytruck.longrangeservice.NOTIFICATION".equals(action)) {
                            onLongRangeNotification(intent);
                        } else if ("com.oblato.mytruck.longrangeservice.NOTIFICATION_UNREAD".equals(action)) {
                            onLongRangeNotificationUnread(intent);
                        } else if ("com.oblato.mytruck.longrangeservice.DEVICE_RESET".equals(action)) {
                            onDeviceReset(intent);
                        } else if ("com.oblato.mytruck.longrangeservice.NEW_SESSION".equals(action)) {
                            onNewSession(intent);
                        }
                    }
                };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.oblato.mytruck.longrangeservice.ALARM_TRIGGER");
        intentFilter.addAction("com.oblato.mytruck.longrangeservice.GENERIC_ERROR");
        intentFilter.addAction("com.oblato.mytruck.longrangeservice.NOTIFICATION");
        intentFilter.addAction("com.oblato.mytruck.longrangeservice.NOTIFICATION_UNREAD");
        intentFilter.addAction("com.oblato.mytruck.longrangeservice.DEVICE_RESET");
        intentFilter.addAction("com.oblato.mytruck.longrangeservice.NEW_SESSION");
        ContextCompat.registerReceiver(this, mBroadcastReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    public BroadcastReceiver getBroadcastReceiver() {
        return mBroadcastReceiver;
    }
	
    // /////////////////////////////////////////////////////////////////////////
    // Info booklet / App manual
    // /////////////////////////////////////////////////////////////////////////

    private void startInfoBooklet() {
        // Zero animations make the booklet appear without a transition. Its result is handled in
        // the INFO_BOOKLET_REQUEST_CODE branch.
        startActivityForResult(new Intent(getApplicationContext(), InfoBookletActivity.class), INFO_BOOKLET_REQUEST_CODE);
        overridePendingTransition(0, 0);
    }

    private void presentInfoBookletIfNeeded() {
        if (!infoBookletHasBeenRead()) {
            startInfoBooklet();
        }
    }

    private boolean infoBookletHasBeenRead() {
        return getMyTruckPreferences().getInfoBookletHasBeenRead();
    }

    // /////////////////////////////////////////////////////////////////////////
    // Upgrade handling
    // /////////////////////////////////////////////////////////////////////////

    public boolean isAppUgrade() {
        try {
            int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            SharedPreferences prefs = getSharedPreferences(Constant.SharedPreferencesConst.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
            int storedVersionCode = prefs.getInt(Constant.SharedPreferencesConst.SHARED_PREFERENCES_CODE_VERSION, 0);
            if (versionCode != storedVersionCode) {
                onAppUpgrade(storedVersionCode);
                prefs.edit().putInt(Constant.SharedPreferencesConst.SHARED_PREFERENCES_CODE_VERSION, versionCode).commit();
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    private void onAppUpgrade(int previousVersionCode) {
        // Applies only when coming from a stored code below 125, including a first run with 0, and
        // only if pairings are loaded. The paired-truck analytics action is sent once, guarded by
        // a boolean preference.
        if (previousVersionCode < 125) {
            if (mPairings != null && mPairings.size() > 0) {
                SharedPreferences prefs = getSharedPreferences(Constant.SharedPreferencesConst.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
                if (!prefs.getBoolean(Constant.SharedPreferencesConst.SHARED_PREFERENCES_HAS_PAIRED_A_TRUCK, false)) {
                    new HashMap<>().put(Constant.ADBTools.TRACKKEY_HAS_PAIRED_A_TRUCK, Tools.getUniqueDeviceIdentifier(this));
                    Analytics.trackAction(Constant.ADBTools.TRACKACTION_PARING_TRUCK, null);
                    prefs.edit().putBoolean(Constant.SharedPreferencesConst.SHARED_PREFERENCES_HAS_PAIRED_A_TRUCK, true).commit();
                }
            }
        }
    }

    /**
     * Replaces the shared instance so values read after a mode change come from a fresh object.
     */
    private void refreshPreferences() {
        sMyTruckPreferences = new MyTruckPreferences(this);
    }

    // /////////////////////////////////////////////////////////////////////////
    // Notifications
    // /////////////////////////////////////////////////////////////////////////


    private void onLongRangeAlarmTrigger(Intent intent) {
        AlarmTriggerNotification alarmTrigger = intent.getParcelableExtra("alarm_trigger");
        if (alarmTrigger == null || alarmTrigger.getId() == null) {
            return;
        }
        
        // We check to see if we have already displayed this alarm.
        MyTruckPreferences preferences = getMyTruckPreferences();
        String lastAlarmId = preferences.getLatestDisplayedAlarmTriggerId();
        
        if (alarmTrigger.getId().equals(lastAlarmId)) {
            // Already shown this alarm.
            return;
        }
        
        // Show the alarm trigger alert.
        preferences.setLatestDispledAlarmTriggerId(alarmTrigger.getId());
        
        String title = getResources().getString(R.string.alarmTriggered);
        String cause = localizedAlarmTriggerCause(alarmTrigger);

        if (cause == null) {
            // Alarm for a pairing we don't know about, don't display anything.
            return;
        }
        
        String link = getResources().getString(R.string.showInfo);
        String buttonText = getResources().getString(R.string.closeAlarmTriggerPopup);

        // The popup carries the VIN back so the SHOW_ALARM_TRIGGER_INFO_REQUEST_CODE branch can
        // select that truck and open its alarm history.
        AlarmTriggerPopupActivity.showForResult(this, title, cause, link, buttonText, SHOW_ALARM_TRIGGER_INFO_REQUEST_CODE, alarmTrigger.getVin());
    }

    /**
     * The code extra is optional, and without it only the message decides whether a dialog
     * appears. FORBIDDEN returns to the root, reloads and deselects. UNAUTHORIZED suppresses the
     * dialog. An empty or null message never shows one.
     */
    private void onLongRangeGenericError(Intent intent) {
        
        String message = intent.getStringExtra("message");
        Integer code = null;
        if (intent.hasExtra("code")) {
            code = intent.getIntExtra("code", -1);
        }
        
        if (code != null) {
            if (code == LongRangeHttpRequest.HttpCode.FORBIDDEN.code) {
                // Was paired, and not anylonger.
                popToRootFragment();
                requestPairings();
                setCurrentPairing(null);
            } else if (code == LongRangeHttpRequest.HttpCode.UNAUTHORIZED.code) {
                // No dialog for unauthorized errors
                message = null;
            }
        }
        
        if (StringUtils.isNotEmpty(message)) {
            Log.e(TAG, "Showing error dialog with message: " + message);
            showDialog(getString(R.string.errorAlertTitle), message, null);
        }
    }

    private void onLongRangeNotification(Intent intent) {
        Notification notification = intent.getParcelableExtra("notification");
        if (notification == null) {
            return;
        }

        // Only HIGH priority notifications open a popup. Every other priority is ignored here and
        // reaches the UI only through the unread list.
        switch (notification.getPriority()) {
            case HIGH:
                // Only high priority notifications are popped up.
                onHighPriorityNotification(notification);
                break;
            default:
                break;
        }
    }

    private void onLongRangeNotificationUnread(Intent intent) {
        ArrayList<Notification> incomingNotifications = intent.getParcelableArrayListExtra("notifications");
        if (incomingNotifications == null) {
            return;
        }

        // Types are compared only with the previous notification, so grouping works per
        // consecutive run. For types A, A, B, A, the first A, the B and the last A are kept, and
        // the second A is marked read.
        Service.ServiceType lastType = Service.ServiceType.UNKNOWN;
        // We only services one notification per Service.ServiceType, hence we clear the unread array and mark all notifications as read
        mUnreadNotifications.clear();
        for(Notification notification : incomingNotifications) {
            boolean markedAsRead = false;

            Notification.Priority priority = notification.getPriority();
            // Priority and type are judged separately. Anything below MEDIUM is marked read on the
            // service, and it is still added when its type differs from the previous one.
            if (priority != Notification.Priority.MEDIUM && priority != Notification.Priority.HIGH) {
                markedAsRead = true;
            }

            // Only add the first unread notification for each service type to unread notifications
            // Once we have handled the first notification from a service, we also mark all other unread notifications of that type as read
            Service.ServiceType currentType = Service.ServiceType.fromServiceName(notification.getService());
            // The first notification of type UNKNOWN matches the initial lastType, so it is not
            // added and is marked read.
            if (currentType != lastType) {
                mUnreadNotifications.add(notification);
                lastType = currentType;
            } else {
                markedAsRead = true;
            }
            if (markedAsRead) {
                getLongRangeService().markNotificationRead(notification.getNotificationId());
            }
        }

        // Any unread entries that belong to the visible fragment are consumed right away, and the
        // rest are shared with the pairings.
        checkUnreadNotificationsForFragment(mCurrentFragment);
        updateNotficationsInUI();
    }

    private void onHighPriorityNotification(Notification notification) {
        String message = notification.getMessage();
        String buttonText = getString(R.string.closePriorityHighNotification);
        String title = getString(R.string.notification);
        String service = notification.getService();

        // The title depends on the service name, with two parking climate services getting their
        // own titles. The notification's sound plays after the dialog is started.
        if ("parkingClimateActivation".equals(service)) {
            title = getString(R.string.climateNotificationTitle);
        }
        else if ("parkingClimateTimers".equals(service)) {
            title = getString(R.string.parkingClimateTimers);
        }

        showDialog(title, message, buttonText);

        TruckSoundEffects.playNamedSound(notification.getSound(), this);
        return;
    }


    /**
     * The dialog is started first. The list is then replaced by the service's cached pairings and
     * the selection cleared, which may pop to the root. finishActivity closes a PIN lock screen
     * that is still open.
     */
    private void onDeviceReset(Intent intent) {
        
        // The user has reset the device on the Long Range Service.

        showDialog(getString(R.string.trucksDisconnected), getString(R.string.deviceInvalidated), getString(R.string.deviceResetDismissButtonTitle));

        // Make sure no pairings remain in UI
        mPairings = getLongRangeService().getCachedPairings();
        if (mAllTrucksFragment != null) {
            mAllTrucksFragment.setPairingsList(mPairings);
        }
        setCurrentPairing(null);

        // Finish pin lock activity
        finishActivity(PIN_LOCK_ACTIVITY_REQUEST_CODE);
    }

    private void onNewSession(Intent intent) {
        // Restart the current fragment so it reloads its data
        if (mCurrentFragment != null) {
            // Calling onStart directly reruns the fragment's start logic so it fetches again with
            // the new session.
            mCurrentFragment.onStart();
        }
        // The truck list has no data of its own: the pairings are reloaded with the new session.
        requestPairings();
    }

    /**
     * Returns null for an unknown VIN, and the caller then shows nothing. The alarm status is
     * lowercased with Locale.US and checked first, so status "PANIC" with cause "cabTilted" still
     * gives the panic text. Causes are compared case-sensitively, and anything unmatched gets the
     * generic alarm text.
     */
    private String localizedAlarmTriggerCause(AlarmTriggerNotification alarmTrigger) {
        Pairing pairing = mPairings.pairingFromVin(alarmTrigger.getVin());
        if (pairing == null) {
            Log.w(TAG, "Received an alarm trigger for a pairing that we don't know of. Vin: " + alarmTrigger.getVin());
            return null;
        }
        
        String pairingName = pairing.getName();
        String cause = alarmTrigger.getCause();
        String state = alarmTrigger.getAlarmStatus();
        state = !StringUtils.isEmpty(state) ? state.toLowerCase(Locale.US) : state;
        
        if ("panic".equals(state)) {
            return String.format(getResources().getString(R.string.panicAlarmActivated), pairingName);
        } else if ("driverDoorOpened".equals(cause)) {
            return String.format(getResources().getString(R.string.driverDoorOpened), pairingName);
        } else if ("passengerDoorOpened".equals(cause)) {
            return String.format(getResources().getString(R.string.passangerDoorOpened), pairingName);
        } else if ("motionSensorTriggered".equals(cause)) {
            return String.format(getResources().getString(R.string.motionDetectedInCab), pairingName);
        } else if ("cabTilted".equals(cause)) {
            return String.format(getResources().getString(R.string.cabHasBeenTilted), pairingName);
        } else if ("luggageCompartmentOpened".equals(cause)) {
            return String.format(getResources().getString(R.string.luggageCompartmentOpened), pairingName);
        } else if ("frontHatchOpened".equals(cause)) {
            return String.format(getResources().getString(R.string.engineHatchOpened), pairingName);
        } else if ("trailerAlarmTriggered".equals(cause)) {
            return String.format(getResources().getString(R.string.alarmTriggerTrailer), pairingName);
        } else if ("sirenConnectionTampered".equals(cause)) {
            return String.format(getResources().getString(R.string.sirenTamperedWith), pairingName);
        } else if ("doorsConnectionTampered".equals(cause)) {
            return String.format(getResources().getString(R.string.doorSensorTamperedWith), pairingName);
        } else if ("otherTamperedIssues".equals(cause)) {
            return String.format(getResources().getString(R.string.alarmHasBeenTamperedWith), pairingName);
        } else {
            // Default string for any other cause
            return String.format(getResources().getString(R.string.alarmTriggeredIn), pairingName);
        }
    }

    private void updateNotficationsInUI() {
        // Share notifications amongs all cached pairings for easy notification checks on the getUnreadNotification* methods
        if (mPairings != null) {
            for (Pairing pairing : mPairings) {
                // Every loaded pairing receives the same unread list.
                pairing.updateNotifications(mUnreadNotifications);
            }
        }
    }

    /**
     * Requires a non-null fragment. Server service types are mapped to app groups, and types not
     * listed here fall into UNKNOWN. Each notification whose group matches the fragment's group is
     * marked read and removed through the iterator, which allows removal during iteration.
     */
    private void checkUnreadNotificationsForFragment(MyTruckFragment newFrag) {
        Iterator<Notification> iter = mUnreadNotifications.iterator();
        while (iter.hasNext()) {
            Notification notification = iter.next();
            Service.ServiceType type = Service.ServiceType.fromServiceName(notification.getService());

            // Convert from server service type to app service type group
            Service.ServiceTypeGroup typeGroup = Service.ServiceTypeGroup.UNKNOWN;
            if (type == Service.ServiceType.ALARM_STATUS || type == Service.ServiceType.ALARM_SUBSCRIPTION || type == Service.ServiceType.ALARM_TRIGGER_NOTIFICATIONS) {
                typeGroup = Service.ServiceTypeGroup.ALARM;
            }
            else if (type == Service.ServiceType.PARKING_CLIMATE_ACTIVATION || type == Service.ServiceType.PARKING_CLIMATE_TIMERS) {
                typeGroup = Service.ServiceTypeGroup.PARKING_CLIMATE;
            }
            else if (type == Service.ServiceType.SENSOR_DATA_SERVICE) {
                typeGroup = Service.ServiceTypeGroup.DASHBOARD;
            }
            if (newFrag.notificationServiceTypeGroup() == typeGroup) {
                getLongRangeService().markNotificationRead(notification.getNotificationId());
                iter.remove();
            }
        }
    }

    /**
     * Leaves demo mode and restarts when the booklet has already been read. Otherwise the booklet
     * opens first, and its result decides between a restart and the pairing wizard.
     */
    public void demoModeClosed () {
        DemoModeManager.setDemoModeActivated(false);
        refreshPreferences();
        if (infoBookletHasBeenRead()) {
            refreshAfterChangingMode();
        } else {
            startInfoBooklet();
        }
    }

    /**
     * Does nothing when no app can handle ACTION_IMAGE_CAPTURE, because resolveActivity then
     * returns null. The photo file and its content URI are created first, and the camera is
     * launched only if that succeeded.
     */
    public void startImageCaptureActivity(Pairing pairing) {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            try {
                createImageFile(pairing);
            } catch (IOException ex) {
                // Error occurred while creating the File
                Log.d(TAG, ex.toString());
            }

            // Continue only if the File was successfully created
            if (uriToLastTakenImage != null) {
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        uriToLastTakenImage);
                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
            }
        }
    }

    /**
     * The URI is reset before building the new one, so a failure leaves it null and
     * startImageCaptureActivity skips the launch. The FileProvider authority is the package name
     * plus ".provider".
     */
    private void createImageFile(Pairing pairing) throws IOException {
        uriToLastTakenImage = null;

        File photoFile = Photos.fileForNewPhotoForPairing(pairing);

        uriToLastTakenImage = FileProvider.getUriForFile(this,
                getApplicationContext().getPackageName() + ".provider",
                photoFile);
    }
}
