/*
 * Resolves a collection of address strings to contact details on a background thread and hands the
 * resulting map to a listener on the main thread. For each address it tries the helper's cached
 * details first. Only on a miss does it look up a contact URI, convert it to a lookup URI and load
 * the details from that URI. The constructor rejects a null listener, and results are delivered
 * only when the task was not cancelled and at least one address was processed.
 */
package app.contacts;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.garrobex.widget.tags.contact.Contact;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ContactDetailsTask extends AsyncTask<Void, Void, Map<String, Contact.ContactDetails>> {

    public interface ContactUpdatesListener {
        void onContactUpdates(final Map<String, Contact.ContactDetails> contacts);
    }

    private final RemoteSearchController helper;
    private final Collection<String> addresses;
    private final Context context;
    private final ContactUpdatesListener listener;

    ContactDetailsTask(final Context context, final RemoteSearchController helper,
                       final Collection<String> addresses, final ContactUpdatesListener listener) {
        if (listener == null) {
            throw new IllegalStateException("An OnContactUpdatesRetrievedListener listener MUST be registered");
        }
        this.context = context;
        this.helper = helper;
        this.listener = listener;
        this.addresses = addresses;
    }

    @Override
    protected Map<String, Contact.ContactDetails> doInBackground(final Void... voids) {
        final Map<String, Contact.ContactDetails> contacts = new HashMap<>();
        Contact.ContactDetails details;
        Uri contactUri;
        Uri contactLookupUri;

        for (final String address : addresses) {
            // On cancellation the partly filled map is returned, and onPostExecute then discards
            // it.
            if (isCancelled()) {
                return contacts;
            }

            // A non-null cached result skips the URI lookup and the load below.
            details = helper.findCachedDetails(address, -1L);

            if (details == null) {
                contactUri = helper.findContactUri(context, address);
                if (contactUri != null) {
                    contactLookupUri = helper.toLookupUri(contactUri);
                    contacts.put(address, helper.loadDetails(contactLookupUri, true));
                } else {
                    // An address that matches no contact still gets a key with a null value, so
                    // the map has one entry per distinct address processed.
                    contacts.put(address, null);
                }
            } else {
                contacts.put(address, details);
            }
        }
        return contacts;
    }

    @Override
    protected void onPostExecute(final Map<String, Contact.ContactDetails> contacts) {
        if (!isCancelled() && !contacts.isEmpty()) {
            listener.onContactUpdates(contacts);
        }
    }
}
