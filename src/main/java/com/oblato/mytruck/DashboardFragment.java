/*
 * Shows the paired truck's dashboard: a pull-to-refresh list of sensor gauges under a header with
 * the truck's name, model and photo, plus bottom tabs and a dismissible new-app banner.
 * onCreateView builds the view once and keeps it in mView, so later calls reuse it. onStart,
 * updateData, onRefresh and a VIN change in onPairingChanged all lead to reload, which cancels any
 * running SensorDataRequest, refreshes the header and starts a new request. That request's
 * listener feeds sensors to DashboardListAdapter, drives the status toolbar and footer, and
 * re-enables the delegate's refresh button when it ends, fails or is cancelled.
 */
package com.oblato.mytruck;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.adobe.mobile.Analytics;
import com.google.gson.JsonArray;
import com.oblato.mytruck.RSD.RemoteSoftwareDownloadActivity;
import com.oblato.mytruck.customViews.StatusToolbar;
import com.oblato.mytruck.longrangeservice.ILongRangeRequestListener;
import com.oblato.mytruck.longrangeservice.LongRangeHttpRequest;
import com.oblato.mytruck.longrangeservice.LongRangeRequestException;
import com.oblato.mytruck.longrangeservice.LongRangeService;
import com.oblato.mytruck.longrangeservice.models.Pairing;
import com.oblato.mytruck.longrangeservice.models.SensorData;
import com.oblato.mytruck.longrangeservice.models.Service;
import com.oblato.mytruck.longrangeservice.requests.SensorDataRequest;

import java.io.File;

/**
 * Serves as its own swipe-refresh listener and as the click listener for the four bottom
 * navigation tabs.
 */
public class DashboardFragment extends MyTruckFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {
    private static final String TAG = DashboardFragment.class.getName();
    /**
     * Argument key under which the truck model is handed to DashboardLampStatusFragment.
     */
    static final String TRUCK_MODEL = "truckModel";
    private DashboardListAdapter mDashboardListAdapter;
    private ListView mGaugeList;

    private StatusToolbar mStatusToolbar;
    /**
     * The sensor request for this screen; null before the first load and after onFinished, and
     * cancelled in onStop, which is how onStart knows whether to load again.
     */
    protected SensorDataRequest mSensorDataRequest;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Model of the current pairing's vehicle, set by loadTruckData and passed on when the lamp
     * status screen opens.
     */
    private String truckModel;
    /**
     * VIN last shown; onPairingChanged compares against it to tell a switch to another truck from
     * a mere name or photo change.
     */
    private String mVin;
    /**
     * Root view kept across view destruction so it is inflated and wired only once per fragment
     * instance.
     */
    private View mView;

    private TextView truckNameItem;
    /**
     * Pixel size asked of getUserPhoto, read from dimension resources in onCreateView.
     */
    private int photoHeight;
    private int photoWidth;

    private CardView banner;
    /**
     * Holds the flag recording that the new-app banner was dismissed.
     */
    private MyTruckPreferences prefs;

