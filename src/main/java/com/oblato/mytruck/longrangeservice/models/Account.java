/*
 * Holds an account's name, its uak value and its creation and update dates, returning the dates as
 * epoch milliseconds, or null when unset.
 */
package com.oblato.mytruck.longrangeservice.models;

import java.util.Date;

public class Account {
  private String mName;
  private String mUak;
  private Date mCreatedDate;
  private Date mUpdatedDate;

  public String getName() {
    return mName;
  }

  public void setName(String name) {
    mName = name;
  }

  public String getUak() {
    return mUak;
  }

  public Long getCreatedTime() {
    return mCreatedDate == null ? null : mCreatedDate.getTime();
  }

  public Long getUpdatedTime() {
    return mUpdatedDate == null ? null : mUpdatedDate.getTime();
  }
}
