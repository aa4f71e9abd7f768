package com.garrobex.menu;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.garrobex.profile.ProfileValue;

/**
 * A {@link Parcelable} class constructed from an item Uri, a mime that is provided by an
 * application using the Menu service and optionally a state.
 */
public class RequestedItem implements Parcelable {
    private static final String ITEM = "ITEM";
    private static final String EXTRA = "EXTRA";
    private static final String MIME = "MIME";
    private static final String STATE = "STATE";
    private static final String ACCOUNT_ID = "ACCOUNT_ID";
    private static final String PROFILE = "PROFILE";
    private static final String HAS_PROFILE = "HAS_PROFILE";

    private Uri item;
    private String mime;
    private long state;
    private Bundle extra;
    private ProfileValue profile;
    /**
     * -1 marks an item with no account. The profile-only constructor leaves this default in place.
     */
    private long accountId = -1;

    /**
     * Creates a RequestedItem.
     *
     * @param item the Uri of the item
     * @param mime the mimetype associated with the item
     * @param definedProfile the profile that owns this item
     */
    public RequestedItem(Uri item, String mime, long state, long accountId, ProfileValue definedProfile) {
        // A null Uri or an empty MIME type is rejected at construction, so getItem and getMime
        // never return null or empty for objects built here.
        if (item == null || TextUtils.isEmpty(mime)) {
            throw new IllegalArgumentException("Item and MIME must not be null or empty.");
        }
        this.item = item;
        this.mime = mime;
        this.state = state;
        this.accountId = accountId;
        this.profile = definedProfile;
    }

    /**
     * Creates a RequestedItem.
     *
     * @param item the Uri of the item
     * @param mime the mimetype associated with the item
     */
    public RequestedItem(Uri item, String mime) {
        // State and account default to -1 when not given.
        this(item, mime, -1, -1);
    }

    /**
     * Creates a RequestedItem.
     *
     * @param item the Uri of the item
     * @param mime the mimetype associated with the item
     * @param state the state that is requested in the item
     */
    public RequestedItem(Uri item, String mime, long state, long accountId) {
        if (item == null || TextUtils.isEmpty(mime)) {
            throw new IllegalArgumentException("Item and MIME must not be null or empty.");
        }
        this.item = item;
        this.mime = mime;
        this.state = state;
        this.accountId = accountId;
        this.profile = null;
    }
    /**
     * Creates a RequestedItem.
     *
     * @param item the Uri of the item
     * @param mime the mimetype associated with the item
     * @param state the state that is requested in the item
     * @param definedProfile the profile that owns this item
     */
    public RequestedItem(Uri item, String mime, long state, ProfileValue definedProfile) {
        // accountId is not assigned here, so it stays -1.
        if (item == null || TextUtils.isEmpty(mime)) {
            throw new IllegalArgumentException("Item and MIME must not be null or empty.");
        }
        this.item = item;
        this.mime = mime;
        this.state = state;
        this.profile = definedProfile;
    }


    /**
     * @return the account id attached to this item
     */
    public long getAccountId() { return accountId; }

    /**
     * @return the {@link Bundle} that contains additional information associated with the item,
     * or null if none was provided.
     */
    public Bundle getExtra() {
        return extra;
    }

    /**
     * @return the {@link Uri} associated with the RequestedItem.
     */
    public Uri getItem() {
        return item;
    }


    /**
     * Get the mime type name for this requested item.
     *
     * @return the MIME type for the item
     */
    public String getMime() {
        return mime;
    }

    /**
     * Get the profile for the item.
     *
     * @return the profile value that owns this item
     */
    public ProfileValue getProfile() {
         // Returns a new ProfileValue from the serial number, so callers never hold the stored
         // instance.
         if (profile == null) {
             return null;
         } else {
             return ProfileValue.of(profile.serialNumber);
         }
    }

    /**
     * @return the state that the requested item will be set to.
     */
    public long getState() {
        return state;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Standard creator object using an instance of this class to create new instances.
     */
    public static final Parcelable.Creator<RequestedItem> CREATOR =
            new Parcelable.Creator<RequestedItem>() {
                public RequestedItem createFromParcel(Parcel in) {
                    return new RequestedItem(in);
                }

                public RequestedItem[] newArray(int size) {
                    return new RequestedItem[size];
                }
            };

    protected RequestedItem(final Parcel parcel) {
        readFromParcel(parcel);
    }

    /**
     * Must read the same keys that writeToParcel writes. HAS_PROFILE tells "no profile" apart from
     * a profile with serial 0. A missing account reads back as -1.
     */
    public void readFromParcel(final Parcel parcel) {
        final Bundle bundle = parcel.readBundle(getClass().getClassLoader());
        item = Uri.parse(bundle.getString(ITEM));
        mime = bundle.getString(MIME);
        state = bundle.getLong(STATE);
        accountId = bundle.getLong(ACCOUNT_ID, -1);
        if (bundle.getBoolean(HAS_PROFILE, false)) this.profile = ProfileValue.of(bundle.getLong(PROFILE, 0));
        else this.profile = null;
        extra = bundle.getBundle(EXTRA);
    }

    public void setExtra(final Bundle bundle) {
        extra = bundle;
    }

    // The names other callers use for the members above.
    public void setExtras(final Bundle bundle) { setExtra(bundle); }

    public Bundle getExtras() { return extra; }

    public String getMimeType() { return mime; }

    public Uri getUri() { return item; }

    public Uri getId() { return item; }

    public long getFlags() { return state; }

    /**
     * All fields go into one Bundle read by key, so field order does not matter. A null extra is
     * written and read back as null.
     */
    @Override
    public void writeToParcel(final Parcel parcel, final int flags) {
        final Bundle bundle = new Bundle();
        bundle.putString(ITEM, item.toString());
        bundle.putString(MIME, mime);
        bundle.putLong(STATE, state);
        bundle.putLong(ACCOUNT_ID, accountId);
        if (this.profile == null) {
            bundle.putBoolean(HAS_PROFILE, false);
        } else {
            bundle.putBoolean(HAS_PROFILE, true);
            bundle.putLong(PROFILE, this.profile.serialNumber);
        }
        bundle.putBundle(EXTRA, extra);
        parcel.writeBundle(bundle);
    }
}
