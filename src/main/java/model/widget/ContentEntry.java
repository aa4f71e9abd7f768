/*
 * Row model for content entries, built from a cursor by column name or restored from a Parcel.
 * When a cursor lacks a column, that field keeps its construction default. The profile id never
 * comes from a column: it is always taken from the ProfileValue that the creator resolves from the
 * cursor through ProfileManager. writeToParcel and the Parcel constructor must handle all
 * seventeen fields in the same order, and equals, hashCode and toString cover those same seventeen
 * fields.
 */
package model.widget;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;
import com.google.common.base.Preconditions;

public final class ContentEntry implements Parcelable {
   /**
    * Android locates Parcelable creators through a public static field named CREATOR.
    */
   public static final ContentEntryCreator CREATOR = new ContentEntryCreator();
   public String duid;
   public long id;
   public String mimeType;
   public String primaryText;
   public String secondaryText;
   public String tertiaryText;
   public String uri;
   /**
    * These longs stay 0 when the cursor lacks their column, because the cursor constructor passes
    * each field's current value as the default.
    */
   public long accountId, timestamp, state, groupId, primaryCount, secondaryCount, timestampOverride, systemState, profileId;
   public String systemExtras;

   /**
    * Customized version of Cursor.getLong that will not throw an exception if
    * the column does not exist.  Will return a default value if this is the
    * case.
    *
    * @param cursor       - the cursor to lookup value on
    * @param columnName   - the name of the long value to retrieve
    * @param defaultValue - the default value to return if the column could not be found
    * @return The long value in the cursor or the default value
    */
   private Long getLongOrDefault(Cursor cursor, String columnName, Long defaultValue) {
      // getColumnIndex returns -1 for a column the cursor does not have, which selects the
      // default.
      int columnIndex = cursor.getColumnIndex(columnName);

      return (columnIndex != -1 ? cursor.getLong(columnIndex) : defaultValue);
   }

   /**
    * String counterpart of getLongOrDefault: a missing column yields defaultValue.
    */
   private String getStringOrDefault(Cursor cursor, String columnName, String defaultValue) {
      int columnIndex = cursor.getColumnIndex(columnName);

      return (columnIndex != -1 ? cursor.getString(columnIndex) : defaultValue);
   }

   /**
    * Both null matches through the identity check; (null, "a") is false at the null check, while
    * ("a", null) relies on equals returning false for null.
    */
   private boolean equalsNullable(Object o1, Object o2) {
      if (o1 == o2) {
         return true;
      }

      if (o1 == null) {
         return false;
      }

      return o1.equals(o2);
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      }

      // Requires the exact same class, not a subclass or other Parcelable.
      if (obj == null || obj.getClass() != this.getClass()) {
         return false;
      }

      ContentEntry other = (ContentEntry) obj;

