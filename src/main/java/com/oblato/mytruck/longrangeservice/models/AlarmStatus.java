/*
 * Models a truck's alarm state as the service reports it: an overall state string and title, a
 * doors summary with its title, per-door entries and the time of the last update. States are
 * stored as raw strings. The getters turn a missing alarm state into "unknown" and map a door's
 * state string onto an enum. Door can pass between Android components as a Parcelable, while
 * AlarmStatus itself has no parcel support.
 */
package com.oblato.mytruck.longrangeservice.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

import java.util.Date;
import java.util.List;

public class AlarmStatus {
  public static final String ALARM_STATE_OFF = "off";
  public static final String ALARM_STATE_ON = "on";
  public static final String ALARM_STATE_UNKNOWN = "unknown";
  public enum AlarmState {UNKNOWN, ON, OFF}

  public static final String DOOR_STATE_LOCKED = "bothlocked";

  /**
   * Marked for Gson to fill when reading JSON but skip when writing it, which takes effect only
   * where Gson is set to honour Expose annotations.
   */
  @Expose(serialize = false, deserialize = true)
  private CommState mCommState;
  private String mVin;
  private String mState;
  private String mDoorsState;
  private String mTitle;
  private String mDoorsTitle;
  private Date mUpdatedDate;
  private List<Door> mDoors;

  public AlarmStatus() {
  }

  private AlarmStatus(
    CommState commState,
    String vin,
    String state, 
    String doorsState, 
    String title, 
    String doorsTitle, 
    Date updatedDate, 
    List<Door> doors
  ) {
    mCommState = commState;
    mVin = vin;
    mState = state;
    mDoorsState = doorsState;
    mDoorsTitle = doorsTitle;
    mTitle = title;
    mUpdatedDate = updatedDate;
    mDoors = doors;
  }

  /**
   * Builds a fully populated instance without parsing, since the fields have no setters.
   */
  public static AlarmStatus createTestObject(
    CommState commState, 
    String vin,
    String state, 
    String doorsState, 
    String title, 
    String doorsTitle, 
    Date updatedDate, 
    List<Door> doors) {
    return new AlarmStatus(commState, vin, state, doorsState, title, doorsTitle, updatedDate, doors);
  }

  public CommState getCommState() { return mCommState; }

  public String getDoorsState() { return mDoorsState; }

  public String getDoorsTitle() { return mDoorsTitle; }

  public List<Door> getDoors() { return mDoors; }

  /**
   * A null state reads as ALARM_STATE_UNKNOWN, so callers get either that constant or the raw
   * value.
   */
  public String getState() { return mState == null ? ALARM_STATE_UNKNOWN : mState; }

  public String getTitle() { return mTitle; }

  public Long getUpdatedTime() {
    return mUpdatedDate == null ? null : mUpdatedDate.getTime();
  }

  public String getVin() { return mVin; }

  public static class Door implements Parcelable {
    public enum DoorState {UNKNOWN, LOCKED, UNLOCKED}

    private String mName;
    private String mTitle;
    private String mState;
    private Date mUpdatedDate;

    public Door() { }

    private Door(Parcel src) {
      mName = src.readString();
      mTitle = src.readString();
      mState = src.readString();
      mUpdatedDate = (Date) src.readSerializable();
    }

    /**
     * state must be non-null, because its enum name is stored as the raw string.
     */
    public static final Door createTestObject(String name, String title, DoorState state, Date updatedDate) {
      Door door = new Door();
      door.mName = name;
      door.mTitle = title;
      door.mState = state.name();
      door.mUpdatedDate = updatedDate;
      return door;
    }

    public String getName() {
      return mName;
    }

    public String getTitle() {
      return mTitle;
    }

    public DoorState getState() {
      // Upper-cases before lookup, so "locked" maps to LOCKED. A null state throws in toUpperCase,
      // and a name outside the enum such as "ajar" fails valueOf; both fall through to UNKNOWN.
      try {
        return DoorState.valueOf(mState.toUpperCase());
      } catch (Exception e) {
        return DoorState.UNKNOWN;
      }
    }

    public Long getUpdatedTime() {
      return mUpdatedDate == null ? null : mUpdatedDate.getTime();
    }

    @Override
    public int describeContents() {
      return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      // Write order must match the order Door(Parcel) reads the fields back: name, title, state,
      // then date.
      dest.writeString(mName);
      dest.writeString(mTitle);
      // A null state is written as "UNKNOWN", which getState maps back to DoorState.UNKNOWN after
      // unparcelling.
      dest.writeString(mState != null ? mState : DoorState.UNKNOWN.toString());
      // Written as a whole, so a missing updated date reads back as null.
      dest.writeSerializable(mUpdatedDate);
    }

    public static final Parcelable.Creator<Door> CREATOR = new Parcelable.Creator<Door>() {
      @Override
      public Door createFromParcel(Parcel source) {
        return new Door(source);
      }

      @Override
      public Door[] newArray(int size) {
        return new Door[size];
      }
    };
  }
}
