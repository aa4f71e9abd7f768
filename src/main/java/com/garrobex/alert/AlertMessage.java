package com.garrobex.alert;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.common.base.Preconditions;

/**
 * <code>AlertMessage</code> is used to describe the content of an alert.
 */
public final class AlertMessage implements Parcelable {
    /**
     * The mode specifies how the alert is presented to the user.
     */
    public enum AlertMode {
        /**
         * Parceled by ordinal, so reordering or inserting constants changes what an already
         * written value reads back as.
         */
        DEFAULT,
        COACH_MARK,
        HIGH_PRIORITY,
        CONFIRMATION,
        ATTENTION,
        IFTTT,
        CANCEL,
        DEFAULT_CENTERED
    }

    public enum AlertSource {
        /**
         * Parceled by ordinal, so the order of these constants is part of the parcel format.
         */
        REMOTE_SEARCH_NO_NETWORK,
        SEARCH,
        FILTER,
        EMAIL_FOLDER_SYNC_STATUS,
        SOCIAL_NOTIFICATION_ACCESS,
        EMAIL_ACCOUNT_SECURITY,
        EMAIL_ACCOUNT_ERROR,
        SNOOZE_CONNECTIVITY_REQUIRED,
        EMAIL_ACCOUNT_SYNCING,
        HUB_NAVIGATION_ALL,
        EMAIL_ACCOUNT_ALL,
        UNSPECIFIED
    }

    private static final int[] CODES = new int[]{
            1,
            5,
            8,
            14155,
    };

    /**
     * Rejects both null and empty text with IllegalArgumentException, so the message and icon
     * string cannot be cleared through the builder.
     */
    private void requireNonEmpty(final CharSequence str) {
        if (str == null) {
            throw new IllegalArgumentException("Cannot set null string");
        }

        if (str.length() == 0) {
            throw new IllegalArgumentException("Cannot set an empty string");
        }
    }

    /**
     * Two null intents are equal, and a null intent never equals a non-null one. filterEquals
     * compares action, data, type, class and categories but ignores extras.
     */
    private boolean intentsEqual(Intent x, Intent y) {
        if (x != null) {
            return x.filterEquals(y);
        }

        return y == null;
    }

    public AlertMode getMode() {
        return mode;
    }

    public AlertSource getSource() {
        return source;
    }


    private AlertMode mode;
    private AlertSource source;
    private CharSequence message;
    private Intent intent;
    private String packageName;
    private String iconResourceString;
    private int iconResourceId;

    public static final Parcelable.Creator<AlertMessage> CREATOR = new Parcelable.Creator<AlertMessage>() {

        @Override
        public AlertMessage createFromParcel(final Parcel source) {
            return new AlertMessage(source);
        }

        @Override
        public AlertMessage[] newArray(final int size) {
            return new AlertMessage[size];
        }
    };

    /**
     * <code>AlertMessage.Builder</code> is used to construct an alert message.
     * <p/>
     * By default, the alert message has the DEFAULT mode. The message is an empty string.
     */
    public static final class Builder {
        /**
         * Setters change this instance directly and build() returns that same instance, so calls
         * made after build() still alter the built alert.
         */
        AlertMessage mAlert;

        /**
         * Construct a new AlertMessage.Builder
         */
        public Builder() {
            mAlert = new AlertMessage();
        }

        /**
         * Return a builder that modifies an existing AlertMessage
         *
         * @param alert The instance to be modified
         */
        public Builder(final AlertMessage alert) {
            // Not copied: the builder edits the given alert in place.
            mAlert = Preconditions.checkNotNull(alert, "alert cannot be null");
        }

        /**
         * Builds an alert message.
         *
         * @return the constructed/built alert message.
         */
        public AlertMessage build() {
            return mAlert;
        }

        public Builder setIconResourceId(final int resourceId) {
            mAlert.setIconResourceId(resourceId);
            return this;
        }

        public Builder setIconResourceString(final String iconResourceString) {
            mAlert.setIconResourceString(iconResourceString);
            return this;
        }

        /**
         * @param intent The Intent to be associated with the alert
         * @return this <code>AlertMessage.Builder</code> object to allow chaining of calls
         * to set methods.
         */
        public Builder setIntent(final Intent intent) {
            mAlert.setIntent(intent);
            return this;
        }

        /**
         * @param message String message to be displayed to the end user.
         * @return this <code>AlertMessage.Builder</code> object to allow chaining of calls
         * to set methods.
         */
        public Builder setMessage(final CharSequence message) {
            mAlert.setMessage(message);
            return this;
        }

