package app.contacts;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Directory;

import app.profile.ProfileGateway;

import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;
import com.garrobex.widget.tags.contact.Contact;
import com.garrobex.widget.tags.contact.account.AddressFlags;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The contacts helper of one tags field (also known to the fields as ContactsHelper): reads contacts
 * and their addresses from the Contacts provider in its profile, keeps the addresses the field has
 * taken, and runs the lookups (email details, suggestions, remote directory search per account).
 * Rows read from a remote directory are read-only: their row id is the negated directory id.
 */
public class RemoteSearchController {

    /**
     * Makes the contacts this helper hands out.
     */
    public interface Factory {
        Contact create(Contact.ContactDetails details, Contact.ContactDataItem hint);

        Contact createFromAddress(String address);
    }

    private static final Factory DEFAULT_FACTORY = new Factory() {
        @Override
        public Contact create(Contact.ContactDetails details, Contact.ContactDataItem hint) {
            return new Contact(details);
        }

        @Override
        public Contact createFromAddress(String address) {
            Contact contact = new Contact();
            contact.getDetails().getEmailAddresses().add(new Contact.EmailAddress(address));
            return contact;
        }
    };

    private static final String[] DATA_PROJECTION = {Email.CONTACT_ID, Email.LOOKUP_KEY,
            ContactsContract.Contacts.DISPLAY_NAME, Email.PHOTO_URI, Email.MIMETYPE, Email.ADDRESS, Email.TYPE, Email.LABEL,
            Email._ID, Email.STARRED, Email.IS_SUPER_PRIMARY};

    private static final String[] DIRECTORY_PROJECTION = {Directory._ID, Directory.DISPLAY_NAME,
            Directory.ACCOUNT_NAME};

    private final Context context;
    private long id;
    private final boolean enabled;
    private ProfileValue profile;
    private Factory contactFactory = DEFAULT_FACTORY;
    private final AddressFlags addressFlags = new AddressFlags();
    private final Map<String, Contact.ContactDetails> cache = new HashMap<>();
    private final Map<String, Contact> addresses = new LinkedHashMap<>();
    private final Map<Long, String> directories = new LinkedHashMap<>();
    private volatile boolean loadFavorites;

    public RemoteSearchController(Context context, long id, boolean enabled) {
        this.context = context.getApplicationContext();
        this.id = id;
        this.enabled = enabled;
    }