      // Longs are compared by value and strings through equalsNullable, so two entries with null
      // mimeType and otherwise equal fields are equal.
      return (!(this.id != other.id || this.accountId != other.accountId
            || !equalsNullable(this.mimeType, other.mimeType)
            || !equalsNullable(this.duid, other.duid)
            || !equalsNullable(this.uri, other.uri)
            || !equalsNullable(this.primaryText, other.primaryText)
            || !equalsNullable(this.secondaryText, other.secondaryText)
            || !equalsNullable(this.tertiaryText, other.tertiaryText)
            || this.timestamp != other.timestamp || this.state != other.state || this.groupId != other.groupId
            || this.primaryCount != other.primaryCount || this.secondaryCount != other.secondaryCount
            || this.timestampOverride != other.timestampOverride || this.systemState != other.systemState
            || !equalsNullable(this.systemExtras, other.systemExtras) || this.profileId != other.profileId));
   }

   @Override
   public int hashCode() {
      int hash = 0;

      // The cast keeps only the low 32 bits of each long: id 4294967297 hashes like id 1, which is
      // still consistent with equals.
      hash = (31 * hash) + (int) this.id;
      hash = (31 * hash) + (int) this.accountId;
      hash = (31 * hash) + ((this.mimeType == null) ? 0 : this.mimeType.hashCode());
      hash = (31 * hash) + ((this.duid == null) ? 0 : this.duid.hashCode());
      hash = (31 * hash) + ((this.uri == null) ? 0 : this.uri.hashCode());
      hash = (31 * hash) + ((this.primaryText == null) ? 0 : this.primaryText.hashCode());
      hash = (31 * hash) + ((this.secondaryText == null) ? 0 : this.secondaryText.hashCode());
      hash = (31 * hash) + ((this.tertiaryText == null) ? 0 : this.tertiaryText.hashCode());
      hash = (31 * hash) + (int) this.timestamp;
      hash = (31 * hash) + (int) this.state;
      hash = (31 * hash) + (int) this.groupId;
      hash = (31 * hash) + (int) this.primaryCount;
      hash = (31 * hash) + (int) this.secondaryCount;
      hash = (31 * hash) + (int) this.timestampOverride;
      hash = (31 * hash) + (int) this.systemState;
      hash = (31 * hash) + ((this.systemExtras == null) ? 0 : this.systemExtras.hashCode());
      hash = (31 * hash) + (int) this.profileId;

      return hash;
   }

   @Override
   public String toString() {
      StringBuilder builder = new StringBuilder();

      // The three text fields are reported by length, not content: a primaryText of "Hello" prints
      // "primaryText: 5", and a null prints "null".
      builder.append("id: ").append(this.id).append("\n")
            .append("accountId: ").append(this.accountId).append("\n")
            .append("mimetype: ").append(this.mimeType).append("\n")
            .append("duid: ").append(this.duid).append("\n")
            .append("uri: ").append(this.uri).append("\n")
            .append("primaryText: ").append(this.primaryText == null ? "null" : String.valueOf(this.primaryText.length())).append("\n")
            .append("secondaryText: ").append(this.secondaryText == null ? "null" : String.valueOf(this.secondaryText.length())).append("\n")
            .append("tertiaryText: ").append(this.tertiaryText == null ? "null" : String.valueOf(this.tertiaryText.length())).append("\n")
            .append("timestamp: ").append(this.timestamp).append("\n")
            .append("state: ").append(this.state).append("\n")
            .append("groupId: ").append(this.groupId).append("\n")
            .append("primaryCount: ").append(this.primaryCount).append("\n")
            .append("secondaryCount: ").append(this.secondaryCount).append("\n")
            .append("timestampOverride: ").append(this.timestampOverride).append("\n")
            .append("systemState: ").append(this.systemState).append("\n")
            .append("systemExtras: ").append(this.systemExtras).append("\n")
            .append("profileId: ").append(this.profileId);

      return builder.toString();
   }

   public int describeContents() {
      return 0;
   }

   public void writeToParcel(Parcel dest, int flags) {
      // Write order must match the read order in the Parcel constructor exactly, or fields shift
      // into the wrong members.
      dest.writeLong(this.id);
      dest.writeLong(this.accountId);
      dest.writeString(this.mimeType);
      dest.writeString(this.duid);
      dest.writeString(this.uri);
      dest.writeString(this.primaryText);
      dest.writeString(this.secondaryText);
      dest.writeString(this.tertiaryText);
      dest.writeLong(this.timestamp);
      dest.writeLong(this.state);
      dest.writeLong(this.groupId);
      dest.writeLong(this.primaryCount);
      dest.writeLong(this.secondaryCount);
      dest.writeLong(this.timestampOverride);
      dest.writeLong(this.systemState);
      dest.writeString(this.systemExtras);
      dest.writeLong(this.profileId);

   }

   /**
    * Guava's checkNotNull throws NullPointerException for a missing profile before any field is
    * set.
    */
   private ContentEntry(ProfileValue profile) {
      Preconditions.checkNotNull(profile);

      this.profileId = profile.serialNumber;
   }

   /**
    * Reads in the exact order writeToParcel writes.
    */
   private ContentEntry(Parcel source) {
      this.id = source.readLong();
      this.accountId = source.readLong();
      this.mimeType = source.readString();
      this.duid = source.readString();
      this.uri = source.readString();
      this.primaryText = source.readString();
      this.secondaryText = source.readString();
      this.tertiaryText = source.readString();
      this.timestamp = source.readLong();
      this.state = source.readLong();
      this.groupId = source.readLong();
      this.primaryCount = source.readLong();
      this.secondaryCount = source.readLong();
      this.timestampOverride = source.readLong();
      this.systemState = source.readLong();
      this.systemExtras = source.readString();
      this.profileId = source.readLong();
   }

   /**
    * Delegating first runs the profile null check and sets profileId before the cursor is checked.
    */
   private ContentEntry(Cursor cursor, ProfileValue profile) {
      this(profile);
      Preconditions.checkNotNull(cursor);

      // Passing the field itself as the default means a missing column leaves the constructed
      // value: 0 for longs, null for strings.
      this.id = this.getLongOrDefault(cursor, "_id", this.id);
      this.accountId = this.getLongOrDefault(cursor, "account_id", this.accountId);
      this.mimeType = this.getStringOrDefault(cursor, "mime_type", this.mimeType);
      this.duid = this.getStringOrDefault(cursor, "duid", this.duid);
      this.uri = this.getStringOrDefault(cursor, "uri", this.uri);
      this.primaryText = this.getStringOrDefault(cursor, "primary_text", this.primaryText);
      this.secondaryText = this.getStringOrDefault(cursor, "secondary_text", this.secondaryText);
      this.tertiaryText = this.getStringOrDefault(cursor, "tertiary_text", this.tertiaryText);
      this.timestamp = this.getLongOrDefault(cursor, "timestamp", this.timestamp);
      this.state = this.getLongOrDefault(cursor, "state", this.state);
      this.groupId = this.getLongOrDefault(cursor, "group_id", this.groupId);
      this.primaryCount = this.getLongOrDefault(cursor, "primary_count", this.primaryCount);
      this.secondaryCount = this.getLongOrDefault(cursor, "secondary_count", this.secondaryCount);
      this.timestampOverride = this.getLongOrDefault(cursor, "timestamp_override", this.timestampOverride);
      this.systemState = this.getLongOrDefault(cursor, "system_state", this.systemState);
      this.systemExtras = this.getStringOrDefault(cursor, "system_extras", this.systemExtras);
      this.profileId = profile.serialNumber;
   }

   public static final class ContentEntryCreator implements Parcelable.Creator<ContentEntry> {
      /**
       * Reads the cursor's current row; if ProfileManager yields no profile, construction throws
       * NullPointerException.
       */
      public ContentEntry createFromCursor(Context context, Cursor cursor) {
         return new ContentEntry(cursor, ProfileManager.getProfileFromCursor(context, cursor));
      }

      @Override
      public ContentEntry createFromParcel(Parcel source) {
         return new ContentEntry(source);
      }

      @Override
      public ContentEntry[] newArray(int size) {
         // The returned array holds only nulls until the Parcel framework fills it.
         return new ContentEntry[size];
      }
   }
}
