/*
 * A Parcelable description of one runtime permission. The builder sets the fixed settings, and
 * PermissionRequestActivity changes the state and dialogShown flag as results arrive. equals and
 * hashCode use only the fixed settings, so list lookups and remove() calls still match a
 * permission after its state changes. writeToParcel and the Parcel constructor must read and write
 * the fields in the same order.
 */
package com.garrobex.runtimepermissions;

import android.os.Parcel;
import android.os.Parcelable;

import com.garrobex.runtimepermissions.LearnMoreActivity.RationaleIcon;

public class RuntimePermission implements Parcelable {

    private final String permissionName;
    private final boolean critical;
    private final boolean system;
    private final int labelResId;
    private final String label;
    private final RationaleIcon learnMoreInfo;
    private boolean dialogShown;
    private boolean protectionOverride;
    private PermissionState state;

    private RuntimePermission(RuntimePermissionBuilder builder) {
        this.permissionName = builder.permissionName;
        this.critical = builder.critical;
        this.system = builder.system;
        this.labelResId = builder.labelResId;
        this.label = builder.label;
        this.learnMoreInfo = builder.learnMoreInfo;
        this.protectionOverride = builder.protectionOverride;
        // Every new permission starts as Unknown, so isGranted() is false until the activity sets
        // Granted.
        setState(PermissionState.Unknown);
    }

    public LearnMoreActivity.RationaleIcon getLearnMoreInfo() {
        return learnMoreInfo;
    }

    public String getPermissionName() {
        return permissionName;
    }

    public String getLabel() {
        return label;
    }

    public int getLabelResId() {
        return labelResId;
    }

    PermissionState getState() {
        return state;
    }

    @Override
    public boolean equals(Object o) {
        // Ignores state and dialogShown. learnMoreInfo is compared by reference, which suits enum
        // constants. Equality ends with permissionName, which the builder guarantees is non-null.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RuntimePermission that = (RuntimePermission) o;

        if (critical != that.critical) return false;
        if (system != that.system) return false;
        if (labelResId != that.labelResId) return false;
        if (label == null && that.label != null) return false;
        if (label != null && !label.equals(that.label)) return false;
        if (learnMoreInfo != that.learnMoreInfo) return false;
        if (protectionOverride != that.protectionOverride) return false;
        return permissionName.equals(that.permissionName);

    }

    boolean isProtectionOverride() {
        return protectionOverride;
    }

    boolean isDialogShown() {
        return dialogShown;
    }

    /**
     * Uses the same fields as equals; a null label or learnMoreInfo skips its step. For example,
     * critical true, system false and labelResId 0 give ((h*31+1)*31+0)*31+0 from the name hash h
     * before label is added.
     */
    @Override
    public int hashCode() {
        int result = permissionName.hashCode();
        int multiplier = 31;
        result = result * multiplier + (critical ? 1 : 0);
        result = result * multiplier + (system ? 1 : 0);
        result = result * multiplier + labelResId;

        if(label != null) {
            result = result * multiplier + label.hashCode();
        }

        if(learnMoreInfo != null) {
            result = result * multiplier + learnMoreInfo.hashCode();
        }

        result = result * multiplier + (protectionOverride ? 1 : 0);
        return result;
    }

    public boolean isSystem() {
        return system;
    }

    public boolean isCritical() {
        return critical;
    }

    public boolean isGranted() {
        return getState() == PermissionState.Granted;
    }

    void setDialogShown(boolean dialogShown) {
        this.dialogShown = dialogShown;
    }

    void setState(PermissionState state) {
        this.state = state;
    }

    /**
     * The ordinal is what gets parceled, so reordering these constants changes what written
     * parcels decode to.
     */
    enum PermissionState {
        Unknown,
        Granted,
        Denied,
        Blocked
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // State goes in as its ordinal and learnMoreInfo as its toString() text, which the Parcel
        // constructor turns back with valueOf. That round trip relies on toString() returning the
        // constant name.
        dest.writeString(permissionName);
        dest.writeByte((byte) (critical ? 1 : 0));
        dest.writeInt(labelResId);
        dest.writeString(label);
        dest.writeInt(state.ordinal());
        dest.writeByte((byte) (dialogShown ? 1 : 0));
        dest.writeString(learnMoreInfo != null ? learnMoreInfo.toString() : null);
        dest.writeByte((byte) (protectionOverride ? 1 : 0));
        dest.writeByte((byte) (system ? 1 : 0));
    }

    private RuntimePermission(Parcel in) {
        this.permissionName = in.readString();
        this.critical = in.readByte() != 0;
        this.labelResId = in.readInt();
        this.label = in.readString();
        // The written ordinal indexes values() to restore the same constant.
        this.state = PermissionState.values()[in.readInt()];
        this.dialogShown = in.readByte() != 0;

        String learnMoreReq = in.readString();
        if(learnMoreReq != null) {
            this.learnMoreInfo = RationaleIcon.valueOf(learnMoreReq);
        }
        else {
            this.learnMoreInfo = null;
        }

        this.protectionOverride = in.readByte() != 0;
        this.system = in.readByte() != 0;
    }

    /**
     * The Parcelable contract needs this static CREATOR so that PermissionRequest can carry
     * permissions through the intent.
     */
    public static final Creator<RuntimePermission> CREATOR = new Creator<RuntimePermission>() {
        public RuntimePermission createFromParcel(Parcel source) {
            return new RuntimePermission(source);
        }

        public RuntimePermission[] newArray(int size) {
            return new RuntimePermission[size];
        }
    };

    public static class RuntimePermissionBuilder {

        private final String permissionName;
        private boolean critical;
        private boolean system;
        private int labelResId;
        private String label;
        private RationaleIcon learnMoreInfo;
        private boolean protectionOverride;

        public RuntimePermissionBuilder(String permissionName) {
            // Rejecting null or empty names lets equals and hashCode dereference permissionName
            // without a check.
            if (permissionName == null || permissionName.isEmpty()) {
                throw new IllegalArgumentException("Invalid permission name");
            }
            this.permissionName = permissionName;
        }

        public RuntimePermission build() {
            return new RuntimePermission(this);
        }

        public RuntimePermissionBuilder setSystem(boolean system) {
            this.system = system;
            return this;
        }

        public RuntimePermissionBuilder setCritical(boolean critical) {
            this.critical = critical;
            return this;
        }

        public RuntimePermissionBuilder setLearnMoreInfo(LearnMoreActivity.RationaleIcon learnMoreInfo) {
            this.learnMoreInfo = learnMoreInfo;
            return this;
        }

        public RuntimePermissionBuilder setProtectionOverride(boolean protectionOverride) {
            this.protectionOverride = protectionOverride;
            return this;
        }

        public RuntimePermissionBuilder setLabelResId(int resId) {
            this.labelResId = resId;
            return this;
        }
    }
}
