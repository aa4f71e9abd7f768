/*
 * Holds the static permission tables used by the permission flow, plus a Parcelable license query
 * result. The three main arrays are parallel: index i of permissions, permissionCodes and
 * permissionGroups describes the same runtime permission. Each table is chosen once, at class
 * load, from the device SDK level. A license result travels in a Bundle under a fixed key and is
 * rebuilt from a Parcel through CREATOR.
 */
package com.garrobex.concierge;

import android.Manifest;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import app.permission.LicenseState;
import app.permission.PermissionCodes;

import com.garrobex.runtimepermissions.LearnMoreActivity;

/**
 * From API level TIRAMISU on, each table has 10 entries, with no storage entry and WRITE_CALENDAR
 * at index 9. Below that level each has 11 entries, with WRITE_EXTERNAL_STORAGE,
 * PermissionCodes.STORAGE and RationaleIcon.STORAGE at index 9 and the calendar entry moved to
 * index 10. Any edit must keep all three arrays aligned in both branches.
 */
public final class ConciergeContract {

    /**
     * Identifiers for BBCI permissions, one for each entry of <code>permissions</code>.
     */
    public static final int[] permissionCodes = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) ? new int[] {
            PermissionCodes.CALENDAR, PermissionCodes.CONTACTS, PermissionCodes.CONTACTS, PermissionCodes.CONTACTS,
            PermissionCodes.PHONE, PermissionCodes.PHONE, PermissionCodes.PHONE, PermissionCodes.PHONE,
            PermissionCodes.SMS, PermissionCodes.CALENDAR
    } : new int[] {
            PermissionCodes.CALENDAR, PermissionCodes.CONTACTS, PermissionCodes.CONTACTS, PermissionCodes.CONTACTS,
            PermissionCodes.PHONE, PermissionCodes.PHONE, PermissionCodes.PHONE, PermissionCodes.PHONE,
            PermissionCodes.SMS,
            PermissionCodes.STORAGE, PermissionCodes.CALENDAR};


    /** Runtime Permissions requested by BBCI. */
    public static final String[] permissions = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) ? new String[] {
            Manifest.permission.READ_CALENDAR, Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS, Manifest.permission.GET_ACCOUNTS,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG,
            Manifest.permission.READ_SMS, Manifest.permission.WRITE_CALENDAR }
            : new String[] {
            Manifest.permission.READ_CALENDAR, Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS, Manifest.permission.GET_ACCOUNTS,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG,
            Manifest.permission.READ_SMS, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_CALENDAR };
    /** RationaleIcon are used to inform the permission information on learn more screen. */
    public static final LearnMoreActivity.RationaleIcon[] permissionGroups = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) ? new LearnMoreActivity.RationaleIcon[] {
            LearnMoreActivity.RationaleIcon.CALENDAR, LearnMoreActivity.RationaleIcon.CONTACTS,
            LearnMoreActivity.RationaleIcon.CONTACTS,
            LearnMoreActivity.RationaleIcon.CONTACTS, LearnMoreActivity.RationaleIcon.PHONE,
            LearnMoreActivity.RationaleIcon.PHONE, LearnMoreActivity.RationaleIcon.PHONE,
            LearnMoreActivity.RationaleIcon.PHONE, LearnMoreActivity.RationaleIcon.SMS,
            LearnMoreActivity.RationaleIcon.CALENDAR
    } : new LearnMoreActivity.RationaleIcon[] {
            LearnMoreActivity.RationaleIcon.CALENDAR, LearnMoreActivity.RationaleIcon.CONTACTS,
            LearnMoreActivity.RationaleIcon.CONTACTS, LearnMoreActivity.RationaleIcon.CONTACTS,
            LearnMoreActivity.RationaleIcon.PHONE, LearnMoreActivity.RationaleIcon.PHONE,
            LearnMoreActivity.RationaleIcon.PHONE, LearnMoreActivity.RationaleIcon.PHONE,
            LearnMoreActivity.RationaleIcon.SMS, LearnMoreActivity.RationaleIcon.STORAGE,
            LearnMoreActivity.RationaleIcon.CALENDAR };

    /** Permission group used for the storage permission. */
    public static final LearnMoreActivity.RationaleIcon[] storagePermissionGroups = new LearnMoreActivity.RationaleIcon[] {
            LearnMoreActivity.RationaleIcon.STORAGE };

    /**
     * Provides information from the result of a BBCI license query.
     *
     */
    public static final class ConciergeLicenseQueryResult implements Parcelable {
        public String packageName;
        /**
         * status must be non-null before writeToParcel runs. It is written as its toString() text
         * and read back with LicenseState.valueOf, so that text must name a constant.
         */
        public LicenseState status;
        public int version;
        public boolean granted;
        public int errorCode;

        /**
         * CREATOR lets Bundle.getParcelable and the Parcel machinery rebuild instances through the
         * private Parcel constructor.
         */
        public static final Creator<ConciergeLicenseQueryResult> CREATOR = new Creator<ConciergeLicenseQueryResult>() {
            @Override
            public ConciergeLicenseQueryResult createFromParcel(final Parcel in) {
                return new ConciergeLicenseQueryResult(in);
            }

            @Override
            public ConciergeLicenseQueryResult[] newArray(final int size) {
                return new ConciergeLicenseQueryResult[size];
            }
        };

        /**
         * Reads the result stored under "com.garrobex.extra.EXTRA_RESULT". Returns null when the
         * bundle has no such entry. A null bundle throws.
         */
        public static ConciergeLicenseQueryResult fromBundle(final Bundle bundle) {
            return bundle.getParcelable("com.garrobex.extra.EXTRA_RESULT");
        }

        @Override
        public int describeContents() {
            // No file descriptors are written, so no content flags are reported.
            return 0;
        }

        @Override
        public void writeToParcel(final Parcel dest, final int flags) {
            // Write order must match the read order in the Parcel constructor exactly. A Parcel
            // has no field names, so swapping two writes silently mixes up the values read back.
            dest.writeString(this.packageName);
            dest.writeString(this.status.toString());
            dest.writeInt(this.version);
            dest.writeInt(this.granted ? 1 : 0);
            dest.writeInt(this.errorCode);
        }

        private ConciergeLicenseQueryResult(final Parcel p) {
            this.packageName = p.readString();
            // valueOf must find a constant matching the string that writeToParcel wrote.
            this.status = LicenseState.valueOf(p.readString());
            this.version = p.readInt();
            this.granted = p.readInt() != 0;
            this.errorCode = p.readInt();
        }

        /**
         * Leaves every field at its default, including a null status, so callers must set status
         * before the object is parcelled.
         */
        public ConciergeLicenseQueryResult() {

        }
    }
}
