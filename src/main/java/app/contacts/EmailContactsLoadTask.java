/*
 * Loads contact suggestions for the selected addresses of a set of email contacts on a background
 * thread and passes the resulting contacts to a listener on the main thread. doInBackground builds
 * a suggestion URI that carries the account id, every non-empty selected address and a suggest
 * type. It queries that URI through the profile gateway under the helper's profile. buildContacts
 * then turns each cursor row into a Contact holding one email address. Cancellation is checked
 * before building the URI, before querying and on each row, and a cancelled task delivers nothing.
 */
package app.contacts;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import app.profile.ProfileGateway;
import app.provider.SuggestContract;

import com.garrobex.widget.tags.contact.Contact;
import com.garrobex.widget.tags.contact.email.EmailContact;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class EmailContactsLoadTask extends AsyncTask<Void, Void, List<Contact>> {

    public interface ContactsLoadedListener {
        /**
         * Contacts loaded notification.
         *
         * @param contacts Loaded contact data.
         */
        void onContactsLoaded(final List<Contact> contacts);
    }

    /**
     * These are the column names that buildContacts reads back. The projection has no type or
     * label column, so those indexes are passed as -1.
     */
    private static final String[] PROJECTION = new String[]{"display_name",
            "photo_uri",
            "address",
            "address_id",
            "contact_lookup_key"
    };

    private final RemoteSearchController helper;
    private final ContactsLoadedListener listener;
    private final Collection<EmailContact> emailContacts;
    private final Context context;
    private final long accountId;

    public EmailContactsLoadTask(final Context context, final RemoteSearchController helper,
                                 final long accountId, ContactsLoadedListener listener,
                                 final Collection<EmailContact> emailContacts) {
        // All four reference arguments are checked up front, so a null fails at construction
        // rather than later on the worker thread.
        if (context == null) {
            throw new IllegalArgumentException("missing required context");
        }
        if (helper == null) {
            throw new IllegalArgumentException("missing required ContactsHelper");
        }
        if (listener == null) {
            throw new IllegalArgumentException("missing required listener");
        }
        if (emailContacts == null) {
            throw new IllegalArgumentException("missing required contacts list");
        }

        this.context = context;
        this.helper = helper;
        this.listener = listener;
        this.emailContacts = emailContacts;
        this.accountId = accountId;
    }

    @Override
    protected List<Contact> doInBackground(final Void... voids) {
        // Check for cancellation before going any further
        if (isCancelled()) {
            return new ArrayList<>();
        }

        // Build the URI
        Uri.Builder builder = SuggestContract.suggestUri.buildUpon();
        // A negative account id leaves the account_id parameter off the URI.
        if (accountId >= 0) {
                builder = builder.appendQueryParameter("account_id", String.valueOf(accountId));
        }

        // Add the list of addresses
        for (EmailContact contact : emailContacts) {
            final Contact.ContactDataItem item = contact.getSelectedAddress();
            if (item != null) {
                final String address = item.getData();
                if (!TextUtils.isEmpty(address)) {
                    // Each address is added as a separate, repeated addresses parameter, so two
                    // contacts give addresses=a&addresses=b. Contacts with no selected address, or
                    // an empty one, add nothing.
                    builder = builder.appendQueryParameter("addresses", address);
                }
            }
        }

        // Check for cancellation again before querying
        if (isCancelled()) {
            return new ArrayList<>();
        }

        // The suggest_type parameter is always appended last, after the address list.
        final Uri uri = builder.appendQueryParameter("suggest_type", Integer.toString(1)).build();
        return buildContacts(ProfileGateway.getInstance().query(context, helper.getProfile(), uri,
                PROJECTION, null, null, null));
    }

    /**
     * Transform a Cursor to a List<Contact>.
     * The cursor is closed afterwards.
     *
     * @param cursor The result of the remote query.
     * @return A list of contacts.  This is never null.
     */
    List<Contact> buildContacts(final Cursor cursor) {
        ContactStore store = new ContactStore();

        int lookupColumn;
        int nameColumn;
        int valueColumn;
        int photoColumn;
        int typeLabelColumn;
        int idColumn;

        try {
            helper.startBatch();
            // moveToFirst returns false on an empty cursor, so no contacts are built and an empty
            // list is returned.
            if (cursor != null && cursor.moveToFirst()) {
                lookupColumn = cursor.getColumnIndex("contact_lookup_key");
                nameColumn = cursor.getColumnIndex("display_name");
                valueColumn = cursor.getColumnIndex("address");
                photoColumn = cursor.getColumnIndex("photo_uri");
                typeLabelColumn = -1;
                idColumn = cursor.getColumnIndex("address_id");

                do {
                    // A cancellation partway through the cursor stops reading, but the contacts
                    // built so far are still returned and the cursor is still closed.
                    if (isCancelled()) {
                        break;
                    }
                    final Contact.ContactDetails details = helper.newDetails();
                    // The details take their lookup key, name and photo from this row. The unused
                    // columns are passed as -1, and 0L is passed where the remote task passes an
                    // account id.
                    helper.populateDetails(cursor, lookupColumn, nameColumn, photoColumn, -1,
                            -1, 0L, details);
                    final Contact.EmailAddress address = helper.readEmailAddress(cursor, valueColumn,
                            typeLabelColumn, -1, idColumn);
                    details.getEmailAddresses().add(address);
                    // The address is added to the details before the contact is created, so the
                    // factory sees it in both of its arguments.
                    Contact contact = helper.getContactFactory().create(details, address);
                    contact.setAccount(helper);
                    store.add(contact);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return store.getContacts();
    }

    @Override
    protected void onPostExecute(final List<Contact> contacts) {
        if (!isCancelled()) {
            // An empty list is still delivered, so the listener hears about queries that matched
            // nothing.
            listener.onContactsLoaded(contacts);
        }
    }
}
