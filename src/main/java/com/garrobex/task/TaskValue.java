package com.garrobex.task;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.common.base.Preconditions;

/**
 * TaskValue is an in-memory representation of a task.
 *
 */
public class TaskValue implements Parcelable{
    private static final int INVALID_VERSION = -1;
    /**
     * Current version tag. A version 1 parcel ends after body. Version 2 appends rrule,
     * rruleStartDate, regenerate and deadOccur.
     */
    private static final int VERSION_2 = 2;

    /**
     * _id, ie primary key in the database.
     */
    public long mId = -1;

    /**
     * syncServerId for this task.
     */
    public String syncServerId = "";

    /**
     * dirty bit indicating that the task has not been synced up to its source.
     */
    public boolean dirty = false;

    /**
     * deleted bit indicating that the task has been deleted.
     */
    public boolean deleted = false;

    /**
     * A task belongs to an account.
     */
    public long accountKey = 0;

    /**
     * mailboxKey for the task.
     */
    public long mailboxKey;

    /**
     * subject for the task.
     */
    public String subject = "";

    /**
     * importance for the task.
     */
    public int importance = 1;

    /**
     * utcStartDate for this task.
     */
    public long utcStartDate;

    /**
     * startDate for this task.
     */
    public long startDate;

    /**
     * utcDueDate for this task.
     */
    public long utcDueDate;

    /**
     * dueDate for this task.
     */
    public long dueDate;

    /**
     * complete for this task.
     */
    public boolean complete = false;

    /**
     * completedDate for this task.
     */
    public long completedDate;

    /**
     * reminderSet for this task.
     */
    public boolean reminderSet = false;

    /**
     * reminderDate for this task.
     */
    public long reminderDate;

    /**
     * creationDate for this task.
     */
    public long creationDate;

    /**
     * body for this task.
     */
    public String body = "";

    /**
     * rrule for this task (the recurrence rule).
     */
    public String rrule = null;

    /**
     * rruleStartDate for this task.
     */
    public long rruleStartDate;

    /**
     * regenerate flag for this task.
     */
    public boolean regenerate;

    /**
     * deadOccur flag for this task.
     */
    public boolean deadOccur;

    /**
     * sensitivity for the task.
     */
    public int sensitivity;

    /**
     * A {@link CREATOR} for {@link TaskValue}.
     */
    public static final TaskValueCreator CREATOR = new TaskValueCreator();

    /**
     * Construct an empty {@link TaskValue} object. Values are set to defaults.
     */
    public TaskValue() {
    }

