/*
 * Describes one unpairing of a vehicle: its id, VIN, state with reason and detail, and the vehicle
 * itself. The created and updated dates are returned as milliseconds since the epoch, or null when
 * a date is absent.
 */
package com.oblato.mytruck.longrangeservice.models;

import java.util.Date;

/**
 *  Objects of this class represent an unpairing instance.
 */
public class Unpairing {

    public enum State {PENDING, VALIDATING, SUCCESS, FAILED, UNKNOWN};

	private String mUnpairingId;
    private String mVin;
    private Date mCreatedDate;
    private Date mUpdatedDate;
    private State mState;
    private String mStateReason;
    private String mStateDetail;
    private Vehicle mVehicle;

	public Long getCreatedTime() {
		return mCreatedDate == null ? null : mCreatedDate.getTime();
	}

    public State getState() {
        return mState;
    }

    public String getStateDetail() {
        return mStateDetail;
    }

    public String getStateReason() {
        return mStateReason;
    }

    public String getUnpairingId() {
        return mUnpairingId;
    }

    public Long getUpdatedTime() {
        return mUpdatedDate == null ? null : mUpdatedDate.getTime();
    }

    public Vehicle getVehicle() {
        return mVehicle;
    }

    public String getVin() {
        return mVin;
    }

}
