/*
 * Renders an EmailContact as a tag detail row by overriding ContactTagView's colors and texts.
 * Every color getter casts getContact() to EmailContact and switches on its status. Status 2 swaps
 * in the unsupported-address foreground, or black for the title and view-details text, while
 * status 3 changes only the background. The emailAddress field decides which of the address, its
 * label and the nickname fill the title, description and information lines. It comes from the
 * contact's selected address in setContact, or is passed explicitly through setContactAndAddress.
 */
package com.garrobex.widget.tags.contact.email;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.garrobex.widget.tags.Colors;
import com.garrobex.widget.tags.StringIds;
import com.garrobex.widget.tags.contact.Contact;
import com.garrobex.widget.tags.contact.ContactTagView;

public class EmailContactTagView extends ContactTagView {

    /**
     * The address shown by this row. While it is null, the title and description come from the
     * superclass.
     */
    private Contact.EmailAddress emailAddress = null;

    public EmailContactTagView(Context context) {
        this(context, null);
    }

    public EmailContactTagView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Get status corresponding color instead of the default one
     */
    @Override
    protected int getBackgroundColor() {
        // Only statuses 3 and 2 get their own backgrounds. The cast relies on setContact having
        // accepted only an EmailContact.
        switch (((EmailContact) getContact()).getStatus()) {
            case 3:
                return getResources().getColor(Colors.invalidAddressBackground);
            case 2:
                return getResources().getColor(Colors.unsupportedAddressBackground);
            default:
                return super.getBackgroundColor();
        }
    }

    /**
     * TagView theme from the base tag
     */
    @Override
    public boolean getDarkTheme() {
        return super.getDarkTheme();
    }

    /**
     * Get status corresponding color instead of the default one
     */
    @Override
    protected int getDeleteButtonColor() {
        // Unlike the background, status 3 is not special here, so it keeps the default delete
        // button color.
        EmailContact contact = (EmailContact) getContact();
        int status = contact.getStatus();

        switch (status) {
            case 2:
                return getResources().getColor(Colors.unsupportedAddressForeground);
            default:
                return super.getDeleteButtonColor();
        }
    }

    @Override
    protected int getDescriptionTextColor() {
        EmailContact contact = (EmailContact) getContact();
        int status = contact.getStatus();

        switch (status) {
            case 2:
                return getResources().getColor(Colors.unsupportedAddressForeground);
            default:
                return super.getDescriptionTextColor();
        }
    }

    @Override
    protected int getInformationTextColor() {
        EmailContact contact = (EmailContact) getContact();
        int status = contact.getStatus();

        switch (status) {
            case 2:
                return getResources().getColor(Colors.unsupportedAddressForeground);
            default:
                return super.getInformationTextColor();
        }
    }

    /**
     * Get status corresponding color instead of the default one
     */
    @Override
    protected int getLeftImageColor() {
        switch (((EmailContact) getContact()).getStatus()) {
            case 2:
                return getResources().getColor(Colors.unsupportedAddressForeground);
            default:
                return super.getLeftImageColor();
        }
    }

    @Override
    protected int getTitleTextColor() {
        switch (((EmailContact) getContact()).getStatus()) {
            case 2:
                return getResources().getColor(android.R.color.black);
            default:
                return super.getTitleTextColor();
        }
    }

    @Override
    protected int getViewDetailsTextColor() {
        switch (((EmailContact) getContact()).getStatus()) {
            case 2:
                return getResources().getColor(android.R.color.black);
            default:
                return super.getViewDetailsTextColor();
        }
    }

    @Override
    protected String getTitle() {
        EmailContact contact = (EmailContact) getContact();

        String title;
        // The address replaces the title only when the contact has a nickname, because the
        // nickname then fills the information line. For example, nickname N with address A gives
        // title A and information N. With no nickname, the title comes from the superclass and A
        // goes to the information line.
        if (emailAddress == null || TextUtils.isEmpty(contact.getNickname())) {
            title = super.getTitle();
        } else {
            title = emailAddress.getData();
        }
        return title;
    }

    @Override
    protected CharSequence getDescription() {
        CharSequence description;
        // An address with an empty label falls back to the superclass description instead of
        // showing a blank line.
        if (emailAddress == null || TextUtils.isEmpty(emailAddress.getLabelText())) {
            description = super.getDescription();
        } else {
            description = emailAddress.getLabelText();
        }
        return description;
    }

    @Override
    protected String getInformation() {
        EmailContact contact = (EmailContact) getContact();

        String information;
        // The order of preference is the nickname, then the chosen address, then the superclass
        // text.
        if (!TextUtils.isEmpty(contact.getNickname())) {
            information = contact.getNickname();
        } else if (emailAddress != null) {
            information = emailAddress.getData();
        } else {
            information = super.getInformation();
        }

        return information;
    }

    @Override
    public void setContact(Contact contact) {
        // Rejecting other contact types keeps the EmailContact casts in every getter valid.
        if (!(contact instanceof EmailContact))
            throw new IllegalArgumentException("contact must be an EmailContact");

        // The address is stored before super.setContact, so it is already in place when the
        // superclass takes the new contact.
        emailAddress = ((EmailContact) contact).getSelectedAddress();
        super.setContact(contact);
    }

    /**
     * Sets theme for the TagView
     *
     * @param dark set to true for a dark theme
     */
    @Override
    public void setDarkTheme(boolean dark) {
        super.setDarkTheme(dark);
    }

    @Override
    protected void updateMessage() {
        // A selected contact shows the selected-contact message. Otherwise the message is hidden
        // and the superclass update runs.
        if (((EmailContact) getContact()).isSelected()) {
            setMessage(getContext().getResources().getString(StringIds.selectedContactMessage));
            setMessageVisibility(View.VISIBLE);
        } else {
            setMessageVisibility(View.GONE);
            super.updateMessage();
        }
    }

    /**
     * Lets a caller show an address other than the contact's selected one. A null address makes
     * the title and description fall back to the superclass and the information line to the
     * nickname or superclass text.
     */
    public void setContactAndAddress(EmailContact contact, Contact.EmailAddress address) {
        emailAddress = address;
        super.setContact(contact);
    }
}
