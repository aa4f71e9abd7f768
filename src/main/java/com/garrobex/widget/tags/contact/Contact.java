/*
 * Holds the data behind one contact tag: a free-text name and a note kept on Contact itself, plus
 * a ContactDetails object with the lookup key, row id, nickname, photo, sort key and lists of
 * email and phone items. Change events travel upward: an item's listeners get onItemChanged, the
 * details' item listener turns that into DetailsListener.onChanged, and the Contact's listener
 * calls notifyChanged. Email and phone lists are loaded lazily, since the getters call
 * ensureLoaded, which asks the account to fill the details once while the dirty flag is set. Every
 * Parcelable here writes its fields in a fixed order that its Parcel constructor reads back in the
 * same order.
 */
package com.garrobex.widget.tags.contact;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.garrobex.widget.tags.BaseTagData;
import com.garrobex.widget.tags.contact.account.AddressFlags;
import app.contacts.ContactList;
import app.contacts.RemoteSearchController;
import app.profile.EmailValidator;
import provider.ContactsUris;

import java.util.ArrayList;
import java.util.List;

/**
 * Class that represents the data for a single contact. Essentially, as well as the tag payload
 * information (name, note), it holds a {@link com.garrobex.widget.tags.contact.Contact.ContactDetails} which holds details
 * such as lookup key, photo uri, email addresses etc.
 */
public class Contact extends BaseTagData {

    /**
     * Used by Parcel to rebuild Contact objects. It delegates to the protected Parcel constructor,
     * which must mirror writeToParcel field by field.
     */
    public static final Parcelable.Creator<Contact> CREATOR = new Parcelable.Creator<Contact>() {

        @Override
        public Contact createFromParcel(Parcel source) {
            return new Contact(source);
        }

        @Override
        public Contact[] newArray(int size) {
            return new Contact[size];
        }
    };

    /**
     * The full list of contact details such as lookup key, photo
     */
    private ContactDetails details;

    /**
     * Connects detail changes to this contact. setDetails adds it to the current details and
     * removes it from the previous ones, so a Contact only hears about the details it holds now.
     * It is a single final instance, so the same object can later be removed.
     */
    private final ContactDetails.DetailsListener detailsListener = new ContactDetails.DetailsListener() {

        @Override
        public void onChanged() {
            notifyChanged();
        }
    };
    /**
     * Name and note start empty rather than null, so hasName, hasNote and getNoteText can call
     * length or toString without null checks.
     */
    private CharSequence name = "";

    private CharSequence note = "";

    protected String tag;

    /**
     * Starts with fresh empty details, so the getters that call into details work on a
     * default-built contact.
     */
    public Contact() {
        setDetails(new ContactDetails());
    }

    /**
     * A null argument leaves details null, and the delegating getters would then throw.
     * setDetailsOrDefault is the variant that substitutes an empty object.
     */
    public Contact(ContactDetails details) {
        setDetails(details);
    }

