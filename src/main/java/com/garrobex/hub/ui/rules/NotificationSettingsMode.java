/*
 * Screen mode that can be passed through a Parcel by ordinal. writeToParcel writes ordinal() and
 * CREATOR reads it back as an index into values().
 */
package com.garrobex.hub.ui.rules;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Mode of the rule notification settings screen.
 */
enum NotificationSettingsMode implements Parcelable {
    CREATE, EDIT, COMPAT;

    public static final Creator<NotificationSettingsMode> CREATOR = new Creator<NotificationSettingsMode>() {
        @Override
        public NotificationSettingsMode createFromParcel(final Parcel in) {
            // For example, EDIT is written as 1 and read back as values()[1]. Reordering the
            // constants changes what stored or in-flight parcels mean.
            return values()[in.readInt()];
        }

        @Override
        public NotificationSettingsMode[] newArray(final int size) {
            return new NotificationSettingsMode[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeInt(ordinal());
    }
}
