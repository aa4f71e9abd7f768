/*
 * Holds one folder row read from a content cursor and exposes it through FolderInfo. The
 * constructor reads plain columns directly, unpacks several values from the single state column
 * through PackedIdFields, and derives the parent ID and sort position from the optional
 * parent_duid column and the folder type. CONVERTER lets query code build instances from a cursor,
 * with or without a Context for the profile. Every field is fixed at construction except the sync
 * flag and the profile, which setters can change.
 */
package com.garrobex.hub.folders;

import android.content.Context;
import android.database.Cursor;

import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;

import java.util.ArrayList;

import app.folder.FolderInfo;
import provider.PackedIdFields;
import app.query.CursorMapper;

/**
 * Represents a folder.
 */
public class PimFolder implements FolderInfo {

    // =================================================================================================================
    // -- STATIC FIELDS ------------------------------------------------------------------------------------------------
    // =================================================================================================================

    public static final String[] FOLDER_PROJECTION = {
            "_id",
            "account_id",
            "mime_type",
            "duid",
            "uri",
            "primary_text",
            "secondary_text",
            "tertiary_text",
            "timestamp",
            "state",
            "group_id",
            "system_state"
    };

    // A special version of the projection with a parent folder ID.
    static final String[] FOLDER_PROJECTION_WITH_PARENT = new String[]{
            "_id",
            "account_id",
            "mime_type",
            "duid",
            "uri",
            "primary_text",
            "secondary_text",
            "tertiary_text",
            "timestamp",
            "state",
            "group_id",
            "parent_duid",
            "system_state"
    };

    /**
     * Fetches only the uri column, so a cursor built from it lacks the other columns the
     * constructor reads and cannot be passed to it.
     */
    static final String[] URI_PROJECTION = {
            "uri"
    };

    /**
     * Both entry points end in the same constructor; convert passes a null Context, so folders
     * built that way have no profile until setProfileValue is called.
     */
    static final CursorMapper<PimFolder> CONVERTER = new CursorMapper<PimFolder>() {
        @Override
        public PimFolder convert(Cursor cursor) {
            return map(cursor, null);
        }

        @Override
        public PimFolder map(Cursor cursor, Context context) {
            return new PimFolder(cursor, context);
        }

        @Override
        public String toString() {
            return "PimFolder ContentConverter";
        }
    };
    /**
     * Position in this list becomes a root folder's sort index, so reordering entries changes
     * display order; a type not listed gets index -1.
     */
    private static final ArrayList<Integer> SORT_ORDER;
    static {
        SORT_ORDER = new ArrayList<>();
        SORT_ORDER.add(1); // Mailbox sort order
        SORT_ORDER.add(2);
        SORT_ORDER.add(3);
        SORT_ORDER.add(4);
        SORT_ORDER.add(6);
        SORT_ORDER.add(7);
        // Type 5 is added last on purpose of the order, so a root folder of type 5 gets index 6
        // while type 6 gets index 4.
        SORT_ORDER.add(5);
    }

    // =================================================================================================================
    // -- INSTANCE FIELDS ----------------------------------------------------------------------------------------------
    // =================================================================================================================

    private final long duid;
    private final long accountId;
    private final String uri;
    private final long rowId;
    private final String primaryText; // This is the folder Name or Displayable Name.
    private final String groupId;
    private final long systemState;   // System state
    private final int type;
    private final int subState;
    /**
     * The only state-derived value that is not final; setSyncEnabled can change it after
     * construction, and equals and hashCode ignore it.
     */
    private boolean syncEnabled;      // This is if the folder is enabled for sync.
    private final int flags;
    private final long parentId;
    private final String mimeType;
    private final boolean visible;
    private final boolean selectable;
    private final boolean canDelete;
    private final int sortIndex;
    /**
     * Null when the folder was built without a Context, unless set later through setProfileValue.
     */
    private ProfileValue profileValue;

    /**
     * The cursor must be positioned on a row and must carry every column read here except
     * parent_duid, which is optional.
     */
    public PimFolder(final Cursor cursor, final Context context) {
        // Read the data from the cursor and store the local fields.
        uri = cursor.getString(cursor.getColumnIndex("uri"));
        accountId = cursor.getLong(cursor.getColumnIndex("account_id"));
        groupId = cursor.getString(cursor.getColumnIndex("group_id"));
        primaryText = cursor.getString(cursor.getColumnIndex("primary_text"));
        // type, subState, syncEnabled and flags, and the three flags read at the end, are all unpacked
        // from the same state column.
        type = (int) PackedIdFields.getByteAt20(cursor.getInt(cursor.getColumnIndex("state")));
        subState = (int) PackedIdFields.getLowNibble(cursor.getInt(cursor.getColumnIndex("state")));
        syncEnabled = PackedIdFields.getFlag28(cursor.getLong(cursor.getColumnIndex("state"))) == 1;
        flags = (int) PackedIdFields.getField16At4(cursor.getInt(cursor.getColumnIndex("state")));

        // duid, not the _id row ID, is what getId returns and what equals and hashCode compare
        // first.
        duid = cursor.getLong(cursor.getColumnIndex("duid"));
        rowId = cursor.getLong(cursor.getColumnIndex("_id"));

        // FOLDER_PROJECTION has no parent_duid, so getColumnIndex returns -1 and the folder is
        // treated as a root folder.
        final int idx = cursor.getColumnIndex("parent_duid");
        // -1 marks "no parent" both when the column is missing and when it holds SQL NULL;
        // getFolderId returns this value.
        parentId = idx >= 0 && !cursor.isNull(idx) ? cursor.getLong(idx) : -1;

        mimeType = cursor.getString(cursor.getColumnIndex("mime_type"));

        // Without a Context no profile lookup is done, leaving profileValue null.
        if (context != null) {
            profileValue = ProfileManager.getProfileFromCursor(context, cursor);
        }

        // Only root folders get a sort index; for example a root folder of type 3 gets 2, while
        // any folder with a parent gets -1 regardless of type.
        sortIndex = parentId == -1 ? SORT_ORDER.indexOf(type) : -1;

        // These three flags come from the same state column as type and subState, read again here
        // as a long.
        visible = PackedIdFields.getFlag29(cursor.getLong(cursor.getColumnIndex("state"))) == 1;
        selectable = PackedIdFields.getFlag31(cursor.getLong(cursor.getColumnIndex("state"))) == 1;
        canDelete = PackedIdFields.getFlag30(cursor.getLong(cursor.getColumnIndex("state"))) == 1;
        // Kept as a raw value; isEditable tests one bit of it and equals and hashCode compare it
        // whole.
        systemState = cursor.getLong(cursor.getColumnIndex("system_state"));
    }

