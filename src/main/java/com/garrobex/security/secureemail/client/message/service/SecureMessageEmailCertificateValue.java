/*
 * Holds one email address with its status, creation time and certificate string, and converts to
 * and from ContentValues under the keys email, status, created_at and certificates. Parceling goes
 * through the same ContentValues, so the parcel contents and the database keys match.
 */
package com.garrobex.security.secureemail.client.message.service;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

public class SecureMessageEmailCertificateValue implements Parcelable {
    public int status;
    public long createdAt;
    public String email;
    public String certificates;

    /**
     * Leaves all fields at Java defaults until readFromContentValues fills them.
     */
    public SecureMessageEmailCertificateValue() {
    }

    /** DB INTERFACE **/
    public void readFromContentValues(ContentValues values) {
        // Only keys that are present are copied, so absent keys keep the current values; a present
        // status or created_at must hold a non-null number, since it is unboxed into a primitive.
        if (values.containsKey("email")) {
            this.email = values.getAsString("email");
        }
        if (values.containsKey("status")) {
            this.status = values.getAsInteger("status");
        }
        if (values.containsKey("created_at")) {
            this.createdAt = values.getAsLong("created_at");
        }
        if (values.containsKey("certificates")) {
            this.certificates = values.getAsString("certificates");
        }
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        // All four keys are written every time, including null values for unset strings.
        values.put("email", email);
        values.put("status", status);
        values.put("created_at", createdAt);
        values.put("certificates", certificates);
        return values;
    }

    /** PARCELABLE INTERFACE **/
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the ContentValues bundle, which the Parcel constructor reads back through
        // ContentValues.CREATOR in the same shape.
        toContentValues().writeToParcel(dest, flags);
    }

    public SecureMessageEmailCertificateValue(Parcel in) {
        ContentValues values = ContentValues.CREATOR.createFromParcel(in);
        readFromContentValues(values);
    }

    public static final Creator<SecureMessageEmailCertificateValue> CREATOR = new Creator<SecureMessageEmailCertificateValue>() {
        @Override
        public SecureMessageEmailCertificateValue createFromParcel(Parcel in) {
            return new SecureMessageEmailCertificateValue(in);
        }

        @Override
        public SecureMessageEmailCertificateValue[] newArray(int size) {
            return new SecureMessageEmailCertificateValue[size];
        }
    };
}