    /**
     * Inflates and wires the dashboard the first time it runs; when a saved state is present it
     * returns no view, and on later calls it only reattaches the adapter to the kept view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            return null;
        }

        if (mView != null) {
            // reuse the already created view
            mGaugeList.setAdapter(mDashboardListAdapter);
            return mView;
        }

        mDashboardListAdapter = new DashboardListAdapter(getActivity());

        mView = inflater.inflate(R.layout.fragment_dashboard, container, false);

        Analytics.trackState(Constant.ADBTools.TRACKSTATE_SENSOR_DATA_SCREEN, null);

        swipeRefreshLayout = (SwipeRefreshLayout) mView.findViewById(R.id.container);
        swipeRefreshLayout.setOnRefreshListener(this);

        mGaugeList = (ListView) mView.findViewById(R.id.gauge_list);
        mGaugeList.setAdapter(mDashboardListAdapter);
        mGaugeList.addHeaderView(inflater.inflate(R.layout.dashboard_list_header, mGaugeList, false));
        mGaugeList.addFooterView(inflater.inflate(R.layout.dashboard_list_footer, mGaugeList, false));

        View remoteSwDownload = mView.findViewById(R.id.remote_sw_download);
        remoteSwDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), RemoteSoftwareDownloadActivity.class);
                startActivity(intent);
            }
        });

        truckNameItem = (TextView) mView.findViewById(R.id.truck_name);
        truckNameItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentDelegate().changeNameForPairing(DashboardFragment.this, getPairing());
            }
        });

        mStatusToolbar = (StatusToolbar) mView.findViewById(R.id.status_toolbar);
        mStatusToolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = mStatusToolbar.getPopupIntent();
                startActivity(intent);
            }
        });

        // These sizes must be set before onStart's reload reaches loadPhoto, which passes them to
        // getUserPhoto.
        photoHeight = getSize(R.dimen.user_photo_dashboard_height);
        photoWidth = getSize(R.dimen.user_photo_dashboard_width);

        setUserPhoto();

        setUpBottomNavigation();

        getFragmentDelegate().setHomeAsUpEnabled(true);

        mGaugeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                // pos counts the header view, so the first sensor sits at pos 1; the lookup goes
                // by the row id instead, and a null sensor is logged and ignored.
                SensorData.Sensor sensor = mDashboardListAdapter.getItem((int) id);
                if (sensor == null) {
                    Log.w(TAG, "Clicked sensor item that is null");
                    return;
                }
                // Lamp-check cells open the broken-lamp list; any other sensor opens its URL with
                // ACTION_VIEW if it has one and does nothing otherwise.
                if (DashboardListAdapter.CellType.cellTypeForSensor(sensor) == DashboardListAdapter.CellType.LAMP_CHECK) {
                    onLampStatusClicked(sensor);
                } else if (sensor.getUrl() != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(sensor.getUrl()));
                    startActivity(intent);
                }
            }
        });

        mGaugeList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // ignore change in state
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Swipe-to-refresh is on only when the first row is visible with its top not above
                // the list edge (an empty list counts as top 0) and the delegate allows
                // refreshing, so pulling stays off while reload has the refresh button disabled.
                int topRowVerticalPosition = (mGaugeList == null || mGaugeList.getChildCount() == 0) ?
                        0 : mGaugeList.getChildAt(0).getTop();
                swipeRefreshLayout.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0
                        && getFragmentDelegate().isRefreshButtonEnabled());
            }
        });

        banner = (CardView) mView.findViewById(R.id.dashboard_new_app_banner);
        // The host activity must be a MyTruckActivity; the cast fails otherwise.
        prefs = ((MyTruckActivity) getActivity()).getMyTruckPreferences();
        // setUpBanner finds its buttons through getView, which returns mView, so it only works
        // after mView has been inflated above.
        setUpBanner();

        return mView;
    }

    /**
     * Picks a stock picture by exact, case-sensitive model name; every other model, FH included,
     * gets the FH picture. The model must not be null, since switching on a null String throws.
     */
    private void setTruckImage(String model, ImageView imageView) {
        switch (model) {
            case "FH16":
                imageView.setImageResource(R.drawable.fh16_photo);
                break;
            case "FM":
                imageView.setImageResource(R.drawable.fm_photo);
                break;
            case "FMX":
                imageView.setImageResource(R.drawable.fmx_photo);
                break;
            default:
                imageView.setImageResource(R.drawable.fh_photo);
        }
    }

