package com.garrobex.profile;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Identifies a profile by its serial number.
*/
public final class ProfileValue implements Parcelable {


	/**
	 * The only way to build one besides unparcelling, since the no-arg constructor is private.
	 */
	public static ProfileValue of(long id) {
		ProfileValue pv = new ProfileValue();
		pv.serialNumber = id;
		return pv;
	}

	/**
	 * The serial number of the profile represented by this ProfileValue
	 */
	public long serialNumber = 0L;

	private ProfileValue() {
	}

	private ProfileValue(Parcel parcel) {
		serialNumber = parcel.readLong();
	}

	/**
	 * Checks for objects of the same type with equal values
	 * 
	 * @param other
	 *            The other object being compared for equality
	 */
	@Override
	public boolean equals(Object other) {
		// Equality and hashCode depend only on serialNumber, so two instances for the same profile
		// behave as the same map key.
		return (other instanceof ProfileValue) && ((ProfileValue) other).serialNumber == this.serialNumber;
	}

	@Override
	public int hashCode() {
		return Long.valueOf(serialNumber).hashCode();
	}

	@Override
	public String toString() {
		return "SerialNumber: " + String.valueOf(this.serialNumber);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The whole parcel form is this one long, read back by the Parcel constructor.
		dest.writeLong(this.serialNumber);
	}

	public static final Parcelable.Creator<ProfileValue> CREATOR = new Parcelable.Creator<ProfileValue>() {
		@Override
		public ProfileValue createFromParcel(Parcel in) {
			return new ProfileValue(in);
		}

		@Override
		public ProfileValue[] newArray(int size) {
			return new ProfileValue[size];
		}
	};
}
