package com.garrobex.message.service;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.garrobex.profile.ProfileValue;

import java.util.ArrayList;
import java.util.List;

import app.device.LogConfig;

import provider.AccountContract;
import provider.AccountUris;

import app.log.FeatureFlags;
import app.log.Logger;

/**
 * This class is primarily used for retrieving, inserting and updating account values.
 *
 */
public class AccountValue implements Parcelable {
    /**
     * Stays -1 unless an "_id" value has been applied.
     */
    public long id = -1L;
    /**
     * A friendly display name to show to the user. Can be customized by the user and therefore
     * cannot be used as a unique identifier.
     */
    public String displayName;
    /**
     * The actual account name (e.g. email address).
     */
    public String name;
    /**
     * The account type.
     */
    public String type;
    /**
     * The authority string used by the account. This is what identifies an account framework uniquely.
     */
    public String authority;
    /**
     * The account status.
     */
    public int status;
    /**
     * Various supported capabilities by the account that might affect features available to the
     * user.
     */
    public long capabilities;
    /** The package name for the application */
    public String packageName;
    /**
     * The fully qualified name of the application as defined in the manifest file.
     */
    public String applicationName;
    /**
     * An icon to associate with the application to show to the user.
     */
    public int applicationIcon;
    /**
     * The name of the icon resource contained in the client's package.
     */
    public String applicationIconResName;
    /** Additional description provides more info about the account that is being displayed */
    public String description;
    public int color;
    /**
     * Associates an account with a device-local account in Content Provider.
     */
    public long localAccountId;
    /**
     * Never null. The default constructor creates it, and the Parcel constructor, which skips
     * this(), assigns it explicitly.
     */
    private List<AccountAttributeValue> attributes;
    /**
     * Associate the account with a {@link ProfileValue}.
     */
    public ProfileValue profile = null;
    /**
     * An associated bundle of additional account-level extra data.
     */
    public Bundle extras;
    /**
     * The field to add addresses (to or bcc).
     */
    public int autoAddFieldType;
    /**
     * The list of addresses to auto add.
     */
    public String autoAddAddresses;
    /**
     * The show_splat value when it is stored as a long.
     */
    protected long showSplatLong;
    /**
     * Set only when "show_splat" arrives as a String. toContentValues always writes these two
     * fields, never showSplatLong.
     */
    private long splatStart;
    private long splatEnd;

    /** An empty constructor */
    public AccountValue() {
        attributes = new ArrayList<AccountAttributeValue>();
    }

