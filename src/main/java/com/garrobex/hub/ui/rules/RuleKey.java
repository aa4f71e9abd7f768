/*
 * Value key pairing a rule id with a profile id. Two keys are equal only when both ids match.
 * Parcels carry ruleId then profileId.
 */
package com.garrobex.hub.ui.rules;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Helper class used to uniquely identify rules across personal/work profiles
 */
class RuleKey implements Parcelable {
    private final long ruleId;
    private final long profileId;

    public long getRuleId() {
        return ruleId;
    }

    public long getProfileId() {
        return profileId;
    }

    RuleKey(long ruleId, long profileId) {
        this.ruleId = ruleId;
        this.profileId = profileId;
    }

    /**
     * Reads in the same order writeToParcel writes.
     */
    private RuleKey(Parcel in) {
        this.ruleId = in.readLong();
        this.profileId = in.readLong();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof RuleKey)) return false;
        RuleKey rk = (RuleKey) o;
        // Both ids must match; a key of another type is never equal.
        if (ruleId == rk.getRuleId() && profileId == rk.getProfileId()) return true;
        return false;
    }

    @Override
    public int hashCode() {
        // For example, profileId 2 and ruleId 5 give 2 * 31 + 5 = 67. Long.hashCode then folds the
        // 64-bit sum to an int.
        Long key = (getProfileId() * 31) + getRuleId();
        return key.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeLong(ruleId);
        // Order must stay ruleId then profileId to match the Parcel constructor.
        dest.writeLong(profileId);
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public RuleKey createFromParcel(final Parcel in) {
            return new RuleKey(in);
        }

        @Override
        public RuleKey[] newArray(final int size) {
            return new RuleKey[size];
        }
    };
}