    /**
     * @return the type of this Folder.
     */
    @Override
    public int getFolderType() {
        return type;
    }

    /**
     * @return the id of the account to which this folder is tied.
     */
    @Override
    public long getAccountId() {
        return accountId;
    }

    @Override
    public ProfileValue getProfile() {
        return profileValue;
    }

    @Override
    public String getDisplayName() {
        return primaryText;
    }

    @Override
    public int getCapabilities() {
        return flags;
    }

    /**
     * Compares the same eight fields that hashCode mixes, so equal folders always hash alike;
     * syncEnabled, profileValue, rowId, parentId and the state flags play no part.
     */
    @Override
    public boolean equals(final Object o) {
        // Check for being the same instance.
        if (this == o) {
            return true;
        }

        // Check for null and different classes.
        if (o == null || o.getClass() != getClass()) {
            return false;
        }

        // Create a local variable for comparisons.
        final PimFolder f = (PimFolder) o;

        // Check each of the fields for equality.
        return duid == f.getId() &&
                (uri == null ? f.getUri() == null : uri.equals(f.getUri())) &&
                (groupId == null ? f.getGroupId() == null : groupId.equals(f.getGroupId())) &&
                accountId == f.getAccountId() &&
                (primaryText == null ? f.getDisplayName() == null : primaryText.equals(f.getDisplayName())) &&
                (mimeType == null ? f.getMimeType() == null : mimeType.equals(f.getMimeType())) &&
                flags == f.getCapabilities() && systemState == f.getSystemState();
    }

    @Override
    public boolean isEditable() {
        // True only when bit 0x10 of systemState is set, e.g. 0x12 gives true and 0x02 gives
        // false.
        return (systemState & 0x10L) == 0x10L;
    }

    @Override
    public boolean isSyncEnabled() {
        return syncEnabled;
    }

    /**
     * @return the unique ID for this folder.
     */
    @Override
    public long getId() {
        // Returns duid, not the cursor _id, which is available separately through getRowId.
        return duid;
    }

    @Override
    public void setSyncEnabled(boolean newState) {
        this.syncEnabled = newState;
    }

    /**
     * Standard 31-multiplier fold over the fields equals compares; the longs are narrowed to int
     * by truncation, so only their low 32 bits contribute.
     */
    @Override
    public int hashCode() {
        int result = (int) duid;
        result = 31 * result + (int) (accountId);
        result = 31 * result + (uri == null ? 0 : uri.hashCode());
        result = 31 * result + (groupId == null ? 0 : groupId.hashCode());
        result = 31 * result + (primaryText == null ? 0 : primaryText.hashCode());
        result = 31 * result + (mimeType == null ? 0 : mimeType.hashCode());
        result = 31 * result + flags;
        result = 31 * result + (int) systemState;
        return result;
    }

    /**
     * @return the folder parent id.
     */
    @Override
    public long getFolderId() {
        // Despite the name this is the parent folder's duid, or -1 for a root folder.
        return parentId;
    }

    @Override
    public String getUri() {
        return uri;
    }

    @Override
    public long getSystemState() {
        return systemState;
    }

    @Override
    public int getSortIndex() {
        // -1 for child folders and for root folders whose type is absent from SORT_ORDER.
        return sortIndex;
    }

    @Override
    public String getMimeType() {
        // Returns the mime type; the folder's display text comes from getDisplayName.
        return mimeType;
    }

    /**
     * @return checks if the folder is selectable.
     */
    public boolean isSelectable() {
        return selectable;
    }

    boolean isVisible() {
        return visible;
    }

    boolean isDeletable() {
        return canDelete;
    }

    public boolean isVisibleInList() {
        // Reads the capability flags, not the visible flag from the state column; true when bit
        // 0x800 is clear, e.g. flags 0x801 gives false.
        return ((flags & 0x800) == 0);
    }

    public boolean isOfType(final int folderType) {
        return type == folderType;
    }

    public String getGroupId() {
        return groupId;
    }

    public long getRowId() {
        return rowId;
    }

    public void setProfileValue(ProfileValue profileValue) {
        this.profileValue = profileValue;
    }

    int getSubState() {
        return subState;
    }
}
