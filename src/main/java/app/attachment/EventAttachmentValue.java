/*
 * Represents an attachment row of the event provider, adding an event id and an owner profile
 * serial to the shared fields. load queries one row by id through the content resolver, and the
 * creator's fromCursor builds the value with the profile found from the cursor before readCursor
 * copies the row's columns into a ContentValues map. That map is applied by fromContentValues,
 * which forces the event flag bit on. Parceling reuses the base layout, and equality compares the
 * full ContentValues maps of both values.
 */
package app.attachment;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

import com.garrobex.profile.ProfileManager;

import java.io.Serializable;

import app.device.LogConfig;
import app.log.Logger;
import provider.EventContract;

public class EventAttachmentValue extends AttachmentValue implements Serializable
{

    /**
     * readCursor copies these same column names, each only when the cursor has it, so a column
     * dropped here leaves its field unchanged.
     */
    public static final String[] PROJECTION = {
        "_id",
        "name",
        "mime_type",
        "uri",
        "cached_file",
        "remote_id",
        "event_id",
        "account_id",
        "size",
        "downloaded_size",
        "state",
        "flags",
        "sync1",
        "sync2",
        "sync3",
        "sync4",
        "sync5",
    };

    public String eventId;
    /**
     * Set from the profile serial number in fromCursor; it is not written to ContentValues or the
     * parcel, so it reads back as 0 and equals ignores it.
     */
    public long ownerId;

    public static final EventAttachmentValueCreator CREATOR = new EventAttachmentValueCreator();

    public EventAttachmentValue()
    {
    }

    public EventAttachmentValue(long id)
    {
        this.ownerId = id;
    }

    /**
     * Reads in the order the base writeToParcel writes: the map, then the marker, then the
     * descriptor only if the marker is positive.
     */
    public EventAttachmentValue(Parcel p)
    {
        fromContentValues(ContentValues.CREATOR.createFromParcel(p));
        if (p.readInt() > 0)
        {
            file = ParcelFileDescriptor.CREATOR.createFromParcel(p);
        }
    }

    public static class EventAttachmentValueCreator implements Parcelable.Creator<EventAttachmentValue>
    {
        @Override
        public EventAttachmentValue createFromParcel(Parcel source)
        {
            return new EventAttachmentValue(source);
        }

        @Override
        public EventAttachmentValue[] newArray(int size)
        {
            return new EventAttachmentValue[size];
        }

        /**
         * The cursor must already sit on a row; the profile is looked up from it before the
         * columns are copied.
         */
        public EventAttachmentValue fromCursor(Context context, Cursor c)
        {
            EventAttachmentValue value = new EventAttachmentValue(ProfileManager.getProfileFromCursor(context, c).serialNumber);
            value.readCursor(c);
            return value;
        }
    }

    public static EventAttachmentValue load(Context ctx, long id)
    {
        EventAttachmentValue attachment = null;
        Uri u = ContentUris.withAppendedId(EventContract.Attachment.CONTENT_URI, id);
        Cursor c = ctx.getContentResolver().query(u, PROJECTION, null, null, null);
        if (c != null)
        {
            try
            {
                // Only the first row is used; an empty result leaves null to return.
                if (c.moveToFirst())
                {
                    attachment = EventAttachmentValue.CREATOR.fromCursor(ctx, c);
                }
            }
            finally
            {
                // Closed in finally, so the cursor is released even when fromCursor throws.
                c.close();
            }
        }
        else
        {
            // A null cursor is logged and null is returned, the same result as when no row
            // matches.
            Logger.error(LogConfig.logTag, "%s - null database cursor", Logger.getCallerInfo());
        }
        return attachment;
    }

    @Override
    public void fromContentValues(ContentValues values)
    {
        super.fromContentValues(values);
        // Applied after the base copy, so a flags value from the map cannot clear the bit: flags
        // 0x0004 becomes 0x1004, and getVersionForFlags then gives 2.
        flags |= 0x1000;
        if (values.containsKey("event_id"))
        {
            eventId = values.getAsString("event_id");
        }
    }

    @Override
    public ContentValues toContentValues(boolean excludeId)
    {
        // == binds tighter than |, so _id is dropped when excludeId is true or rowId is -1;
        // writeToParcel passes false, yet a new value still goes out without _id and reads back
        // with rowId -1.
        ContentValues v = super.toContentValues(excludeId | rowId == -1);
        v.put("event_id", eventId);
        return v;
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof EventAttachmentValue))
        {
            return false;
        }
        if (o == this)
        {
            return true;
        }

        EventAttachmentValue other = (EventAttachmentValue)o;
        // Compares every mapped column, including _id, flags and event_id; ownerId and the file
        // descriptor take no part.
        ContentValues ours = toContentValues(false);
        ContentValues theirs = other.toContentValues(false);
        return ours.equals(theirs);
    }

    public void readCursor(Cursor c)
    {
        ContentValues v = new ContentValues();
        DatabaseUtils.cursorLongToContentValuesIfPresent(c, v, "_id");
        DatabaseUtils.cursorStringToContentValuesIfPresent(c, v, "name");
        DatabaseUtils.cursorStringToContentValuesIfPresent(c, v, "mime_type");
        DatabaseUtils.cursorStringToContentValuesIfPresent(c, v, "uri");
        DatabaseUtils.cursorStringToContentValuesIfPresent(c, v, "cached_file");
        DatabaseUtils.cursorLongToContentValuesIfPresent(c, v, "size");
        DatabaseUtils.cursorLongToContentValuesIfPresent(c, v, "downloaded_size");
        DatabaseUtils.cursorIntToContentValuesIfPresent(c, v, "state");
        DatabaseUtils.cursorIntToContentValuesIfPresent(c, v, "flags");
        DatabaseUtils.cursorLongToContentValuesIfPresent(c, v, "account_id");
        DatabaseUtils.cursorStringToContentValuesIfPresent(c, v, "event_id");
        DatabaseUtils.cursorStringToContentValuesIfPresent(c, v, "remote_id");
        DatabaseUtils.cursorStringToContentValuesIfPresent(c, v, "sync1");
        DatabaseUtils.cursorStringToContentValuesIfPresent(c, v, "sync2");
        DatabaseUtils.cursorStringToContentValuesIfPresent(c, v, "sync3");
        DatabaseUtils.cursorStringToContentValuesIfPresent(c, v, "sync4");
        DatabaseUtils.cursorStringToContentValuesIfPresent(c, v, "sync5");
        // Routed through fromContentValues so the event flag and the present-only rules apply to
        // cursor data as well.
        fromContentValues(v);
    }
}
