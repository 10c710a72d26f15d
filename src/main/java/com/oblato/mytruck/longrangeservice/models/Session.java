/*
 * Holds a session token, its expiry and the account, storing the expiry as a Date while exposing
 * it as milliseconds, with null in both directions.
 */
package com.oblato.mytruck.longrangeservice.models;

import java.util.Date;

public class Session {

    private String mSessionToken;
    private Date mExpiryDate;
    private Account mAccount;

    public String getSessionToken() {
        return mSessionToken;
    }

    public Long getExpiryTime() {
        return mExpiryDate == null ? null : mExpiryDate.getTime();
    }

    public void setExpiryTime(Long expiryTime) {
        mExpiryDate = (expiryTime == null ? null : new Date(expiryTime));

    }

    public Account getAccount() {
        return mAccount;
    }

    /**
     * Requires the expiry date to be set. Returns true when under seven days (604,800,000 ms)
     * remain, including when the expiry has already passed.
     */
    public Boolean expiresSoon() {
        final Date now = new Date();
        final long expiryTime = mExpiryDate.getTime() - now.getTime();
        final long SEVEN_DAYS_IN_MILLIS = 60L * 60L * 24L * 7 * 1000L;
        return expiryTime < SEVEN_DAYS_IN_MILLIS;
    }

}
