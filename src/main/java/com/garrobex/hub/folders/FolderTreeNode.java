/*
 * Immutable pair of account id and folder id that works as a hash key and can travel through a
 * Parcel or Java serialization. The Parcel form is a two-element long array that writeToParcel
 * writes and the Parcel constructor reads back in the same order, with CREATOR calling that
 * constructor.
 */
package com.garrobex.hub.folders;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class FolderTreeNode implements Parcelable, Serializable {
    public final long accountId;

    public final long folderId;

    public FolderTreeNode(long accountId, long folderId) {
        this.accountId = accountId;
        this.folderId = folderId;
    }

    public FolderTreeNode(Parcel p) {
        // The array length must match the two longs written by writeToParcel, or the read fails.
        long[] ids = new long[2];
        p.readLongArray(ids);
        this.accountId = ids[0];
        this.folderId = ids[1];
    }

    @Override
    public int hashCode() {
        // Adds the ids and truncates the sum to int, so (1, 2) and (2, 1) both hash to 3 while
        // equals still tells them apart.
        long sum = accountId + folderId;
        return (int) sum;
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof FolderTreeNode)
            && accountId == ((FolderTreeNode) o).accountId && folderId == ((FolderTreeNode) o).folderId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLongArray(new long[] { accountId, folderId });
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public FolderTreeNode fromParcel(Parcel p) {
            return new FolderTreeNode(p);
        }

        @Override
        public FolderTreeNode[] newArray(int size) {
            return newNodeArray(size);
        }

        public FolderTreeNode[] newNodeArray(int size) {
            return new FolderTreeNode[size];
        }

        @Override
        public FolderTreeNode createFromParcel(Parcel source) {
            return fromParcel(source);
        }

    };
}