    /**
     * Reads base data, then the details value, then name and note, matching writeToParcel. The tag
     * field is not part of the parcel.
     */
    protected Contact(Parcel source) {
        super(source);
        // Goes through setDetails rather than a plain assignment, so the restored details get this
        // contact's listener attached.
        setDetails((ContactDetails) source.readValue(ContactDetails.class.getClassLoader()));
        name = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(source);
        note = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(source);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public Uri getContentUri() {
        return null;
    }

    public String getNoteText() {
        return note.toString();
    }

    public CharSequence getNote() {
        return note;
    }

    /**
     * Delegates to the details, whose display name is the nickname. Null or empty becomes "". The
     * name field of this class is not consulted.
     */
    public String getDisplayName() {
        String name = details.getDisplayName();
        if (!TextUtils.isEmpty(name)) {
            return name;
        } else {
            return "";
        }
    }

    public String getLookupKey() {
        return details.getLookupKey();
    }

    public String getNickname() {
        return details.getNicknameValue();
    }

    /**
     * ensureLoaded may run account.loadDetails the first time, so this call can do loading work.
     * The result is the details' own list object, so changes to it change the details.
     */
    public ArrayList<PhoneNumber> getPhoneNumbers() {
        // A local reference makes ensureLoaded and the getter act on the same details object, even
        // if setDetails replaces the field in between.
        final ContactDetails details = this.details;
        details.ensureLoaded();
        return details.getPhoneNumbers();
    }

    /**
     * @return the photo Uri for the contact, or null if the contact has no lookup key.
     */
    public Uri getPhotoUri() {
        // The details return the photo only when the lookup key is non-empty. A details object
        // with a photo Uri set but a lookup key of "" gives null.
        return details.getPhotoUriOrNull();
    }

    public String getSortKey() {
        return details.getSortKeyValue();
    }

    public CharSequence getName() {
        return name;
    }

    /**
     * @return returns whether the Tag has any text associated with it: either the name or the note
     *         payload.
     */
    public boolean hasText() {
        // Example: name "" with note "hi" gives true. Both empty gives false. The contact's
        // details are not checked.
        return hasNote() || hasName();
    }

    public boolean hasNote() {
        return note.length() > 0;
    }

    public boolean hasLookupKey() {
        return details.hasLookupKey();
    }

    public boolean hasName() {
        return name.length() > 0;
    }

    /**
     * @return true if the contact has a lookup key but is not read-only.
     */
    public boolean isLocalOnly() {
        // Read-only status comes from the row id alone, through
        // RemoteSearchController.isReadOnlyRowId.
        return hasLookupKey() && !details.isReadOnly();
    }

    public boolean isReadOnly() {
        return details.isReadOnly();
    }

    public void setDetails(ContactDetails details) {
        // Passing the details already held does nothing: no listener is registered twice and no
        // change event fires. Any real swap, including one to null, ends in notifyChanged.
        if (details == this.details) {
            return;
        }
        if (this.details != null) {
            // Detaching from the old details stops its later changes from reaching this contact.
            this.details.removeListener(detailsListener);
        }
        this.details = details;
        if (details != null) {
            details.addListener(detailsListener);
        }
        notifyChanged();
    }

    public void setAccount(RemoteSearchController account) {
        // The account is stored first, so the getEmailAddresses call below can lazily load a
        // still-dirty details object from this account. With a null account, or an account without
        // AddressFlags, the email flags are left untouched.
        details.setAccountValue(account);
        AddressFlags addressFlags = null;
        if (account != null) {
            addressFlags = account.getAddressFlags();
        }
        if (addressFlags != null) {
            // Every non-null email gets its favorite and primary flags recomputed. These setters
            // do not notify item listeners, so this loop fires no change events.
            for (EmailAddress email : getEmailAddresses()) {
                if (email != null) {
                    email.setFavorite(addressFlags.isFavorite(this, email));
                    email.setPrimary(addressFlags.isPrimary(email.getData()));
                }
            }
        }
    }

    public void setNote(CharSequence note) {
        // A null note becomes "". Longer notes are cut to 500 characters: a 620-character note
        // keeps characters 0 to 499, and one of exactly 500 is stored whole.
        if (note == null) {
            this.note = "";
        } else {
            if (note.length() <= 500) {
                this.note = note;
            } else {
                this.note = note.subSequence(0, 500);
            }
        }
    }

    public void setNickname(String nickname) {
        details.setNicknameValue(nickname);
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setDetailsOrDefault(ContactDetails details) {
        // Guarantees non-null details, unlike setDetails, which accepts null.
        if (details == null) {
            setDetails(new ContactDetails());
        } else {
            setDetails(details);
        }
    }

    public void clearNote() {
        // Same as setNote(""), after which hasNote returns false.
        setNote("");
    }

    public ContactDetails getDetails() {
        return details;
    }

    @Override
    public String toString() {
        // Gives the display name, so "" for a contact without a nickname.
        return getDisplayName();
    }

    public RemoteSearchController getAccount() {
        return details.getAccount();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor: base data, details as a value, name,
        // note.
        super.writeToParcel(dest, flags);
        dest.writeValue(details);
        TextUtils.writeToParcel(name, dest, flags);
        TextUtils.writeToParcel(note, dest, flags);
    }

    public long getRowId() {
        return details.getRowId();
    }

    public ArrayList<EmailAddress> getEmailAddresses() {
        // Same lazy-load pattern as getPhoneNumbers: this may trigger account.loadDetails and
        // returns the live list.
        final ContactDetails details = this.details;
        details.ensureLoaded();
        return details.getEmailAddresses();
    }

    /**
     * Class with a lot of the data used by Contact.
     */
    public static class ContactDetails implements Parcelable {

        /**
         * Fired with no arguments whenever an email or phone item reports a change, through
         * itemListener.
         */
        public interface DetailsListener {

            void onChanged();
        }

        /**
         * Source for lazy loading. While it is null, ensureLoaded returns without loading and the
         * details stay dirty.
         */
        private RemoteSearchController account;
        private Uri photoUri;
        /**
         * An empty key means the details have no key: hasLookupKey is false, the photo is hidden,
         * and equals fails against any other object.
         */
        private String lookupKey = "";
        private long rowId;

        /**
         * The nickname also serves as the display name in getDisplayName.
         */
        private String nickname = "";

        private String sortKey;

        private ArrayList<EmailAddress> emailAddresses;
        private ArrayList<PhoneNumber> phoneNumbers;

        /**
         * One listener instance is given to both lists. Any item change it receives is forwarded
         * to every DetailsListener through notifyListeners.
         */
        private final ContactDataItem.DataItemListener itemListener = new ContactDataItem.DataItemListener() {

            @Override
            public void onItemChanged(ContactDataItem item) {
                notifyListeners();
            }
        };

        /**
         * addListener keeps this list free of nulls and duplicates. notifyListeners walks it in
         * insertion order.
         */
        private List<DetailsListener> listeners = new ArrayList<ContactDetails.DetailsListener>();

        /**
         * Starts true, so the first ensureLoaded with an account set performs a load. It is
         * volatile so the unlocked check in ensureLoaded sees a markClean made on another thread.
         */
        private volatile boolean dirty = true;

        public ContactDetails() {
            emailAddresses = new ContactList<EmailAddress>(itemListener);
            phoneNumbers = new ContactList<PhoneNumber>(itemListener);
        }

        /**
         * Loads the details through the account if they are still dirty, then marks them clean.
         */
        private synchronized void notifyIfDirty() {
            // Checked again under the lock, so concurrent callers load only once. The caller
            // guarantees a non-null account. If loadDetails throws, markClean is skipped and dirty
            // stays true, so the next call tries again.
            if (dirty) {
                account.loadDetails(this);
                markClean();
            }
        }

        public void setRowId(long id) {
            rowId = id;
        }

        public void setLookupKey(String lookupKey) {
            this.lookupKey = lookupKey;
        }

        public void setNicknameValue(String nickname) {
            this.nickname = nickname;
        }

        public void setPhotoUri(Uri photoUri) {
            this.photoUri = photoUri;
        }

        public void setPhotoUriString(String iconUri) {
            // The string is parsed without validation and replaces any earlier photo Uri.
            photoUri = Uri.parse(iconUri);
        }

        /**
         * Set the "sort" version of the displayed name.
         */
        public void setSortKey(String name) {
            sortKey = name;
        }

        /**
         * Remove a particular details listener
         *
         * @param listener
         * @return whether the listener was removed from the list successfully
         */
        public boolean removeListener(DetailsListener listener) {
            // Returns true only when the listener was present and has been removed.
            return listeners.remove(listener);
        }

        /**
         * @return the account
         */
        public RemoteSearchController getAccount() {
            return account;
        }

        public long getRowId() {
            return rowId;
        }

        /**
         * @return the emailAddresses
         */
        public ArrayList<EmailAddress> getEmailAddresses() {
            return emailAddresses;
        }

        /**
         * @return the display name of the contact, or an empty string if there is none
         */
        public String getDisplayName() {
            // Falls back to "" when the nickname is null or empty.
            String name = "";
            if (!TextUtils.isEmpty(nickname)) {
                name = nickname;
            }
            return name;
        }

        public String getLookupKey() {
            return lookupKey;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            ContactDetails other = (ContactDetails) o;
            // Equal only when both have the same non-empty lookup key and the same row id.
            // Example: key "k" with row ids 5 and 5 is equal; key "k" with row ids 5 and 6 is not.
            // With an empty key, only the identity check can succeed.
            if ((TextUtils.isEmpty(getLookupKey()) || !TextUtils.equals(getLookupKey(),
                    other.getLookupKey()))
                    || getRowId() != other.getRowId()) {
                return false;
            }

            return true;
        }

        public String getNicknameValue() {
            return nickname;
        }

        /**
         * @return the phoneNumbers
         */
        public ArrayList<PhoneNumber> getPhoneNumbers() {
            return phoneNumbers;
        }

        @Override
        public int hashCode() {
            // Uses only the lookup key, so objects that are equal share a hash. A null key,
            // possible after reading a parcel, hashes to 0.
            return lookupKey != null ? lookupKey.hashCode() : 0;
        }

        public Uri getPhotoUriOrNull() {
            return TextUtils.isEmpty(lookupKey) ? null : photoUri;
        }

        public String getSortKeyValue() {
            return sortKey;
        }

        public boolean hasLookupKey() {
            return !TextUtils.isEmpty(getLookupKey());
        }

        public boolean isReadOnly() {
            // Read-only status depends only on the row id, as judged by RemoteSearchController.
            return RemoteSearchController.isReadOnlyRowId(getRowId());
        }

        void ensureLoaded() {
            // A cheap unlocked check comes first, and the synchronized method checks again.
            // Without an account, nothing is loaded and the dirty flag stays set.
            if (dirty && account != null) {
                notifyIfDirty();
            }
        }

        /**
         * Mark the entry as clean, i.e. loaded.
         */
        public synchronized void markClean() {
            // Called by notifyIfDirty after a load. Callers can also use it to skip lazy loading
            // entirely.
            dirty = false;
        }

        protected void notifyListeners() {
            // Reached through itemListener. Each registered listener, typically a Contact, gets
            // onChanged.
            for (DetailsListener listener : listeners) {
                listener.onChanged();
            }
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The order must match the Parcel constructor. The account is not written, so a
            // restored details object has a null account and never loads until setAccountValue is
            // called.
            dest.writeString(lookupKey);
            dest.writeLong(rowId);
            dest.writeString(nickname);
            dest.writeValue(photoUri);
            dest.writeList(emailAddresses);
            dest.writeList(phoneNumbers);
            // The dirty flag is stored as 1 or 0, so an unloaded details object stays unloaded
            // after it is rebuilt.
            dest.writeInt(dirty ? 1 : 0);
            dest.writeString(sortKey);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public void addListener(DetailsListener listener) {
            // Null and already-present listeners, compared with equals, are ignored.
            if (listener == null || listeners.contains(listener)) {
                return;
            }
            listeners.add(listener);
        }

        /**
         * @param account the account to set
         */
        public void setAccountValue(RemoteSearchController account) {
            this.account = account;
        }

        public static final Parcelable.Creator<ContactDetails> CREATOR
                = new Parcelable.Creator<ContactDetails>() {

            @Override
            public ContactDetails[] newArray(int size) {
                return new ContactDetails[size];
            }

            @Override
            public ContactDetails createFromParcel(Parcel source) {
                return new ContactDetails(source);
            }
        };

        protected ContactDetails(Parcel dest) {
            lookupKey = dest.readString();
            rowId = dest.readLong();
            nickname = dest.readString();
            photoUri = (Uri) dest.readValue(Uri.class.getClassLoader());
            // Each list is built with this object's itemListener before readList fills it, just as
            // the no-argument constructor builds them.
            emailAddresses = new ContactList<EmailAddress>(itemListener);
            dest.readList(emailAddresses, EmailAddress.class.getClassLoader());
            phoneNumbers = new ContactList<PhoneNumber>(itemListener);
            dest.readList(phoneNumbers, PhoneNumber.class.getClassLoader());
            dirty = dest.readInt() != 0;
            sortKey = dest.readString();
        }
    }

    /**
     * Base class for a single field of a contact. It holds a value, a custom label, a type code
     * and a data-row id, and tells its listeners when copyFrom replaces its contents.
     */
    public static abstract class ContactDataItem implements Parcelable {

        public interface DataItemListener {

            /**
             * Called when an item has been updated
             *
             * @param item the item
             */
            void onItemChanged(ContactDataItem item);
        }

        /*
         * data is something like email address, phone number
         */
        private String data;
        /*
         * label is a custom label for the field
         */
        private String label;

        /*
         * type is the type of the field e.g. Home, Personal etc
         */
        private int type = -1;
        /**
         * -1 means the item has no data row, and getUri then returns null.
         */
        private int itemId = -1;
        private List<DataItemListener> listeners = new ArrayList<ContactDataItem.DataItemListener>();

        public ContactDataItem() {

        }

        public ContactDataItem(String data) {
            this.data = data;
        }

        /**
         * Copy the specified object into this instance
         *
         * @param other the other instance of ContactDataItem
         */
        public void copyFrom(Object other) {
            // Copies the four base fields but not the listeners, then notifies this item's
            // existing listeners once.
            if (!(other instanceof ContactDataItem)) {
                throw new IllegalArgumentException("Can only copy other ContactDataItems");
            }

            ContactDataItem em = (ContactDataItem) other;
            this.data = em.data;
            this.label = em.label;
            this.type = em.type;
            this.itemId = em.itemId;

            notifyListeners();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public Uri getUri() {
            // Example: itemId 42 gives ContactsUris.DATA_URI with "42" appended as a path segment.
            if (itemId == -1) {
                return null;
            }
            return Uri.withAppendedPath(ContactsUris.DATA_URI, String.valueOf(itemId));
        }

        /**
         * @return the itemId
         */
        public int getItemId() {
            return itemId;
        }

        /**
         * @return the dataType
         */
        public int getType() {
            return type;
        }

        public String getData() {
            return data;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            ContactDataItem other = (ContactDataItem) o;
            // Compares type, data and label. itemId is left out, so items from different rows with
            // the same content are equal.
            if (type != other.type) {
                return false;
            }

            if (data != null ? !data.equals(other.data) : other.data != null) {
                return false;
            }
            if (label != null ? !label.equals(other.label) : other.label != null) {
                return false;
            }

            return true;
        }

        protected void notifyListeners() {
            // Each registered listener receives this item.
            for (DataItemListener listener : listeners) {
                listener.onItemChanged(this);
            }
        }

        public void addListener(DataItemListener listener) {
            if (listener == null || listeners.contains(listener)) {
                return;
            }
            listeners.add(listener);
        }

        @Override
        public int hashCode() {
            // Built from the same three fields as equals, with the usual 31 multiplier, so equal
            // items hash alike.
            int result = data != null ? data.hashCode() : 0;
            result = 31 * result + type;
            result = 31 * result + (label != null ? label.hashCode() : 0);
            return result;
        }

        public void setItemId(int itemId) {
            // These plain setters do not call notifyListeners. Only copyFrom and
            // EmailAddress.setLabel fire change events.
            this.itemId = itemId;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public void setType(int dataType) {
            this.type = dataType;
        }

        public void setData(String data) {
            this.data = data;
        }

        /**
         * Remove a particular item listener
         *
         * @param listener
         * @return whether the listener was removed from the list successfully
         */
        public boolean removeListener(DataItemListener listener) {
            return listeners.remove(listener);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Order: data, type, label, itemId. Subclasses append their own fields after these,
            // and the Parcel constructor reads them back in the same order.
            dest.writeString(data);
            dest.writeInt(type);
            dest.writeString(label);
            dest.writeInt(itemId);
        }

        protected ContactDataItem(Parcel dest) {
            data = dest.readString();
            type = dest.readInt();
            label = dest.readString();
            itemId = dest.readInt();
        }
    }

    /**
     * Composed class holding data for a particular PhoneNumber
     */
    public static class PhoneNumber extends ContactDataItem {

        /**
         * Used by Parcel to rebuild PhoneNumber items. PhoneNumber adds no fields, so only the
         * base fields are read.
         */
        public static final Creator<PhoneNumber> CREATOR = new Creator<PhoneNumber>() {

            @Override
            public PhoneNumber[] newArray(int size) {
                return new PhoneNumber[size];
            }

            @Override
            public PhoneNumber createFromParcel(Parcel source) {
                return new PhoneNumber(source);
            }
        };

        public PhoneNumber() {

        }

        protected PhoneNumber(Parcel source) {
            super(source);
        }
    }
    /**
     * Composed class holding data for a particular email address
     */
    public static class EmailAddress extends ContactDataItem {

        // custom label text for the address
        private CharSequence labelText = null;
        /**
         * Set from the account's AddressFlags in Contact.setAccount. It is written to the parcel
         * but not compared in equals.
         */
        private boolean primary = false;
        private boolean favorite;

        public EmailAddress() {

        }

        public EmailAddress(String data) {
            super(data);
        }

        public void setPrimary(boolean primary) {
            this.primary = primary;
        }

        public boolean isPrimary() {
            return primary;
        }

        @Override
        public void copyFrom(Object other) {
            if (!(other instanceof EmailAddress)) {
                throw new IllegalArgumentException("Can only copy other EmailAddresses");
            }

            EmailAddress em = (EmailAddress) other;
            // Copies favorite and labelText first, so listeners notified by super.copyFrom see the
            // complete new state. primary is left as it was.
            this.favorite = em.favorite;
            this.labelText = em.labelText;

            super.copyFrom(other);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            // Builds on the base comparison of type, data and label by also comparing favorite and
            // labelText.
            if (!super.equals(o)) {
                return false;
            }

            EmailAddress other = (EmailAddress) o;
            if (favorite != other.favorite) {
                return false;
            }

            if (labelText != null ? !labelText.equals(other.labelText) : other.labelText != null) {
                return false;
            }

            return true;
        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            // Adds favorite and labelText to the base hash, matching the fields equals compares.
            result = 31 * result + (favorite ? 1 : 0);
            result = 31 * result + (labelText != null ? labelText.hashCode() : 0);
            return result;
        }

        /**
         * @return the labeltext
         */
        public CharSequence getLabelText() {
            return labelText;
        }

        public boolean isFavorite() {
            return favorite;
        }

        public boolean isValidAddress() {
            // Validity is judged by EmailValidator on the data string alone.
            return EmailValidator.isValid(getData());
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Order: base fields, favorite, primary, labelText. The Parcel constructor reads them
            // in this order.
            super.writeToParcel(dest, flags);
            dest.writeInt(favorite ? 1 : 0);
            dest.writeInt(primary ? 1 : 0);
            TextUtils.writeToParcel(labelText, dest, flags);
        }

        public void setLabel(CharSequence labelText) {
            // Sets labelText, not the inherited String label, and notifies listeners. Under Java
            // overload rules, a call with a String argument picks the more specific base
            // setLabel(String), which changes the base label and notifies no one.
            this.labelText = labelText;
            notifyListeners();
        }

        public void setFavorite(boolean b) {
            this.favorite = b;
        }


        /**
         * Used by Parcel to rebuild EmailAddress items through the protected Parcel constructor.
         */
        public static final Parcelable.Creator<EmailAddress> CREATOR
                = new Parcelable.Creator<EmailAddress>() {
            public EmailAddress createFromParcel(Parcel in) {
                return new EmailAddress(in);
            }

            public EmailAddress[] newArray(int size) {
                return new EmailAddress[size];
            }
        };

        protected EmailAddress(Parcel dest) {
            // Base fields are read first, then favorite, primary and labelText, mirroring
            // writeToParcel.
            super(dest);
            favorite = dest.readInt() != 0;
            primary = dest.readInt() != 0;
            labelText = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(dest);
        }
    }
}
