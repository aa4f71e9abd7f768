package com.garrobex.emailviews;

/**
 * An email address of a message's contact, as the message view keeps it per address string.
 */
public class Address {
    private final String address;

    public Address(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }
}
