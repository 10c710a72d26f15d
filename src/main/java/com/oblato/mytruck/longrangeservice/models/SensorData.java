/*
 * Holds a snapshot of sensor readings: a comm state, a count and a list of sensors, each with text
 * metadata, optional min/max bounds, a gauge and a list of time/value pairs. Two Gson
 * deserializers handle the variable parts of the JSON. ValuePairDeserializer turns a two-element
 * array into a ValuePair. GaugeDeserializer reads a gauge's "type" text, picks the concrete Gauge
 * subclass through Gauge.Type and lets Gson fill that subclass. Sensor then derives normalized
 * min, max and span values, falling back to 0 and 1 when bounds are absent.
 */
package com.oblato.mytruck.longrangeservice.models;

import android.graphics.Color;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.annotations.Expose;

import java.util.List;
import java.util.Locale;

public class SensorData {

    public SensorData() {
    }

    @Expose(deserialize = true, serialize = false)
    private CommState mCommState;

    /**
     * Stored independently and not computed from mItems here, so nothing in this class ties it to
     * the list's size.
     */
    private int mCount;

    private List<Sensor> mItems;

    public CommState getCommState() {
        return mCommState;
    }

    public int getCount() {
        return mCount;
    }

    public List<Sensor> getItems() {
        return mItems;
    }

    @Override
    public String toString() {
        // Joins the default Object text (class name and hash) with the comm state and item list,
        // with no separators between them.
        return super.toString() + mCommState + mItems;
    }

    /**
     * Used by NumericGauge; BarGauge declares its own Warn with the same constants, so the two
     * enum types are not interchangeable.
     */
    public enum Warn {
        HIGH, LOW
    }

    /**
     * Expects a JSON array of the form [seconds, value] and returns null instead of throwing when
     * the shape is wrong.
     */
    public static class ValuePairDeserializer implements JsonDeserializer<ValuePair> {
        private static final String TAG = ValuePairDeserializer.class.getName();

        @Override
        public ValuePair deserialize(JsonElement json, java.lang.reflect.Type typeOfT, JsonDeserializationContext
                context) throws JsonParseException {
            // Anything other than an array, such as an object or a bare number, yields a null
            // pair.
            if (!json.isJsonArray()) {
                return null;
            }

            final JsonArray valuePairArray = (JsonArray) json;
            // Arrays that are too short or too long, e.g. [90] or [90, 1, 2], are rejected whole,
            // so no partial pair is produced.
            if (valuePairArray.size() != 2) {
                Log.e(TAG, "Incorrect value array size, expected 2, got " + valuePairArray.size
                        ());
                return null;
            }

            final ValuePair valuePair = new ValuePair();
            final JsonElement timeElement = valuePairArray.get(0);
            // The time is optional: a non-numeric or negative time leaves mTime null while the
            // value is still parsed.
            if (timeElement.isJsonPrimitive()) {
                final JsonPrimitive timePrimitive = timeElement.getAsJsonPrimitive();
                if (timePrimitive.isNumber()) {
                    long seconds = timePrimitive.getAsLong();
                    if (seconds >= 0) {
                        // Seconds become milliseconds, e.g. 90 becomes 90000.
                        long millis = seconds * 1000;
                        valuePair.mTime = millis;
                    }
                }
            }

            final JsonElement valueElement = valuePairArray.get(1);
            // At most one of the three value fields is set; a boolean or JSON null in second place
            // sets none, and the pair is still returned after logging.
            if (valueElement.isJsonPrimitive()) {
                final JsonPrimitive valuePrimitive = (JsonPrimitive) valuePairArray.get(1);
                if (valuePrimitive.isNumber()) {
                    valuePair.mNumberValue = context.deserialize(valuePrimitive, Number.class);
                } else if (valuePrimitive.isString()) {
                    valuePair.mStringValue = context.deserialize(valuePrimitive, String.class);
                } else {
                    Log.e(TAG, "Second value was not a Number or String");
                }
            } else if (valueElement.isJsonObject()) {
                // The object is kept as a raw JSON tree, not mapped to a type, so callers read its
                // members themselves.
                valuePair.mObjectValue = (JsonObject) valueElement;
            } else {
                Log.e(TAG, "Second sensor value was not a json primitive or json object");
            }

            return valuePair;
        }

    }

