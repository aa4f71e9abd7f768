package com.garrobex.hub.folders;

import java.util.List;

import app.query.Pair2;

/**
 * First holds the reasons, and second holds {accountId, folder}.
 */
public class FolderChange extends Pair2<List<FolderChange.FolderUpdateReason>, Object[]> {
    /**
     * The reasons for a folder change notification.
     */
    public enum FolderUpdateReason {
        /**
         * No specific change; sent when the folders of an account have been loaded.
         */
        FOLDER_NONE,

        /**
         * The folder has been added.
         */
        FOLDER_ADD,

        /**
         * The folder has been removed.
         */
        FOLDER_REMOVE,

        /**
         * The id of the folder has changed.
         */
        FOLDER_UPDATE_ID,

        /**
         * The uri (or source) of the folder has changed.
         */
        FOLDER_UPDATE_SOURCE,

        /**
         * The folder's parent link has changed.
         */
        FOLDER_UPDATE_PARENT,

        /**
         * The folder's account id has changed.
         */
        FOLDER_UPDATE_ACCOUNT,

        /**
         * The folder's name has changed.
         */
        FOLDER_UPDATE_NAME,

        /**
         * The folder's mime type has changed.
         */
        FOLDER_UPDATE_MIME,

        /**
         * The folder's sync state has changed.
         */
        FOLDER_UPDATE_SYNCSTATE,

        /**
         * The folder's sync mode has changed.
         */
        FOLDER_UPDATE_SYNCMODE,

        /**
         * The folder's capabilities have changed.
         */
        FOLDER_UPDATE_CAPABILITIES,

        /**
         * The folder is created or not on the server.
         */
        FOLDER_UPDATE_CREATED_ON_SERVER,

        /**
         * Whether the folder has synced has changed.
         */
        FOLDER_UPDATE_HAS_SYNCED,

        /**
         * Whether the folder has synced on demand has changed.
         */
        FOLDER_UPDATE_HAS_SYNCED_ON_DEMAND,

        /**
         * The system folder state has changed.
         */
        FOLDER_UPDATE_SYSTEM_STATE

    }


    /**
     * Creates a notification with the complete set of changes.
     */
    public FolderChange(final java.util.List<FolderUpdateReason> reasons, final long accountId, final PimFolder folder) {
        // accountId is boxed to Long, which the cast in getAccountId relies on.
        super(reasons, new Object[]{accountId, folder});
    }

    public long getAccountId() {
        return (Long) getSecond()[0];
    }

    public PimFolder getFolder() {
        // This returns null for the FOLDER_NONE loaded notification, which carries no folder.
        return (PimFolder) getSecond()[1];
    }

    public boolean hasReason(final FolderUpdateReason reason) {
        return getFirst().contains(reason);
    }

    @Override
    public String toString() {
        List<FolderUpdateReason> reasons = getFirst();

        StringBuilder sb = new StringBuilder();
        sb.append("[");
        sb.append("reasons:");
        for (FolderChange.FolderUpdateReason r : reasons) {
            sb.append(" " + r.name() + ",");
        }

        // Remove the trailing comma.
        sb.delete(sb.length() - 1, sb.length());
        sb.append("; ");
        sb.append("accountId: " + getAccountId());
        sb.append("; ");
        sb.append("folder: " + getFolder());
        sb.append("]");

        return sb.toString();
    }
}
