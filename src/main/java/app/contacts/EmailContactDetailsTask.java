/*
 * Looks up contact details for each email address on a background thread through the helper's
 * findEmailDetails, then delivers the results to a listener on the main thread. Addresses with no
 * details are left out of the map. If none are found the map is empty and the listener is not
 * called. The constructor throws when no listener is supplied.
 */
package app.contacts;

import android.content.Context;
import android.os.AsyncTask;

import com.garrobex.widget.tags.contact.Contact;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class EmailContactDetailsTask extends AsyncTask<Void, Void, Map<String, Contact.ContactDetails>> {


    public interface EmailContactsListener {
         /**
         * Email contact details found notification
         *
         * @param contacts mapping of contact email addresses to contact details
         */
        void onEmailContactsFound(final Map<String, Contact.ContactDetails> contacts);
    }

    private final RemoteSearchController helper;
    private final Collection<String> addresses;
    private final Context context;
    private final EmailContactsListener listener;

    EmailContactDetailsTask(final Context context, final RemoteSearchController helper,
                            final Collection<String> addresses, final EmailContactsListener listener) {
        if (listener == null) {
            throw new IllegalStateException("An OnEmailContactsFoundListener listener MUST be registered");
        }
        this.context = context;
        this.helper = helper;
        this.listener = listener;
        this.addresses = addresses;
    }

    @Override
    protected Map<String, Contact.ContactDetails> doInBackground(final Void... voids) {
        final Map<String, Contact.ContactDetails> emailContacts = new HashMap<>();
        Contact.ContactDetails contactData;

        for (final String address : addresses) {
            // Cancellation ends the loop early with the partial map, which onPostExecute then
            // discards.
            if (isCancelled()) {
                return emailContacts;
            }
            contactData = helper.findEmailDetails(address);
            // A duplicate address in the input is looked up again, and the later result overwrites
            // its earlier entry.
            if (contactData != null) {
                emailContacts.put(address, contactData);
            }
        }
        return emailContacts;
    }

    @Override
    protected void onPostExecute(final Map<String, Contact.ContactDetails> emailContacts) {
        if (!isCancelled() && !emailContacts.isEmpty()) {
            listener.onEmailContactsFound(emailContacts);
        }
    }
}