    /**
     * Construct a {@link TaskValue} object based on a provider {@link Cursor}.
     *
     * @param cursor the {@code Cursor} from which to obtain task data.
     * @throws NullPointerException if {@code cursor} is {@code null}.
     */
    private TaskValue(final Cursor cursor) {
        Preconditions.checkNotNull(cursor, "Cursor is null");
        // A column missing from the projection leaves that field at its declared default. The
        // first six columns use camelCase names, and the remaining columns use snake_case names;
        // toContentValues must use the same names.
        if (cursor.getColumnIndex("_id") != -1) {
            this.mId = cursor.getLong(cursor.getColumnIndex("_id"));
        }
        if (cursor.getColumnIndex("syncServerId") != -1) {
            this.syncServerId = cursor.getString(cursor.getColumnIndex("syncServerId"));
        }
        if (cursor.getColumnIndex("dirty") != -1) {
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
        if (cursor.getColumnIndex("importance") != -1) {
            this.importance = cursor.getInt(cursor.getColumnIndex("importance"));
        }
        if (cursor.getColumnIndex("utc_start_date") != -1) {
            this.utcStartDate = cursor.getLong(cursor.getColumnIndex("utc_start_date"));
        }
        if (cursor.getColumnIndex("start_date") != -1) {
            this.startDate = cursor.getLong(cursor.getColumnIndex("start_date"));
        }
        if (cursor.getColumnIndex("utc_due_date") != -1) {
            this.utcDueDate = cursor.getLong(cursor.getColumnIndex("utc_due_date"));
        }
        if (cursor.getColumnIndex("due_date") != -1) {
            this.dueDate = cursor.getLong(cursor.getColumnIndex("due_date"));
        }
        if (cursor.getColumnIndex("complete") != -1) {
            // Here only the value 1 means complete, and any other value reads as false. The other
            // flags treat any non-zero value as true.
            this.complete = (cursor.getInt(cursor.getColumnIndex("complete")) == 1);
        }
        if (cursor.getColumnIndex("completed_date") != -1) {
            this.completedDate = cursor.getLong(cursor.getColumnIndex("completed_date"));
        }
        if (cursor.getColumnIndex("sensitivity") != -1) {
            this.sensitivity = cursor.getInt(cursor.getColumnIndex("sensitivity"));
        }
        if (cursor.getColumnIndex("reminder_set") != -1) {
            this.reminderSet = (cursor.getInt(cursor.getColumnIndex("reminder_set")) != 0);
        }
        if (cursor.getColumnIndex("reminder_date") != -1) {
            this.reminderDate = cursor.getLong(cursor.getColumnIndex("reminder_date"));
        }
        if (cursor.getColumnIndex("creation_date") != -1) {
            this.creationDate = cursor.getLong(cursor.getColumnIndex("creation_date"));
        }
        if (cursor.getColumnIndex("body") != -1) {
            this.body = cursor.getString(cursor.getColumnIndex("body"));
        }
        if (cursor.getColumnIndex("rrule") != -1) {
            // rrule can be null, both by default and when the column holds null.
            this.rrule = cursor.getString(cursor.getColumnIndex("rrule"));
        }
        if (cursor.getColumnIndex("rrule_start_date") != -1) {
            this.rruleStartDate = cursor.getLong(cursor.getColumnIndex("rrule_start_date"));
        }
        if (cursor.getColumnIndex("dead_occur") != -1) {
            this.deadOccur = (cursor.getInt(cursor.getColumnIndex("dead_occur")) != 0);
        }
        if (cursor.getColumnIndex("regenerate") != -1) {
            this.regenerate = (cursor.getInt(cursor.getColumnIndex("regenerate")) != 0);
        }
    }

    /**
     * Construct a {@link TaskValue} object based on the contents of a {@link Parcel}.
     *
     * @param p The {@link Parcel} containing the {@code TaskValue} data.
     */
    private TaskValue(final Parcel p) {
        Preconditions.checkNotNull(p, "Parcel is null");
        // A tag below 1 reads nothing and keeps all defaults. A tag of 1 reads only the first
        // block, leaving rrule null and the three later fields at their defaults.
        final int version = p.readInt();
        // The literal 1 is the version 1 layout, which ends at body.
        if (version >= 1) {
            this.mId = p.readLong();
            this.syncServerId = p.readString();
            this.dirty = (p.readInt() != 0);
            this.deleted = (p.readInt() != 0);
            this.accountKey = p.readLong();
            this.mailboxKey = p.readLong();
            this.subject = p.readString();
            this.importance = p.readInt();
            // sensitivity is read right after importance, as writeToParcel writes it. This differs
            // from the order in which the fields are declared.
            this.sensitivity = p.readInt();
            this.utcStartDate = p.readLong();
            this.startDate = p.readLong();
            this.utcDueDate = p.readLong();
            this.dueDate = p.readLong();
            // writeToParcel writes 1 for true, so a round trip keeps the value.
            this.complete = (p.readInt() == 1);
            this.completedDate = p.readLong();
            this.reminderSet = (p.readInt() != 0);
            this.reminderDate = p.readLong();
            this.creationDate = p.readLong();
            this.body = p.readString();
        }
        // Only version 2 or later parcels carry these trailing fields, and they must be read after
        // body.
        if (version >= VERSION_2) {
            this.rrule = p.readString();
            this.rruleStartDate = p.readLong();
            this.regenerate = (p.readInt() != 0);
            this.deadOccur = (p.readInt() != 0);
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
        if (!(o instanceof TaskValue)) {
            return false;
        }
        final TaskValue other = (TaskValue) o;
        if (other.mId != this.mId) {
            return false;
        }
        if (!TextUtils.equals(other.syncServerId, this.syncServerId)) {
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
        if (!TextUtils.equals(other.subject, this.subject)) {
            return false;
        }
        if (other.importance != this.importance) {
            return false;
        }
        if (other.utcStartDate != this.utcStartDate) {
            return false;
        }
        if (other.startDate != this.startDate) {
            return false;
        }
        if (other.utcDueDate != this.utcDueDate) {
            return false;
        }
        if (other.dueDate != this.dueDate) {
            return false;
        }
        if (other.complete != this.complete) {
            return false;
        }
        if (other.completedDate != this.completedDate) {
            return false;
        }
        if (other.sensitivity != this.sensitivity) {
            return false;
        }
        if (other.reminderSet != this.reminderSet) {
            return false;
        }
        if (other.reminderDate != this.reminderDate) {
            return false;
        }
        if (other.creationDate != this.creationDate) {
            return false;
        }
        if (!TextUtils.equals(other.body, this.body)) {
            return false;
        }
        // rrule may be null, so TextUtils.equals is used; two nulls compare equal.
        if (!TextUtils.equals(other.rrule, this.rrule)) {
            return false;
        }
        if (other.rruleStartDate != this.rruleStartDate) {
            return false;
        }
        if (other.regenerate != this.regenerate) {
            return false;
        }
        if (other.deadOccur != this.deadOccur) {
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
        result = 31 * result + ((syncServerId == null) ? 0 : syncServerId.hashCode());
        result = 31 * result + Boolean.valueOf(dirty).hashCode();
        result = 31 * result + Boolean.valueOf(deleted).hashCode();
        result = 31 * result + Long.valueOf(accountKey).hashCode();
        result = 31 * result + Long.valueOf(mailboxKey).hashCode();
        result = 31 * result + ((subject == null) ? 0 : subject.hashCode());
        // int fields are added to the hash directly, with no boxing.
        result = 31 * result + importance;
        result = 31 * result + Long.valueOf(utcStartDate).hashCode();
        result = 31 * result + Long.valueOf(startDate).hashCode();
        result = 31 * result + Long.valueOf(utcDueDate).hashCode();
        result = 31 * result + Long.valueOf(dueDate).hashCode();
        result = 31 * result + Boolean.valueOf(complete).hashCode();
        result = 31 * result + Long.valueOf(completedDate).hashCode();
        result = 31 * result + sensitivity;
        result = 31 * result + Boolean.valueOf(reminderSet).hashCode();
        result = 31 * result + Long.valueOf(reminderDate).hashCode();
        result = 31 * result + Long.valueOf(creationDate).hashCode();
        result = 31 * result + ((body == null) ? 0 : body.hashCode());
        // A null rrule hashes as 0, which matches equals treating two null rrules as equal.
        result = 31 * result + ((rrule == null) ? 0 : rrule.hashCode());
        result = 31 * result + Long.valueOf(rruleStartDate).hashCode();
        result = 31 * result + Boolean.valueOf(regenerate).hashCode();
        result = 31 * result + Boolean.valueOf(deadOccur).hashCode();
        return result;
    }

    public boolean hasId() {
        return mId != -1L;
    }

    /**
     * Get a {@link ContentValues} object containing the data in this {@link TaskValue}.
     *
     * @return a {@link ContentValues} containing the data from this {@code TaskValue}.
     */
    public ContentValues toContentValues() {
        ContentValues v = new ContentValues();
        // Only a task that already has a row id carries _id and creation_date; for a new task both
        // keys are left out.
        if (hasId()) {
            v.put("_id", Long.valueOf(mId));
            v.put("creation_date", Long.valueOf(creationDate));
        }
        v.put("syncServerId", syncServerId);
        v.put("dirty", Boolean.valueOf(dirty));
        v.put("deleted", Boolean.valueOf(deleted));
        v.put("accountKey", Long.valueOf(accountKey));
        v.put("mailboxKey", Long.valueOf(mailboxKey));
        v.put("subject", subject);
        v.put("importance", Integer.valueOf(importance));
        v.put("utc_start_date", Long.valueOf(utcStartDate));
        v.put("start_date", Long.valueOf(startDate));
        v.put("utc_due_date", Long.valueOf(utcDueDate));
        v.put("due_date", Long.valueOf(dueDate));
        v.put("complete", Boolean.valueOf(complete));
        v.put("completed_date", Long.valueOf(completedDate));
        v.put("sensitivity", Integer.valueOf(sensitivity));
        v.put("reminder_set", Boolean.valueOf(reminderSet));
        v.put("reminder_date", Long.valueOf(reminderDate));
        v.put("body", body);
        // rrule is put even when it is null.
        v.put("rrule", rrule);
        v.put("rrule_start_date", Long.valueOf(rruleStartDate));
        v.put("regenerate", Boolean.valueOf(regenerate));
        v.put("dead_occur", Boolean.valueOf(deadOccur));
        return v;
    }

    @Override
    public void writeToParcel(final Parcel p, final int flags) {
        Preconditions.checkNotNull(p, "Parcel is null");
        // Always writes the newest layout. Readers of this class handle tags 1 and 2.
        p.writeInt(VERSION_2);
        p.writeLong(mId);
        p.writeString(syncServerId);
        p.writeInt(dirty ? 1 : 0);
        p.writeInt(deleted ? 1 : 0);
        p.writeLong(accountKey);
        p.writeLong(mailboxKey);
        p.writeString(subject);
        p.writeInt(importance);
        // sensitivity is written second, after importance; the constructor expects it in this
        // position.
        p.writeInt(sensitivity);
        p.writeLong(utcStartDate);
        p.writeLong(startDate);
        p.writeLong(utcDueDate);
        p.writeLong(dueDate);
        p.writeInt(complete ? 1 : 0);
        p.writeLong(completedDate);
        p.writeInt(reminderSet ? 1 : 0);
        p.writeLong(reminderDate);
        p.writeLong(creationDate);
        p.writeString(body);
        // These four fields stay after body so that the first block keeps the version 1 layout.
        // Any new field must be appended after them under a new version tag.
        p.writeString(rrule);
        p.writeLong(rruleStartDate);
        p.writeInt(regenerate ? 1 : 0);
        p.writeInt(deadOccur ? 1 : 0);
    }

    /**
     * CREATOR interface for {@link TaskValue} objects.
     *
     */
    public static final class TaskValueCreator implements Parcelable.Creator<TaskValue> {
        /**
         * Construct a {@link TaskValue} object from a {@link Cursor}.
         *
         * @param c the {@code Cursor} from which to obtain task data.
         * @return a new {@code TaskValue} object constructed from the {@code Cursor}.
         */
        public static TaskValue fromCursor(final Cursor c) {
            // A null cursor throws NullPointerException from the constructor's check.
            return new TaskValue(c);
        }

        /**
         * Construct a {@link TaskValue} object from a {@link Parcel}.
         *
         * @param p the {@link Parcel} from which to obtain {@link TaskValue} data.
         * @return a new {@code TaskValue} object constructed from the {@code Parcel}.
         */
        public static TaskValue fromParcel(final Parcel p) {
            return new TaskValue(p);
        }

        /**
         * Construct an array of {@link TaskValue} objects.
         *
         * @param size The desired size of the resulting array.
         * @return a array of {@code TaskValue}.
         */
        public static TaskValue[] createArray(final int size) {
            // The array holds nulls; a negative size throws NegativeArraySizeException.
            return new TaskValue[size];
        }

        @Override
        public TaskValue createFromParcel(final Parcel p) {
            // Goes through the same constructor as fromParcel, so there is only one read order to
            // keep in step with writeToParcel.
            return TaskValueCreator.fromParcel(p);
        }

        @Override
        public TaskValue[] newArray(final int size) {
            return TaskValueCreator.createArray(size);
        }
    }
}
