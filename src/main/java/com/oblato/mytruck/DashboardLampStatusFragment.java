/*
 * Turns a JSON array of lamps into sections of broken lamps and shows them in a list above a truck
 * picture. setLamps parses the array with the Gson from LongRangeGsonUtil, keeps only broken
 * lamps, groups them by group key in a TreeMap and sets the left and right warning flags.
 * onCreateView reads those groups and flags, so setLamps has to run before the view is first
 * built. The model argument is read in onCreate and picks the truck drawable. The built view is
 * cached in mView and reused, and onDestroyView detaches it from its parent so a later
 * onCreateView can hand it to a new container.
 */
package com.oblato.mytruck;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.reflect.TypeToken;
import com.oblato.mytruck.customViews.SectionedListAdapter;
import com.oblato.mytruck.longrangeservice.LongRangeGsonUtil;
import com.oblato.mytruck.longrangeservice.models.Pairing;
import com.oblato.mytruck.longrangeservice.models.Service;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DashboardLampStatusFragment extends MyTruckFragment {

    private static final String TAG = DashboardLampStatusFragment.class.getName();
    private View mView;

    private SectionedListAdapter mSectionedListAdapter;
    /**
     * Keyed by group key, so sections appear in sorted key order; setLamps replaces it on every
     * call, with an empty map when parsing fails.
     */
    private Map<String, LampGroup> mLampGroups;
    private ListView mLampList;

    /**
     * Both flags are set to true by setLamps and read in onCreateView to show the matching warning
     * triangle.
     */
    private Boolean rightLampBroken = false;
    private Boolean leftLampBroken = false;
    /**
     * Truck model taken from the fragment arguments; it selects the picture in setTruckImage.
     */
    private String model;

    /**
     * Filled only by setLamps: one group per distinct group key, holding that group's broken lamps
     * in input order.
     */
    public static class LampGroup {
        private String mTitle;
        private String mKey;
        private List<Lamp> mLamps;

        public String getTitle() {
            return mTitle;
        }

        public String getKey() {
            return mKey;
        }

        public List<Lamp> getLamps() {
            return mLamps;
        }
    }

    /**
     * Filled by Gson in setLamps; which JSON names map to these fields depends on the Gson that
     * LongRangeGsonUtil creates.
     */
    public static class Lamp {
        private String mTitle, mName, mIcon;
        private String mGroup;
        private String mGroupTitle;
        private boolean mBroken;

        public String getTitle() {
            return mTitle;
        }

        public String getName() {
            return mName;
        }

        public String getIcon() {
            return mIcon;
        }

        public boolean isBroken() {
            return mBroken;
        }
    }

    public void setLamps(JsonArray ary) {
        List<Lamp> lamps;
        // The anonymous TypeToken subclass keeps the generic type List<Lamp>, so Gson knows which
        // element type to build.
        Type type = new TypeToken<List<Lamp>>() {}.getType();
        // Any parse error is logged and treated like a null result, which leaves an empty group
        // map, so the list shows no sections.
        try {
            lamps = LongRangeGsonUtil.getInstance().createGson().fromJson(ary, type);
        } catch (Exception e) {
            Log.e(TAG, "Error setting lamps", e);
            lamps = null;
        }
        if (lamps == null) {
            mLampGroups = new TreeMap<String, LampGroup>();
            return;
        }
        mLampGroups = new TreeMap<String, LampGroup>();
        for (Lamp lamp : lamps) {
            if(lamp.isBroken()) {
                if (lamp.isBroken()) {

                    // A broken lamp whose name contains "LEFT" sets the left flag, and any other
                    // broken lamp sets the right one; for example "REAR_LEFT" sets left and
                    // "BRAKE" sets right.
                    if (lamp.getName().contains("LEFT")) {
                        leftLampBroken = true;
                    } else {
                        rightLampBroken = true;
                    }
                }
                // Lamps with no group go into one "UNKNOWN" section, and a group takes its title
                // from the first lamp seen with that key.
                String key = lamp.mGroup == null? "UNKNOWN" : lamp.mGroup;
                LampGroup group = mLampGroups.get(key);
                if (group == null) {
                    group = new LampGroup();
                    group.mTitle = lamp.mGroupTitle; //we set the response title for this group (key) from the first repsonse.. others are discarded. Maybe we should concatenate or something
                    group.mKey = key;
                    group.mLamps = new ArrayList<Lamp>();
                    mLampGroups.put(key, group);
                }
                group.mLamps.add(lamp);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        model = getArguments().getString(DashboardFragment.TRUCK_MODEL);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // When the fragment is recreated from saved state, no view is returned.
        if (savedInstanceState != null) {
            return null;
        }

        // Returning the cached view avoids adding sections and the list header a second time.
        if (mView != null) {
            return mView;
        }

        // One section per group in key order, each backed by its own DashboardLampListAdapter.
        mSectionedListAdapter = new SectionedListAdapter(getActivity(), R.layout.view_list_section_header);
        for (LampGroup group: mLampGroups.values()) {
            DashboardLampListAdapter listAdapter = new DashboardLampListAdapter(getActivity(), group.getLamps());
            mSectionedListAdapter.addSection(group.getTitle(), listAdapter);
        }

        mView = inflater.inflate(R.layout.fragment_dashboard_lampstatus, container, false);
        mLampList = (ListView) mView.findViewById(R.id.lamp_list);
        mLampList.setAdapter(mSectionedListAdapter);

        // Inflated with the list as parent only to get layout params, not attached, and then added
        // as a header row.
        View view = inflater.inflate(R.layout.lamp_list_header, mLampList, false);
        mLampList.addHeaderView(view);

        View triangleLeft = mView.findViewById(R.id.warning_triangle_left);
        triangleLeft.setVisibility(leftLampBroken? View.VISIBLE : View.GONE);
        View triangleRight = mView.findViewById(R.id.warning_triangle_right);
        triangleRight.setVisibility(rightLampBroken? View.VISIBLE : View.GONE);

        ImageView imageView = (ImageView) mView.findViewById(R.id.truck_image);
        setTruckImage(model, imageView);

        return mView;
    }

    @Override
    public View getView() {
       return mView;
    }

    @Override
    public void onDestroyView() {
        // A view can have only one parent, so the cached view is removed from its old container
        // before it is reused.
        if (mView != null && mView.getParent() != null) {
            ((ViewGroup) mView.getParent()).removeView(mView);
        }
        super.onDestroyView();
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.brokenLightsTableTitle);
    }

    /**
     * Only the exact strings "FH16", "FM" and "FMX" pick their own drawables; any other model uses
     * lamp_fh.
     */
    private void setTruckImage(String model, ImageView view) {
        switch(model) {
            case "FH16":
                view.setImageResource(R.drawable.lamp_fh16);
                break;
            case "FM":
                view.setImageResource(R.drawable.lamp_fm);
                break;
            case "FMX":
                view.setImageResource(R.drawable.lamp_fmx);
                break;
            default:
                view.setImageResource(R.drawable.lamp_fh);
                break;
        }
    }

    @Override
    public Service.ServiceTypeGroup notificationServiceTypeGroup() {
        return Service.ServiceTypeGroup.DASHBOARD;
    }

    @Override
    protected void onPairingChanged(Pairing pairing) {

    }

    @Override
    protected void onPairingUpdated(Pairing pairing) {

    }
}
