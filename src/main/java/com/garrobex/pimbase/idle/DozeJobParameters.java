package com.garrobex.pimbase.idle;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable parameters of a doze job.
 */
/* package */ class DozeJobParameters implements Parcelable {
    private final int jobId;
    private final Bundle extras;


    /**
     * Writes jobId and then extras; the Parcel constructor reads them in the same order, so both
     * must change together.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(jobId);
        out.writeBundle(extras);
    }

    public static final Creator<DozeJobParameters> CREATOR = new Creator<DozeJobParameters>() {
        public DozeJobParameters createFromParcel(Parcel in) {
            return new DozeJobParameters(in);
        }

        public DozeJobParameters[] newArray(int size) {
            return new DozeJobParameters[size];
        }
    };

    private DozeJobParameters(Parcel in) {
        jobId = in.readInt();
        // This class's loader resolves custom types stored in the bundle.
        extras = in.readBundle(getClass().getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
