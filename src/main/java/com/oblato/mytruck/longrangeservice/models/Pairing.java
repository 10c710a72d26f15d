/*
 * Describes a vehicle pairing stored in the pairings table, with the vehicle and its services
 * saved as JSON columns through JsonPersister. Device-only LocalSettings (name, display order,
 * last use) live in their own table, not as a column of the pairing. getNotificationLevel combines
 * the pairing state with each service's alert level. updateNotifications assigns each service an
 * alert through setAlert from notifications matching its name and this VIN. The setters for local
 * values create LocalSettings on first write; the getters return defaults instead of creating
 * them.
 */
package com.oblato.mytruck.longrangeservice.models;

import android.graphics.Bitmap;
import android.util.Log;

import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.oblato.mytruck.Photos;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

@DatabaseTable(tableName = "pairings")
public class Pairing {

	/**
	 * Constant order matters: getSectionSortOrder returns the ordinal, so PENDING sorts first as 0
	 * and UNKNOWN last as 5.
	 */
	public enum State {

        PENDING,
        VALIDATING,
        ESTABLISHED,
        FAILED,
        REVOKED,
        UNKNOWN;

        /**
         * Replaces the enum's plain name with a reflective multi-line dump, so code needing the
         * bare constant name should use name(), which enums cannot override.
         */
        @Override
        public String toString() {
            return ReflectionToStringBuilder.toString(this, ToStringStyle.MULTI_LINE_STYLE);
        }
    }

	/**
	 * The VIN is the primary key, so the table holds at most one pairing per vehicle; the pairing
	 * id is a separate indexed column.
	 */
	@DatabaseField(canBeNull = false, id = true)
	private String mVin;

	@DatabaseField(canBeNull = false, index = true)
	private String mPairingId;

	@DatabaseField(canBeNull = false, unknownEnumName = "UNKNOWN")
	private State mState;

	@DatabaseField
	private String mStateReason;

	@DatabaseField
	private String mStateDetail;

	@DatabaseField
	private Date mCreatedDate;

	@DatabaseField
	private Date mUpdatedDate;

	@DatabaseField
	private Date mExpiryDate;

	/**
	 * Stored as JSON text through JsonPersister rather than as a foreign table row, and a pairing
	 * cannot be saved without a vehicle.
	 */
	@DatabaseField(canBeNull = false, persisterClass = JsonPersister.class)
	private Vehicle mVehicle;

	@DatabaseField(persisterClass = JsonPersister.class)
	private Collection<Service> mServices;

	/**
	 * Not a column of the pairings table. The Expose flags keep it out of both Gson output and
	 * Gson parsing when Gson is set to honour Expose annotations.
	 */
	@Expose(deserialize = false, serialize = false)
	private LocalSettings mLocalSettings;

    public static enum NotificationLevel {
        NONE,
        WARNING,
        ALERT
    }

    /**
     * Appends to the existing services collection, which must already be set; this method does not
     * create it.
     */
    public void addService(Service service) {
        Log.i("", "addService...");
        mServices.add(service);
    }

    /**
     * Per-device settings keyed by VIN in their own table; the column name constants let queries
     * name the key and name columns without repeating the strings.
     */
    @DatabaseTable(tableName = "pairingLocalSettings")
    public static class LocalSettings {

        public static final String VIN_FIELD_NAME = "mVin";
        public static final String NAME_FIELD_NAME = "mName";

        @DatabaseField(columnName = VIN_FIELD_NAME, id = true, canBeNull = false)
        private String mVin;
        @DatabaseField(columnName = NAME_FIELD_NAME)
        private String mName;
        @DatabaseField
        private Date mLastUsed;
        /**
         * Defaults to 0 when never set, the same value getDisplayOrder returns when no settings
         * exist at all.
         */
        @DatabaseField
        private double mDisplayOrder;

        public LocalSettings() {
        }

        public LocalSettings(String vin) {
            mVin = vin;
        }

        public String getName() {
            return mName;
        }

        public void setName(String name) {
            this.mName = name;
        }

        public String getVin() {
            return mVin;
        }
    }

	public Pairing() {
		// Empty constructor for OrmLite.
	}

