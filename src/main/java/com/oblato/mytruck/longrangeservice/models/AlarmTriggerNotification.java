/*
 * Represents one alarm-trigger event for a truck: its id, VIN, time, cause, affected doors and
 * alarm status string. It can pass between Android components as a Parcelable. writeToParcel
 * writes the fields through SafeParcelable helpers, and the private parcel constructor reads them
 * back in the same order.
 */
package com.oblato.mytruck.longrangeservice.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.oblato.mytruck.SafeParcelable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A notification about an alarm triggered on a truck.
 */
public class AlarmTriggerNotification implements Parcelable {
  private String mId;
  private String mVin;
  private Date mDate;
  private String mCause;
  private List<AlarmStatus.Door> mDoors;
  private String mAlarmStatus;

  public AlarmTriggerNotification() {
  }

  private AlarmTriggerNotification(Parcel src) {
    mId = SafeParcelable.readStringFromParcel(src);
    mVin = SafeParcelable.readStringFromParcel(src);
    mDate = SafeParcelable.readDateFromParcel(src);
    mCause = SafeParcelable.readStringFromParcel(src);
    // doors are not parcelled
    mDoors = new ArrayList<>();
    mAlarmStatus = SafeParcelable.readStringFromParcel(src);
  }

  /**
   * Sets the fields directly because the class has no setters, building an instance without JSON
   * or a parcel.
   */
  public static final AlarmTriggerNotification createTestObject(String id, String vin, Date date, String cause, List<AlarmStatus.Door> doors, String alarmStatus) {
    AlarmTriggerNotification notification = new AlarmTriggerNotification();
    notification.mId = id;
    notification.mVin = vin;
    notification.mDate = date;
    notification.mCause = cause;
    notification.mDoors = doors;
    notification.mAlarmStatus = alarmStatus;
    return notification;
  }

  public String getCause() {
    return mCause;
  }

  public String getAlarmStatus() {
    return mAlarmStatus;
  }

  /**
   * Epoch milliseconds of the trigger date, or null when no date was set.
   */
  public Long getTime() {
    return mDate == null ? null : mDate.getTime();
  }

  public List<AlarmStatus.Door> getDoors() {
    return mDoors;
  }

  public String getId() {
    return mId;
  }

  public String getVin() {
    return mVin;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Write order must mirror the reads in the parcel constructor; mDoors is skipped on both
    // sides, so mAlarmStatus comes right after mCause.
    SafeParcelable.writeStringToParcel(dest, mId);
    SafeParcelable.writeStringToParcel(dest, mVin);
    SafeParcelable.writeDateToParcel(dest, mDate);
    SafeParcelable.writeStringToParcel(dest, mCause);
    SafeParcelable.writeStringToParcel(dest, mAlarmStatus);
  }

  public static final Parcelable.Creator<AlarmTriggerNotification> CREATOR = new Parcelable.Creator<AlarmTriggerNotification>() {
    @Override
    public AlarmTriggerNotification createFromParcel(Parcel source) {
      return new AlarmTriggerNotification(source);
    }

    @Override
    public AlarmTriggerNotification[] newArray(int size) {
      return new AlarmTriggerNotification[size];
    }
  };
}
