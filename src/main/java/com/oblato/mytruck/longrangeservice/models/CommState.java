/*
 * Tracks communication progress behind a service model: a state, its reason, title, detail and
 * update time, with the time exposed as epoch milliseconds.
 */
package com.oblato.mytruck.longrangeservice.models;

import java.util.Date;

/**
 * Communication state of a Long Range Service model.
 */
public class CommState {
  public enum State {NONE, WORKING, FAILED, OK}

  private State mState;
  private String mStateReason;
  private String mStateTitle;
  private String mStateDetail;
  private Date mUpdatedDate;

  public CommState() {
  }

  public CommState(
    State state,
    String stateReason,
    String stateTitle,
    String stateDetail,
    Long updatedTime) {
    this.mState = state;
    this.mStateReason = stateReason;
    this.mStateTitle = stateTitle;
    this.mStateDetail = stateDetail;
    this.mUpdatedDate = updatedTime == null ? null : new Date(updatedTime);
  }

  /**
   * other must be non-null. The date is copied into a new Date, so later changes to other's date
   * object don't reach this one.
   */
  public void copy(CommState other) {
    mState = other.mState;
    mStateReason = other.mStateReason;
    mStateTitle = other.mStateTitle;
    mStateDetail = other.mStateDetail;
    mUpdatedDate = other.mUpdatedDate != null ? new Date(other.mUpdatedDate.getTime()) : null;
  }

  public State getState() {
    // An unset state reads as NONE, so callers never get null.
    return mState == null ? State.NONE : mState;
  }

  public void setState(State state) {
    mState = state;
  }

  public String getStateReason() {
    return mStateReason;
  }

  public String getStateTitle() {
    return mStateTitle;
  }

  public void setStateTitle(String title) {
    mStateTitle = title;
  }

  public String getStateDetail() {
    return mStateDetail;
  }

  public void setStateDetail(String detail) {
    mStateDetail = detail;
  }

  public Long getUpdatedTime() {
    return mUpdatedDate == null ? null : mUpdatedDate.getTime();
  }

  public void setUpdatedTime(Long time) {
    // Null clears the date; otherwise 1000 becomes a Date one second after the epoch.
    mUpdatedDate = (time == null ? null : new Date(time));
  }
}
