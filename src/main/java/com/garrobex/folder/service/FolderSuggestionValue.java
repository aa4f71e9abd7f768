package com.garrobex.folder.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A folder the companion suggests for filing an item, sent in the item's menu intent under
 * "com.garrobex.infrastructure.suggested_folders".
 */
public class FolderSuggestionValue implements Parcelable {
    public long accountId;
    public Long folderId;
    public String folderName;
    public int folderType;

    public FolderSuggestionValue() {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(accountId);
        dest.writeValue(folderId);
        dest.writeString(folderName);
        dest.writeInt(folderType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<FolderSuggestionValue> CREATOR = new Creator<FolderSuggestionValue>() {
        @Override
        public FolderSuggestionValue createFromParcel(Parcel in) {
            FolderSuggestionValue value = new FolderSuggestionValue();
            value.accountId = in.readLong();
            value.folderId = (Long) in.readValue(Long.class.getClassLoader());
            value.folderName = in.readString();
            value.folderType = in.readInt();
            return value;
        }

        @Override
        public FolderSuggestionValue[] newArray(int size) {
            return new FolderSuggestionValue[size];
        }
    };
}
