/*
 * Models one contact as four nullable strings and moves it between ContentValues and a Parcel.
 * writeToParcel flattens the fields with toContentValues, and the Parcel constructor rebuilds them
 * with fromContentValues, so both methods must use the same four keys or a field comes back null.
 * equals and hashCode compare the same four fields, and toString masks the name and address before
 * they reach logs.
 */
package com.garrobex.analytics.provider;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.log.LogTag;
import app.log.Logger;

public class AnalyticsContactValue implements Parcelable {
    /**
     * Tag passed to the Logger redaction calls in toString.
     */
    private static final String tag = LogTag.getTag();

    public String address;
    public String addressCategory;
    public String displayName;
    public String uri;

    public AnalyticsContactValue() {}

    /**
     * A key absent from values leaves its field null, since getAsString returns null for a missing
     * key.
     */
    private void fromContentValues(ContentValues values) {
        address = values.getAsString("address");
        addressCategory = values.getAsString("address_category");
        displayName = values.getAsString("display_name");
        uri = values.getAsString("uri");
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("address_category", addressCategory);
        values.put("display_name", displayName);
        values.put("uri", uri);
        return values;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AnalyticsContactValue)) {
            return false;
        }
        AnalyticsContactValue value = (AnalyticsContactValue) o;
        // TextUtils.equals treats two nulls as equal, so objects with the same fields unset
        // compare equal.
        return TextUtils.equals(address, value.address)
                && TextUtils.equals(addressCategory, value.addressCategory)
                && TextUtils.equals(displayName, value.displayName)
                && TextUtils.equals(uri, value.uri);
    }

    @Override
    public int hashCode() {
        // Sums the hashes of the non-null fields, so equal objects give equal sums and this stays
        // consistent with equals. When the sum is zero, as with all fields null, the class hash is
        // used instead.
        int hash = 0;
        if (address != null) {
            hash += address.hashCode();
        }
        if (addressCategory != null) {
            hash += addressCategory.hashCode();
        }
        if (displayName != null) {
            hash += displayName.hashCode();
        }
        if (uri != null) {
            hash += uri.hashCode();
        }
        if (hash == 0) {
            hash = AnalyticsContactValue.class.hashCode();
        }
        return hash;
    }

    @Override
    public String toString() {
        // Only displayName and address go through Logger redaction; addressCategory and uri print
        // unchanged.
        return "(" + Logger.redactValue(tag, displayName) + ", " + Logger.redactEmailAddress(tag, address) + ", " +
                addressCategory + ", " + uri + ")";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        toContentValues().writeToParcel(dest, flags);
    }

    public static final Creator<AnalyticsContactValue> CREATOR = new Creator<AnalyticsContactValue>() {
        @Override
        public AnalyticsContactValue createFromParcel(Parcel source) {
            return new AnalyticsContactValue(source);
        }

        @Override
        public AnalyticsContactValue[] newArray(int size) {
            return new AnalyticsContactValue[size];
        }
    };

    public AnalyticsContactValue(Parcel in) {
        // Reads back the single ContentValues that writeToParcel wrote, from the current parcel
        // position.
        fromContentValues(ContentValues.CREATOR.createFromParcel(in));
    }
}