    /**
     * Retrieves an {@link AccountValue} based on the account's ID.
     *
     * @param context Context of the caller
     * @param id An account ID
     * @return The {@link AccountValue} with the given ID or null if it does not exist
     */
    public static AccountValue findById(Context context, long id) {
        AccountValue accountValue = null;

        // Row URI for the given id, passed through withAccountAuthority. Only the first row is
        // read. An empty or null cursor returns null, and a null cursor is also logged.
        Uri uri = AccountUris.withAccountAuthority(
                ContentUris.withAppendedId(AccountContract.AccountColumns.uri, id));

        Cursor c = context.getContentResolver().query(uri,
                AccountContract.AccountColumns.projection, null, null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    accountValue = new AccountValue(c);
                }
            } finally {
                c.close();
            }
        } else {
            Logger.error(LogConfig.logTag, "%s - null database cursor", Logger.getCallerInfo());
        }

        return accountValue;
    }

    /**
     * Get auto add field type.
     * @return int - field type
     */
    public int getAutoAddFieldType() {
        return autoAddFieldType;
    }

    /**
     * Get auto add addresses.
     * @return String - list of addresses to auto add
     */
    public String getAutoAddAddresses() {
        return autoAddAddresses;
    }

    /**
     * This function is used to check if an account has the passed in capability.
     *
     * @param capability A capability bit mask
     * @return boolean true if the account has the capablility.
     */
    public boolean hasCapability(long capability) {
        // True if any bit of the mask is set. For example, capabilities 0b0110 with mask 0b0010
        // gives 2, so true. With mask 0b1001 it gives 0, so false.
        return (capabilities & capability) > 0;
    }

    /*
        CP Util Methods
    */

    /**
     * applyValues takes a ContentValues class and sets the fields of the corresponding the
     * object instance with the values that are provided.
     *
     * @param contentValues ContentValues object with the new values for this object
     */
    public void applyValues(ContentValues contentValues) {
        if (contentValues.containsKey("_id")) {
            id = contentValues.getAsLong("_id");
        }
        if (contentValues.containsKey("status")) {
            status = contentValues.getAsInteger("status");
        }
        if (contentValues.containsKey("capabilities")) {
            capabilities = contentValues.getAsLong("capabilities");
        }
        if (contentValues.containsKey("application_icon")) {
            applicationIcon = contentValues.getAsInteger("application_icon");
        }
        if (contentValues.containsKey("application_icon_res_name")) {
            applicationIconResName = contentValues
                    .getAsString("application_icon_res_name");
        }
        if (contentValues.containsKey("color")) {
            color = contentValues.getAsInteger("color");
        }
        if (contentValues.containsKey("local_acct_id")) {
            localAccountId = contentValues.getAsLong("local_acct_id");
        }
        // The profile is replaced only when "profile_id" is present. Otherwise the current value,
        // null by default, is kept.
        if (contentValues.containsKey("profile_id")) {
            this.profile = ProfileValue.of(contentValues.getAsLong("profile_id"));
        }
        // Two forms are accepted. The cursor path supplies a Long, which goes to showSplatLong. A
        // parcel or toContentValues supplies the formatted String, which is parsed into start and
        // end. Any other type is ignored.
        if (contentValues.containsKey("show_splat")) {
            Object splatObject = contentValues.get("show_splat");
            if (splatObject instanceof Long) {
                showSplatLong = contentValues.getAsLong("show_splat");
            } else if (splatObject instanceof String) {
                FeatureFlags.SplatPair splat =
                        FeatureFlags.parseSplat("show_splat",
                                contentValues.getAsString("show_splat"));
                splatStart = splat.start;
                splatEnd = splat.end;
            }
        }
        if (contentValues.containsKey("color")) {
            color = contentValues.getAsInteger("color");
        }
        if (contentValues.containsKey("automatic_add_addresses_field_type")) {
            autoAddFieldType = contentValues.getAsInteger("automatic_add_addresses_field_type");
        }
        if (contentValues.containsKey("automatic_add_addresses_list")) {
            autoAddAddresses = contentValues.getAsString("automatic_add_addresses_list");
        }
        // These strings are overwritten without a containsKey check, so a missing key sets them to
        // null.
        displayName = contentValues.getAsString("display_name");
        name = contentValues.getAsString("name");
        type = contentValues.getAsString("type");
        authority = contentValues.getAsString("cp_authority");
        packageName = contentValues.getAsString("package_name");
        applicationName = contentValues.getAsString("application_name");
        description = contentValues.getAsString("description");
    }

    public void loadFromCursor(Cursor cursor) {
        ContentValues contentValues = new ContentValues();
        DatabaseUtils.cursorLongToContentValuesIfPresent(cursor, contentValues,
                "_id");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, contentValues,
                "display_name");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, contentValues,
                "name");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, contentValues,
                "type");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, contentValues,
                "cp_authority");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, contentValues,
                "package_name");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, contentValues,
                "application_name");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, contentValues,
                "description");
        DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, contentValues,
                "status");
        DatabaseUtils.cursorLongToContentValuesIfPresent(cursor, contentValues,
                "capabilities");
        DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, contentValues,
                "application_icon");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, contentValues,
                "application_icon_res_name");
        DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, contentValues,
                "color");
        DatabaseUtils.cursorLongToContentValuesIfPresent(cursor, contentValues,
                "profile_id");
        DatabaseUtils.cursorLongToContentValuesIfPresent(cursor, contentValues,
                "local_acct_id");
        // Read as a long, so a cursor load fills showSplatLong and leaves splatStart and splatEnd
        // untouched.
        DatabaseUtils.cursorLongToContentValuesIfPresent(cursor, contentValues,
                "show_splat");
        DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, contentValues,
        		"color");
        DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, contentValues,
                "automatic_add_addresses_field_type");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, contentValues,
        		"automatic_add_addresses_list");
        applyValues(contentValues);
    }

    /**
     * toContentValues takes the object's member variables and stores them in a
     * new ContentValues object.
     *
     * @param withoutId Boolean that indicates whether the ID field should be left out.
     * @return ContentValues object with all object's member fields stored.
     */
    public ContentValues toContentValues(boolean withoutId) {
        ContentValues values = new ContentValues();
        if (!withoutId) {
            values.put("_id", id);
        }
        values.put("display_name", displayName);
        values.put("name", name);
        values.put("type", type);
        values.put("cp_authority", authority);
        values.put("status", status);
        values.put("capabilities", capabilities);
        values.put("package_name", packageName);
        values.put("application_name", applicationName);
        values.put("application_icon", applicationIcon);
        values.put("application_icon_res_name", applicationIconResName);
        values.put("color", color);
        values.put("description", description);
        values.put("local_acct_id", localAccountId);

        // "profile_id" is left out when there is no profile. applyValues then leaves profile null
        // on the receiving side.
        if (null != profile) {
            values.put("profile_id", profile.serialNumber);
        }
        values.put("color", color);
        // Always written as the formatted String built from splatStart and splatEnd. A parcel
        // round trip therefore goes through the String branch of applyValues.
        values.put("show_splat",
                FeatureFlags.formatSplat("show_splat", splatStart, splatEnd));
        values.put("automatic_add_addresses_field_type", autoAddFieldType);
        values.put("automatic_add_addresses_list", autoAddAddresses);

        return values;
    }

    /*
        Parcelable implementation
    */

    /** {@inheritDoc} */
    @Override
    public int describeContents() {
        return 0;
    }

    /** {@inheritDoc} */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parcel layout is the ContentValues, then the attributes list, then extras. The
        // Parcel constructor must read them in that same order.
        toContentValues(false).writeToParcel(dest, flags);
        dest.writeList(attributes);
        dest.writeBundle(extras);
    }

    /** A separate constructor with the Cursor */
    public AccountValue(Cursor cursor) {
        this();
        loadFromCursor(cursor);
    }

    /**
     * Instantiates a new AccountValue with the provided parcel.
     *
     * @param in The Parcel
     */
    public AccountValue(Parcel in) {
        ContentValues cv = ContentValues.CREATOR.createFromParcel(in);
        applyValues(cv);
        // Assigned here because this constructor does not call this().
        attributes = new ArrayList<AccountAttributeValue>();
        // The AccountAttributeValue class loader lets readList find that class's CREATOR for each
        // element.
        in.readList(attributes, AccountAttributeValue.class.getClassLoader());
        // extras may be null. writeBundle and readBundle carry null through.
        extras = in.readBundle(getClass().getClassLoader());
    }

    /** Parcelable Creator */
    public static final Parcelable.Creator<AccountValue> CREATOR
            = new Parcelable.Creator<AccountValue>() {

        /** {@inheritDoc} */
        @Override
        public AccountValue createFromParcel(Parcel in) {
            return new AccountValue(in);
        }

        /** {@inheritDoc} */
        @Override
        public AccountValue[] newArray(int size) {
            return new AccountValue[size];
        }
    };
}
