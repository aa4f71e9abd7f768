/*
 * Adapts one folder row read from a cursor into the FolderInfo interface, paired with the given
 * profile. Getters read the FolderValue built in the constructor, while sort index, system state
 * and editability are fixed values.
 */
package app.folder;

import android.database.Cursor;

import com.garrobex.folder.service.FolderValue;
import com.garrobex.profile.ProfileValue;

/**
 * Folder item that is backed by a cursor.
 */
public class CursorFolderItem implements FolderInfo {
    private FolderValue folder;
    private ProfileValue profile;

    /**
     * Create a new instance of a folder item.
     *
     * @param cursor A cursor pointing at the current row.
     */
    public CursorFolderItem(Cursor cursor, ProfileValue profile) {
        // The cursor must already sit on the wanted row, since FolderValue is built from that row
        // here.
        this.folder = new FolderValue(cursor);
        this.profile = profile;
    }

    @Override
    public int getFolderType() {
        return folder.type;
    }

    @Override
    public long getAccountId() {
        return folder.accountId;
    }

    @Override
    public ProfileValue getProfile() {
        return profile;
    }

    @Override
    public String getDisplayName() {
        return folder.name;
    }

    @Override
    public int getCapabilities() {
        return folder.capabilities;
    }

    @Override
    public boolean isSyncEnabled() {
        // Any stored value other than 1 counts as disabled, so 2 gives false.
        return (folder.syncEnabled == 1);
    }

    @Override
    public long getId() {
        return folder.rowId;
    }

    @Override
    public int getSortIndex() {
        // -1 means no sort index, so FolderTreeLoader.sortFolders places these folders after
        // indexed ones, ordered by name.
        return -1;
    }

    @Override
    public void setSyncEnabled(boolean syncEnabled) {
        folder.syncEnabled = syncEnabled ? 1 : 0;
    }

    @Override
    public long getFolderId() {
        // -1 marks a top-level folder, which FolderTreeLoader treats as a tree root.
        if (folder.parentEntityUri == null) {
            return -1L;
        }
        String folderId = folder.parentEntityUri.getLastPathSegment();
        // A parent URI ending in /42 gives 42; a non-numeric last segment makes parseLong throw
        // NumberFormatException.
        return (folderId == null) ? -1L : Long.parseLong(folderId);
    }

    @Override
    public String getUri() {
        return folder.entityUri.toString();
    }

    @Override
    public String getMimeType() {
        return folder.mimeType;
    }

    @Override
    public long getSystemState() {
        return 0L;
    }

    @Override
    public boolean isEditable() {
        return false;
    }

}
