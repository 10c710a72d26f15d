package com.oblato.mytruck;

import android.os.Parcel;

import java.util.Date;

/**
 * Helpers for safe parcelable 
 */
public class SafeParcelable {
	/**
	 * Write string to parcel. Null will be preserved.
	 * @param parcel Parcel to write to.
	 * @param data String of data.
	 */
	public static void writeStringToParcel(Parcel parcel, String data) {
		// Each value is preceded by an int presence flag, 0 for null and 1 for present, so null
		// survives the round trip. Readers must consume fields in the same order.
		parcel.writeInt((data == null ? 0 : 1));
		if (data != null) {
			parcel.writeString(data);
		}
	}

	/**
	 * Read String from parcel. Null will be preserved.
	 * @param parcel Parcel to read from.
	 * @return String of data.
	 */
	public static String readStringFromParcel(Parcel parcel) {
		// Any flag other than 1 reads as null without consuming the value. This desyncs the parcel
		// if the writer wrote a different flag.
		boolean hasData = (parcel.readInt() == 1);
		return hasData ? parcel.readString() : null;
	}

	/**
	 * Write Enum to parcel. Null will be preserved.
	 * @param parcel Parcel to write to.
	 * @param data Enum of data.
	 */
	public static void writeEnumToParcel(Parcel parcel, Enum<?> data) {
		parcel.writeInt((data == null ? 0 : 1));
		if (data != null) {
			// Stored by name, not ordinal, so reordering constants is harmless. Renaming a
			// constant makes valueOf throw IllegalArgumentException on old parcels.
			parcel.writeString(data.name());
		}
	}

	/**
	 * Read Enum from parcel. Null will be preserved.
	 * @param parcel Parcel to read from.
	 * @param type Enum class of the data.
	 * @return Enum of data.
	 */
	public static <T extends Enum<T>> T readEnumFromParcel
	(Parcel parcel, Class<T> type) {
		boolean hasData = (parcel.readInt() == 1);
		return hasData ? Enum.valueOf(type, parcel.readString()) : null;
	}

	/**
	 * Write Date to parcel. Null will be preserved.
	 * @param parcel Parcel to write to.
	 * @param data Date of data.
	 */
	public static void writeDateToParcel(Parcel parcel, Date data) {
		parcel.writeInt((data == null ? 0 : 1));
		if (data != null) {
			// Milliseconds since epoch, so Date round-trips exactly.
			parcel.writeLong(data.getTime());
		}
	}

	/**
	 * Read Date from parcel. Null will be preserved.
	 * @param parcel Parcel to read from.
	 * @return Date of data.
	 */
	public static Date readDateFromParcel(Parcel parcel) {
		boolean hasData = (parcel.readInt() == 1);
		return hasData ? new Date(parcel.readLong()) : null;
	}

}
