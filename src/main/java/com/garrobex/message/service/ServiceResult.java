/*
 * Carries an integer result code and a text description across a Parcel, writing and reading them
 * in a fixed order.
 */
package com.garrobex.message.service;

import android.os.Parcel;
import android.os.Parcelable;

public class ServiceResult implements Parcelable {

    /**
     * Code and description have no setters here; apart from their defaults, only readFromParcel
     * fills them.
     */
    private int code;

    private String description;

    public static final Creator<ServiceResult> CREATOR = new Creator<ServiceResult>() {
        public ServiceResult createFromParcel(Parcel in) {
            return new ServiceResult(in);
        }

        public ServiceResult[] newArray(int size) {
            return new ServiceResult[size];
        }
    };

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public ServiceResult() {
        super();
    }

    public ServiceResult(Parcel in) {
        super();
        readFromParcel(in);
    }

    public void readFromParcel(Parcel in) {
        // Reads in the same order writeToParcel writes: the int code first, then the description
        // string.
        code = in.readInt();
        description = in.readString();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(code);
        out.writeString(description);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
