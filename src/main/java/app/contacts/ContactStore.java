/*
 * Collects contacts in a list that ignores null additions, and finds a contact's details by
 * matching both its lookup key and its row id.
 */
package app.contacts;

import android.text.TextUtils;

import com.garrobex.widget.tags.contact.Contact;

import java.util.ArrayList;
import java.util.List;

public class ContactStore {
    ArrayList<Contact> contacts = new ArrayList<>(0);

    public void add(Contact contact) {
        if (contact != null) {
            contacts.add(contact);
        }
    }

    /**
     * Find the supplied contact details
     *
     * @param lookupKey Contact lookup key.
     * @param id        Contact row id.
     * @return The identified contact details.
     */
    public Contact.ContactDetails findDetails(final String lookupKey, final long id) {
        // A null or empty lookup key skips the scan, and when nothing matches a new empty
        // ContactDetails is returned instead of null.
        if (!TextUtils.isEmpty(lookupKey)) {
            for (Contact contact : contacts) {
                if (TextUtils.equals(lookupKey, contact.getLookupKey()) && contact.getRowId() == id) {
                    return contact.getDetails();
                }
            }
        }
        return new Contact.ContactDetails();
    }

    List<Contact> getContacts() {
        // Returns the internal list itself, so callers see and share any later additions.
        return contacts;
    }

    public void ensureCapacity(int i) {
        contacts.ensureCapacity(i);
    }
}
