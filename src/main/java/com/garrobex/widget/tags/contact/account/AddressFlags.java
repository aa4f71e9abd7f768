package com.garrobex.widget.tags.contact.account;

import com.garrobex.widget.tags.contact.Contact;

import java.util.HashSet;
import java.util.Set;

/**
 * The favorite and primary marks of addresses, as read from the contacts holding them: an address
 * of a starred contact is a favorite, the contact's default address is its primary one.
 */
public class AddressFlags {
    private final Set<String> favorites = new HashSet<>();
    private final Set<String> primaries = new HashSet<>();

    public synchronized void setFlags(String address, boolean favorite, boolean primary) {
        if (favorite) {
            favorites.add(address);
        } else {
            favorites.remove(address);
        }
        if (primary) {
            primaries.add(address);
        } else {
            primaries.remove(address);
        }
    }

    public synchronized boolean isFavorite(Contact contact, Contact.EmailAddress email) {
        return favorites.contains(email.getData());
    }

    public synchronized boolean isPrimary(String address) {
        return primaries.contains(address);
    }
}
