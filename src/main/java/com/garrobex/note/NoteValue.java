package com.garrobex.note;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

/**
 * NoteValue is an in-memory representation of a note.
 *
 */
public class NoteValue implements Parcelable{
    private static final int INVALID_VERSION = -1;
    /**
     * Version tag written first by writeToParcel. The Parcel constructor reads the fields only
     * when the tag is at least this value.
     */
    private static final int VERSION_1 = 1;

    /**
     * _id, ie primary key in the database.
     */
    public long mId = -1;

    /**
     * syncServerId for this note.
     */
    public String syncServerId = "";

    /**
     * dirty bit indicating that the note has not been synced up to its source.
     */
    public boolean dirty = false;

    /**
     * deleted bit indicating that the note has been deleted.
     */
    public boolean deleted = false;

    /**
     * A note belongs to one account.
     */
    public long accountKey = 0;

    /**
     * mailboxKey for the note.
     */
    public long mailboxKey;

    /**
     * subject for the note.
     */
    public String subject = "";

    /**
     * messageClass for the note.
     */
    public String messageClass = "";

    /**
     * lastModifiedDate for this note.
     */
    public long lastModifiedDate;

    /**
     * creationDate for this note.
     */
    public long creationDate;

    /**
     * body for this note.
     */
    public String body = "";

    /**
     * A {@link CREATOR} for {@link NoteValue}.
     */
    public static final NoteValueCreator CREATOR = new NoteValueCreator();

    /**
     * Construct an empty {@link NoteValue} object. Values are set to defaults.
     */
    public NoteValue() {
    }

    /**
     * Construct a {@link NoteValue} object based on a provider {@link Cursor}.
     *
     * @param cursor the {@code Cursor} from which to obtain note data.
     * @throws NullPointerException if {@code cursor} is {@code null}.
     */
    private NoteValue(final Cursor cursor) {
        // Throws NullPointerException with this message before any column is looked up.
        Preconditions.checkNotNull(cursor, "Cursor is null");
        // Columns are looked up by name, so their order does not matter. A column missing from the
        // projection leaves its field at the default set in the declaration, so partial
        // projections are accepted.
        if (cursor.getColumnIndex("_id") != -1) {
            this.mId = cursor.getLong(cursor.getColumnIndex("_id"));
        }
        if (cursor.getColumnIndex("syncServerId") != -1) {
            this.syncServerId = cursor.getString(cursor.getColumnIndex("syncServerId"));
        }
        if (cursor.getColumnIndex("dirty") != -1) {
            // Any non-zero integer counts as true.
            this.dirty = (cursor.getInt(cursor.getColumnIndex("dirty")) != 0);
        }
        if (cursor.getColumnIndex("deleted") != -1) {
            this.deleted = (cursor.getInt(cursor.getColumnIndex("deleted")) != 0);
        }
        if (cursor.getColumnIndex("accountKey") != -1) {
            this.accountKey = cursor.getLong(cursor.getColumnIndex("accountKey"));
        }
        if (cursor.getColumnIndex("mailboxKey") != -1) {
            this.mailboxKey = cursor.getLong(cursor.getColumnIndex("mailboxKey"));
        }
        if (cursor.getColumnIndex("subject") != -1) {
            this.subject = cursor.getString(cursor.getColumnIndex("subject"));
        }
        if (cursor.getColumnIndex("messageClass") != -1) {
            this.messageClass =
                    cursor.getString(cursor.getColumnIndex("messageClass"));
        }
        if (cursor.getColumnIndex("lastModifiedDate") != -1) {
            this.lastModifiedDate = cursor.getLong(cursor.getColumnIndex("lastModifiedDate"));
        }
        if (cursor.getColumnIndex("creationDate") != -1) {
            this.creationDate = cursor.getLong(cursor.getColumnIndex("creationDate"));
        }
        if (cursor.getColumnIndex("body") != -1) {
            this.body =
                    cursor.getString(cursor.getColumnIndex("body"));
        }
    }