    /**
     * mTime holds milliseconds converted from the JSON seconds; of the three value fields, at most
     * one is filled by ValuePairDeserializer.
     */
    public static class ValuePair {
        private Long mTime;
        private Number mNumberValue;
        private String mStringValue;
        private JsonObject mObjectValue;

        public Long getTime() {
            return mTime;
        }

        public String getStringValue() {
            return mStringValue;
        }

        public Number getNumberValue() {
            return mNumberValue;
        }

        public JsonObject getObjectValue() {
            return mObjectValue;
        }

        /**
         * A convenient string representation of the value pair object.
         */
        public String getStringRepresentation() {
            String value = getStringValue();
            if (value == null) {
                if (getNumberValue() != null) {
                    value = getNumberValue().toString();
                }
            }

            if (value == null) {
                if (getObjectValue() != null) {
                    value = getObjectValue().toString();
                }
            }

            return value;
        }

    }

    public static class Sensor {
        private String mName;
        private String mTitle;
        private String mUnit;
        private String mIcon;
        private Gauge mGauge;
        private String mUrl;
        private Double mMaxValue;
        private Double mMinValue;
        private List<ValuePair> mValues;

        public Sensor() {
        }

        public Gauge getGauge() {
            return mGauge;
        }

        public void setGauge(Gauge gauge) {
            mGauge = gauge;
        }

        public String getIcon() {
            return mIcon;
        }

        public Double getMaxValue() {
            return mMaxValue;
        }

        public Double getMinValue() {
            return mMinValue;
        }

        public float getNormalizedMaxValue() {
            // Compares as floats, so equal max and min fall back to 1, keeping the span non-zero
            // for e.g. min 0, max 0.
            return getMaxValue() != null && getMaxValue().floatValue() != getNormalizedMinValue()
                    ? getMaxValue().floatValue() : 1;
        }

        public float getNormalizedMinValue() {
            // A missing minimum counts as 0.
            return (getMinValue() != null) ? getMinValue().floatValue() : 0;
        }

        /**
         * With no bounds this gives 1 - 0 = 1; with min 20 and max 80 it gives 60.
         */
        public float getNormalizedSpan() {
            return getNormalizedMaxValue() - getNormalizedMinValue();
        }

        public String getName() {
            return mName;
        }

        public String getTitle() {
            return mTitle;
        }

        public String getUnit() {
            return mUnit;
        }

        public String getUrl() {
            return mUrl;
        }

        /**
         * Treats the first list element as the latest one; a null or empty list gives null.
         */
        public ValuePair getLatestValuePair() {
            if (mValues != null && mValues.size() != 0) {
                return mValues.get(0);
            }

            return null;
        }

        public List<ValuePair> getValues() {
            return mValues;
        }

        /**
         * Only the number value is shown, so a reading that holds a string or an object prints as
         * null.
         */
        @Override
        public String toString() {
            // With no values the value is shown as null.
            return "[Sensor name:" + getName() + " gauge:" + getGauge() + ", value:"
                    + (getLatestValuePair() == null ? null : getLatestValuePair().getNumberValue()) + "]";
        }

    }

    public static class GaugeDeserializer implements JsonDeserializer<Gauge> {
        private static final String TAG = GaugeDeserializer.class.getName();

        @Override
        public Gauge deserialize(JsonElement json, java.lang.reflect.Type unused, JsonDeserializationContext context)
                throws JsonParseException {
            Gauge.Type gaugeType;
            String gaugeTypeRaw = null;

            try {
                // Upper-casing with Locale.US maps e.g. "bar" to BAR regardless of the device
                // locale, matching the enum constant names.
                gaugeTypeRaw = json.getAsJsonObject().get("type").getAsString().toUpperCase
                        (Locale.US);
                // valueOf throws IllegalArgumentException for a name with no matching constant,
                // e.g. "DIAL", which is caught below.
                gaugeType = Gauge.Type.valueOf(gaugeTypeRaw);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "Unknown gauge type: " + gaugeTypeRaw, e);
                return null;
            } catch (NullPointerException e) {
                Log.e(TAG, "Missing gauge type", e);
                return null;
            }