    /**
     * Makes the truck image open a photo action dialog whose three choices delete the stored
     * photo, capture a new one into the pairing's photo location, or pick an existing image.
     */
    private void setUserPhoto() {
        ImageView imageView = (ImageView) mView.findViewById(R.id.truck_image);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PhotoActionDialogFragment fragDialog = PhotoActionDialogFragment.newInstance();
                fragDialog.show(getChildFragmentManager(), null);
                fragDialog.setPhotoActionDialogListener(new PhotoActionDialogFragment.PhotoActionDialogListener() {
                    @Override
                    public void onDeleteSelected() {
                        removeTruckPhoto(getPairing());
                    }

                    @Override
                    public void onTakePictureSelected() {
                        Intent intent = Photos.createPhotoCaptureIntent(Photos.uriForPairing(getPairing()));
                        // The result goes to the activity, not this fragment, and uses the same
                        // request code for both capture and picking.
                        getActivity().startActivityForResult(intent, MyTruckActivity.PICK_IMAGE_ACTIVITY_REQUEST_CODE);
                    }

                    @Override
                    public void onChooseExistingSelected() {
                        Intent intent = Photos.createExistingPhotoPickerIntent();
                        getActivity().startActivityForResult(intent, MyTruckActivity.PICK_IMAGE_ACTIVITY_REQUEST_CODE);
                    }
                });
            }
        });
    }

    /**
     * Deletes the pairing's photo file if one exists, then clears its cached bitmap and notifies
     * the delegate of the changed pairing; the cache is cleared and the delegate notified even
     * when the delete fails. With no file, nothing happens.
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

    /**
     * Shows the lock tab only when the pairing has the alarm status service, marks the dashboard
     * tab as active with its icon and colour, and routes all four tabs to onClick.
     */
    private void setUpBottomNavigation() {
        boolean hasAlarmStatusService = getPairing().hasService(Service.ServiceType.ALARM_STATUS);
        mView.findViewById(R.id.tab_lock).setVisibility(hasAlarmStatusService ? View.VISIBLE : View.GONE);

        TextView dashboardTextView = (TextView) mView.findViewById(R.id.tab_dashboard);
        dashboardTextView.setOnClickListener(this);
        dashboardTextView.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_dashboard_active), null, null);
        dashboardTextView.setTextColor(getResources().getColor(R.color.navi_background_active));

        mView.findViewById(R.id.tab_lock).setOnClickListener(this);

        mView.findViewById(R.id.tab_parkingclimate).setOnClickListener(this);

        mView.findViewById(R.id.tab_settings).setOnClickListener(this);
    }

    /**
     * Returns the kept root view instead of the framework's, so callers such as setUpBanner get it
     * while onCreateView is still running, before the framework records it.
     */
    @Override
    public View getView() {
        return mView;
    }

    /**
     * Detaches the kept view from its parent so onCreateView can hand it to a new container later;
     * a view that still has a parent cannot be added to another.
     */
    @Override
    public void onDestroyView() {
        if (mView != null && mView.getParent() != null) {
            ((ViewGroup) mView.getParent()).removeView(mView);
        }
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Loads only when no request is running; because onStop cancels the request, returning to
        // the screen always fetches again.
        if (mSensorDataRequest == null || mSensorDataRequest.isCancelled()) {
            reload(true);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (mSensorDataRequest != null) {
            mSensorDataRequest.cancel(true);
        }
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.dashboardTitle);
    }

    @Override
    public void updateData() {
        reload(true);
    }

    /**
     * Reads the "lamps" array from the sensor's latest object value and pushes a
     * DashboardLampStatusFragment showing it, with the truck model as argument. Any failure, such
     * as a missing value or a "lamps" entry that is not an array, is logged and the dashboard
     * stays shown.
     */
    private void onLampStatusClicked(SensorData.Sensor sensor) {

        try {
            JsonArray brokenLampsArray = (JsonArray) sensor.getLatestValuePair().getObjectValue().get("lamps");
            DashboardLampStatusFragment frag = new DashboardLampStatusFragment();
            frag.setLamps(brokenLampsArray);
            Bundle args = new Bundle();
            args.putString(TRUCK_MODEL, truckModel);
            frag.setArguments(args);
            frag.setFragmentDelegate(getFragmentDelegate());
            getFragmentDelegate().pushFragment(frag, this);
        } catch (Exception e) {
            Log.e(TAG, "Error showing broken lamps", e);
        }
    }

    /**
     * Converts a dimension resource to whole pixels, dropping any fraction, e.g. 120.75 becomes
     * 120.
     */
    private int getSize(int dimenResId) {
        return (int) getResources().getDimension(dimenResId);
    }

    /**
     * Fills the header with the pairing's name, model and photo and keeps the model for the lamp
     * screen.
     */
    private void loadTruckData(Pairing pairing) {
        truckNameItem.setText(pairing.getName());
        truckModel = pairing.getVehicle().getModel();
        ((TextView) mView.findViewById(R.id.truck_model)).setText(truckModel);
        loadPhoto(truckModel, pairing);
    }

    /**
     * Sets the stock model picture first, so it remains whenever getUserPhoto returns null.
     */
    private void loadPhoto(String model, Pairing pairing) {
        ImageView imageView = (ImageView) mView.findViewById(R.id.truck_image);
        setTruckImage(model, imageView);
        Bitmap photo = pairing.getUserPhoto(photoWidth, photoHeight);
        if (photo != null) {
            imageView.setImageBitmap(photo);
        }
    }

    /**
     * Wires the banner's close and store buttons; when getView is null nothing is wired.
     */
    private void setUpBanner() {
        View view = getView();
        if (view != null) {
            FrameLayout bannerCloseButton = (FrameLayout) view.findViewById(R.id.banner_close_button);
            Button bannerGoToStoreButton = (Button) view.findViewById(R.id.dashboard_banner_go_to_store_button);
            bannerCloseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    closeBanner();
                }
            });
            bannerGoToStoreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    navigateToPlayStore();
                }
            });
        }
    }

    /**
     * Records the dismissal in preferences before hiding, so later successful loads in
     * showBannerIfNeeded do not reopen it.
     */
    private void closeBanner() {
        if (banner != null) {
            prefs.setDashboardNewAppBannerHasBeenRead();
            banner.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the banner one second later through a Handler on the calling thread's looper; the
     * visibility check leaves an already visible banner alone.
     */
    private void openBannerAfterDelay() {
        if (banner != null) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (banner.getVisibility() == View.GONE) {
                        banner.setVisibility(View.VISIBLE);
                    }
                }
            }, 1000);
        }
    }

    /**
     * Opens the new app's store listing with ACTION_VIEW.
     */
    private void navigateToPlayStore() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(Constant.NEW_MY_TRUCK_APP_PLAY_STORE));
        startActivity(intent);
    }

    /**
     * Opens the banner only after an update with finishingUpdate true, when it has not been
     * dismissed and demo mode is off; for example an update with finishingUpdate false leaves it
     * hidden.
     */
    private void showBannerIfNeeded(boolean successful) {
        boolean bannerHasBeenRead = prefs.getDashboardNewAppBannerHasBeenRead();
        boolean isDemoMode = DemoModeManager.isDemoModeActivated();
        boolean showBanner = !bannerHasBeenRead && !isDemoMode && successful;
        if (showBanner) {
            openBannerAfterDelay();
        }
    }

    /**
     * Cancels any running request first so only one listener updates the views, then starts the
     * toolbar's fetch state, refreshes the header from the current pairing and starts a new sensor
     * request for its VIN. The refresh button stays disabled until the listener's onFinished,
     * onCancelled or handleError runs.
     */
    private void reload(boolean includeCached) {
        if (mSensorDataRequest != null) {
            mSensorDataRequest.cancel(true);
        }
        Log.d(TAG, "Performing sensor data request");
        mStatusToolbar.startFetch();
        LongRangeService longRangeService = getFragmentDelegate().getLongRangeService();
        Pairing pairing = getPairing();
        mVin = pairing.getVin();
        loadTruckData(pairing);
        mSensorDataRequest = longRangeService.getSensorData(pairing.getVin(), true);
        mSensorDataRequest.setListener(new ILongRangeRequestListener<SensorData>() {

            private boolean isFirstUpdate = true;

            @Override
            public void onUpdate(SensorData sensorData, boolean finishingUpdate) {
                Log.d(TAG, "Received sensor data from request");
                Log.v(TAG, sensorData.toString());
                // The toolbar reflects the communication state carried by each update.
                mStatusToolbar.setCommState(sensorData.getCommState());
                // Cached and fresh updates are both shown; finishingUpdate is not checked.
                mDashboardListAdapter.setSensors(sensorData.getItems());
                mView.findViewById(R.id.dashboard_footer).setVisibility(View.VISIBLE);
                isFirstUpdate = false;
                // The second argument is true for the final result of a successful load.
                showBannerIfNeeded(finishingUpdate);
            }

            @Override
            public void onFinished() {
                // Clearing the field lets onStart load again next time and keeps onStop from
                // cancelling a request that has ended.
                mSensorDataRequest = null;
                getFragmentDelegate().setRefreshButtonEnabled(true);
                if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(false);
                }
                mView.findViewById(R.id.dashboard_footer).setVisibility(View.VISIBLE);
            }

            // Unlike onFinished, hides the footer and leaves mSensorDataRequest set, so onStart
            // sees isCancelled and loads again.
            @Override
            public void onCancelled() {
                Log.i(TAG, "Cancelled sensor data request");
                getFragmentDelegate().setRefreshButtonEnabled(true);
                if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(false);
                }
                mView.findViewById(R.id.dashboard_footer).setVisibility(View.GONE);
            }

            // Puts the error's message in the toolbar, re-enables the refresh button and hides the
            // footer.
            @Override
            public boolean handleError(LongRangeHttpRequest request, LongRangeRequestException e) {
                Log.e(TAG, "Error while fetching sensor data request");
                mStatusToolbar.failedFetchWithMessage(e.getLocalizedMessage());
                getFragmentDelegate().setRefreshButtonEnabled(true);
                mView.findViewById(R.id.dashboard_footer).setVisibility(View.GONE);
                return false;
            }
        });
        mSensorDataRequest.execute();

        getFragmentDelegate().setRefreshButtonEnabled(false);
    }

    @Override
    protected void onPairingChanged(Pairing pairing) {
        if (mDashboardListAdapter == null) return; // onPairingChanged can happen before onCreateView
        // A different VIN clears the list and reloads, which also happens when no VIN has been
        // recorded yet; the header is refreshed in every case, e.g. after a rename where the VIN
        // stays the same.
        if (!pairing.getVin().equals(mVin)) {
            // don't reload all data in onPairingUpdated because name or image change trigger the callback
            mDashboardListAdapter.setSensors(null);
            reload(true);
        }
        mVin = pairing.getVin();
        loadTruckData(pairing);
    }

    @Override
    protected void onPairingUpdated(Pairing pairing) {
        // Does not reload all data.
    }

    @Override
    public Service.ServiceTypeGroup notificationServiceTypeGroup() {
        return Service.ServiceTypeGroup.DASHBOARD;
    }

    @Override
    public void onRefresh() {
        reload(true);
    }

    /**
     * Handles the bottom tabs wired in setUpBottomNavigation; each tab other than the dashboard
     * pushes a new fragment instance.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tab_dashboard:
                //Do nothing because this IS the dashboard tab
                break;
            case R.id.tab_lock:
                AlarmAndLockStatusFragment fragment = new AlarmAndLockStatusFragment();
                getFragmentDelegate().pushFragment(fragment);
                break;
            case R.id.tab_parkingclimate:
                ParkingClimateFragment parkingClimateFragment = new ParkingClimateFragment();
                getFragmentDelegate().pushFragment(parkingClimateFragment);
                break;
            case R.id.tab_settings:
                TruckSettingsFragment truckSettingsFragment = new TruckSettingsFragment();
                getFragmentDelegate().pushFragment(truckSettingsFragment);
                break;
            default:
                break;
        }
    }

    /**
     * Asks for an update button, which reload disables while a request runs.
     */
    @Override
    public boolean hasUpdateButton() {
        return true;
    }
}
