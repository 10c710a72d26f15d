/*
 * Carries a parking climate on or off state for one vehicle, with its communication state and an
 * optional update time.
 */
package com.oblato.mytruck.longrangeservice.models;

import java.util.Date;

public class ParkingClimateActivation {

    public enum State {
        ON,
        OFF
    }

    @SuppressWarnings("unused")
    private String mVin;

    private Date mUpdatedDate;

    @SuppressWarnings("unused")
    private State mState;

    @SuppressWarnings("unused")
    private CommState mCommState;

    public ParkingClimateActivation() {
    }

    public ParkingClimateActivation(String vin, State state) {
        mVin = vin;
        mState = state;
    }

    /**
     * Copies the given communication state into a new CommState through CommState.copy, so this
     * object does not share the caller's instance.
     */
    public ParkingClimateActivation(String vin, State state, CommState commState, long updatedTime) {
        mVin = vin;
        mState = state;
        mCommState = new CommState();
        mCommState.copy(commState);
        mUpdatedDate = new Date(updatedTime);
    }

    /**
     * Creates and keeps an empty CommState on first access, so callers never get null and later
     * calls return the same instance.
     */
    public CommState getCommState() {
        if (mCommState == null) {
            mCommState = new CommState();
        }
        return mCommState;
    }

    public State getState() {
        return mState;
    }

    public Long getUpdatedTime() {
        return mUpdatedDate == null ? null : mUpdatedDate.getTime();
    }

    public String getVin() {
        return mVin;
    }

}