            // Delegates to Gson with the concrete class from Gauge.Type, e.g. BAR gives BarGauge,
            // so the subclass's own fields are filled.
            Gauge gauge = context.deserialize(json, gaugeType.getGaugeType());
            // The type is set afterwards from the parsed constant, so it holds the upper-cased
            // value whatever the raw "type" text was.
            gauge.setType(gaugeType);
            return gauge;
        }
    }

    /**
     * Base class for specific gauges (i.e. Gauge types BAR, ENUM, NUMERIC and STRUCT). All gauges have
     * a type.
     */
    public static abstract class Gauge {
        private Type mType;

        public Type getType() {
            return mType;
        }

        public void setType(Type type) {
            mType = type;
        }

        @Override
        public String toString() {
            return "[Gauge type:" + getType() + "]";
        }

        /**
         * Each constant names the concrete class that GaugeDeserializer builds, so a new gauge
         * kind needs a constant here with its class.
         */
        public enum Type {
            BAR(BarGauge.class), NUMERIC(NumericGauge.class), ENUM(EnumerationGauge.class),
            STRUCT(StructGauge.class);

            private Class mType;

            Type(Class type) {
                mType = type;
            }

            public Class getGaugeType() {
                return mType;
            }
        }
    }

    public static class BarGauge extends Gauge {
        public enum Warn {
            HIGH, LOW
        }

        private String mHighColor;
        private String mLowColor;
        private Double mLow;
        private Double mHigh;
        private Integer mResolution;
        private Warn mWarn;

        public Double getHigh() {
            return mHigh;
        }

        public Double getLow() {
            return mLow;
        }

        /**
         * Parsed again on every call with Color.parseColor, which throws IllegalArgumentException
         * for unrecognized color text; null when no color is stored.
         */
        public Integer getHighColor() {
            return mHighColor != null ? Color.parseColor(mHighColor) : null;
        }

        public Integer getLowColor() {
            return mLowColor != null ? Color.parseColor(mLowColor) : null;
        }

        public Integer getResolution() {
            return mResolution;
        }

        public Warn getWarn() {
            return mWarn;
        }

    }

    public static class NumericGauge extends Gauge {
        private String mHighColor;
        private String mLowColor;
        private Double mLow;
        private Double mHigh;
        /**
         * Uses the outer SensorData.Warn, unlike BarGauge, which has its own Warn.
         */
        private Warn mWarn;

        public Double getHigh() {
            return mHigh;
        }

        public Double getLow() {
            return mLow;
        }

        public Warn getWarn() {
            return mWarn;
        }

        /**
         * Converted the same way as in BarGauge: parsed on each call, null when absent.
         */
        public Integer getHighColor() {
            return mHighColor != null ? Color.parseColor(mHighColor) : null;
        }

        public Integer getLowColor() {
            return mLowColor != null ? Color.parseColor(mLowColor) : null;
        }

    }

    /**
     * One entry of an enumeration gauge, with a title, an icon and a warn flag; the flag is false
     * unless it is set.
     */
    public static class EnumerationGaugeType {
        private String mTitle;
        private String mIcon;
        private boolean mWarn;

        public EnumerationGaugeType() {
            mTitle = null;
            mIcon = null;
        }

        public String getIcon() {
            return mIcon;
        }

        public void setIcon(String icon) {
            mIcon = icon;
        }

        public String getTitle() {
            return mTitle;
        }

        public void setTitle(String title) {
            mTitle = title;
        }

        public boolean isWarn() {
            return mWarn;
        }

        public void setWarn(boolean warn) {
            mWarn = warn;
        }

    }

    public static class EnumerationGauge extends Gauge {

        /**
         * Gson keeps the entries in their JSON order.
         */
        private List<EnumerationGaugeType> mEnum;

        public List<EnumerationGaugeType> getEnum() {
            return mEnum;
        }

    }

    public static class StructGauge extends Gauge {
        /**
         * A known format name that getFormat can be compared against.
         */
        public static final String LAMP_CHECK_INDICATORS_V1 =
                "lamp_check_indicators_v1";

        private String mFormat;

        public String getFormat() {
            return mFormat;
        }

        @Override
        public String toString() {
            return "[Gauge type:" + getType() + " format:" + getFormat() + "]";
        }

    }

}
