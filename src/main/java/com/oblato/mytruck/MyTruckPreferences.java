/*
 * Reads and writes the app's persisted settings through a single SharedPreferences store that is
 * picked once in the constructor. The store is a private file named for demo mode when demo mode
 * is on, and the app's default preferences otherwise, so demo values never mix with real ones.
 * Each getter reads one key and returns a fixed default when nothing is stored. Each setter writes
 * with apply(), which updates the in-memory values at once and saves to disk in the background, so
 * a getter called right after sees the new value.
 */
package com.oblato.mytruck;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class MyTruckPreferences {

    /**
     * Set only in the constructor; every accessor reads and writes through it, so one instance
     * never switches stores later.
     */
    private SharedPreferences mPreferences;

    /**
     * Used only by the verbose log call in setUserLastActivityTimestamp.
     */
    protected static final String TAG = MyTruckPreferences.class.getName();

    /**
     * These strings are the stored key names; renaming one leaves values saved under the old name
     * unreachable.
     */
    public static final String API_ROOT_URL_KEY = "apiRootUrl";
    public static final String USER_PIN_KEY = "userPin";
    public static final String USER_PIN_FAILED_ATTEMPTS_KEY = "userPinFailedAttempts";
    public static final String USER_LAST_ACTIVITY_TIMESTAMP_KEY = "userLastActivityTimestamp";
    public static final String SESSION_JSON_KEY = "sessionJson";
    public static final String UNIQUE_ACCOUNT_KEY = "uniqueAccountKey";
    public static final String PUSH_REGISTRATION_ID_KEY = "pushRegistrationId";
    public static final String PUSH_REGISTRATION_APP_VERSION_KEY = "pushRegistrationAppVersion";
    public static final String LATEST_DISPLAYED_ALARM_TRIGGER_ID_KEY = "latestDisplayedAlarmTriggerId";
    public static final String INFO_BOOKLET_HAS_BEEN_READ_KEY = "infoBookletHasBeenRead";
    public static final String CURRENT_PAIRING_VIN = "currentPairingVin";
    public static final String APP_CLOSED_WITH_INCONSISTENT_STATE_ERROR = "appClosedWithInconsistentStateError";
    public static final String DEMO_VEHICLE_PAIRED = "demoVehiclePaired";
    public static final String PARKING_CLIMATE_INFO_HAS_BEEN_READ_KEY = "parkingClimateInfoHasBeenRead";
    public static final String PUSH_REGISTRATION_EXPIRATION_TIME_KEY = "pushServerRegistrationExpirationTime";
    public static final String DASHBOARD_NEW_APP_BANNER = "dashboardNewAppBanner";

    public MyTruckPreferences(Context context) {
        // Demo mode is checked only here, so an instance created before the mode changes keeps its
        // old store until a new instance is made.
        if (DemoModeManager.isDemoModeActivated()) {
            mPreferences = context.getSharedPreferences("demoMode", Context.MODE_PRIVATE);
        } else {
            mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
    }

    public String getApiRootUrl() {
        // Returned only while no URL has been saved with setApiRootUrl.
        return mPreferences.getString(API_ROOT_URL_KEY, "https://api.example/drvutil/");
    }

    public void setApiRootUrl(String url) {
        mPreferences.edit().putString(API_ROOT_URL_KEY, url).apply();
    }

    public int getUserPinFailedAttempts() {
        // Returns 0 when no count has been stored yet.
        return mPreferences.getInt(USER_PIN_FAILED_ATTEMPTS_KEY, 0);
    }

    public void setUserPinFailedAttempts(int failedAttempts) {
        mPreferences.edit().putInt(USER_PIN_FAILED_ATTEMPTS_KEY, failedAttempts).apply();
    }
    
    public long getUserLastActivityTimestamp() {
        // 0 means no activity timestamp has ever been saved in this store.
        return mPreferences.getLong(USER_LAST_ACTIVITY_TIMESTAMP_KEY, 0);
    }
    
    public void setUserLastActivityTimestamp(long timestamp) {
        // Logs every write at verbose level.
        Log.v(TAG, "setUserLastActivityTimestamp(" + timestamp + ")");
        mPreferences.edit().putLong(USER_LAST_ACTIVITY_TIMESTAMP_KEY, timestamp).apply();
    }

    public String getSessionJson() {
        // null means no session JSON has been saved.
        return mPreferences.getString(SESSION_JSON_KEY, null);
    }
    
    public void setSessionJson(String json) {
        mPreferences.edit().putString(SESSION_JSON_KEY, json).apply();
    }

    public String getUniqueAccountKey() {
        // null when no account key is stored.
        return mPreferences.getString(UNIQUE_ACCOUNT_KEY, null);
    }

    public void setUniqueAccountKey(String key) {
        mPreferences.edit().putString(UNIQUE_ACCOUNT_KEY, key).apply();
    }

    public String getUserPin() {
        // null when no PIN is stored.
        return mPreferences.getString(USER_PIN_KEY, null);
    }

    public void setUserPin(String userPin) {
        mPreferences.edit().putString(USER_PIN_KEY, userPin).apply();
    }
    
    public String getPushRegistrationId() {
        // Defaults to an empty string rather than null, so callers can test for an unset id with
        // isEmpty().
        return mPreferences.getString(PUSH_REGISTRATION_ID_KEY, "");
    }
    
    public void setPushRegistrationId(String id) {
        mPreferences.edit().putString(PUSH_REGISTRATION_ID_KEY, id).apply();
    }
    
    public int getPushRegistrationAppVersion() {
        // Integer.MIN_VALUE stands for never stored; it differs from any positive version code, so
        // comparing it with the current version reports a mismatch.
        return mPreferences.getInt(PUSH_REGISTRATION_APP_VERSION_KEY, Integer.MIN_VALUE);
    }
    
    public void setPushRegistrationAppVersion(int version) {
        mPreferences.edit().putInt(PUSH_REGISTRATION_APP_VERSION_KEY, version).apply();
    }

    public long getPushServerRegistrationExpirationTime() {
        // -1 when no expiration time has been saved.
        return mPreferences.getLong(PUSH_REGISTRATION_EXPIRATION_TIME_KEY, -1);
    }

    public void setPushServerRegistrationExpirationTime(long expirationTime) {
        mPreferences.edit().putLong(PUSH_REGISTRATION_EXPIRATION_TIME_KEY, expirationTime).apply();
    }

    public String getLatestDisplayedAlarmTriggerId() {
        // Empty string when no trigger id has been saved.
        return mPreferences.getString(LATEST_DISPLAYED_ALARM_TRIGGER_ID_KEY, "");
    }

    public void setLatestDispledAlarmTriggerId(String id) {
        mPreferences.edit().putString(LATEST_DISPLAYED_ALARM_TRIGGER_ID_KEY, id).apply();
    }

    public boolean getInfoBookletHasBeenRead() {
        return mPreferences.getBoolean(INFO_BOOKLET_HAS_BEEN_READ_KEY, false);
    }

    /**
     * Takes no argument and always writes true, so this class can set the flag but never clear it.
     */
    public void setInfoBookletHasBeenRead() {
        mPreferences.edit().putBoolean(INFO_BOOKLET_HAS_BEEN_READ_KEY, true).apply();
    }


    /**
     * false until setAppClosedWithInconsistentState(true) is called.
     */
    public boolean getAppClosedWithInconsistentState() {
        return mPreferences.getBoolean(APP_CLOSED_WITH_INCONSISTENT_STATE_ERROR, false);
    }

    public void setAppClosedWithInconsistentState(boolean value) {
        mPreferences.edit().putBoolean(APP_CLOSED_WITH_INCONSISTENT_STATE_ERROR, value).apply();
    }

    /**
     * Stores the pairing that was active when the application was closed. This pairing may be used
     * when the user appliation is reopened.
     *
     * @return The VIN of the pairing that was active when the application was last guaranteed to
     * be in a stable state. {@code null} means that the property has not been initialized, not
     * that there was no pairing active when the previous session was deactivated. This also means
     * that when a new user runs the application, this default value is null.
     */
    public String getCurrentPairingVin() {
        return mPreferences.getString(CURRENT_PAIRING_VIN, null);
    }

    public void setCurrentPairingVin(String vin) {
        mPreferences.edit().putString(CURRENT_PAIRING_VIN, vin).apply();
    }


    public boolean hasAtLeastOneVehiclePaired() {
        // Both this getter and its setter use the DEMO_VEHICLE_PAIRED key, whichever store is
        // active; false until the setter writes a value.
        return mPreferences.getBoolean(DEMO_VEHICLE_PAIRED, false);
    }

    public void setAtLeastOneVehiclePaired(boolean value) {
        mPreferences.edit().putBoolean(DEMO_VEHICLE_PAIRED, value).apply();
    }


    /**
     * Declared beside its accessors; the default is false, so the option is off until the user
     * opts in.
     */
    public static final String USER_WANTS_FINGERPRINT = "userWantsFingerprint";
    public boolean userWantsToUseFingerprint() {
        return mPreferences.getBoolean(USER_WANTS_FINGERPRINT, false);
    }

    public void setUserWantsToUseFingerprint(boolean wants) {
        mPreferences.edit().putBoolean(USER_WANTS_FINGERPRINT, wants).apply();
    }

    /**
     * Private, unlike most of the keys above, so only the two accessors below use it.
     */
    private static final String USER_ASKED_ABOUT_FINGERPRINT = "askedFingerprint";
    public boolean userHasBeenAskedAboutFingerprint() {
        return mPreferences.getBoolean(USER_ASKED_ABOUT_FINGERPRINT, false);
    }

    public void setUserHasBeenAskedAboutFingerprint(boolean asked) {
        mPreferences.edit().putBoolean(USER_ASKED_ABOUT_FINGERPRINT, asked).apply();
    }


    public long skipExpirationDialog(String vId) {
        // The id string itself is the key, so each id keeps its own timestamp in the same store as
        // the fixed keys; returns 0 when nothing is stored for that id.
        return mPreferences.getLong(vId, 0);
    }

    public void setSkipExpirationDialog(String vId, long timestamp) {
        // Stores the timestamp under the id, overwriting any earlier value for that id.
        mPreferences.edit().putLong(vId, timestamp).apply();
    }

    public boolean getParkingClimateHasBeenRead() {
        return mPreferences.getBoolean(PARKING_CLIMATE_INFO_HAS_BEEN_READ_KEY, false);
    }

    public void setParkingClimateHasBeenRead() {
        // One-way like setInfoBookletHasBeenRead: this class only ever writes true.
        mPreferences.edit().putBoolean(PARKING_CLIMATE_INFO_HAS_BEEN_READ_KEY, true).apply();
    }

    public void setDashboardNewAppBannerHasBeenRead() {
        // Only ever writes true; the getter below returns false until this has run once.
        mPreferences.edit().putBoolean(DASHBOARD_NEW_APP_BANNER, true).apply();
    }
    public boolean getDashboardNewAppBannerHasBeenRead() {
        return mPreferences.getBoolean(DASHBOARD_NEW_APP_BANNER, false);
    }

}