        /**
         * @param mode mode of the alert.
         * @return this <code>AlertMessage.Builder</code> object to allow chaining of calls
         * to set methods.
         */
        public Builder setMode(final AlertMode mode) {
            mAlert.setMode(mode);
            return this;
        }

        public Builder setSource(final AlertSource source) {
            mAlert.setSource(source);
            return this;
        }

        public Builder(Context context) {
            // Uses the caller's package name instead of the fixed default set by the no-argument
            // constructor.
            mAlert = new AlertMessage(context);
        }

    }

    /**
     * <code>AlertMessage</code> objects are constructed via the
     * {@link AlertMessage.Builder#build} method.
     */
    private AlertMessage() {
        mode = AlertMode.DEFAULT;
        source = AlertSource.UNSPECIFIED;
        message = "";
        intent = null;
        iconResourceId = 0;
        iconResourceString = null;
        packageName = "com.garrobex.infrastructure";
    }

    private AlertMessage(final Context context) {
        mode = AlertMode.DEFAULT;
        source = AlertSource.UNSPECIFIED;
        message = "";
        intent = null;
        iconResourceId = 0;
        iconResourceString = null;
        packageName = context.getPackageName();
    }

    private AlertMessage(final Parcel source) {
        // The fields must be read in the order writeToParcel writes them. An ordinal outside the
        // enum's range throws ArrayIndexOutOfBoundsException.
        mode = AlertMode.values()[source.readInt()];
        this.source = AlertSource.values()[source.readInt()];
        message = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(source);
        intent = (Intent) source.readValue(AlertMessage.class.getClassLoader());
        packageName = source.readString();
        // A null icon string is written as "", so an empty string read back is restored to null.
        final String iconString = source.readString();
        iconResourceString = TextUtils.isEmpty(iconString) ? null : iconString;
        iconResourceId = source.readInt();
    }

    /**
     * Gets the icon resource identifier of the alert.
     *
     * @return the icon identifier
     */
    public int getIconResourceId() {
        return iconResourceId;
    }

    /**
     * Gets the optional Intent associated with the alert.
     *
     * @return the intent associated with the alert.
     */
    public Intent getIntent() {
        return intent;
    }

    @Override
    public boolean equals(final Object obj) {
        boolean equal = false;
        if (obj instanceof AlertMessage) {
            AlertMessage other = (AlertMessage) obj;

            // Compares every field, but the intents are compared only through filterEquals.
            equal = (other.mode == mode
                    && other.source == source
                    && TextUtils.equals(other.message, message)
                    && intentsEqual(other.intent, intent)
                    && other.iconResourceId == iconResourceId
                    && TextUtils.equals(other.packageName, packageName)
                    && TextUtils.equals(other.iconResourceString, iconResourceString));
        }
        return equal;
    }

    /**
     * @return string message to be displayed to the end user in the alert.
     */
    public CharSequence getMessage() {
        return message;
    }

    @Override
    public int hashCode() {
        // Depends on the message text alone, so equal alerts hash alike. Alerts that differ only
        // in other fields collide, e.g. two alerts with the message "Sync failed" but different
        // modes.
        return toString().hashCode();
    }

    void setIconResourceId(final int iconResourceId) {
        this.iconResourceId = iconResourceId;
    }

    void setIconResourceString(final String iconResourceString) {
        // Fails fast on null or empty text before the field is changed.
        requireNonEmpty(iconResourceString);

        this.iconResourceString = iconResourceString;
    }

    void setIntent(final Intent intent) {
        this.intent = intent;
    }

    void setMessage(final CharSequence message) {
        requireNonEmpty(message);

        this.message = message;
    }

    void setMode(final AlertMode mode) {
        this.mode = mode;
    }

    void setSource(final AlertSource source) {
        this.source = source;
    }

    @Override
    public String toString() {
        // Also the basis of hashCode, so changing this output changes the hashes.
        return message.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // Ordinals are written first; AlertMessage(Parcel) reads these fields in the same order.
        dest.writeInt(mode.ordinal());
        dest.writeInt(source.ordinal());
        TextUtils.writeToParcel(message, dest, flags);
        dest.writeValue(intent);
        dest.writeString(packageName);
        dest.writeString((iconResourceString != null) ? iconResourceString : "");
        dest.writeInt(iconResourceId);
    }
}
