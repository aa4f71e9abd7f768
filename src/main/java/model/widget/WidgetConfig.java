/*
 * Holds optional widget settings (account id, custom name, dark theme, widget type), where null
 * means never set and the getters substitute 0, "", false and WidgetType.DEFAULT. The config moves
 * between a Bundle, SharedPreferences and a Parcel. The Bundle and preference writers write a
 * field only if it is set or its key already exists, so unset fields create no new keys, while
 * existing keys are overwritten with the default. The type is kept as an ordinal in memory, in the
 * Bundle and in the Parcel, but as a WidgetType key string in preferences. equals and hashCode use
 * the effective values, so an unset field equals one set to its default.
 */
package model.widget;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import app.widget.WidgetType;

import com.google.common.base.Preconditions;

public final class WidgetConfig implements Parcelable {
    public static final WidgetConfigCreator CREATOR = new WidgetConfigCreator();
    private Long accountId = null;
    private String customName = null;
    private Boolean widgetDarkTheme = null;
    /**
     * Stores the WidgetType ordinal, so reordering the enum changes what ordinals already saved in
     * Bundles or Parcels mean.
     */
    private Integer type = null;

    public static class WidgetConfigCreator implements Parcelable.Creator<WidgetConfig> {
        /**
         * Extra factories beyond Parcelable.Creator for the Bundle and preference forms.
         */
        public WidgetConfig fromBundle(Bundle bundle) {
            return new WidgetConfig(bundle);
        }

        public WidgetConfig fromPreferences(SharedPreferences preferences) {
            return new WidgetConfig(preferences);
        }

        @Override
        public WidgetConfig createFromParcel(Parcel source) {
            return new WidgetConfig(source);
        }

        @Override
        public WidgetConfig[] newArray(int size) {
            return new WidgetConfig[size];
        }
    }

    public long getAccountId() {
        return (this.accountId == null) ? 0 : this.accountId;
    }

    public String getCustomName() {
        return (this.customName == null) ? "" : this.customName;
    }

    public WidgetType getType() {
        // An ordinal outside the enum's range throws ArrayIndexOutOfBoundsException here.
        return (this.type == null) ? WidgetType.DEFAULT : WidgetType.values()[this.type];
    }

    public boolean isWidgetDarkTheme() {
        return (this.widgetDarkTheme == null) ? false : this.widgetDarkTheme;
    }

    public void setAccountId(long accountId) {
        this.accountId = accountId;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null || obj.getClass() != this.getClass()) {
            return false;
        }

        WidgetConfig config = (WidgetConfig) obj;

