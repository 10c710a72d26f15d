/*
 * Holds one notification both as an OrmLite row in the notifications table and as an Android
 * Parcelable, so the same object can be stored and passed between components. Dates are kept as
 * Date fields, but the getters and setters expose them as epoch milliseconds, and a getter returns
 * null when its date is unset. The parcel constructor reads fields in exactly the order
 * writeToParcel writes them. It uses SafeParcelable helpers for dates, strings and enums, and a
 * plain int for the read flag. For Priority and Verb, OrmLite maps stored names it cannot match to
 * the UNKNOWN constant.
 */
package com.oblato.mytruck.longrangeservice.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.oblato.mytruck.SafeParcelable;

import java.util.Date;

@DatabaseTable(tableName = "notifications")
public class Notification implements Parcelable {

    /**
     * Primary key of the table, so it must be set, and unique among stored notifications, before a
     * row is saved.
     */
    @DatabaseField(canBeNull = false, id = true)
    private String mNotificationId;

    @DatabaseField(canBeNull = false, index = true)
    private Date mCreatedDate;

    @DatabaseField
    private String mMessage;

    @DatabaseField
    private String mObjectId;

    /**
     * unknownEnumName makes OrmLite map a stored priority name that has no matching constant to
     * UNKNOWN instead of failing the read.
     */
    @DatabaseField(canBeNull = false, unknownEnumName = "UNKNOWN")
    private Priority mPriority;

    @DatabaseField
    private String mService;

    @DatabaseField
    private String mSound;

    @DatabaseField
    private String mUrl;

    @DatabaseField(unknownEnumName = "UNKNOWN")
    private Verb mVerb;

    @DatabaseField(index = true)
    private String mVin;

    /**
     * Indexed like the creation date, so queries that filter or order by either time can use the
     * index.
     */
    @DatabaseField(canBeNull = false, index = true)
    private Date mInsertedDate;

    @DatabaseField(canBeNull = false)
    private boolean mRead;

    public enum Priority {
        LOW, MEDIUM, HIGH, UNKNOWN
    }

    public enum Verb {
        GET, POST, PUT, DELETE, UNKNOWN
    }

    public Notification() {
        // Empty constructor for OrmLite
    }

    /**
     * Rebuilds an instance from a parcel. A parcel carries no field names, so the read order must
     * match writeToParcel field for field, or values land in the wrong fields.
     */
    private Notification(Parcel in) {
        mCreatedDate = SafeParcelable.readDateFromParcel(in);
        mInsertedDate = SafeParcelable.readDateFromParcel(in);
        mMessage = SafeParcelable.readStringFromParcel(in);
        mNotificationId = SafeParcelable.readStringFromParcel(in);
        mObjectId = SafeParcelable.readStringFromParcel(in);
        mPriority = SafeParcelable.readEnumFromParcel(in, Priority.class);
        // The read flag travels as an int, 1 for true and anything else read as false, matching
        // the 1 or 0 that writeToParcel writes.
        mRead = (in.readInt() == 1);
        mService = SafeParcelable.readStringFromParcel(in);
        mSound = SafeParcelable.readStringFromParcel(in);
        mUrl = SafeParcelable.readStringFromParcel(in);
        mVerb = SafeParcelable.readEnumFromParcel(in, Verb.class);
        mVin = SafeParcelable.readStringFromParcel(in);
    }

    /**
     * Used by Android to recreate instances from a parcel; newArray only allocates, leaving every
     * slot null.
     */
    public static final Parcelable.Creator<Notification> CREATOR = new Parcelable.Creator<Notification>() {

        public Notification createFromParcel(Parcel in) {
            return new Notification(in);
        }

        public Notification[] newArray(int size) {
            return new Notification[size];
        }
    };

    /**
     * Sets fields directly rather than through setters, because the time setters take a primitive
     * long and could not keep a null created or inserted date.
     */
    public static final Notification createTestObject(String notificationId,
            Date createdDate,
            Priority priority,
            String service,
            Verb verb,
            String vin,
            String objectId,
            String url,
            String sound,
            String message,
            Date insertedDate,
            boolean read) {
        Notification notification = new Notification();
        notification.mNotificationId = notificationId;
        notification.mCreatedDate = createdDate;
        notification.mPriority = priority;
        notification.mService = service;
        notification.mVerb = verb;
        notification.mVin = vin;
        notification.mObjectId = objectId;
        notification.mUrl = url;
        notification.mSound = sound;
        notification.mMessage = message;
        notification.mInsertedDate = insertedDate;
        notification.mRead = read;
        return notification;
    }

    public String getNotificationId() {
        return mNotificationId;
    }

    public void setNotificationId(String notificationId) {
        this.mNotificationId = notificationId;
    }

    /**
     * A Long rather than a long, so an unset date comes back as null instead of being confused
     * with time zero.
     */
    public Long getCreatedTime() {
        return mCreatedDate == null ? null : mCreatedDate.getTime();
    }

    /**
     * Takes a primitive, so this setter cannot clear the date back to null; only createTestObject
     * or OrmLite can leave it unset.
     */
    public void setCreatedTime(long createdTime) {
        mCreatedDate = new Date(createdTime);
    }

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String message) {
        this.mMessage = message;
    }

    public String getObjectId() {
        return mObjectId;
    }

    public void setObjectId(String objectId) {
        this.mObjectId = objectId;
    }

    public Priority getPriority() {
        return mPriority;
    }

    public void setPriority(Priority priority) {
        this.mPriority = priority;
    }

    public String getService() {
        return mService;
    }

    public void setService(String service) {
        this.mService = service;
    }

    public String getSound() {
        return mSound;
    }

    public void setSound(String sound) {
        this.mSound = sound;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        this.mUrl = url;
    }

    public Verb getVerb() {
        return mVerb;
    }

    public void setVerb(Verb verb) {
        this.mVerb = verb;
    }

    public String getVin() {
        return mVin;
    }

    public void setVin(String vin) {
        this.mVin = vin;
    }

    public Long getInsertedTime() {
        return mInsertedDate == null ? null : mInsertedDate.getTime();
    }

    public void setInsertedTime(long insertedTime) {
        mInsertedDate = new Date(insertedTime);
    }

    public boolean isRead() {
        return mRead;
    }

    public void setRead(boolean read) {
        this.mRead = read;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here is the wire format read back by the parcel constructor; a new field must
        // be added at the same position in both places.
        SafeParcelable.writeDateToParcel(dest, mCreatedDate);
        SafeParcelable.writeDateToParcel(dest, mInsertedDate);
        SafeParcelable.writeStringToParcel(dest, mMessage);
        SafeParcelable.writeStringToParcel(dest, mNotificationId);
        SafeParcelable.writeStringToParcel(dest, mObjectId);
        SafeParcelable.writeEnumToParcel(dest, mPriority);
        dest.writeInt(mRead ? 1 : 0);
        SafeParcelable.writeStringToParcel(dest, mService);
        SafeParcelable.writeStringToParcel(dest, mSound);
        SafeParcelable.writeStringToParcel(dest, mUrl);
        SafeParcelable.writeEnumToParcel(dest, mVerb);
        SafeParcelable.writeStringToParcel(dest, mVin);
    }

}
