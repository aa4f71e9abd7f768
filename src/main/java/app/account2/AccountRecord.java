/*
 * Holds one account row read from a cursor and exposes its fields through getters and checks on
 * its capabilities bit field. The constructor looks up every column by name, so the cursor must
 * already be positioned on a row. The stored Context is used later by loadEntity to query the
 * folder provider, and the profile resolved in the constructor is passed to the folder item it
 * builds. equals and hashCode both work from the id, names, icon, color and package name.
 */
package app.account2;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import app.folder.CursorFolderItem;
import app.folder.FolderInfo;

import com.garrobex.common.content.query.ContentQuery;
import com.garrobex.profile.ProfileValue;
import com.garrobex.profile.ProfileManager;

import data.query.ContentQueryBuilder;

import app.query.QueryClauses;

import provider.FolderContract;
import provider.MessageUris;

public class AccountRecord {

    /**
     * A query using these columns supplies every column the constructor reads, including the
     * optional capabilities and profile_id.
     */
    public final static String[] PROJECTION = {
            "_id",
            "display_name",
            "type",
            "name",
            "application_name",
            "application_icon",
            "color",
            "package_name",
            "status",
            "capabilities",
            "show_splat",
            "application_icon_res_name",
            "profile_id"
    };

    private final Context context;

    private final String displayName;
    private final String name;
    private final String type;
    private final int applicationIcon;
    private final int color;
    private final String applicationIconResName;
    private final String packageName;
    private final long capabilities;
    private int status;
    protected final long recordId;
    private ProfileValue profile;

    /**
     * Reads the current row without moving the cursor; the cursor stays owned by the caller.
     */
    public AccountRecord(final Cursor cursor, final Context context) {
        this.context = context;
        displayName = cursor.getString(cursor.getColumnIndex("display_name"));
        name = cursor.getString(cursor.getColumnIndex("name"));
        type = cursor.getString(cursor.getColumnIndex("type"));
        recordId = cursor.getLong(cursor.getColumnIndex("_id"));
        status = cursor.getInt(cursor.getColumnIndex("status"));
        packageName = cursor.getString(cursor.getColumnIndex("package_name"));
        applicationIcon = cursor.getInt(cursor.getColumnIndex("application_icon"));
        applicationIconResName = cursor.getString(cursor.getColumnIndex("application_icon_res_name"));
        color = cursor.getInt(cursor.getColumnIndex("color"));

        // getColumnIndex returns -1 when the column is absent, so a cursor without capabilities
        // yields 0 and every capability check returns false.
        int capabilityBitsIdx = cursor.getColumnIndex("capabilities");
        if (capabilityBitsIdx != -1) {
            capabilities = cursor.getLong(capabilityBitsIdx);
        } else {
            capabilities = 0;
        }

        // With no profile_id column the profile is resolved through ProfileManager, but only when
        // a context was given; with both missing, profile stays null.
        final int profileIdx = cursor.getColumnIndex("profile_id");
        if (profileIdx != -1) {
            profile = ProfileValue.of(cursor.getInt(profileIdx));
        } else if (context != null) {
            profile = ProfileManager.getProfileFromCursor(context, cursor);
        }
    }

    public int getColor() {
        return color;
    }

    public long getCapabilities() {
        return capabilities;
    }

    /**
     * Falls back to the account name when no display name was stored.
     */
    public String getDisplayName() {
        return displayName == null ? name : displayName;
    }

    /**
     * Returns the folder with the given _id, or null when the query returns no cursor or no rows.
     * Only the first matching row is read, and the cursor is closed in the finally block even if
     * building the item throws. Needs a non-null context.
     */
    public FolderInfo loadEntity(final long entityId) {
        ContentQueryBuilder builder = new ContentQueryBuilder();
        Uri uri = MessageUris.withMessageAuthority(FolderContract.Folder.CONTENT_URI);
        builder.setProjection(FolderContract.Folder.FULL_PROJECTION)
                .setUri(uri);
        builder.where(QueryClauses.equalTo(
            "_id",
            entityId));
        final ContentQuery query = builder.build();

        final Cursor cursor =
            getContext().getContentResolver().query(
                query.getUri(),
                query.getProjection(),
                query.getSelection(),
                query.getSelectionArgs(),
                query.getSortOrder());

        FolderInfo entity = null;

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    entity = new CursorFolderItem(cursor, getProfile());
                }
            } finally {
                cursor.close();
            }
        }
        return entity;
    }

    public final Context getContext() {
        return context;
    }


    /**
     * Two records match only if they are the same runtime class and share id, names, icon, color
     * and package name.
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        } else if (obj != null && obj.getClass() == this.getClass()) {
            final AccountRecord other = (AccountRecord) obj;
            return recordId == other.getRecordId() && displayName != null
                    && displayName.equals(other.getDisplayName()) && name != null
                    && name.equals(other.getName())
                    && applicationIcon == other.getApplicationIcon()
                    && color == other.getColor() && packageName != null
                    && packageName.equals(other.getPackageName());
        } else {
            return false;
        }
    }

    public ProfileValue getProfile() {
        return profile;
    }

    public int getStatus() {
        return status;
    }

    public int getApplicationIcon() {
        return applicationIcon;
    }

    /**
     * Folds the fields equals compares into one value with the usual multiply-by-31 step; null
     * strings add 0.
     */
    @Override
    public int hashCode() {
        int hashCode = 0;
        hashCode = hashCode * 31 + (int) recordId;
        hashCode = hashCode * 31 + applicationIcon;
        hashCode = hashCode * 31 + color;
        hashCode = hashCode * 31 + (displayName == null ? 0 : displayName.hashCode());
        hashCode = hashCode * 31 + (name == null ? 0 : name.hashCode());
        hashCode = hashCode * 31 + (packageName == null ? 0 : packageName.hashCode());

        return hashCode;
    }

    public String getApplicationIconResName() {
        return applicationIconResName;
    }

    public long getRecordId() {
        return recordId;
    }

    /**
     * Compares the whole status value with 32, so any other value, even one with extra bits set,
     * is reported as not paused.
     */
    public boolean isPaused() {
        return status == 32;
    }

    public String getName() {
        return name;
    }

    public String getPackageName() {
        return packageName;
    }

    /**
     * True when any of the tested bits is set, not all of them: with capabilities 0b0110 and a
     * test mask of 0b0011, the AND is 0b0010, which is non-zero, so the result is true.
     */
    public boolean hasCapabilityBits(long capabilitiesToTest) {
        return (capabilities & capabilitiesToTest) != 0;
    }
    /**
     * Each helper below passes a mask with a single bit set, so it reports whether that one bit is
     * on.
     */
    public boolean hasCapabilityBit27() {
        return hasCapabilityBits(134217728L);
    }
    public boolean hasCapabilityBit12() {
        return hasCapabilityBits(4096L);
    }
    public boolean hasCapabilityBit26() {
        return hasCapabilityBits(67108864L);
    }
    public boolean hasCapabilityBit39() {
        return hasCapabilityBits(549755813888L);
    }
    public String getType() {
        return type;
    }
}
