/*
 * Holds an immutable pair of a rule id and a source id that is sent through a Parcel and compared
 * by both values, so it can serve as a map or set key.
 */
package com.garrobex.hub.ui.rules;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Holds the id and the source id that together identify a prioritization rule.
 */
public class PrioritizationRuleKey implements Parcelable {
    private final long mId;
    private final long sourceId;

    public PrioritizationRuleKey(long id, long sourceId) {
        this.mId = id;
        this.sourceId = sourceId;
    }

    /**
     * Reads in the same order writeToParcel writes, id first and then source id.
     */
    public PrioritizationRuleKey(Parcel in) {
        mId = in.readLong();
        sourceId = in.readLong();
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public PrioritizationRuleKey createFromParcel(Parcel source) {
            return new PrioritizationRuleKey(source);
        }

        @Override
        public PrioritizationRuleKey[] newArray(int size) {
            return new PrioritizationRuleKey[size];
        }
    };


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mId);
        dest.writeLong(sourceId);
    }

    public long getId() {
        return mId;
    }

    public long getSourceId() {
        return sourceId;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof PrioritizationRuleKey) {
            final PrioritizationRuleKey key = (PrioritizationRuleKey) o;
            // Equal only when both ids match; a subclass instance can also compare equal.
            return ((mId == key.getId() && sourceId == key.getSourceId()));
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Each long is folded to an int by XORing its halves and then combined with 31. For
        // example, id 1 and source 2 give 31*1+2 = 33.
        int result = (int) (mId ^ (mId >>> 32));
        result = 31 * result + (int) (sourceId ^ (sourceId >>> 32));
        return result;
    }

}
