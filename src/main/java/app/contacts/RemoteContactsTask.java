/*
 * Runs a list of remote queries on a background thread and merges their contacts into one list for
 * a listener. Each query's cursor rows become contacts that carry either an email address or a
 * phone number, depending on the query type. Contacts without a lookup key get a note built from
 * the account label and the nickname. When a query yields a single contact without a lookup key,
 * that contact is put at the front of the result. If the same case then repeats from the same
 * account as the previous one, it is dropped.
 */
package app.contacts;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import app.profile.ProfileGateway;

import com.garrobex.widget.tags.contact.Contact;

import java.util.ArrayList;
import java.util.List;

public class RemoteContactsTask extends AsyncTask<Void, Void, List<Contact>> {

    public interface RemoteContactsListener {
        /**
         * Remote contacts available notification.
         *
         * @param contacts A list of contacts available for selection.
         */
        void onRemoteContactsRetrieved(List<Contact> contacts);
    }

    private final RemoteSearchController helper;
    private final Context context;
    private final RemoteContactsListener listener;
    private final List<RemoteQuery> queries;

    RemoteContactsTask(final Context context, final RemoteSearchController helper, final List<RemoteQuery> queries, final RemoteContactsListener listener) {
        if (listener == null) {
            throw new IllegalStateException("An OnRemoteContactsRetrieved listener MUST be registered");
        }
        this.context = context;
        this.helper = helper;
        this.listener = listener;
        this.queries = queries;
    }

    /**
     * Checks if this list of contacts is a single remote contact.
     */
    public static boolean isSingleRemoteContact(List<Contact> contacts) {
        // The size check runs first, so an empty list returns false without calling get(0).
        if (contacts.size() == 1 && !contacts.get(0).hasLookupKey()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected List<Contact> doInBackground(final Void... voids) {
        final List<Contact> remoteContacts = new ArrayList<>();

        // Tracks the account of the last single remote contact that was placed at the front.
        long prevAccountId = -1;
        for (RemoteQuery query : queries) {
            List<Contact> contacts = queryRemote(query);
            // For example, queries from accounts 5, 5 and 7 that each return one remote contact X,
            // Y and Z give [Z, X], because Y repeats the previous account 5. A query returning
            // several contacts is appended in order at the end.
            if (isSingleRemoteContact(contacts) && prevAccountId != query.getAccountId()) {
                prevAccountId = query.getAccountId();
                remoteContacts.addAll(0, contacts);
            } else if (!isSingleRemoteContact(contacts)) {
                remoteContacts.addAll(contacts);
            }
        }
        return remoteContacts;
    }

    @Override
    protected void onPostExecute(final List<Contact> contacts) {
        listener.onRemoteContactsRetrieved(contacts);
    }

    /**
     * Runs the remote query and builds its contacts.
     *
     * @return List of contacts.
     */
    protected List<Contact> queryRemote(final RemoteQuery remoteQuery) {
        final ContactStore store = new ContactStore();
        int lookup;
        int nameColumn;
        int valueColumn;
        int typeColumn;
        int labelColumn;
        int idColumn;
        Cursor cursor = null;

        try {
            cursor = ProfileGateway.getInstance().query(context, helper.getProfile(), remoteQuery.getUri(), RemoteQuery.getProjection(), null, null, null);

            // A null cursor yields an empty list, and the finally block then has nothing to close.
            if (cursor == null) {
                return store.getContacts();
            }

            nameColumn = cursor.getColumnIndex(Phone.DISPLAY_NAME);
            lookup = cursor.getColumnIndex(Phone.LOOKUP_KEY);
            valueColumn = cursor.getColumnIndex(Phone.NUMBER);
            typeColumn = cursor.getColumnIndex(Phone.TYPE);
            labelColumn = cursor.getColumnIndex(Phone.LABEL);
            idColumn = cursor.getColumnIndex(Phone._ID);


            if (cursor.getCount() > 0) {
                // One extra slot beyond the row count
                store.ensureCapacity(cursor.getCount() + 1);

                // A fresh cursor starts before the first row, so moveToNext visits every row from
                // the start.
                while (cursor.moveToNext()) {
                    if (isCancelled()) {
                        break;
                    }
                    final Contact.ContactDetails details = new Contact.ContactDetails();
                    // The query's account id is stored in each contact's details, and the photo
                    // column and the other unused columns are passed as -1.
                    helper.populateDetails(cursor, lookup, nameColumn, -1, -1, -1,
                            remoteQuery.getAccountId(), details);

                    if (remoteQuery.getType() == RemoteQuery.RemoteQueryType.EMAIL) {
                        final Contact.EmailAddress emailAddress = helper.readEmailAddress(cursor, valueColumn, typeColumn, labelColumn, idColumn);
                        details.getEmailAddresses().add(emailAddress);
                    } else if (remoteQuery.getType() == RemoteQuery.RemoteQueryType.PHONE) {
                        final Contact.PhoneNumber phoneNumber = helper.readPhoneNumber(cursor, valueColumn, typeColumn, labelColumn);
                        details.getPhoneNumbers().add(phoneNumber);
                    } else {
                        // Any type other than EMAIL or PHONE, including a null type, throws out of
                        // doInBackground.
                        throw new UnsupportedOperationException("Unsupported RemoteQueryType");
                    }

                    final Contact contact = new Contact(details);

                    details.setAccountValue(helper);

                    // A contact with no lookup key gets a note: account label Work and nickname
                    // Ann give the note "Work: Ann", and without a label the note is just the
                    // nickname.
                    if (!contact.hasLookupKey()) {
                        final String accountLabel = helper.getAccountLabel(remoteQuery.getAccountId());
                        if (accountLabel != null) {
                            contact.setNote(accountLabel + ": " + contact.getNickname());
                        } else {
                            contact.setNote(contact.getNickname());
                        }
                    }

                    store.add(contact);
                }
            }

            return store.getContacts();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
