/*
 * Holds the columns shared by attachment rows and maps them to and from ContentValues under fixed
 * keys. Parceling writes the full ContentValues form, then a 0/1 marker and an optional file
 * descriptor, so a reader must take the map first and the descriptor second. The base class
 * defines no CREATOR, so reading a parcel back is left to the subclass.
 */
package app.attachment;

import android.content.ContentValues;
import android.content.Context;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

import com.garrobex.message.service.MessageAttachmentValue;

public abstract class AttachmentValue implements Parcelable {
    /**
     * -1 marks a value with no database row; fromContentValues leaves it at -1 when the map has no
     * _id key.
     */
    public long rowId = -1;
    public String name;
    public String mimeType;
    public String uri;
    public String cachedFile;
    public String remoteId;
    public long size;
    public long downloadedSize;
    public long accountId;
    public int state;
    public int flags;
    public int reserved;

    public String syncData1;
    public String syncData2;
    public String syncData3;
    public String syncData4;
    public String syncData5;

    /**
     * Optional file descriptor, written to the parcel when present.
     */
    protected ParcelFileDescriptor file;

    // type 2 selects an event attachment, anything else a message attachment
    public static AttachmentValue create(int type, Context context, long id) {
        // The chosen loader returns the subclass instance; for events that is null when no row
        // matches id.
        return (type != 2) ?
                MessageAttachmentValue.loadById(context, id) : EventAttachmentValue.load(context, id);
    }

    public boolean hasFlag(int flag) {
        // True when any bit of flag is set: with flags 0x1004, hasFlag(0x1000) and hasFlag(0x1001)
        // are both true.
        return (flags & flag) != 0;
    }

    public void fromContentValues(ContentValues values) {
        // String fields are read unconditionally, so a missing key sets them to null.
        name = values.getAsString("name");
        mimeType = values.getAsString("mime_type");
        uri = values.getAsString("uri");
        cachedFile = values.getAsString("cached_file");
        remoteId = values.getAsString("remote_id");
        syncData1 = values.getAsString("sync1");
        syncData2 = values.getAsString("sync2");
        syncData3 = values.getAsString("sync3");
        syncData4 = values.getAsString("sync4");
        syncData5 = values.getAsString("sync5");
        // Numeric fields change only when their key is present, so a partial map keeps their
        // current values.
        if (values.containsKey("_id")) {
            rowId = values.getAsLong("_id");
        }
        if (values.containsKey("size")) {
            size = values.getAsLong("size");
        }
        if (values.containsKey("downloaded_size")) {
            downloadedSize = values.getAsLong("downloaded_size");
        }
        if (values.containsKey("account_id")) {
            accountId = values.getAsLong("account_id");
        }
        if (values.containsKey("state")) {
            state = values.getAsInteger("state");
        }
        if (values.containsKey("flags")) {
            flags = values.getAsInteger("flags");
        }
    }

    public ContentValues toContentValues(boolean excludeId) {
        final ContentValues cv = new ContentValues();
        // With excludeId true the _id key is left out entirely rather than written as -1.
        if (!excludeId) {
            cv.put("_id", rowId);
        }
        cv.put("name", name);
        cv.put("mime_type", mimeType);
        // Numeric fields are always written, so unset ones go out as 0.
        cv.put("size", size);
        cv.put("downloaded_size", downloadedSize);
        cv.put("account_id", accountId);
        cv.put("state", state);
        cv.put("flags", flags);
        cv.put("uri", uri);
        cv.put("cached_file", cachedFile);
        cv.put("remote_id", remoteId);
        cv.put("sync1", syncData1);
        cv.put("sync2", syncData2);
        cv.put("sync3", syncData3);
        cv.put("sync4", syncData4);
        cv.put("sync5", syncData5);
        return cv;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // toContentValues is virtual, so a subclass's own columns and its _id rule apply to the
        // parcel too.
        toContentValues(false).writeToParcel(dest, flags);
        if (file != null) {
            // a marker tells the reader whether a file descriptor follows
            dest.writeInt(1);
            file.writeToParcel(dest, flags);
        } else {
            dest.writeInt(0);
        }
    }

    /**
     * Returns the attachment type encoded in the given flags.
     *
     * @param flags The attachment's flags.
     * @return 2 if the event flag (0x1000) is set, 1 otherwise
     */
    public static int getVersionForFlags(int flags) {
        // For example 0x1004 & 0x1000 is 0x1000, which is non-zero, so the result is 2; 0x0004
        // gives 0 and so 1.
        if ((flags & 0x1000) != 0) {
            return 2;
        }
        return 1;
    }
}
