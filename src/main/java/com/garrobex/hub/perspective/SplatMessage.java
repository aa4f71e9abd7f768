package com.garrobex.hub.perspective;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A new-message badge ("splat") event for the hub: the profile and account of the message, its
 * state, a snippet and whether it alerted. It travels as the "splat_message" extra.
 */
public class SplatMessage implements Parcelable {
    private final long profileSerial;
    private final long accountId;
    private final long messageState;
    private final String snippet;
    private final boolean alert;

    public SplatMessage(long profileSerial, long accountId, long messageState, String snippet, boolean alert) {
        this.profileSerial = profileSerial;
        this.accountId = accountId;
        this.messageState = messageState;
        this.snippet = snippet;
        this.alert = alert;
    }

    private SplatMessage(Parcel in) {
        this(in.readLong(), in.readLong(), in.readLong(), in.readString(), in.readInt() != 0);
    }

    public long getProfileSerial() {
        return profileSerial;
    }

    public long getAccountId() {
        return accountId;
    }

    public long getMessageState() {
        return messageState;
    }

    public String getSnippet() {
        return snippet;
    }

    public boolean isAlert() {
        return alert;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(profileSerial);
        dest.writeLong(accountId);
        dest.writeLong(messageState);
        dest.writeString(snippet);
        dest.writeInt(alert ? 1 : 0);
    }

    public static final Creator<SplatMessage> CREATOR = new Creator<SplatMessage>() {
        @Override
        public SplatMessage createFromParcel(Parcel in) {
            return new SplatMessage(in);
        }

        @Override
        public SplatMessage[] newArray(int size) {
            return new SplatMessage[size];
        }
    };
}
