/*
 * Supplies one shared Gson setup for the service's JSON. Field names lose their first character.
 * Dates use a UTC millisecond timestamp pattern or epoch milliseconds. The two sensor data types
 * get their own deserializers. The singleton holds one GsonBuilder, set up once in the private
 * constructor. createGson, toJson and fromJson each build a fresh Gson from it, so the registered
 * adapter instances are shared by every Gson and every thread. The safe variants log any failure
 * and return null instead of throwing.
 */
package com.oblato.mytruck.longrangeservice;

import android.util.Log;

import com.google.gson.FieldNamingStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.JsonSyntaxException;
import com.oblato.mytruck.longrangeservice.models.SensorData;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class LongRangeGsonUtil {

    private static final String TAG = LongRangeGsonUtil.class.getName();

    /**
     * Configured only in the constructor; afterwards it is only read to build Gson instances.
     */
    private final GsonBuilder mGsonBuilder;

    private static final LongRangeGsonUtil instance = new LongRangeGsonUtil();

    public static LongRangeGsonUtil getInstance() {
        return instance;
    }

    private LongRangeGsonUtil() {
        mGsonBuilder = new GsonBuilder();

        mGsonBuilder.setFieldNamingStrategy(new LongRangeFieldNamingStrategy());

        mGsonBuilder.registerTypeAdapter(Date.class, new DateTypeAdapter());
        mGsonBuilder.registerTypeAdapter(SensorData.Gauge.class, new SensorData.GaugeDeserializer());
        mGsonBuilder.registerTypeAdapter(SensorData.ValuePair.class, new SensorData.ValuePairDeserializer());
    }

    public Gson createGson() {
        return mGsonBuilder.create();
    }

    public String toJson(Object object) {
        return mGsonBuilder.create().toJson(object);
    }

    public <T> T fromJson(String json, Type type) throws JsonSyntaxException {
        return mGsonBuilder.create().fromJson(json, type);
    }

    /**
     * Maps a Java field to its JSON key by dropping the first character and lowercasing the
     * second. So mCode becomes code, mLastNotificationId becomes lastNotificationId, and a
     * two-character name such as mA becomes a.
     */
    public static class LongRangeFieldNamingStrategy implements FieldNamingStrategy {
        @Override
        public String translateName(Field f) {
            String fieldName = f.getName();
            char firstCharLc = Character.toLowerCase(fieldName.charAt(1));

            return firstCharLc + (fieldName.length() <= 2 ? "" : fieldName.substring(2));
        }
    }

    /**
     * Catches parser errors and returns null in this case.
     */
    public static <T> T safeFromJson(String json, Class<T> classOfT) {
        if (json == null) {
            return null;
        }

        // Any exception is logged and turned into null, including a syntax error or a
        // JsonParseException from an adapter. A caller therefore cannot tell bad input from JSON
        // that decodes to null.
        try {
            return getInstance().createGson().fromJson(json, classOfT);
        } catch (Exception e) {
            Log.w(TAG, "safeFromJson cought exception", e);
            return null;
        }
    }

    /**
     * Catches parser errors and returns null in this case.
     */
    public static <T> String safeToJson(T src) {
        if (src == null) {
            return null;
        }

        // Mirrors safeFromJson: null in gives null out, and serialization failures are logged and
        // reported as null.
        try {
            return getInstance().createGson().toJson(src);
        } catch (Exception e) {
            Log.w(TAG, "safeToJson cought exception", e);
            return null;
        }
    }

    /**
     * Shared by every Gson the builder creates, so serialize and deserialize are synchronized
     * around the one SimpleDateFormat, which is not thread-safe.
     */
    private static class DateTypeAdapter implements JsonSerializer<Date>, JsonDeserializer<Date> {

        private final DateFormat dateFormat;

        private DateTypeAdapter() {
            // Fixed to the US locale and UTC, so output always has milliseconds and a literal Z
            // regardless of device settings.
            dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        @Override
        public synchronized JsonElement serialize(Date date, Type type, JsonSerializationContext jsonSerializationContext) {
            return new JsonPrimitive(dateFormat.format(date));
        }

        @Override
        public synchronized Date deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) {
            // Tries the text pattern first; if that fails, the same string is read as epoch
            // milliseconds, so "1000" gives one second past the epoch. Text that is neither raises
            // JsonParseException.
            String sval = jsonElement.getAsString();
            try {
                return dateFormat.parse(jsonElement.getAsString());
            } catch (ParseException e) {
                // fall back to epoch milliseconds
            }
            try {
                long time = Long.parseLong(sval);
                return new Date(time);
            } catch (NumberFormatException e) {
                throw new JsonParseException(e);
            }
        }
    }

}
