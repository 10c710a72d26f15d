/*
 * Adapts a list of sensors into dashboard rows, keeping its own mSensors list rather than
 * ArrayAdapter's storage. setSensors drops every sensor that CellType maps to UNKNOWN and then
 * notifies the list. getItemViewType uses the CellType index, so recycled views are only handed
 * back to the branch that built them. getView inflates a shared base layout plus a layout for the
 * row type, fills in the title, and then sets the icon and hides the warning triangle. isEnabled
 * makes lamp-check rows clickable only when some lamps are broken, and other rows only when the
 * sensor has a URL.
 */
package com.oblato.mytruck;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.oblato.mytruck.customViews.DashboardBarView;
import com.oblato.mytruck.longrangeservice.models.SensorData.EnumerationGauge;
import com.oblato.mytruck.longrangeservice.models.SensorData.EnumerationGaugeType;
import com.oblato.mytruck.longrangeservice.models.SensorData.NumericGauge;
import com.oblato.mytruck.longrangeservice.models.SensorData.Sensor;
import com.oblato.mytruck.longrangeservice.models.SensorData.StructGauge;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * Adapter used to show all sensors as rows in the Dashboard
 */
public class DashboardListAdapter extends ArrayAdapter<Sensor> {

    /**
     * Row kinds, each with the index used as its list view type; UNKNOWN's -1 matches
     * AdapterView.ITEM_VIEW_TYPE_IGNORE, and setSensors keeps such sensors out of the list.
     */
    public enum CellType {

        UNKNOWN(-1),
        HEADER(0),
        BAR(1),
        TEXT(2),
        LAMP_CHECK(3);

        private final int mIndex;

        CellType(int index) {
            mIndex = index;
        }

        /**
         * ENUM and NUMERIC gauges become TEXT rows and BAR gauges become BAR rows, while a STRUCT
         * gauge becomes LAMP_CHECK only when its format is exactly "lamp_check_indicators_v1"; any
         * other format falls through to UNKNOWN, and HEADER is never returned.
         */
        public static CellType cellTypeForSensor(Sensor sensor) {
            // in case if te api would deviate from our documented api, guard against null
            // Also, generally we don't know how to interpret sensor data in any other form than defined, so we'll ignore it
            if (sensor == null || sensor.getGauge() == null || sensor.getGauge().getType() == null || sensor.getLatestValuePair() == null) {
                return UNKNOWN;
            }
            // get more specific info from API on how to display
            switch (sensor.getGauge().getType()) {
                case ENUM:
                case NUMERIC:
                    return TEXT;
                case STRUCT:
                    StructGauge structGauge = (StructGauge) sensor.getGauge();
                    String format = structGauge.getFormat();
                    if (format == null) {
                        return UNKNOWN;
                    }
                    if ("lamp_check_indicators_v1".equals(format)) {
                        return LAMP_CHECK;
                    }
                    break;
                case BAR:
                    return BAR;
            }
            return UNKNOWN;
        }

        public int getIndex() {
            return this.mIndex;
        }
    }

    private static final String TAG = DashboardListAdapter.class.getName();
    /**
     * Null until setSensors runs; after that it holds only displayable sensors.
     */
    private List<Sensor> mSensors;
    private DateFormat mDateFormat;

    /**
     * Passes -1 as the resource id because getView inflates its own layouts.
     */
    public DashboardListAdapter(Context context) {
        super(context, -1);
    }

