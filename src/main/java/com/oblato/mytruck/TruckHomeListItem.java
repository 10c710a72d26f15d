package com.oblato.mytruck;

import com.oblato.mytruck.longrangeservice.models.Pairing;
import com.oblato.mytruck.longrangeservice.models.Service;

/**
 * Class holding data for one item in the TruckHome menu
 */
public class TruckHomeListItem {
	/** @see #getViewType() */
	private final int mViewType;
	/** @see #getId() */
	private final int mId;
	/** @see #getText() */
	private final String mText;
	/** @see #getImageResId() */
	private final int mImageResId;
	/** @see #getServiceTypeGroup()  */
	private final Service.ServiceTypeGroup mServiceTypeGroup;
	/** @see #getAlertLevel()  */
	private Pairing.NotificationLevel mAlertLevel;
	/** @see #getNotificationId()  */
	private String mNotificationId;
	
	/**
	 * The alert always starts as NONE with an empty notification id, whatever the builder holds.
	 * Only setAlert changes them afterwards.
	 */
	private TruckHomeListItem(Builder builder) {
		mViewType = builder.mViewType;
		mId = builder.mId;
		mText = builder.mText;
		mImageResId = builder.mImageResId;
		mServiceTypeGroup = builder.mServiceTypeGroup;
		mAlertLevel = Pairing.NotificationLevel.NONE;
		mNotificationId = "";
	}

	/**
	 * @return The ViewType of this item ({@link com.oblato.mytruck.TruckHomeAdapter})
	 */
	public int getViewType() {
		return mViewType;
	}

	/**
	 * @return The identifier of this item ({@link com.oblato.mytruck.TruckHomeAdapter})
	 */
	public int getId() {
		return mId;
	}

	/**
	 * @return Text for the item ({@link com.oblato.mytruck.TruckHomeAdapter})
	 */
	public String getText() {
		return mText;
	}

	/**
	 * @return Icon for the item ({@link com.oblato.mytruck.TruckHomeAdapter})
	 */
	public int getImageResId() {
		return mImageResId;
	}

	public Service.ServiceTypeGroup getServiceTypeGroup() {
		return mServiceTypeGroup;
	}
	
	/**
	 * Set the notification associated with this TruckHomeListItem. 
	 * @param notificationId The identifier of the notification.
	 * @param alertLevel The notification alert state to be displayed.
	 */
	public void setAlert(String notificationId, Pairing.NotificationLevel alertLevel) {
		// No null check, so passing null breaks the documented NONE and empty-string defaults of
		// the getters.
		mNotificationId = notificationId;
		mAlertLevel = alertLevel;
	}

	/**
	 * @return Return the alert level assigned to this menu item. If there is no alert level assigned, returns 
	 * NONE.
	 */
	public Pairing.NotificationLevel getAlertLevel() {
		return mAlertLevel;
	}

	/**
	 * @return Return the notification identifier associated to this menu item. If there is no notification 
	 * associated, it returns an empty string.
	 */
	public String getNotificationId() {
		return mNotificationId;
	}

	/**
	 * Builder class used to create TruckHomeListItems 
	 */
	public static class Builder {
		private int mViewType;
		private int mId;
		private String mText;
		private int mImageResId;
		private Service.ServiceTypeGroup mServiceTypeGroup;

		/**
		 * Unset fields default to id -1, empty text, image -1 and group UNKNOWN. An image of -1 is
		 * not a valid resource, so callers that display icons must set one.
		 */
		public Builder(int viewType) {
			mViewType = viewType;
			mId = -1;
			mText = "";
			mImageResId = -1;
			mServiceTypeGroup = Service.ServiceTypeGroup.UNKNOWN;
		}

		/**
		 * Set the comparison Id for the item
		 * @param id 
		 * @return This builder
		 */
		TruckHomeListItem.Builder id(int id) {
			// The setters are package-private, so items can only be configured from within this
			// package. create() is public.
			mId = id;
			return this;
		}

		/**
		 * Set the text for the item
		 * @param text
		 * @return This builder
		 */
		TruckHomeListItem.Builder text(String text) {
			mText = text;
			return this;
		}

		/**
		 * Set the icon resource Id for the item
		 * @param imageResId 
		 * @return This builder
		 */
		TruckHomeListItem.Builder image(int imageResId) {
			mImageResId = imageResId;
			return this;
		}
		/**
		 * @param serviceTypeGroup Set the type of service that is represented by this item.
		 * @return This builder.
		 */
		TruckHomeListItem.Builder serviceTypeGroup(Service.ServiceTypeGroup serviceTypeGroup) {
			mServiceTypeGroup = serviceTypeGroup;
			return this;
		}

		/**
		 * Create a new TruckHomeListItem using the settings in this Builder
		 * @return New instance
		 */
		public TruckHomeListItem create() {
			return new TruckHomeListItem(this);
		}
	}
}