    /**
     * Leaves mVin unset, so the LocalSettings created here also has no VIN. The name and display
     * order are written straight into those settings.
     */
    private Pairing(String pairingId,
            State state,
            String stateReason,
            String stateDetail,
            Long createdTime,
            Long updatedTime,
            Long expiryTime,
            Vehicle vehicle,
            Collection<Service> services,
            String name,
            double displayOrder) {
        mPairingId = pairingId;
        mState = state;
        setStateReason(stateReason);
        mStateDetail = stateDetail;
        mCreatedDate = createdTime == null ? null : new Date(createdTime);
        mUpdatedDate = updatedTime == null ? null : new Date(updatedTime);
        mExpiryDate = expiryTime == null ? null : new Date(expiryTime);
        mVehicle = vehicle;
        mServices = services;
        setLocalSettings(new LocalSettings());
        getLocalSettings().mDisplayOrder = displayOrder;
        getLocalSettings().mName = name;
    }

    public static Pairing createTestObject(String pairingId,
            State state,
            String stateReason,
            String stateDetail,
            Long createdTime,
            Long updatedTime,
            Long expiryTime,
            Vehicle vehicle,
            Collection<Service> services,
            String name,
            double displayOrder) {
        return new Pairing(pairingId,
                state,
                stateReason,
                stateDetail,
                createdTime,
                updatedTime,
                expiryTime,
                vehicle,
                services,
                name,
                displayOrder);
    }

    public String getVin() {
        return mVin;
    }

    public void setVin(String vin) {
        this.mVin = vin;
    }

	public String getPairingId() {
		return mPairingId;
	}

	public State getState() {
		return mState;
	}

	public void setState(State state) {
	    mState = state;
	}

	public String getStateReason() {
		return mStateReason;
	}

	public void setStateReason(String stateReason) {
        mStateReason = stateReason;
    }

    public String getStateDetail() {
        return mStateDetail;
    }

	public Vehicle getVehicle() {
		return mVehicle;
	}

    public Long getCreatedTime() {
        return mCreatedDate == null ? null : mCreatedDate.getTime();
    }

	public Long getUpdatedTime() {
		return mUpdatedDate == null ? null : mUpdatedDate.getTime();
	}

	public Long getExpiryTime() {
	    return mExpiryDate == null ? null : mExpiryDate.getTime();
	}

	/**
	 * Used to group pairings into sections by state: for example, PENDING gives 0 and ESTABLISHED
	 * gives 2, so reordering State changes the section order.
	 */
	public int getSectionSortOrder() {
	    return mState.ordinal();
	}

	public Collection<Service> getServices() {
		return mServices;
	}

	public List<Service> getSortedServices() {
	    // Copies before sorting so the stored collection keeps its order; Service must be
	    // Comparable. No stored services give an empty list.
	    List<Service> services = mServices == null ? new ArrayList<Service>() : new ArrayList<Service>(mServices);
	    Collections.sort(services);
	    return services;
	}

    /**
     * Scans the services in order; null or empty services give false, and the first service whose
     * type equals the argument gives true.
     */
    public boolean hasService(Service.ServiceType type) {
        if (mServices != null && !mServices.isEmpty()) {
            for (Service service : mServices) {
                if (service.getType().equals(type)) {
                    return true;
                }
            }
        }
        return false;
    }

	/**
	 * Starts from the pairing state: PENDING or VALIDATING give WARNING, ESTABLISHED gives NONE,
	 * and FAILED, REVOKED, UNKNOWN or a null state give ALERT. It then raises the result to the
	 * highest service level, using enum order NONE < WARNING < ALERT.
	 */
	public NotificationLevel getNotificationLevel() {
        NotificationLevel level = NotificationLevel.NONE;

        State state = getState();
        if (state == null) {
            level = NotificationLevel.ALERT;
        } else {
            switch (state) {
            case VALIDATING:
            case PENDING:
                level = NotificationLevel.WARNING;
                break;
            case ESTABLISHED:
                level = NotificationLevel.NONE;
                break;
            case FAILED:
            case REVOKED:
            case UNKNOWN:
                level = NotificationLevel.ALERT;
                break;
            }
        }

        if (getServices() == null) {
            return level;
        }

        // Service warnings are promoted to ALERT, so any warning or alert on a service makes the
        // result ALERT. For example, an ESTABLISHED pairing (NONE) with one service at WARNING
        // returns ALERT.
        for (Service service : getServices()) {
            NotificationLevel curLevel = service.getAlertLevel();
            if (curLevel == NotificationLevel.WARNING) {
                curLevel = NotificationLevel.ALERT;
            }
            if (curLevel.compareTo(level) > 0) {
                level = curLevel;
            }
        }

        return level;
	}

