/*
 * Acts as one container into which any service entity can be parsed, with one field per entity
 * type plus a truncated flag. Callers then pull out the entity they want by passing its class.
 */
package com.oblato.mytruck.longrangeservice.models;

/**
 * Super-set of all service entities, allowing generic parsing from JSON. It is not fully type-safe
 * (it can return an object of an unexpected type).
 */
public class Data {


  private boolean mTruncated;
  private Account mAccount;
  private Session mSession;
  private Pairing mPairing;
  private Pairings mPairings;
  private Unpairing mUnpairing;
  private ParkingClimateTimers mParkingClimateTimers;
  private ParkingClimateActivation mParkingClimateActivation;
  private SensorData mSensorData;
  private AlarmStatus mAlarmStatus;
  private AlarmSubscription mAlarmSubscription;
  private AlarmTriggerNotification mAlarmTriggerNotification;
  private AlarmTriggerNotifications mAlarmTriggerNotifications;
  private Notifications mNotifications;

  /**
   * Matching is by exact Class identity. A subclass or an unlisted class falls through to null,
   * and so does a listed type whose field is empty, so the result alone can't tell these cases
   * apart. For example, passing Session.class returns mSession, which is null if no session was
   * set.
   */
  @SuppressWarnings("unchecked")
  public <T> T getObjectWithExpectedType(Class<T> expectedObjectType) {
    if (expectedObjectType == Account.class) {
      return (T)mAccount;
    }
    if (expectedObjectType == Session.class) {
      return (T)mSession;
    }
    if (expectedObjectType == Pairing.class) {
      return (T)mPairing;
    }
    if (expectedObjectType == Pairings.class) {
      return (T)mPairings;
    }
    if (expectedObjectType == Unpairing.class) {
      return (T)mUnpairing;
    }
    if (expectedObjectType == ParkingClimateTimers.class) {
      return (T)mParkingClimateTimers;
    }
    if (expectedObjectType == ParkingClimateActivation.class) {
      return (T)mParkingClimateActivation;
    }
    if (expectedObjectType == SensorData.class) {
      return (T)mSensorData;
    }
    if (expectedObjectType == AlarmStatus.class) {
      return (T) mAlarmStatus;
    }
    if (expectedObjectType == AlarmSubscription.class) {
      return (T) mAlarmSubscription;
    }
    if (expectedObjectType == AlarmTriggerNotification.class) {
      return (T) mAlarmTriggerNotification;
    }
    if (expectedObjectType == AlarmTriggerNotifications.class) {
      return (T) mAlarmTriggerNotifications;
    }
    if (expectedObjectType == Notifications.class) {
      return (T)mNotifications;
    }
    return null;
  }

  /**
   * False unless the flag was set, since a boolean field defaults to false.
   */
  public boolean isTruncated() {
    return mTruncated;
  }
}