        // Compares through the getters, so a config whose accountId is null equals one whose
        // accountId was set to 0.
        return !(this.getType() != config.getType() || this.getAccountId() != config.getAccountId()
                || !this.getCustomName().equals(config.getCustomName())
                || this.isWidgetDarkTheme() != config.isWidgetDarkTheme());
    }

    public void setCustomName(String customName) {
        Preconditions.checkNotNull(customName);
        this.customName = customName;
    }

    public void setWidgetDarkTheme(boolean darkTheme) {
        this.widgetDarkTheme = darkTheme;
    }

    @Override
    public int hashCode() {
        int hash = 0;

        hash = (31 * hash) + this.getType().hashCode();
        // The int cast keeps only the low 32 bits of the account id.
        hash = (31 * hash) + (int) this.getAccountId();
        hash = (31 * hash) + this.getCustomName().hashCode();
        hash = (31 * hash) + (this.isWidgetDarkTheme() ? 1 : 0);

        return hash;
    }

    public void setType(WidgetType type) {
        Preconditions.checkNotNull(type);
        this.type = type.ordinal();
    }

    public void writeToBundle(Bundle bundle) {
        Preconditions.checkNotNull(bundle);

        // With type unset and no "type" key nothing is written; with type unset but the key
        // present, the key is overwritten with DEFAULT's ordinal.
        if (this.type != null || bundle.containsKey("type")) {
            bundle.putInt("type", this.getType().ordinal());
        }

        if (this.accountId != null || bundle.containsKey("account_id")) {
            bundle.putLong("account_id", this.getAccountId());
        }

        if (this.customName != null || bundle.containsKey("custom_name")) {
            bundle.putString("custom_name", this.getCustomName());
        }

        if (this.widgetDarkTheme != null || bundle.containsKey("widget_dark_theme")) {
            bundle.putBoolean("widget_dark_theme", this.isWidgetDarkTheme());
        }
    }

    public void writeToPreferences(SharedPreferences preferences) {
        Preconditions.checkNotNull(preferences);

        SharedPreferences.Editor editor = preferences.edit();

        if (this.type != null || preferences.contains("type")) {
            // Preferences store the type as WidgetType's key string, unlike the ordinal used in
            // Bundle and Parcel.
            editor.putString("type", WidgetType.toKey(this.getType()));
        }

        if (this.accountId != null || preferences.contains("account_id")) {
            editor.putLong("account_id", this.getAccountId());
        }

        if (this.customName != null || preferences.contains("custom_name")) {
            editor.putString("custom_name", this.getCustomName());
        }

        if (this.widgetDarkTheme != null || preferences.contains("widget_dark_theme")) {
            editor.putBoolean("widget_dark_theme", this.isWidgetDarkTheme());
        }

        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        // writeValue keeps nulls, so unset fields stay unset after parceling; the order must match
        // the Parcel constructor.
        dest.writeValue(this.type);
        dest.writeValue(this.accountId);
        dest.writeString(this.customName);
        dest.writeValue(this.widgetDarkTheme);
    }

    public WidgetConfig() {
    }

    /**
     * Copies the raw nullable fields, so settings left unset in other stay unset in the copy.
     */
    public WidgetConfig(WidgetConfig other) {
        Preconditions.checkNotNull(other);

        this.accountId = other.accountId;
        this.customName = other.customName;
        this.widgetDarkTheme = other.widgetDarkTheme;
        this.type = other.type;
    }

    private WidgetConfig(Bundle bundle) {
        Preconditions.checkNotNull(bundle);

        if (bundle.containsKey("type")) {
            // Keys are read only when present, so a missing key leaves the field null instead of
            // storing the default.
            this.type = bundle.getInt("type", this.getType().ordinal());
        }

        if (bundle.containsKey("account_id")) {
            this.accountId = bundle.getLong("account_id", this.getAccountId());
        }

        if (bundle.containsKey("custom_name")) {
            this.customName = bundle.getString("custom_name", this.getCustomName());
        }

        if (bundle.containsKey("widget_dark_theme")) {
            this.widgetDarkTheme = bundle.getBoolean("widget_dark_theme", this.isWidgetDarkTheme());
        }
    }

    private WidgetConfig(Parcel source) {
        Preconditions.checkNotNull(source);
        // readValue needs a class loader for the boxed type and returns null where null was
        // written.
        this.type = (Integer) source.readValue(Integer.class.getClassLoader());
        this.accountId = (Long) source.readValue(Long.class.getClassLoader());
        this.customName = source.readString();
        this.widgetDarkTheme = (Boolean) source.readValue(Boolean.class.getClassLoader());
    }

    private WidgetConfig(SharedPreferences preferences) {
        Preconditions.checkNotNull(preferences);

        if (preferences.contains("type")) {
            // Converts the stored key string back to an ordinal through WidgetType.fromString.
            this.type = WidgetType.fromString(preferences.getString("type", WidgetType.toKey(this.getType()))).ordinal();
        }

        if (preferences.contains("account_id")) {
            this.accountId = preferences.getLong("account_id", this.getAccountId());
        }

        if (preferences.contains("custom_name")) {
            this.customName = preferences.getString("custom_name", this.getCustomName());
        }

        if (preferences.contains("widget_dark_theme")) {
            this.widgetDarkTheme = preferences.getBoolean("widget_dark_theme", this.isWidgetDarkTheme());
        }
    }
}
