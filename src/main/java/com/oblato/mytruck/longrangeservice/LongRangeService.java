package com.oblato.mytruck.longrangeservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.github.kevinsawicki.http.HttpRequest;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.oblato.mytruck.DemoModeManager;
import com.oblato.mytruck.MockedAlarmStatusRequest;
import com.oblato.mytruck.MockedAlarmStatusSubscriptionRequest;
import com.oblato.mytruck.MockedAlarmTriggersRequest;
import com.oblato.mytruck.MockedCreatePairingRequest;
import com.oblato.mytruck.MockedCreateUnpairingRequest;
import com.oblato.mytruck.MockedPairingRequest;
import com.oblato.mytruck.MockedPairingsRequest;
import com.oblato.mytruck.MockedParkingClimateActivationRequest;
import com.oblato.mytruck.MockedParkingClimateTimersRequest;
import com.oblato.mytruck.MockedRemovePairingRequest;
import com.oblato.mytruck.MockedSetAlarmStatusSubscriptionRequest;
import com.oblato.mytruck.MockedSetParkingClimateActivationRequest;
import com.oblato.mytruck.MockedSetParkingClimateTimerRequest;
import com.oblato.mytruck.MyTruckPreferences;
import com.oblato.mytruck.R;
import com.oblato.mytruck.longrangeservice.LongRangeHttpRequest.HttpCode;
import com.oblato.mytruck.longrangeservice.models.Account;
import com.oblato.mytruck.longrangeservice.models.AlarmTriggerNotification;
import com.oblato.mytruck.longrangeservice.models.DatabaseHelper;
import com.oblato.mytruck.longrangeservice.models.DemoModeDatabaseHelper;
import com.oblato.mytruck.longrangeservice.models.Notification;
import com.oblato.mytruck.longrangeservice.models.Notifications;
import com.oblato.mytruck.longrangeservice.models.Pairing;
import com.oblato.mytruck.longrangeservice.models.Pairings;
import com.oblato.mytruck.longrangeservice.models.ParkingClimateActivation;
import com.oblato.mytruck.longrangeservice.models.ParkingClimateTimer;
import com.oblato.mytruck.longrangeservice.models.Service;
import com.oblato.mytruck.longrangeservice.models.Session;
import com.oblato.mytruck.longrangeservice.requests.AlarmStatusRequest;
import com.oblato.mytruck.longrangeservice.requests.AlarmStatusSubscriptionRequest;
import com.oblato.mytruck.longrangeservice.requests.AlarmTriggerRequest;
import com.oblato.mytruck.longrangeservice.requests.AlarmTriggersRequest;
import com.oblato.mytruck.longrangeservice.requests.CreatePairingRequest;
import com.oblato.mytruck.longrangeservice.requests.CreateUnpairingRequest;
import com.oblato.mytruck.longrangeservice.requests.LoginRequest;
import com.oblato.mytruck.longrangeservice.requests.MockedSensorDataRequest;
import com.oblato.mytruck.longrangeservice.requests.NotificationsRequest;
import com.oblato.mytruck.longrangeservice.requests.PairingRequest;
import com.oblato.mytruck.longrangeservice.requests.PairingRequestUtil;
import com.oblato.mytruck.longrangeservice.requests.PairingsRequest;
import com.oblato.mytruck.longrangeservice.requests.ParkingClimateActivationRequest;
import com.oblato.mytruck.longrangeservice.requests.ParkingClimateTimersRequest;
import com.oblato.mytruck.longrangeservice.requests.RemovePairingRequest;
import com.oblato.mytruck.longrangeservice.requests.SensorDataRequest;
import com.oblato.mytruck.longrangeservice.requests.SetAlarmStatusSubscriptionRequest;
import com.oblato.mytruck.longrangeservice.requests.SetPairingRequest;
import com.oblato.mytruck.longrangeservice.requests.SetParkingClimateActivationRequest;
import com.oblato.mytruck.longrangeservice.requests.SetParkingClimateTimerRequest;
import com.oblato.mytruck.longrangeservice.requests.SignupRequest;
import com.oblato.mytruck.longrangeservice.requests.UnpairingRequest;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The app's way to the back-end: hands out requests (their Mocked variants in demo mode), keeps
 * the account and session, fetches notifications, and tells MyTruckActivity what happened through
 * sticky broadcasts (actions "com.oblato.mytruck.longrangeservice." + NEW_SESSION, DEVICE_RESET,
 * GENERIC_ERROR, NOTIFICATION, NOTIFICATION_UNREAD, ALARM_TRIGGER).
 */