	/**
	 * For each service, looks at notifications with the same service name and this pairing's VIN
	 * and maps them to levels: HIGH to ALERT, MEDIUM to WARNING, other priorities to NONE. It sets
	 * the highest one as that service's alert. A service without such a notification is reset to
	 * NONE with an empty id. Null services leave everything unchanged.
	 */
	public void updateNotifications(List<Notification> notifications) {
	    Collection<Service> services = getServices();
	    if (services == null) {
	        return;
	    }
	    for (Service service : services) {
	        NotificationLevel highLevel = NotificationLevel.NONE;
	        String id = "";
	        for (Notification notification : notifications) {
	            if (service.getName().equals(notification.getService()) && getVin().equals(notification.getVin())) {
	                NotificationLevel level = NotificationLevel.NONE;
	                if (notification.getPriority() == Notification.Priority.HIGH) {
	                    level = NotificationLevel.ALERT;
	                } else if (notification.getPriority() == Notification.Priority.MEDIUM) {
	                    level = NotificationLevel.WARNING;
	                }
	                // The strict comparison keeps the first notification seen at a given level. A
	                // NONE-level match, from a LOW or UNKNOWN priority, never wins, so the id
	                // stays empty for it.
	                if (level.compareTo(highLevel) > 0) {
	                    highLevel = level;
	                    id = notification.getNotificationId();
	                }
	            }
	        }
	        // An empty id is how the loop signals that no medium or high priority notification
	        // matched this service.
	        if (!id.isEmpty()) {
	            service.setAlert(id, highLevel);
	        } else {
	            service.setAlert("", NotificationLevel.NONE);
	        }
	    }
	}

    public Bitmap getUserPhoto(int width, int height) {
        return Photos.bitmapForPairing(this, width, height);
    }

    /**
     * Creates settings only on first write, keyed by the pairing VIN or, when that is null, by the
     * vehicle's VIN.
     */
    private void createLocalSettingsIfNeeded() {
        if (getLocalSettings() == null) {
            String vin = mVin;
            if (vin == null && getVehicle() != null) {
                vin = getVehicle().getVin();
            }
            setLocalSettings(new LocalSettings(vin));
        }
    }

    /**
     * Falls back in order: the local name, then the vehicle registration number, then the literal
     * "UNKNOWN". Both null and empty strings count as missing.
     */
    public String getName() {
        String name = getLocalSettings() == null ? null : getLocalSettings().mName;
        if (StringUtils.isEmpty(name) && getVehicle() != null) {
            name = getVehicle().getRegNo();
        }
        return StringUtils.isEmpty(name) ? "UNKNOWN" : name;
    }

    public void setName(String name) {
        createLocalSettingsIfNeeded();
        getLocalSettings().mName = name;
    }

    /**
     * Returns 0 when no settings exist, without creating them.
     */
    public double getDisplayOrder() {
        return getLocalSettings() == null ? 0 : getLocalSettings().mDisplayOrder;
    }

    public void setDisplayOrder(double order) {
        createLocalSettingsIfNeeded();
        getLocalSettings().mDisplayOrder = order;
    }

    /**
     * Returns null when either the settings or their last-used date are missing.
     */
    public Long getLastUsed() {
        if (getLocalSettings() == null) {
            return null;
        }

        return getLocalSettings().mLastUsed == null ? null : getLocalSettings().mLastUsed
                .getTime();
    }

    public void setLastUsed(Long time) {
        createLocalSettingsIfNeeded();
        getLocalSettings().mLastUsed = new Date(time);
    }

    /**
     * Compares only pairing ids, not VIN or state; a null argument gives false.
     */
    public boolean equalsId(Pairing other) {
        return other != null && mPairingId.equals(other.getPairingId());
    }

    public LocalSettings getLocalSettings() {
        return mLocalSettings;
    }

    public void setLocalSettings(LocalSettings localSettings) {
        mLocalSettings = localSettings;
    }

    @Override
    public String toString() {
        return ReflectionToStringBuilder.toString(this, ToStringStyle.MULTI_LINE_STYLE);
    }

}
