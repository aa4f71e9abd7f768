/*
 * Provides an email recipient tag field on top of ContactTags. Typed or supplied text is split
 * into RFC 822 addresses, and each becomes an EmailContact found through the contacts helper or
 * newly made, then added as a tag. After tags change or refresh, the chosen addresses of tags
 * without a lookup key are sent to the helper in one batch. The results are merged back into tags
 * by matching address text. Clicks in the completion list add an address to the helper or remove
 * it, and mark the row selected to match.
 */
package com.garrobex.widget.tags.contact.email;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;
import android.util.AttributeSet;
import android.widget.Toast;

import app.contacts.RemoteSearchController;
import app.contacts.EmailContactDetailsTask;

import com.garrobex.widget.tags.ItemEventListener;
import com.garrobex.widget.tags.StringIds;
import com.garrobex.widget.tags.contact.Contact;
import com.garrobex.widget.tags.contact.ContactListAdapter;
import com.garrobex.widget.tags.contact.ContactTags;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EmailTags extends ContactTags<EmailContact> {

	private static final RemoteSearchController.Factory CONTACT_FACTORY = new RemoteSearchController.Factory() {
		@Override
		public Contact create(Contact.ContactDetails details, Contact.ContactDataItem hint) {
			EmailContact contact = new EmailContact(details);
			// An EmailAddress hint chooses that address; if the hint is not in the list, indexOf
			// gives -1 and the choice is cleared. Without such a hint, a contact that has no
			// choice yet picks one itself.
			if (hint != null && hint instanceof Contact.EmailAddress) {
				contact.selectAddress(contact.getEmailAddresses().indexOf((Contact.EmailAddress) hint));
			} else if (contact.getSelectedIndex() < 0) {
				contact.selectAddress(Integer.MIN_VALUE); // lets the contact pick the address.
			}
			return contact;
		}

		@Override
		public Contact createFromAddress(String address) {
			// A bare address becomes a contact with one address, and that address is chosen.
			return new EmailContact(address);
		}
	};

	private EmailSuggestionAdapter mRelatedTagsAdapter;

	public EmailTags(Context context, AttributeSet attrs) {
		this(context, attrs, false);
	}

	public EmailTags(Context context, AttributeSet attrs, boolean enableRemoteSearch) {
		super(context, attrs, EmailContactTag.class, EmailContact.class, enableRemoteSearch);
		setSelectExtraEmailAddresses(true);
		setSelectExtraPhoneNumbers(false);
		setMimeTypes(new String[]{
				"vnd.android.cursor.item/email_v2"});
		// findContact casts whatever the helper returns to EmailContact; this factory is what
		// makes the helper build EmailContacts.
		getContactsHelper().setContactFactory(CONTACT_FACTORY);
		ContactListAdapter adapter = new EmailCompletionsAdapter(context);
		// The listener turns completion row events into select and deselect calls on the helper.
		adapter.setTagsHost(new ItemListener());
		setCompletionsAdapter(adapter);
		mRelatedTagsAdapter = new EmailSuggestionAdapter(getTextView());
		setRelatedTagsAdapter(mRelatedTagsAdapter);
	}

	private EmailContact findContact(CharSequence address) {
		Contact contact = getContactsHelper().findContactByAddress(address.toString());
		if (contact != null) {
			return (EmailContact) contact;
		}
		return null;
	}


	@Override
	protected Contact loadContactFromUri(Uri uri) {
		EmailContact contact = (EmailContact) super.loadContactFromUri(uri);
		if (contact == null) {
			return null;
		}

		// A contact with no email addresses is rejected with a short toast. This also keeps
		// selectAddress(Integer.MIN_VALUE) below from taking the first address of an empty list.
		if (contact.getDetails().getEmailAddresses().size() == 0) {
			Toast.makeText(getContext(), StringIds.no_email_addresses, Toast.LENGTH_SHORT).show();
			return null;
		}

		// No address selected yet: pick one with the account detached, then attach it again.
		if (contact.getSelectedIndex() == -1) {
			contact.setAccount(null);
			contact.selectAddress(Integer.MIN_VALUE);
			contact.setAccount(getContactsHelper());
		}
		return contact;
	}

	@Override
	protected void onContactsChanged(Collection<Contact> topTags) {
		List<EmailContact> newTags = new ArrayList<>();
		for (Contact contact : topTags) {
			// Only contacts that already match a tag are kept, and this request leaves favorites
			// out, unlike refreshContacts.
			EmailContact newTag = findTag(contact);
			if (newTag != null) {
				newTags.add(newTag);
			}
		}
		requestContactDetails(newTags, false);
	}

	@Override
	protected void refreshContacts() {
		super.refreshContacts();
		// After the base refresh, every tag is requested again with favorites included.
		requestContactDetails(getUnsortedTagValues(), true);
	}

	public void addAddressList(Collection<String> addresses) {
		// A null collection is ignored and null entries are skipped. Each entry may hold several
		// addresses; for example, "N <x@y>, z@w" yields two contacts, and all of them are added in
		// one addTags call.
		if (addresses == null) {
			return;
		}
		Collection<EmailContact> contacts = new ArrayList<>();
		for (String address : addresses) {
			if (address == null) {
				continue;
			}
			contacts.addAll(parseAddresses(address));
		}
		addTags(contacts);
	}

	public void addAddresses(String... addresses) {
		Collection<EmailContact> contacts = new ArrayList<>();
		for (String address : addresses) {
			if (address != null) {
				contacts.addAll(parseAddresses(address));
			}
		}
		addTags(contacts);
	}

	@Override
	protected EmailContact getOrCreateContact(CharSequence tagData) {
		if (tagData == null) {
			return null;
		}

		// An existing contact for the address is reused; otherwise a new single-address contact is
		// made and given the helper as its account.
		EmailContact contact = findContact(tagData);

		if (contact == null) {
			contact = new EmailContact(tagData.toString());
			contact.setAccount(getContactsHelper());
		}

		return contact;
	}

	Collection<EmailContact> parseAddresses(String text) {
		// The tokenizer splits the text into tokens, each with a name and an address, and the list
		// is sized to match.
		Rfc822Token[] addressTokens = Rfc822Tokenizer.tokenize(text);
		Collection<EmailContact> contacts = new ArrayList<>(addressTokens.length);
		for (Rfc822Token address : addressTokens) {
			EmailContact contact = getOrCreateContact(address.getAddress());
			// The name taken from the text is applied only to contacts that are not local-only, so
			// local-only contacts keep their nickname unchanged.
			if (!contact.isLocalOnly() && address.getName() != null) {
				contact.setNickname(address.getName());
			}
			contacts.add(contact);
		}
		return contacts;
	}

	void requestContactDetails(Collection<EmailContact> contacts, boolean includeFavorites) {
		// A set, so an address shared by several tags is requested only once.
		Set<String> emails = new HashSet<>();
		for (EmailContact contact : contacts) {
			if (contact == null) {
				continue;
			}
			// Contacts with a lookup key, or that are read-only, are skipped; so are contacts with
			// no chosen address or with empty address text.
			if (contact.hasLookupKey() || contact.isReadOnly()) {
				continue;
			}

			final Contact.EmailAddress address = contact.getSelectedAddress();

			if (address != null && !TextUtils.isEmpty(address.getData())) {
				emails.add(address.getData());
			}
		}
		if (!emails.isEmpty()) {
			getContactsHelper().loadContactDetails(emails, detailsListener, includeFavorites);
		}
	}

	private final EmailContactDetailsTask.EmailContactsListener detailsListener = new EmailContactDetailsTask.EmailContactsListener() {
		@Override
		public void onEmailContactsFound(Map<String, Contact.ContactDetails> emails) {
			// Results are keyed by address text. Each tag whose chosen address text is a key gets
			// those details, and setDetailsOrDefault keeps that address chosen.
			Collection<String> keys = emails.keySet();
			Collection<EmailContact> contacts = getUnsortedTagValues();
			for (EmailContact contact : contacts) {
				final Contact.EmailAddress address = contact.getSelectedAddress();
				if (address == null) {
					continue;
				}

				if (keys.contains(address.getData())) {
					contact.setDetailsOrDefault(emails.get(address.getData()));
				}

			}
		}
	};

	@Override
	public void updateRelatedTags() {
		// Suggestions load only while the field has focus and is not being edited; otherwise the
		// suggestion list is cleared.
		if (!isEditing() && hasFocus()) {
			List<EmailContact> contacts;
			List<Object> tagValues = getTagValues();
			if (tagValues != null) {
				contacts = new ArrayList<>(tagValues.size());
				for (Object tagValue : tagValues) {
					if (tagValue instanceof EmailContact) {
						contacts.add((EmailContact) tagValue);
					}
				}
			} else {
				// When there are no tag values, the single top tag seeds the suggestions.
				contacts = getTopTags(1);
			}
			mRelatedTagsAdapter.loadContacts(getContext(), getContactsHelper(), getAccountId(), contacts);
		} else if (mRelatedTagsAdapter != null) {
			mRelatedTagsAdapter.clear();
		}
	}

	private class ItemListener implements ItemEventListener {
		@Override
		public void onItemFocused(int index) {
			// A focus event is handled as an add, so a row is selected on focus as well.
			onItemAdded(index);
		}

		@Override
		public void onItemAdded(int i) {
			EmailContact contact = getContactAt(i);
			// Rows that are already selected are skipped, so repeated events do not add the
			// address again.
			if (contact != null && !contact.isSelected()) {
				selectContact(contact);
			}
		}

		@Override
		public void onItemRemoved(int i) {

		}

		@Override
		public void onItemClicked(int i) {
			EmailContact contact = getContactAt(i);
			if (contact == null) {
				return;
			}
			// A click toggles the row: a selected row is deselected, and any other row is selected
			// through selectItemAt.
			if (contact.isSelected()) {
				deselectContact(contact);
			} else {
				selectItemAt(i);
			}
		}

		@Override
		public void onItemDismissed(int i) {

		}

		private EmailContact getContactAt(int i) {
            final Object item = getCompletionsAdapter().getItem(i);
            // Items that are not email contacts give null, and every caller returns early on null.
            if (!(item instanceof EmailContact)) {
                return null;
            }
            return (EmailContact) item;
		}

		private void selectContact(EmailContact contact) {
			Contact.EmailAddress address = contact.getSelectedAddress();
			if (address == null) {
				return;
			}
			String email = address.getData();
			if (email == null || email.isEmpty()) {
				return;
			}

			// The row is marked selected and the tags updated only when the helper returns a
			// non-null result for the added address.
			if (getContactsHelper().addAddress(email) != null) {
				contact.setSelected(true);
				updateTags();
			}

		}

		private void deselectContact(EmailContact contact) {
			Contact.EmailAddress address = contact.getSelectedAddress();
			if (address == null) {
				return;
			}

			String email = address.getData();
			if (email == null || email.isEmpty()) {
				return;
			}
			// Only a positive removal count clears the mark, so an address the helper did not hold
			// leaves the row unchanged.
			if (getContactsHelper().removeAddress(email) > 0) {
				contact.setSelected(false);
				updateTags();
			}
		}
	}

	// The float label of the recipient field lines up with the typed text
	public int getTextViewPaddingLeft() {
		return getTextView().getPaddingLeft();
	}

	public int getTextViewPaddingRight() {
		return getTextView().getPaddingRight();
	}
}
