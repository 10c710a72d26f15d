/*
 * Describes a service by name, with a list of verbs, a metadata map, and an alert level and
 * notification id stored alongside them. The name is looked up in ServiceType, and getGroup maps
 * that type to a ServiceTypeGroup. Ordering, equality and hashing use only the derived type. Two
 * services with the same known name, or any two with unrecognized names, therefore count as equal.
 */
package com.oblato.mytruck.longrangeservice.models;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class Service implements Comparable<Service>, Serializable {

	private static final long serialVersionUID = 1L;

	public Service() {
	}

	/**
	 * Package-private. It sets all four values directly, while the no-argument constructor leaves
	 * the name, verbs and meta null and the alert fields at their defaults.
	 */
	Service(String name, List<String> verbs, Map<String, Object> meta, Pairing.NotificationLevel alertLevel) {
		this.mName = name;
		this.mVerbs = verbs;
		this.mMeta = meta;
		this.mAlertLevel = alertLevel;
	}

	public enum ServiceTypeGroup {
	    DASHBOARD,
	    PARKING_CLIMATE,
	    ALARM,
	    UNKNOWN
	}

	public enum ServiceType {
        SENSOR_DATA_SERVICE("sensorData"),

        PARKING_CLIMATE_ACTIVATION("parkingClimateActivation"),
        PARKING_CLIMATE_TIMERS("parkingClimateTimers"),

        ALARM_STATUS("alarmStatus"),
        ALARM_TRIGGER_NOTIFICATIONS("alarmTriggerNotifications"),
        ALARM_SUBSCRIPTION("alarmSubscription"),

        UNKNOWN("unknown");

        /**
         * Filled once by the static block below, keyed by each constant's service name, so lookups
         * are exact and case-sensitive.
         */
        private static Map<String, ServiceType> sMap = new HashMap<String, ServiceType>();
        static {
            for (ServiceType serviceType : ServiceType.values()) {
                sMap.put(serviceType.getServiceName(), serviceType);
            }
        }

        public static ServiceType fromServiceName(String serviceName) {
            // A null or unlisted name, e.g. "sensordata", yields UNKNOWN instead of null.
            ServiceType serviceType = sMap.get(serviceName);
            return serviceType == null ? UNKNOWN : serviceType;
        }

        private String mServiceName;

        ServiceType(String serviceName) {
            this.mServiceName = serviceName;
        }

        public String getServiceName() {
            return mServiceName;
        }
    }

    private String mName;
	private List<String> mVerbs;
	private Map<String, Object> mMeta;

	// Additional values that we store
	private Pairing.NotificationLevel mAlertLevel = Pairing.NotificationLevel.NONE;
	private String mAlertNotificationId ="";

	public String getName() {
		return mName;
	}

	public List<String> getVerbs() {
		return mVerbs;
	}

	public Map<String, Object> getMeta() {
		return mMeta;
	}

	public ServiceType getType() {
	    return ServiceType.fromServiceName(getName());
	}

    public ServiceTypeGroup getGroup() {
        ServiceTypeGroup serviceTypeGroup = ServiceTypeGroup.UNKNOWN;
        // A ServiceType with no case here, including any newly added one, falls into the UNKNOWN
        // group.
        switch(getType()) {
            case SENSOR_DATA_SERVICE:
                serviceTypeGroup = ServiceTypeGroup.DASHBOARD;
                break;
            case ALARM_STATUS:
            case ALARM_SUBSCRIPTION:
            case ALARM_TRIGGER_NOTIFICATIONS:
                serviceTypeGroup = ServiceTypeGroup.ALARM;
                break;
            case PARKING_CLIMATE_ACTIVATION:
            case PARKING_CLIMATE_TIMERS:
                serviceTypeGroup = ServiceTypeGroup.PARKING_CLIMATE;
                break;
            default:
                serviceTypeGroup = ServiceTypeGroup.UNKNOWN;
        }

        return serviceTypeGroup;
    }

	public Pairing.NotificationLevel getAlertLevel() {
		return mAlertLevel;
	}

	public String getAlertNotificationId() {
		return mAlertNotificationId;
	}

	/**
	 * Sets the notification id and the level in one call, so the two values stay paired.
	 */
	public void setAlert(String alertNotificationId, Pairing.NotificationLevel alertLevel) {
		this.mAlertNotificationId = alertNotificationId;
		this.mAlertLevel = alertLevel;
	}

	@Override
    public int compareTo(Service other) {
	    // Orders by ServiceType declaration order, e.g. SENSOR_DATA_SERVICE sorts before
	    // ALARM_STATUS.
	    return this.getType().compareTo(other.getType());
    }

	@Override
	public boolean equals(Object object) {

		if (object == null || !(object instanceof Service)) {
			return false;
		}
		Service other = (Service) object;

		// Matches compareTo and hashCode: name text, verbs, meta and alert values play no part.
		return getType().equals(other.getType());

	}

	@Override
	public int hashCode() {
		return getType().hashCode();
	}

	@Override
	public String toString() {
		// Lists every field through reflection, one per line.
		return ReflectionToStringBuilder.toString(this, ToStringStyle.MULTI_LINE_STYLE);
	}
}
