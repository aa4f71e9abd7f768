package com.garrobex.widget.tags.contact;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.AttributeSet;
import android.widget.Filterable;
import android.widget.ListAdapter;

import com.garrobex.widget.tags.BaseTags;
import com.garrobex.widget.tags.Tag;
import com.garrobex.widget.tags.internal.activity.ActivityHelper;

import java.util.Collection;
import java.util.HashMap;

import app.contacts.RemoteSearchController;

/**
 * A tags field of contacts: its contacts helper reads them from the Contacts provider (and the
 * accounts' remote directories when remote search is on), and the contact picker adds them.
 *
 * @param <T> the contacts of the field.
 */
public abstract class ContactTags<T extends Contact> extends BaseTags<T> {

    private final RemoteSearchController contactsHelper;
    private final ActivityHelper activityHelper = new ActivityHelper();
    private final boolean remoteSearch;
    private boolean selectExtraEmailAddresses;
    private boolean selectExtraPhoneNumbers;
    private String[] mimeTypes;

    protected ContactTags(Context context, AttributeSet attrs, Class<? extends Tag> tagClass,
                          Class<T> contactClass, boolean enableRemoteSearch) {
        super(context, attrs, tagClass, contactClass);
        remoteSearch = enableRemoteSearch;
        contactsHelper = new RemoteSearchController(context, -1L, enableRemoteSearch);
        activityHelper.setListener(new ActivityHelper.ResultListener() {
            @Override
            public void onContactInfoReceived(HashMap<Uri, String> contactInfo) {
                onUrisReceived(contactInfo.keySet());
            }

            @Override
            public void onUrisReceived(Collection<Uri> uris) {
                for (Uri uri : uris) {
                    Contact contact = loadContactFromUri(uri);
                    if (contact != null) {
                        addTag(contact);
                    }
                }
            }
        });
    }

    public RemoteSearchController getContactsHelper() {
        return contactsHelper;
    }

    public long getAccountId() {
        return contactsHelper.getId();
    }

    public void setAccountId(long accountId) {
        contactsHelper.setId(accountId);
    }

    public void setSelectExtraEmailAddresses(boolean select) {
        selectExtraEmailAddresses = select;
    }

    public void setSelectExtraPhoneNumbers(boolean select) {
        selectExtraPhoneNumbers = select;
    }

    public void setMimeTypes(String[] mimeTypes) {
        this.mimeTypes = mimeTypes;
    }

    @Override
    public <A extends ListAdapter & Filterable> void setCompletionsAdapter(A adapter) {
        if (adapter instanceof ContactListAdapter) {
            ((ContactListAdapter) adapter).setRemoteSearch(contactsHelper);
            ((ContactListAdapter) adapter).setRemoteEnabled(remoteSearch);
        }
        super.setCompletionsAdapter(adapter);
    }

    /**
     * Opens the contact picker; the contacts picked become tags.
     */
    public void pickContacts() {
        activityHelper.launch(getContext(), contactsHelper.getProfile(), true,
                remoteSearch, mimeTypes, getTextView().getDarkTheme());
    }

    /**
     * @return the contact a picked Uri (a contact or one of its data rows) names, with its details.
     */
    protected Contact loadContactFromUri(Uri uri) {
        String lookupKey = null;
        Cursor cursor = getContext().getContentResolver().query(uri,
                new String[]{ContactsContract.Contacts.LOOKUP_KEY}, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    lookupKey = cursor.getString(0);
                }
            } finally {
                cursor.close();
            }
        }
        if (lookupKey == null) {
            return null;
        }
        Contact.ContactDetails details = contactsHelper.loadDetails(
                Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey), false);
        Contact contact = contactsHelper.getContactFactory().create(details, null);
        contact.setAccount(contactsHelper);
        return contact;
    }

    /**
     * @return the tag value holding the same contact, or null.
     */
    protected T findTag(Contact contact) {
        for (T value : getUnsortedTagValues()) {
            if (value == contact || value.getDetails().equals(contact.getDetails())) {
                return value;
            }
        }
        return null;
    }

    /**
     * Called with the contacts whose details changed; fields refresh their tags of them.
     */
    protected void onContactsChanged(Collection<Contact> contacts) {
    }

    /**
     * Reads the tags' contacts again; called when the field is shown.
     */
    protected void refreshContacts() {
        updateTags();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        refreshContacts();
    }

    // The recipient fields' domain policy (RecipientsFragment.DomainRestrictionChecker)
    /**
     * Tells whether an address lies outside the allowed domains, or is restricted.
     */
    public interface OnEmailAddressIsExternalListener {
        boolean isExternalAddress(String address);

        boolean isExternalContact(Contact tagContact, Contact.EmailAddress address);

        boolean isRestrictedAddress(String address);
    }

    private OnEmailAddressIsExternalListener externalListener;

    public void setOnEmailAddressIsExternalListener(OnEmailAddressIsExternalListener listener) {
        externalListener = listener;
    }
}