    /**
     * Rows can be disabled one by one through isEnabled.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // For a lamp row the latest value must be an object with a primitive "broken" count; for
        // example {"broken": 2} enables the row, while {"broken": 0} or a missing field disables
        // it.
        Sensor sensor = getItem(position);
        if (CellType.cellTypeForSensor(sensor) == CellType.LAMP_CHECK) {
            // enabled only if broken lights
            if (sensor.getLatestValuePair() == null ||
                    sensor.getLatestValuePair().getObjectValue() == null) {
                return false;
            }

            JsonObject jsonObject = sensor.getLatestValuePair().getObjectValue();
            JsonElement jsonElement = jsonObject.get("broken");
            if (jsonElement == null || !jsonElement.isJsonPrimitive()) {
                return false;
            }

            int brokenLightsCount = jsonElement.getAsInt();
            return brokenLightsCount > 0;
        } else {
            // Any other row is clickable only when its sensor carries a URL.
            return sensor.getUrl() != null;
        }
    }

    @Override
    public int getCount() {
        // Before setSensors runs there are no rows.
        return mSensors == null ? 0 : getSensors().size();
    }

    @Override
    public Sensor getItem(int position) {
        // A negative position yields null, which cellTypeForSensor maps to UNKNOWN.
        if (position < 0) {
            return null;
        }

        return mSensors.isEmpty() ? null : mSensors.get(position);
    }

    @Override
    public int getItemViewType(int position) {
        Sensor sensor = getItem(position);
        return CellType.cellTypeForSensor(sensor).getIndex();
    }

    @Override
    public int getViewTypeCount() {
        // Five constants; the valid indexes are 0 to 3, and UNKNOWN's -1 is outside that range.
        return CellType.values().length;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // iconUrl starts as the sensor's own icon, and an ENUM row may replace it with the icon of
        // the chosen value.
        Sensor sensor = getItem(position);
        String title = null, iconUrl;
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        View viewToReturn = convertView;
        iconUrl = sensor.getIcon();
        switch (CellType.cellTypeForSensor(sensor)) {

            // A recycled convertView has the same view type, so it already holds the bar content
            // and is only refilled.
            case BAR:
                // Bar
                if (viewToReturn == null) {
                    viewToReturn = layoutInflater.inflate(R.layout.view_dashboard_list_item_base, null);
                    ViewGroup barContentContainer = (ViewGroup) viewToReturn.findViewById(R.id.content_view);
                    layoutInflater.inflate(R.layout.view_dashboard_list_item_bar, barContentContainer);
                }

                DashboardBarView barView = (DashboardBarView) viewToReturn.findViewById(R.id.bar_view);
                barView.configureWithSensor(sensor);
                title = sensor.getTitle();
                barView.isWarn();

                // The title view is looked up inside the bar view, so it must belong to the bar
                // layout.
                TextView barTitle = (TextView) barView.findViewById(R.id.title);
                barTitle.setText(title);
                break;

            case LAMP_CHECK:
                // Inflated before the data checks, so a row with bad data still has a view.
                if (viewToReturn == null) {
                    viewToReturn = layoutInflater.inflate(R.layout.view_dashboard_list_item_base, null);
                    ViewGroup textContentContainer = (ViewGroup) viewToReturn.findViewById(R.id.content_view);
                    layoutInflater.inflate(R.layout.view_dashboard_list_item_text_lamp, textContentContainer);
                }
                if (sensor.getLatestValuePair() == null || sensor.getLatestValuePair().getObjectValue() == null) {
                    Log.e(TAG, "Didn't get valid json object for lamp type" + sensor.getLatestValuePair());
                    break;
                }
                JsonObject jsonObject = sensor.getLatestValuePair().getObjectValue();
                JsonElement jsonElement = jsonObject.get("broken");
                if (jsonElement == null || !jsonElement.isJsonPrimitive()) {
                    Log.e(TAG, "Expected lamps broken to be a number" + jsonObject);
                    break;
                }
                final String unknown = getContext().getResources().getString(R.string.unknown);
                final int brokenLamps = jsonElement.getAsInt();
                // A count of zero or less shows the tested-OK text; a count such as 3 shows the
                // broken-lights title.
                if (brokenLamps <= 0) {
                    title = getContext().getResources().getString(R.string.testedLightsOk);
                } else {
                    title = getContext().getResources().getString(R.string.brokenLightsSensorTitle);
                }

                TextView subTitleTextView = (TextView) viewToReturn.findViewById(R.id.sub_title);
                // The subtitle follows the same rule as isEnabled, so it is visible only when at
                // least one lamp is broken.
                final boolean isEnabled = isEnabled(position);
                if (isEnabled) {
                    subTitleTextView.setVisibility(View.VISIBLE);
                } else {
                    subTitleTextView.setVisibility(View.GONE);
                }

                TextView titleView = (TextView) viewToReturn.findViewById(R.id.title);
                titleView.setText(title);
                break;

            // Here the title is worked out before the layout is inflated, unlike the other
            // branches.
            case TEXT:
                // Text
                String representation;
                switch (sensor.getGauge().getType()) {

                    case ENUM:
                        EnumerationGauge gauge = (EnumerationGauge) sensor.getGauge();
                        // The number is an index into the gauge's value list; with three values, 2
                        // picks the third entry's title and icon, and 3 gives "Unknown".
                        Number idx = sensor.getLatestValuePair().getNumberValue();
                        if (idx == null) {
                            Log.e(TAG, "Didnt get valid index number for enum type");
                            title = "Unknown";
                            break;
                        }
                        int intIndex = idx.intValue();
                        if (intIndex >= gauge.getEnum().size()) {
                            Log.e(TAG, "Sensor data enumeration index out of bounds");
                            title = "Unknown";
                            break;
                        }
                        EnumerationGaugeType enumerationGaugeType = gauge.getEnum().get(intIndex);
                        title = enumerationGaugeType.getTitle();
                        iconUrl = enumerationGaugeType.getIcon();
                        enumerationGaugeType.isWarn();
                        break;

                    case NUMERIC:
                        NumericGauge numericGauge = (NumericGauge) sensor.getGauge();

                        Number number = sensor.getLatestValuePair().getNumberValue();
                        if (number == null) {
                            Log.e(TAG, "Didn't get valid number for numeric type");
                            title = "Unknown";
                            break;
                        }

                        if (numericGauge.getWarn() != null) {
                            switch (numericGauge.getWarn()) {
                                case HIGH:
                                    if (numericGauge.getHigh() == null) {
                                        Log.e(TAG, "Sensor data format error, told to warn for high limit, but no high limit specified");
                                    } else {
                                        if (number.doubleValue() >= numericGauge.getHigh() && numericGauge.getHighColor() != null) {
                                        }
                                    }
                                    break;

                                case LOW:
                                    if (numericGauge.getLow() == null) {
                                        Log.e(TAG, "Sensor data format error, told to warn for low limit, but no low limit specified");
                                    } else {
                                        if (number.doubleValue() <= numericGauge.getLow() && numericGauge.getLowColor() != null) {
                                        }
                                    }
                                    break;
                            }
                        }

                        representation = sensor.getLatestValuePair().getStringRepresentation();
                        // This gives, for example, "85 km/h" from the representation "85" and the
                        // unit "km/h"; without a unit, only the representation.
                        title = sensor.getUnit() == null ? String.valueOf(representation) : representation + " " + sensor.getUnit();
                        break;

                    // cellTypeForSensor sends only ENUM and NUMERIC gauges here, so these cases
                    // just fall back to the raw string representation.
                    case BAR:
                    case STRUCT:
                    default:
                        // for now, just print the included string representation
                        title = sensor.getLatestValuePair().getStringRepresentation();
                        break;
                }


                // The text layout is inflated only when no recycled view was passed in.
                if (viewToReturn == null) {
                    viewToReturn = layoutInflater.inflate(R.layout.view_dashboard_list_item_base, null);
                    ViewGroup textContentContainer = (ViewGroup) viewToReturn.findViewById(R.id.content_view);
                    layoutInflater.inflate(R.layout.view_dashboard_list_item_text, textContentContainer);
                }

                TextView textTitleTextView = (TextView) viewToReturn.findViewById(R.id.title);
                textTitleTextView.setText(title);
                break;

            case HEADER:
            case UNKNOWN:
            default:
                Log.e(TAG, "Asked to getView for unexpected cell type, should never happen");
                break;
        }

        // This runs for every row type: without a URL the icon is made INVISIBLE and keeps its
        // space, otherwise UrlImageViewHelper loads it from the URL.
        ImageView iconView = (ImageView) viewToReturn.findViewById(R.id.list_item_icon);
        // set icon
        if (iconUrl == null) {
            iconView.setVisibility(View.INVISIBLE);
        } else {
            iconView.setVisibility(View.VISIBLE);
            UrlImageViewHelper.setUrlDrawable(iconView, iconUrl);
        }
        // The warning triangle is hidden on every row.
        ImageView warningTriangle = (ImageView) viewToReturn.findViewById(R.id.warning_triangle);
        warningTriangle.setVisibility(View.GONE);

        return viewToReturn;
    }


    public List<Sensor> getSensors() {
        return mSensors;
    }

    /**
     * Builds a new list each time and skips UNKNOWN sensors, so a null argument leaves an empty
     * list, and notifyDataSetChanged makes the list redraw.
     */
    public void setSensors(List<Sensor> sensors) {
        List<Sensor> sensorList = new ArrayList<Sensor>();
        if (sensors != null) {
            for (Sensor sensor : sensors) {
                if (CellType.cellTypeForSensor(sensor) == CellType.UNKNOWN) {
                    Log.v(TAG, "Don't know how to display sensor: " + sensor + " so hiding it");
                } else {
                    sensorList.add(sensor);
                }
            }
        }
        mSensors = sensorList;
        notifyDataSetChanged();
    }

    /**
     * Created on first use with a medium date and a short time in the default time zone, then
     * cached in mDateFormat.
     */
    private DateFormat getDateFormatter() {
        if (mDateFormat == null) {
            mDateFormat = SimpleDateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
            mDateFormat.setTimeZone(TimeZone.getDefault());
        }

        return mDateFormat;
    }

}
