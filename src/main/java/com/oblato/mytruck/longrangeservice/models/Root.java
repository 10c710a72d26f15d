package com.oblato.mytruck.longrangeservice.models;

import java.util.Map;

public class Root {
	
    private Meta mMeta;

    public Meta getMeta() {
        return mMeta;
    }
    
	private Map<String, Object> mNotifications;

	/**
	 * Returns null when there is no notifications map or no "lastNotificationId" value; any stored
	 * value is turned into text.
	 */
	public String getLastNotificationId() {
	    String notificationId = null;
	    if (mNotifications != null && mNotifications.get("lastNotificationId") != null) {
	        notificationId = mNotifications.get("lastNotificationId").toString();
	    }

	    return notificationId;
	}
	
    private Data mData;

    public Data getData() {
        return mData;
    }
    
}
