/*
 * Carries the enabled flag of an alarm subscription for one VIN, plus created and updated dates
 * that the getters return as epoch milliseconds, or null when absent.
 */
package com.oblato.mytruck.longrangeservice.models;

import java.util.Date;

/**
 * Data model for enable/disable alarm subscription.
 */
public class AlarmSubscription {
  private boolean mEnabled;
  private String mVin;
  private Date mCreatedDate;
  private Date mUpdatedDate;

  public AlarmSubscription() {}

  /**
   * Leaves both dates null, so their getters return null.
   */
  public AlarmSubscription(String vin, boolean enabled) {
    mVin = vin;
    mEnabled = enabled;
  }

  public Long getCreatedTime() {
    return mCreatedDate == null ? null : mCreatedDate.getTime();
  }

  public Long getUpdatedTime() {
    return mUpdatedDate == null ? null : mUpdatedDate.getTime();
  }

  public String getVin() {
    return mVin;
  }

  public boolean isEnabled() {
    return mEnabled;
  }
}