    public static boolean isReadOnlyRowId(long rowId) {
        return rowId < 0;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public ProfileValue getProfile() {
        if (profile == null) {
            profile = ProfileManager.getCurrentProfile(context);
        }
        return profile;
    }

    public Factory getContactFactory() {
        return contactFactory;
    }

    public void setContactFactory(Factory factory) {
        contactFactory = factory == null ? DEFAULT_FACTORY : factory;
    }

    public AddressFlags getAddressFlags() {
        return addressFlags;
    }

    /**
     * Starts a batch of reads: details cached by earlier reads are read again.
     */
    public synchronized void startBatch() {
        cache.clear();
    }

    public Contact.ContactDetails newDetails() {
        Contact.ContactDetails details = new Contact.ContactDetails();
        details.setAccountValue(this);
        return details;
    }

    public void populateDetails(Cursor cursor, int lookupColumn, int nameColumn, int photoColumn,
                                int idColumn, int sortKeyColumn, long directoryId,
                                Contact.ContactDetails details) {
        if (lookupColumn >= 0 && !cursor.isNull(lookupColumn)) {
            details.setLookupKey(cursor.getString(lookupColumn));
        }
        if (nameColumn >= 0 && !cursor.isNull(nameColumn)) {
            details.setNicknameValue(cursor.getString(nameColumn));
        }
        if (photoColumn >= 0 && !cursor.isNull(photoColumn)) {
            details.setPhotoUriString(cursor.getString(photoColumn));
        }
        if (idColumn >= 0) {
            details.setRowId(cursor.getLong(idColumn));
        }
        if (sortKeyColumn >= 0) {
            details.setSortKey(cursor.getString(sortKeyColumn));
        }
        if (directoryId > Directory.LOCAL_INVISIBLE) {
            details.setRowId(-directoryId);
        }
    }

    public Contact.EmailAddress readEmailAddress(Cursor cursor, int valueColumn, int typeColumn,
                                                 int labelColumn, int idColumn) {
        Contact.EmailAddress address = new Contact.EmailAddress(cursor.getString(valueColumn));
        readItem(cursor, address, typeColumn, labelColumn, idColumn);
        return address;
    }

    public Contact.PhoneNumber readPhoneNumber(Cursor cursor, int valueColumn, int typeColumn,
                                               int labelColumn) {
        Contact.PhoneNumber number = new Contact.PhoneNumber();
        number.setData(cursor.getString(valueColumn));
        readItem(cursor, number, typeColumn, labelColumn, -1);
        return number;
    }

    private static void readItem(Cursor cursor, Contact.ContactDataItem item, int typeColumn,
                                 int labelColumn, int idColumn) {
        if (typeColumn >= 0 && !cursor.isNull(typeColumn)) {
            item.setType(cursor.getInt(typeColumn));
        }
        if (labelColumn >= 0) {
            item.setLabel(cursor.getString(labelColumn));
        }
        if (idColumn >= 0) {
            item.setItemId(cursor.getInt(idColumn));
        }
    }

    public String getAccountLabel(long directoryId) {
        synchronized (directories) {
            return directories.get(directoryId);
        }
    }

    public synchronized Contact.ContactDetails findCachedDetails(String address, long rowId) {
        Contact.ContactDetails details = cache.get(address);
        if (details != null && rowId >= 0 && details.getRowId() != rowId) {
            return null;
        }
        return details;
    }

    /**
     * @return the Uri of the contact holding the address, or null if no contact holds it.
     */
    public Uri findContactUri(Context context, String address) {
        Cursor cursor = query(Uri.withAppendedPath(Email.CONTENT_LOOKUP_URI, Uri.encode(address)),
                new String[]{Email.CONTACT_ID});
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst()
                    ? ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, cursor.getLong(0))
                    : null;
        } finally {
            cursor.close();
        }
    }

    public Uri toLookupUri(Uri contactUri) {
        return ContactsContract.Contacts.getLookupUri(context.getContentResolver(), contactUri);
    }

    /**
     * Loads the details of the contact a lookup Uri names, with all its addresses and numbers.
     */
    public Contact.ContactDetails loadDetails(Uri lookupUri, boolean includeFavorites) {
        if (lookupUri == null) {
            return null;
        }
        Cursor cursor = query(Uri.withAppendedPath(lookupUri, ContactsContract.Contacts.Entity.CONTENT_DIRECTORY),
                DATA_PROJECTION);
        Contact.ContactDetails details = newDetails();
        readDetails(cursor, details, includeFavorites);
        return details;
    }

    /**
     * Fills dirty details (one with a lookup key) with the addresses and numbers of its contact.
     */
    public void loadDetails(Contact.ContactDetails details) {
        if (!details.hasLookupKey() || details.isReadOnly()) {
            return;
        }
        Uri lookupUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, details.getLookupKey());
        Contact.ContactDetails loaded = loadDetails(lookupUri, false);
        if (!loaded.getEmailAddresses().isEmpty() || !loaded.getPhoneNumbers().isEmpty()) {
            details.getEmailAddresses().clear();
            details.getEmailAddresses().addAll(loaded.getEmailAddresses());
            details.getPhoneNumbers().clear();
            details.getPhoneNumbers().addAll(loaded.getPhoneNumbers());
        }
    }

    /**
     * @return the details of the contact holding the address, or null if no contact holds it.
     */
    public Contact.ContactDetails findEmailDetails(String address) {
        Contact.ContactDetails details = findCachedDetails(address, -1L);
        if (details != null) {
            return details;
        }
        Cursor cursor = query(Uri.withAppendedPath(Email.CONTENT_LOOKUP_URI, Uri.encode(address)),
                DATA_PROJECTION);
        details = newDetails();
        if (!readDetails(cursor, details, loadFavorites)) {
            return null;
        }
        synchronized (this) {
            cache.put(address, details);
        }
        return details;
    }

    private boolean readDetails(Cursor cursor, Contact.ContactDetails details, boolean includeFavorites) {
        if (cursor == null) {
            return false;
        }
        try {
            if (!cursor.moveToFirst()) {
                return false;
            }
            populateDetails(cursor, cursor.getColumnIndex(Email.LOOKUP_KEY),
                    cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME), cursor.getColumnIndex(Email.PHOTO_URI),
                    cursor.getColumnIndex(Email.CONTACT_ID), -1, 0L, details);
            int mime = cursor.getColumnIndex(Email.MIMETYPE);
            int value = cursor.getColumnIndex(Email.ADDRESS);
            int type = cursor.getColumnIndex(Email.TYPE);
            int label = cursor.getColumnIndex(Email.LABEL);
            int rowId = cursor.getColumnIndex(Email._ID);
            int starred = cursor.getColumnIndex(Email.STARRED);
            int primary = cursor.getColumnIndex(Email.IS_SUPER_PRIMARY);
            do {
                String mimeType = mime >= 0 ? cursor.getString(mime) : Email.CONTENT_ITEM_TYPE;
                if (Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    details.getPhoneNumbers().add(readPhoneNumber(cursor, value, type, label));
                } else if (Email.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    Contact.EmailAddress address = readEmailAddress(cursor, value, type, label, rowId);
                    details.getEmailAddresses().add(address);
                    if (includeFavorites) {
                        addressFlags.setFlags(address.getData(),
                                starred >= 0 && cursor.getInt(starred) != 0,
                                primary >= 0 && cursor.getInt(primary) != 0);
                    }
                }
            } while (cursor.moveToNext());
            details.markClean();
            return true;
        } finally {
            cursor.close();
        }
    }

    /**
     * Looks up the details of the addresses; the listener hears of the ones found.
     */
    public void loadContactDetails(Collection<String> emails,
                                   EmailContactDetailsTask.EmailContactsListener listener,
                                   boolean includeFavorites) {
        loadFavorites = includeFavorites;
        new EmailContactDetailsTask(context, this, new ArrayList<>(emails), listener).execute();
    }

    /**
     * The contacts whose name or address match the text typed, one a matching address.
     */
    public List<Contact> parseAddresses(String query) throws ContactException {
        List<Contact> contacts = new ArrayList<>();
        Cursor cursor;
        try {
            cursor = query(Uri.withAppendedPath(Email.CONTENT_FILTER_URI, Uri.encode(query)), DATA_PROJECTION);
        } catch (SecurityException e) {
            throw new ContactException(e.getMessage());
        }
        if (cursor == null) {
            return contacts;
        }
        try {
            int value = cursor.getColumnIndex(Email.ADDRESS);
            while (cursor.moveToNext()) {
                Contact.ContactDetails details = newDetails();
                populateDetails(cursor, cursor.getColumnIndex(Email.LOOKUP_KEY),
                        cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME), cursor.getColumnIndex(Email.PHOTO_URI),
                        cursor.getColumnIndex(Email.CONTACT_ID), -1, 0L, details);
                Contact.EmailAddress address = readEmailAddress(cursor, value,
                        cursor.getColumnIndex(Email.TYPE), cursor.getColumnIndex(Email.LABEL),
                        cursor.getColumnIndex(Email._ID));
                details.getEmailAddresses().add(address);
                Contact contact = contactFactory.create(details, address);
                contact.setAccount(this);
                contacts.add(contact);
            }
        } finally {
            cursor.close();
        }
        return contacts;
    }

    public Contact createContact(String address) {
        Contact contact = contactFactory.createFromAddress(address);
        contact.setAccount(this);
        return contact;
    }

    public synchronized Contact findContactByAddress(String address) {
        return addresses.get(address);
    }

    /**
     * Takes an address into the field's list.
     *
     * @return the contact holding it.
     */
    public synchronized Contact addAddress(String address) {
        Contact contact = addresses.get(address);
        if (contact == null) {
            contact = createContact(address);
            addresses.put(address, contact);
        }
        return contact;
    }

    /**
     * @return the number of entries removed.
     */
    public synchronized int removeAddress(String address) {
        return addresses.remove(address) != null ? 1 : 0;
    }

    public boolean isEnabled() {
        synchronized (directories) {
            return enabled && !directories.isEmpty();
        }
    }

    /**
     * Reads again the remote directories of the accounts.
     */
    public void refresh() {
        if (!enabled) {
            return;
        }
        Map<Long, String> found = new LinkedHashMap<>();
        Cursor cursor = query(Directory.CONTENT_URI, DIRECTORY_PROJECTION);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    long directoryId = cursor.getLong(0);
                    if (directoryId > Directory.LOCAL_INVISIBLE) {
                        String label = cursor.getString(1);
                        found.put(directoryId, label != null ? label : cursor.getString(2));
                    }
                }
            } finally {
                cursor.close();
            }
        }
        synchronized (directories) {
            directories.clear();
            directories.putAll(found);
        }
    }

    /**
     * Searches the text in the remote directory of each account, for the kinds of data asked.
     */
    public void search(String query, EnumSet<RemoteQuery.RemoteQueryType> features,
                       RemoteContactsTask.RemoteContactsListener listener) {
        List<RemoteQuery> queries = new ArrayList<>();
        synchronized (directories) {
            for (long directoryId : directories.keySet()) {
                for (RemoteQuery.RemoteQueryType type : features) {
                    Uri base = type == RemoteQuery.RemoteQueryType.EMAIL ? Email.CONTENT_FILTER_URI
                            : Phone.CONTENT_FILTER_URI;
                    Uri uri = Uri.withAppendedPath(base, Uri.encode(query)).buildUpon()
                            .appendQueryParameter(ContactsContract.DIRECTORY_PARAM_KEY, String.valueOf(directoryId))
                            .build();
                    queries.add(new RemoteQuery(uri, directoryId, type));
                }
            }
        }
        new RemoteContactsTask(context, this, queries, listener).execute();
    }

    private Cursor query(Uri uri, String[] projection) {
        return ProfileGateway.getInstance().query(context, getProfile(), uri, projection, null, null, null);
    }
}