    /**
     * Construct a {@link NoteValue} object based on the contents of a {@link Parcel}.
     *
     * @param p The {@link Parcel} containing the {@code NoteValue} data.
     */
    private NoteValue(final Parcel p) {
        Preconditions.checkNotNull(p, "Parcel is null");
        // The version tag always comes first. A tag below VERSION_1, such as 0 or -1, reads
        // nothing more and leaves every field at its default.
        final int version = p.readInt();
        if (version >= VERSION_1) {
            // Parcel values carry no names, so these reads must follow writeToParcel in exactly
            // the same order and types. Swapping two reads of the same type would silently
            // exchange the fields.
            this.mId = p.readLong();
            this.syncServerId = p.readString();
            this.dirty = (p.readInt() != 0);
            this.deleted = (p.readInt() != 0);
            this.accountKey = p.readLong();
            this.mailboxKey = p.readLong();
            this.subject = p.readString();
            this.messageClass = p.readString();
            this.lastModifiedDate = p.readLong();
            this.creationDate = p.readLong();
            this.body = p.readString();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(final Object o) {
        // is it a reference to us?
        if (o == this) {
            return true;
        }
        // is it of the right class?
        if (!(o instanceof NoteValue)) {
            return false;
        }
        // Every field is compared here. hashCode must include the same fields so that equal notes
        // hash equally.
        final NoteValue other = (NoteValue) o;
        if (other.mId != this.mId) {
            return false;
        }
        if (!Objects.equal(other.syncServerId, this.syncServerId)) {
            return false;
        }
        if (other.dirty != this.dirty) {
            return false;
        }
        if (other.deleted != this.deleted) {
            return false;
        }
        if (other.accountKey != this.accountKey) {
            return false;
        }
        if (other.mailboxKey != this.mailboxKey) {
            return false;
        }
        if (!Objects.equal(other.subject, this.subject)) {
            return false;
        }
        if (!Objects.equal(other.messageClass, this.messageClass)) {
            return false;
        }
        if (other.lastModifiedDate != this.lastModifiedDate) {
            return false;
        }
        if (other.creationDate != this.creationDate) {
            return false;
        }
        if (!Objects.equal(other.body, this.body)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Start with a non-zero constant.
        int result = 1;
        // Include a hash for each field.
        result = 31 * result + Long.valueOf(mId).hashCode();
        // A null string contributes 0 to the hash.
        result = 31 * result + ((syncServerId == null) ? 0 : syncServerId.hashCode());
        result = 31 * result + Boolean.valueOf(dirty).hashCode();
        result = 31 * result + Boolean.valueOf(deleted).hashCode();
        result = 31 * result + Long.valueOf(accountKey).hashCode();
        result = 31 * result + Long.valueOf(mailboxKey).hashCode();
        result = 31 * result + ((subject == null) ? 0 : subject.hashCode());
        result = 31 * result + ((messageClass == null) ? 0 : messageClass.hashCode());
        result = 31 * result + Long.valueOf(lastModifiedDate).hashCode();
        result = 31 * result + Long.valueOf(creationDate).hashCode();
        result = 31 * result + ((body == null) ? 0 : body.hashCode());
        return result;
    }

    /**
     * -1 is the default of mId and means the note has no row id yet.
     */
    public boolean hasId() {
        return mId != -1L;
    }

    /**
     * Get a {@link ContentValues} object containing the data in this {@link NoteValue}.
     *
     * @return a {@link ContentValues} containing the data from this {@code NoteValue}.
     */
    public ContentValues toContentValues() {
        ContentValues v = new ContentValues();
        // Only a note that already has a row id carries _id and creationDate. For a new note both
        // keys are left out of the values.
        if (hasId()) {
            v.put("_id", Long.valueOf(mId));
            v.put("creationDate", Long.valueOf(creationDate));
        }
        v.put("syncServerId", syncServerId);
        v.put("dirty", Boolean.valueOf(dirty));
        v.put("deleted", Boolean.valueOf(deleted));
        v.put("accountKey", Long.valueOf(accountKey));
        v.put("mailboxKey", Long.valueOf(mailboxKey));
        v.put("subject", subject);
        v.put("messageClass", messageClass);
        v.put("lastModifiedDate", Long.valueOf(lastModifiedDate));
        v.put("body", body);
        return v;
    }

    @Override
    public void writeToParcel(final Parcel p, final int flags) {
        Preconditions.checkNotNull(p, "Parcel is null");
        // The version tag goes first, then the fields in the order the Parcel constructor reads
        // them. Appending a field needs a new version tag and a matching guarded read.
        p.writeInt(VERSION_1);
        p.writeLong(mId);
        p.writeString(syncServerId);
        // Booleans are written as int 1 or 0; the reader treats any non-zero value as true.
        p.writeInt(dirty ? 1 : 0);
        p.writeInt(deleted ? 1 : 0);
        p.writeLong(accountKey);
        p.writeLong(mailboxKey);
        p.writeString(subject);
        p.writeString(messageClass);
        p.writeLong(lastModifiedDate);
        p.writeLong(creationDate);
        p.writeString(body);
    }

    /**
     * CREATOR interface for {@link NoteValue} objects.
     *
     */
    public static final class NoteValueCreator implements Parcelable.Creator<NoteValue> {
        /**
         * Construct a {@link NoteValue} object from a {@link Cursor}.
         *
         * @param c the {@code Cursor} from which to obtain {@link NoteValue} data.
         * @return a new {@code NoteValue} object constructed from the {@code Cursor}.
         */
        public static NoteValue fromCursor(final Cursor c) {
            // A null cursor throws NullPointerException from the constructor's check.
            return new NoteValue(c);
        }

        /**
         * Construct a {@link NoteValue} object from a {@link Parcel}.
         *
         * @param p the {@link Parcel} from which to obtain {@link NoteValue} data.
         * @return a new {@code NoteValue} object constructed from the {@code Parcel}.
         */
        public static NoteValue fromParcel(final Parcel p) {
            return new NoteValue(p);
        }

        /**
         * Construct an array of {@link NoteValue} objects.
         *
         * @param size The desired size of the resulting array.
         * @return a array of {@code NoteValue}.
         */
        public static NoteValue[] createArray(final int size) {
            // The array holds nulls; a negative size throws NegativeArraySizeException.
            return new NoteValue[size];
        }

        @Override
        public NoteValue createFromParcel(final Parcel p) {
            // Both this and fromParcel go through the same constructor, so there is only one read
            // order to keep in step with writeToParcel.
            return NoteValueCreator.fromParcel(p);
        }

        @Override
        public NoteValue[] newArray(final int size) {
            return NoteValueCreator.createArray(size);
        }
    }
}
