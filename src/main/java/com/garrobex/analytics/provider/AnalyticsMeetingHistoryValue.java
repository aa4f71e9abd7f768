/*
 * Models one meeting-history entry as twelve nullable strings, including the timestamp and end
 * time, and carries it between ContentValues and a Parcel. writeToParcel stores the fields as one
 * ContentValues built by toContentValues, and the Parcel constructor reads that map back through
 * fromContentValues. The key strings in those two methods must therefore stay identical, down to
 * spelling and case as in "UID" and "reccurence_id", or the field is lost in the round trip.
 * equals and hashCode cover all twelve fields, and a null field matches only another null.
 */
package com.garrobex.analytics.provider;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class AnalyticsMeetingHistoryValue implements Parcelable {

    public String uid;
    public String recurrenceId;
    /**
     * Stored as text, so two entries naming the same instant in different text compare unequal.
     */
    public String timestamp;
    public String accountName;
    public String accountType;
    public String accountId;
    public String uri;
    public String actionType;
    public String sourceType;
    public String sequence;
    public String additionalText;
    public String dtEnd;

    public AnalyticsMeetingHistoryValue() {}

    /**
     * Every field is overwritten; a key missing from values sets its field to null rather than
     * keeping the old value.
     */
    private void fromContentValues(ContentValues values) {
        uid = values.getAsString("UID");
        recurrenceId = values.getAsString("reccurence_id");
        timestamp = values.getAsString("timestamp");
        accountName = values.getAsString("account_name");
        accountType = values.getAsString("account_type");
        accountId = values.getAsString("account_id");
        uri = values.getAsString("uri");
        actionType = values.getAsString("action_type");
        sourceType = values.getAsString("source_type");
        sequence = values.getAsString("sequence");
        additionalText = values.getAsString("additional_text");
        dtEnd = values.getAsString("dtend");
    }

    /**
     * Puts all twelve keys, null fields included, so fromContentValues restores nulls as nulls
     * after a round trip.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("UID", uid);
        values.put("reccurence_id", recurrenceId);
        values.put("timestamp", timestamp);
        values.put("account_name", accountName);
        values.put("account_type", accountType);
        values.put("account_id", accountId);
        values.put("uri", uri);
        values.put("action_type", actionType);
        values.put("source_type", sourceType);
        values.put("sequence", sequence);
        values.put("additional_text", additionalText);
        values.put("dtend", dtEnd);
        return values;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AnalyticsMeetingHistoryValue)) {
            return false;
        }
        AnalyticsMeetingHistoryValue value = (AnalyticsMeetingHistoryValue) o;
        // Returns false at the first differing field; TextUtils.equals counts null against null as
        // a match.
        return TextUtils.equals(uid, value.uid)
                && TextUtils.equals(recurrenceId, value.recurrenceId)
                && TextUtils.equals(timestamp, value.timestamp)
                && TextUtils.equals(accountName, value.accountName)
                && TextUtils.equals(accountType, value.accountType)
                && TextUtils.equals(accountId, value.accountId)
                && TextUtils.equals(uri, value.uri)
                && TextUtils.equals(actionType, value.actionType)
                && TextUtils.equals(sourceType, value.sourceType)
                && TextUtils.equals(sequence, value.sequence)
                && TextUtils.equals(additionalText, value.additionalText)
                && TextUtils.equals(dtEnd, value.dtEnd);
    }

    @Override
    public int hashCode() {
        // Adds the hashes of the non-null fields. Because addition ignores order, values swapped
        // between two fields hash alike while equals still tells them apart. A zero sum falls back
        // to the class hash.
        int hash = 0;
        if (uid != null) {
            hash += uid.hashCode();
        }
        if (recurrenceId != null) {
            hash += recurrenceId.hashCode();
        }
        if (timestamp != null) {
            hash += timestamp.hashCode();
        }
        if (accountName != null) {
            hash += accountName.hashCode();
        }
        if (accountType != null) {
            hash += accountType.hashCode();
        }
        if (accountId != null) {
            hash += accountId.hashCode();
        }
        if (uri != null) {
            hash += uri.hashCode();
        }
        if (actionType != null) {
            hash += actionType.hashCode();
        }
        if (sourceType != null) {
            hash += sourceType.hashCode();
        }
        if (sequence != null) {
            hash += sequence.hashCode();
        }
        if (additionalText != null) {
            hash += additionalText.hashCode();
        }
        if (dtEnd != null) {
            hash += dtEnd.hashCode();
        }
        if (hash == 0) {
            hash = AnalyticsMeetingHistoryValue.class.hashCode();
        }
        return hash;
    }

    @Override
    public String toString() {
        // Lists every field except accountName, in declaration order.
        return "(" + uid + ", " + recurrenceId + ", " + timestamp + ", " + accountType + ", " +
                accountId + ", " + uri + ", " + actionType + ", " + sourceType + ", " + sequence +
                ", " + additionalText + ", " + dtEnd + ")";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The whole object travels as one ContentValues, and flags are passed through to that
        // map's own writer.
        toContentValues().writeToParcel(dest, flags);
    }

    public static final Creator<AnalyticsMeetingHistoryValue> CREATOR = new Creator<AnalyticsMeetingHistoryValue>() {
        @Override
        public AnalyticsMeetingHistoryValue createFromParcel(Parcel source) {
            return new AnalyticsMeetingHistoryValue(source);
        }

        @Override
        public AnalyticsMeetingHistoryValue[] newArray(int size) {
            return new AnalyticsMeetingHistoryValue[size];
        }
    };

    public AnalyticsMeetingHistoryValue(Parcel in) {
        // Must mirror writeToParcel by reading exactly one ContentValues from the current parcel
        // position.
        fromContentValues(ContentValues.CREATOR.createFromParcel(in));
    }
}
