package com.garrobex.common.ui.folder;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * This class represents a node in a folder-tree.
 * The node consists of an accountId/folderId pair.
 * This class supports Parcelable and Serializable.
 */
public class FolderTreeNode implements Parcelable, Serializable {
    /**
     * Both ids are final, so equals and hashCode never change after construction.
     */
    public final long accountId;
    public final long folderId;

    /**
     * Creates an instance of a FolderTreeNode
     * @param accountId The account Id.
     * @param folderId The folder Id.
     */
    public FolderTreeNode(long accountId, long folderId) {
        this.accountId = accountId;
        this.folderId = folderId;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof FolderTreeNode &&
                accountId == ((FolderTreeNode) other).accountId &&
                folderId == ((FolderTreeNode) other).folderId;
    }

    @Override
    public int hashCode() {
        // The sum is truncated to int; equal nodes always give equal hashes, which is all equals
        // requires.
        return (int) (accountId + folderId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written as a two-element long array; the Parcel constructor must read exactly the same
        // length back.
        dest.writeLongArray(new long[]{accountId, folderId});
    }

    /**
     * Parcelable requires this static CREATOR field.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public FolderTreeNode createFromParcel(Parcel in) {
            return new FolderTreeNode(in);
        }

        @Override
        public FolderTreeNode[] newArray(int size) {
            return new FolderTreeNode[size];
        }
    };

    public FolderTreeNode(Parcel in) {
        // The array length must match the written length, since Parcel.readLongArray throws when
        // the lengths differ.
        long[] nodeData = new long[2];
        in.readLongArray(nodeData);
        accountId = nodeData[0];
        folderId = nodeData[1];
    }
}