public class LongRangeService extends android.app.Service {

    private static final String TAG = LongRangeService.class.getName();

    /**
     * Differs from PushReceiver.NOTIFICATION_ID, so a push does not replace the foreground
     * notification.
     */
    private static final int FOREGROUND_NOTIFICATION_ID = 2;

    private final LocalBinder mBinder = new LocalBinder();
    private final PairingRequestUtil mPairingRequestUtil = new PairingRequestUtil();
    /**
     * Created in onCreate and null before it.
     */
    private LongRangeHttpRequestFactory mFactory;
    /**
     * Filled on first use by getDatabaseHelper, one per mode, and kept for the service's lifetime.
     */
    private DatabaseHelper mDatabaseHelper;
    private DatabaseHelper mDemoDatabaseHelper;
    /**
     * The sign-up or login in flight, so that only one runs at a time.
     */
    private LongRangeRequest<?> mAuthRequest;
    /**
     * The notifications fetch in flight, so that only one runs at a time; it is cleared in
     * onFinished or by resetDevice.
     */
    private NotificationsRequest mNotificationsRequest;

    /**
     * Fetches the notifications on each foreground push (these come without a notification id).
     */
    private final BroadcastReceiver mPushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Removed so that the same sticky push does not reach this receiver again when it is
            // registered anew.
            removeStickyBroadcast(intent);
            fetchNotifications();
        }
    };

    public class LocalBinder extends Binder {
        public LongRangeService getService() {
            return LongRangeService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mFactory = new LongRangeHttpRequestFactory(this);
        // Not exported, so only broadcasts from this app reach the receiver.
        ContextCompat.registerReceiver(this, mPushReceiver, new IntentFilter(PushReceiver.INTENT_ACTION_PUSH_RECEIVED), ContextCompat.RECEIVER_NOT_EXPORTED);
        // Without this a fresh install never gets a session.
        signupOrLogin();
    }

    /**
     * MyTruckApplication starts the service with startForegroundService on API 26+, which requires
     * startForeground at each start.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The same id on every start, so repeated starts update one notification instead of adding
        // more.
        startForeground(FOREGROUND_NOTIFICATION_ID, new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.lollipop_icon)
                .setContentTitle(getString(R.string.app_name))
                .build());
        // A service the system kills is not recreated by it; the next start has to come from the
        // app.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        // Matches the registration in onCreate.
        unregisterReceiver(mPushReceiver);
        if (mDatabaseHelper != null) {
            mDatabaseHelper.close();
        }
        super.onDestroy();
    }

    // /////////////////////////////////////////////////////////////////////////
    // Requests: each new and not executed; callers set a listener and execute it.
    // /////////////////////////////////////////////////////////////////////////

    private <T extends LongRangeRequest<?>> T prepare(T request) {
        // Every request is given the service before it is handed out, which is how it reports
        // session dates, notification ids and errors back.
        request.setService(this);
        return request;
    }

    /**
     * Read on every call, so each request is built for the mode active at that moment; a request
     * already handed out keeps its kind.
     */
    private static boolean demo() {
        return DemoModeManager.isDemoModeActivated();
    }

    public PairingsRequest getPairings() {
        return prepare(demo() ? new MockedPairingsRequest() : new PairingsRequest());
    }

    public PairingRequest getPairing(String pairingId) {
        return prepare(demo() ? new MockedPairingRequest(pairingId) : new PairingRequest(pairingId));
    }

    public SetPairingRequest setPairing(Pairing pairing) {
        return prepare(new SetPairingRequest(pairing));
    }

    public RemovePairingRequest removePairing(String pairingId) {
        return prepare(demo() ? new MockedRemovePairingRequest(pairingId) : new RemovePairingRequest(pairingId));
    }

    public CreatePairingRequest createPairing(String vin) {
        return prepare(demo() ? new MockedCreatePairingRequest(vin) : new CreatePairingRequest(vin));
    }

    public CreatePairingRequest resumePairing(Pairing pairing) {
        return prepare(demo() ? new MockedCreatePairingRequest(pairing) : new CreatePairingRequest(pairing));
    }

    public CreateUnpairingRequest createUnpairing(String vin) {
        return prepare(demo() ? new MockedCreateUnpairingRequest(vin) : new CreateUnpairingRequest(vin));
    }

    public UnpairingRequest getUnpairing(String vin) {
        return prepare(new UnpairingRequest(vin));
    }

    public SensorDataRequest getSensorData(String vin, boolean fromVehicle) {
        return prepare(demo() ? new MockedSensorDataRequest(vin, fromVehicle) : new SensorDataRequest(vin, fromVehicle));
    }

    public AlarmStatusRequest getAlarmStatus(String vin, boolean fromVehicle) {
        return prepare(demo() ? new MockedAlarmStatusRequest(vin, fromVehicle) : new AlarmStatusRequest(vin, fromVehicle));
    }

    public AlarmTriggersRequest getAlarmTriggers(String vin, Long startTime) {
        return prepare(demo() ? new MockedAlarmTriggersRequest(vin, startTime) : new AlarmTriggersRequest(vin, startTime));
    }

    public AlarmStatusSubscriptionRequest getAlarmStatusSubscription(String vin) {
        return prepare(demo() ? new MockedAlarmStatusSubscriptionRequest(vin) : new AlarmStatusSubscriptionRequest(vin));
    }

    public SetAlarmStatusSubscriptionRequest setAlarmStatusSubscription(String vin, boolean enabled) {
        return prepare(demo() ? new MockedSetAlarmStatusSubscriptionRequest(vin, enabled) : new SetAlarmStatusSubscriptionRequest(vin, enabled));
    }

    public ParkingClimateActivationRequest getParkingClimateActivation(String vin) {
        return prepare(demo() ? new MockedParkingClimateActivationRequest(vin) : new ParkingClimateActivationRequest(vin));
    }

    public SetParkingClimateActivationRequest setParkingClimateActivation(String vin, ParkingClimateActivation.State state) {
        return prepare(demo() ? new MockedSetParkingClimateActivationRequest(vin, state) : new SetParkingClimateActivationRequest(vin, state));
    }

    public ParkingClimateTimersRequest getParkingClimateTimers(String vin, boolean fromVehicle) {
        return prepare(demo() ? new MockedParkingClimateTimersRequest(vin, fromVehicle) : new ParkingClimateTimersRequest(vin, fromVehicle));
    }

    public SetParkingClimateTimerRequest setParkingClimateTimer(ParkingClimateTimer timer) {
        return prepare(demo() ? new MockedSetParkingClimateTimerRequest(timer) : new SetParkingClimateTimerRequest(timer));
    }

    public LongRangeHttpRequestFactory getLongRangeHttpRequestFactory() {
        return mFactory;
    }

    /**
     * Each helper is taken once, because getHelper counts every call. Demo mode has its own
     * database file.
     */
    public synchronized DatabaseHelper getDatabaseHelper() {
        // The mode is checked on every call, so switching demo mode changes the database from the
        // next call on.
        if (demo()) {
            if (mDemoDatabaseHelper == null) {
                mDemoDatabaseHelper = DemoModeDatabaseHelper.getHelper(this);
            }
            return mDemoDatabaseHelper;
        }
        if (mDatabaseHelper == null) {
            mDatabaseHelper = DatabaseHelper.getHelper(this);
        }
        return mDatabaseHelper;
    }

    public String getResourceString(int resId) {
        return getString(resId);
    }

    // /////////////////////////////////////////////////////////////////////////
    // Account and session
    // /////////////////////////////////////////////////////////////////////////

    /**
     * Signs up when no account key is stored, then logs in. Does nothing in demo mode or while a
     * sign-up or login runs.
     */
    public void signupOrLogin() {
        if (demo() || mAuthRequest != null) {
            return;
        }
        // A missing key means this device has never signed up, or has been reset since.
        String uak = new MyTruckPreferences(this).getUniqueAccountKey();
        if (uak == null) {
            // The device model is the only value sent with the sign-up.
            final SignupRequest signup = prepare(new SignupRequest(Build.MODEL));
            signup.setListener(new ServiceListener<Account>() {
                @Override
                public void onUpdate(Account account, boolean finishingUpdate) {
                    // Stored before onFinished runs, which reads it to decide whether to log in.
                    new MyTruckPreferences(LongRangeService.this).setUniqueAccountKey(account.getUak());
                }

                @Override
                public void onFinished() {
                    // Cleared first; otherwise the call to signupOrLogin below would return at its
                    // guard, because a request still seems to be running.
                    finishAuth(signup);
                    // Logs in with the new account key; does nothing after a failed sign-up.
                    if (new MyTruckPreferences(LongRangeService.this).getUniqueAccountKey() != null) {
                        signupOrLogin();
                    }
                }
            });
            mAuthRequest = signup;
        } else {
            final LoginRequest login = prepare(new LoginRequest(uak));
            login.setListener(new ServiceListener<Session>() {
                @Override
                public void onUpdate(Session session, boolean finishingUpdate) {
                    // The session is stored before NEW_SESSION goes out, so receivers find it in
                    // the preferences.
                    new MyTruckPreferences(LongRangeService.this).setSessionJson(LongRangeGsonUtil.safeToJson(session));
                    sendStickyBroadcast(action("NEW_SESSION"));
                }

                @Override
                public boolean handleError(LongRangeHttpRequest request, LongRangeRequestException exception) {
                    // The server no longer knows the account: start again with a new one, which
                    // the 401 in requestDidRaiseException then signs up.
                    if (code(request) == HttpCode.UNAUTHORIZED.code) {
                        resetDevice();
                    }
                    // Every login error counts as handled, so none of them goes out as
                    // GENERIC_ERROR.
                    return true;
                }

                @Override
                public void onFinished() {
                    finishAuth(login);
                }
            });
            mAuthRequest = login;
        }
        // mAuthRequest is set before execution, so a second call arriving meanwhile returns at the
        // guard above.
        mAuthRequest.execute();
    }

    /**
     * Only clears the request it was given, as a reset may already have started another one.
     */
    private void finishAuth(LongRangeRequest<?> request) {
        if (mAuthRequest == request) {
            mAuthRequest = null;
        }
    }

    /**
     * Called after every successful request that carried X-Session-Token-Expires. Logs in again
     * when the session expires soon.
     */
    public void requestDidReceiveSessionExpireDate(Date date) {
        MyTruckPreferences preferences = new MyTruckPreferences(this);
        Session session = LongRangeGsonUtil.safeFromJson(preferences.getSessionJson(), Session.class);
        // Without a stored session there is no expiry to update.
        if (session == null) {
            return;
        }
        // The header's date replaces the stored expiry, so every response can move it.
        session.setExpiryTime(date.getTime());
        preferences.setSessionJson(LongRangeGsonUtil.safeToJson(session));
        // The current session stays stored and in use until the new login's session replaces it.
        if (session.expiresSoon()) {
            signupOrLogin();
        }
    }

    /**
     * Forgets the account: clears the four tables, the session, the account key, the current VIN
     * and the PIN with its failed-attempt count (five wrong PINs lead here, and a kept PIN would
     * lock the app again at once), then sends DEVICE_RESET.
     */
    public void resetDevice() {
        // Pending sign-up, login and notification requests are dropped so that a new sign-up can
        // start at once; finishAuth later leaves the new one in place.
        if (mAuthRequest != null) {
            mAuthRequest.cancel(true);
            mAuthRequest = null;
        }
        if (mNotificationsRequest != null) {
            mNotificationsRequest.cancel(true);
            mNotificationsRequest = null;
        }
        // This clears the database of the current mode only.
        ConnectionSource connectionSource = getDatabaseHelper().getConnectionSource();
        try {
            TableUtils.clearTable(connectionSource, Pairing.class);
            TableUtils.clearTable(connectionSource, Pairing.LocalSettings.class);
            TableUtils.clearTable(connectionSource, Notification.class);
            TableUtils.clearTable(connectionSource, ParkingClimateTimer.class);
        } catch (SQLException e) {
            Log.e(TAG, "Can't clear the tables", e);
        }
        MyTruckPreferences preferences = new MyTruckPreferences(this);
        preferences.setSessionJson(null);
        preferences.setUniqueAccountKey(null);
        preferences.setCurrentPairingVin(null);
        preferences.setUserPin(null);
        preferences.setUserPinFailedAttempts(0);
        // Sticky, so a receiver registered later still gets the reset.
        sendStickyBroadcast(action("DEVICE_RESET"));
    }

    // /////////////////////////////////////////////////////////////////////////
    // Errors
    // /////////////////////////////////////////////////////////////////////////

    /**
     * A database that can no longer be used closes the app (InconsistentStateException), noted for
     * the next start. A 401 logs in again (MyTruckActivity shows no dialog for it). Errors the
     * listener did not handle go out as GENERIC_ERROR with "message" and, when there was a
     * response, the int "code".
     *
     * @param request May be null.
     */
    public void requestDidRaiseException(LongRangeHttpRequest request, LongRangeRequestException exception, boolean recoverableError) {
        // In demo mode errors are ignored entirely: there is no re-login and no GENERIC_ERROR.
        if (demo()) {
            return;
        }
        // The whole cause chain is searched, since the database error may arrive wrapped.
        for (Throwable cause = exception; cause != null; cause = cause.getCause()) {
            // SQLite found the file corrupt, or its error handler has closed the database: the app
            // notes it and closes, and the next start opens a new database.
            if (cause instanceof SQLiteDatabaseCorruptException || cause instanceof IllegalStateException
                    && String.valueOf(cause.getMessage()).contains("already-closed object: SQLiteDatabase")) {
                // The flag is written before the throw, so it outlasts the app closing.
                new MyTruckPreferences(this).setAppClosedWithInconsistentState(true);
                throw new InconsistentStateException("The database can no longer be used: " + cause);
            }
        }
        int code = code(request);
        // While a sign-up or login runs, its own 401 does not start another one. After the login
        // listener's reset, mAuthRequest is null again, so this starts the sign-up.
        if (code == HttpCode.UNAUTHORIZED.code && mAuthRequest == null) {
            // The stale session is dropped first, so the new login goes out without the old token.
            new MyTruckPreferences(this).setSessionJson(null);
            signupOrLogin();
        }
        if (!recoverableError) {
            Intent intent = action("GENERIC_ERROR").putExtra("message", exception.getLocalizedMessage());
            // -1 means there was no response; the code extra is then left out, so receivers must
            // check whether it is there.
            if (code != HttpCode.UNKNOWN.code) {
                intent.putExtra("code", code);
            }
            sendStickyBroadcast(intent);
        }
    }

    /**
     * @return The raw status code, or -1 when there is no response.
     */
    private static int code(LongRangeHttpRequest request) {
        try {
            // code() can throw when the connection failed; that is reported as UNKNOWN as well.
            return request == null ? HttpCode.UNKNOWN.code : request.code();
        } catch (HttpRequest.HttpRequestException e) {
            return HttpCode.UNKNOWN.code;
        }
    }

    // /////////////////////////////////////////////////////////////////////////
    // Notifications
    // /////////////////////////////////////////////////////////////////////////

    /**
     * Called with the server's newest notification id after each successful request; fetches
     * when it is not the newest one stored.
     */
    public void requestDidReceiveNotificationId(String notificationId) {
        Notification newest = newestNotification();
        // notificationId must not be null. An empty table always starts a fetch.
        if (newest == null || !notificationId.equals(newest.getNotificationId())) {
            fetchNotifications();
        }
    }

    private Notification newestNotification() {
        try {
            // Sorted by mCreatedDate in descending order, so the first row is the newest. The
            // column names are the model's field names.
            return getDatabaseHelper().getNotificationDao().queryBuilder().orderBy("mCreatedDate", false).queryForFirst();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Fetches the notifications after the newest one stored. Each new one goes out as
     * NOTIFICATION, or, for an alarm trigger, as ALARM_TRIGGER once the trigger is fetched; then
     * all unread ones go out as NOTIFICATION_UNREAD.
     */
    private void fetchNotifications() {
        // An id or push that arrives during a fetch starts no fetch of its own.
        if (demo() || mNotificationsRequest != null) {
            return;
        }
        Notification newest = newestNotification();
        mNotificationsRequest = prepare(new NotificationsRequest(newest == null ? null : newest.getNotificationId()));
        mNotificationsRequest.setListener(new ServiceListener<Notifications>() {
            @Override
            public void onUpdate(Notifications notifications, boolean finishingUpdate) {
                for (Notification notification : notifications) {
                    // An alarm trigger without an object id goes out as a plain NOTIFICATION.
                    if (Service.ServiceType.fromServiceName(notification.getService()) == Service.ServiceType.ALARM_TRIGGER_NOTIFICATIONS
                            && notification.getObjectId() != null) {
                        fetchAlarmTrigger(notification.getObjectId());
                    } else {
                        sendStickyBroadcast(action("NOTIFICATION").putExtra("notification", notification));
                    }
                }
            }

            @Override
            public void onFinished() {
                // Cleared first, so a new fetch can start even if the query below fails.
                mNotificationsRequest = null;
                try {
                    // Sorted by service, so that MyTruckActivity keeps the newest of each service.
                    ArrayList<Notification> unread = new ArrayList<>(getDatabaseHelper().getNotificationDao().queryBuilder()
                            .orderBy("mService", true).orderBy("mCreatedDate", false).where().eq("mRead", false).query());
                    // Sent after every fetch, even when nothing new came, so receivers always get
                    // the current unread list.
                    sendStickyBroadcast(action("NOTIFICATION_UNREAD").putParcelableArrayListExtra("notifications", unread));
                } catch (SQLException e) {
                    Log.e(TAG, "Can't read the unread notifications", e);
                }
            }
        });
        mNotificationsRequest.execute();
    }

    private void fetchAlarmTrigger(String alarmTriggerId) {
        AlarmTriggerRequest request = prepare(new AlarmTriggerRequest(alarmTriggerId));
        request.setListener(new ServiceListener<AlarmTriggerNotification>() {
            @Override
            public void onUpdate(AlarmTriggerNotification alarmTrigger, boolean finishingUpdate) {
                // Sent only once the trigger has been fetched; a failed fetch sends nothing for
                // that notification.
                sendStickyBroadcast(action("ALARM_TRIGGER").putExtra("alarm_trigger", alarmTrigger));
            }
        });
        request.execute();
    }

    /**
     * Local only: the server has no request to mark a notification read.
     */
    public void markNotificationRead(String notificationId) {
        Notification notification = getDatabaseHelper().getNotificationDao().queryForId(notificationId);
        // An id with no stored notification is ignored.
        if (notification != null) {
            notification.setRead(true);
            getDatabaseHelper().getNotificationDao().update(notification);
        }
    }

    // /////////////////////////////////////////////////////////////////////////
    // Cached pairings
    // /////////////////////////////////////////////////////////////////////////

    /**
     * The stored pairings with their local settings and unread notifications; empty after a reset.
     */
    public Pairings getCachedPairings() {
        return new Pairings(withLocalData(getDatabaseHelper().getPairingDao().queryForAll()));
    }

    /**
     * @return The stored pairing of the VIN, or null when there is none or the VIN is empty.
     */
    public Pairing getCachedPairing(String vin) {
        if (TextUtils.isEmpty(vin)) {
            return null;
        }
        List<Pairing> pairings = withLocalData(getDatabaseHelper().getPairingDao().queryForEq("mVin", vin));
        // Should a VIN be stored more than once, only the first match is returned.
        return pairings.isEmpty() ? null : pairings.get(0);
    }

    private List<Pairing> withLocalData(List<Pairing> pairings) {
        try {
            // Both joins fill in the pairings of the given list, which is then returned.
            mPairingRequestUtil.joinLocalSettingsWithPairings(this, pairings);
            mPairingRequestUtil.joinNotificationsWithPairings(this, pairings);
        } catch (Exception e) {
            // Checked exceptions become unchecked, so callers need no try block.
            throw new RuntimeException(e);
        }
        return pairings;
    }

    // /////////////////////////////////////////////////////////////////////////
    // Helpers
    // /////////////////////////////////////////////////////////////////////////

    /**
     * Only this app receives it; MyTruckActivity's receiver matches on the action.
     */
    private Intent action(String name) {
        return new Intent("com.oblato.mytruck.longrangeservice." + name).setPackage(getPackageName());
    }

    /**
     * Listener of the service's own requests. Errors count as handled, so they raise no dialog.
     */
    private static class ServiceListener<Result> implements ILongRangeRequestListener<Result> {
        /**
         * Every method has a default, so each listener overrides only what it needs.
         */
        @Override
        public void onUpdate(Result result, boolean finishingUpdate) {
        }

        @Override
        public boolean handleError(LongRangeHttpRequest request, LongRangeRequestException exception) {
            return true;
        }

        @Override
        public void onCancelled() {
        }

        @Override
        public void onFinished() {
        }
    }
}
