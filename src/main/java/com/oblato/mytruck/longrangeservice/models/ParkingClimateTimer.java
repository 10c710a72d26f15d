/*
 * Stores parking climate timers in the parkingClimateTimers table, at most one per vehicle and
 * timer id, with a generated row id kept apart from the timer id. Hour, minute and temperature are
 * nullable Integers, read through getters that take a caller default. Recurrence is stored as a
 * string and parsed back to the Recurrence enum on read. The id-and-VIN constructor and
 * setDefaultValues apply the same defaults: disabled, ready at 08:00, 20 degrees, MONDAYS.
 */
package com.oblato.mytruck.longrangeservice.models;

import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;
import java.util.Locale;

@DatabaseTable(tableName = "parkingClimateTimers")
public class ParkingClimateTimer {

    public static final int LOW_TEMP = 14;
    public static final int HIGH_TEMP = 30;

    public static enum Recurrence {
        MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY, SATURDAY, SUNDAY,
        MONDAYS, TUESDAYS, WEDNESDAYS, THURSDAYS, FRIDAYS, SATURDAYS, SUNDAYS,
        DAILY, WEEKDAYS, WEEKENDS
    }

    /**
     * Generated by OrmLite. transient keeps it out of Java serialization and out of Gson's default
     * handling, and copy leaves it untouched, so a copy keeps its own row.
     */
    @DatabaseField(generatedId = true)
    private transient int id;

    /**
     * uniqueCombo on both VIN and timer id lets the same timer id appear for different vehicles,
     * but only once per vehicle.
     */
    @DatabaseField(uniqueCombo = true, canBeNull = false)
    private String mVin;

    @DatabaseField(uniqueCombo = true, canBeNull = false)
    private String mId;

    @DatabaseField
    private boolean mEnabled;

    @DatabaseField
    private Integer mReadyHour;

    @DatabaseField
    private Integer mReadyMinute;

    @DatabaseField
    private Integer mWantedTemp;

    /**
     * Kept as text, so stored values outside Recurrence are possible; getRecurrence returns null
     * for those.
     */
    @DatabaseField
    private String mRecurrence;

    @DatabaseField
    private Date mUpdatedDate;

    // Communication state, read from JSON but never written.
    @SuppressWarnings({
            "unused"
    })
    @Expose(serialize = false)
    private CommState mCommState;

    public ParkingClimateTimer() {
    }

    public ParkingClimateTimer(String id, String vin) {
        mId = id;
        mVin = vin;
        mEnabled = false;
        mReadyHour = 8;
        mReadyMinute = 0;
        mWantedTemp = 20;
        mRecurrence = Recurrence.MONDAYS.toString();
    }

    private ParkingClimateTimer(String id, String vin, boolean enabled, int readyHour,
            int readyMinute, int wantedTemp, String recurrence, Long updatedTime,
            CommState commState) {
        mId = id;
        mVin = vin;
        mEnabled = enabled;
        mReadyHour = readyHour;
        mReadyMinute = readyMinute;
        mWantedTemp = wantedTemp;
        mRecurrence = recurrence;
        mUpdatedDate = updatedTime == null ? null : new Date(updatedTime);
        mCommState = commState;
    }

    public static ParkingClimateTimer createTestObject(String id,
            String vin,
            boolean active,
            int hour,
            int minute,
            int wantedTemp,
            String recurrence,
            Long updatedTime,
            CommState commState) {
        return new ParkingClimateTimer(id,
                vin,
                active,
                hour,
                minute,
                wantedTemp,
                recurrence,
                updatedTime,
                commState);
    }

    /**
     * Copies every field except the generated row id. The date and communication state go into new
     * objects, so later changes to other do not show up here.
     */
    public void copy(ParkingClimateTimer other) {
        mId = other.mId;
        mVin = other.mVin;
        mEnabled = other.mEnabled;
        mReadyHour = other.mReadyHour;
        mReadyMinute = other.mReadyMinute;
        mWantedTemp = other.mWantedTemp;
        mRecurrence = other.mRecurrence;
        mUpdatedDate = other.mUpdatedDate == null ? null : new Date(other.mUpdatedDate.getTime());
        if (other.mCommState == null) {
            mCommState = null;
        } else {
            mCommState = new CommState();
            mCommState.copy(other.mCommState);
        }
    }

    /**
     * Returns a fresh empty CommState when none is set, without storing it. Changes to that
     * returned object are lost unless it is passed to setCommState.
     */
    public CommState getCommState() {
        return (mCommState == null) ? new CommState() : mCommState;
    }

    public void setCommState(CommState commState) {
        mCommState = commState;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public int getDatabaseId() {
        return id;
    }

    public void setDatabaseId(int id) {
        this.id = id;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    /**
     * The default is used only when the stored hour is null, for example a row saved without a
     * ready hour; the minute and temperature getters follow the same rule.
     */
    public int getReadyHour(int defaultHour) {
        return (mReadyHour != null) ? mReadyHour : defaultHour;
    }

    public void setReadyHour(int hour) {
        mReadyHour = hour;
    }

    public int getReadyMinute(int defaultMinute) {
        return (mReadyMinute != null) ? mReadyMinute : defaultMinute;
    }

    public void setReadyMinute(int minute) {
        mReadyMinute = minute;
    }

    /**
     * Upper-cases with Locale.US, so a stored "mondays" parses as MONDAYS whatever the device
     * locale. Null or unmatched text gives null instead of throwing.
     */
    public Recurrence getRecurrence() {
        if (mRecurrence == null) {
            return null;
        }

        try {
            return Recurrence.valueOf(mRecurrence.toUpperCase(Locale.US));
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    /**
     * Stores the constant name, the same text the defaults write through toString, since
     * Recurrence does not override toString.
     */
    public void setRecurrence(Recurrence recurrence) {
        mRecurrence = recurrence == null ? null : recurrence.name();
    }

    public Long getUpdatedTime() {
        return (mUpdatedDate == null) ? null : mUpdatedDate.getTime();
    }

    public void setUpdatedTime(Long timeMs) {
        if (timeMs == null) {
            mUpdatedDate = null;
        } else {
            mUpdatedDate = new Date(timeMs.longValue());
        }
    }

    public String getVin() {
        return mVin;
    }

    public int getWantedTemp(int defaultTemp) {
        return (mWantedTemp != null) ? mWantedTemp : defaultTemp;
    }

    public void setWantedTemp(int wantedTemp) {
        mWantedTemp = wantedTemp;
    }

    /**
     * Resets the same values as the two-argument constructor but leaves the ids, update time and
     * communication state unchanged.
     */
    public void setDefaultValues() {
        mEnabled = false;
        mReadyHour = 8;
        mReadyMinute = 0;
        mWantedTemp = 20;
        mRecurrence = Recurrence.MONDAYS.toString();
    }

}
