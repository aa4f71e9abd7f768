/*
 * Models a contact tag bound to one chosen email address out of its details, plus a selected flag
 * kept apart from that choice. The chosen address is reported only while it is still in the
 * current details' address list. When new details arrive, setDetailsOrDefault finds the chosen
 * address again by its text, or falls back to details holding only that address. The display name,
 * formatted address, status, label and content URI are all derived from the chosen address.
 * Parcelling writes the chosen index and then the flag after the base data, and the parcel
 * constructor reads them back in that order.
 */
package com.garrobex.widget.tags.contact.email;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.garrobex.widget.tags.BaseTagData;
import com.garrobex.widget.tags.StringIds;
import com.garrobex.widget.tags.contact.Contact;

import java.util.ArrayList;

/**
 * Represents an email contact.
 */
public class EmailContact extends Contact {

	/**
	 * Creator for EmailContact Parcelable.
	 */
	public static final Parcelable.Creator<EmailContact> CREATOR = new Parcelable.Creator<EmailContact>() {
		@Override
		public EmailContact createFromParcel(final Parcel source) {
			return new EmailContact(source);
		}

		@Override
		public EmailContact[] newArray(final int size) {
			return new EmailContact[size];
		}
	};

	/**
	 * May be null, or may be an object that is no longer in the details list after a details
	 * change, in which case getSelectedAddress hides it.
	 */
	private EmailAddress mSelectedAddress;
	/**
	 * Marks the tag as selected, independent of which address is chosen; every constructor starts
	 * it as false.
	 */
	private boolean mSelected;

	public EmailContact() {
		super();
		mSelectedAddress = null;
		mSelected = false;
	}

	public EmailContact(final ContactDetails details) {
		super(details);
		mSelectedAddress = null;
		mSelected = false;
	}

	/**
	 * A bare address string becomes one address that is neither favorite nor primary, and it is
	 * chosen as index 0.
	 */
	public EmailContact(final String data) {
		super();
		mSelectedAddress = null;
		mSelected = false;
		// create a new email address.
		final EmailAddress newEmail = new EmailAddress(data);
		newEmail.setFavorite(false);
		newEmail.setPrimary(false);
		getEmailAddresses().add(newEmail);
		selectAddress(0);
	}

	protected EmailContact(final Parcel in) {
		super(in);
		mSelected = false;
		// -1 means no address was chosen when the parcel was written; any other index goes through
		// selectAddress, which clears the choice if the index is out of range.
		final int emailIndex = in.readInt();
		if (emailIndex != -1) {
			selectAddress(emailIndex);
		}
		// Read after the index, to match the order used in writeToParcel.
		mSelected = in.readInt() != 0;
	}

	private boolean hasValidSelection() {
		// selected address must be a child of details.emailAddresses
		// it is possible for the details to change and the selected address
		// to end up holding a invalid reference e.g. it is not in details.emailAddresses
		return mSelectedAddress != null && getDetails().getEmailAddresses().contains(mSelectedAddress);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public String getDisplayName() {
		// Falls back from the base name to the chosen address text, and then to an empty string.
		String name = super.getDisplayName();
		if (!TextUtils.isEmpty(name)) {
			return name;
		}
		EmailAddress selectedEmail = getSelectedAddress();
		if (selectedEmail != null) {
			return selectedEmail.getData();
		}
		return "";
	}


	/**
	 * Updates the details for this email contact, keeping the selected address.
	 *
	 * If the given details do not contain the selected address, details holding
	 * only the selected address are used instead.
	 *
	 * @param details the details to set.
	 */
	@Override
	public void setDetailsOrDefault(final ContactDetails details) {
		EmailAddress selected = getSelectedAddress();
		if (selected == null) {
			// With no valid choice there is nothing to keep, so the base behavior applies
			// unchanged.
			super.setDetailsOrDefault(details);
			return;
		}
		EmailAddress newSelected = null;
		if (details != null) {
			final ArrayList<EmailAddress> emails = details.getEmailAddresses();
			// Matches on address text rather than object identity, because the new details hold
			// their own EmailAddress objects; the first match wins.
			for (int ii = 0; ii < emails.size(); ++ii) {
				final EmailAddress email = emails.get(ii);
				if (TextUtils.equals(selected.getData(), email.getData())) {
					newSelected = emails.get(ii);
					break;
				}
			}
		}

		// The new details contain the selected address.
		if (details != null && newSelected != null) {
			final BaseTagData.State oldState = getState();
			setState(null); // detached while the details and selection are swapped out.
			super.setDetailsOrDefault(details);
			// Chooses again by the index of the match in the new list, since the old object is not
			// part of that list.
			selectAddress(getEmailAddresses().indexOf(newSelected));
			setState(oldState);
			notifyChanged();
		} else {
			// Fallback case: details that hold only the old chosen address and the current
			// account, with the selected flag cleared. For example, refreshed details that lack
			// the chosen address leave a contact with one address.
			final ContactDetails newDetails = new ContactDetails();
			newDetails.getEmailAddresses().add(selected);
			newDetails.setAccountValue(getAccount());
			setDetails(newDetails);
			setSelected(false);
		}
	}

	@Override
	public int getStatus() {
		int status = super.getStatus();
		// Reads the field directly. Worked cases: base status 3 gives 3. Base 1 with a valid,
		// non-favorite address returns 1. Base 1 with a valid favorite that is not primary gives
		// 2. Base 2 with a valid address that is not both favorite and primary gives 2. No
		// address, or one that is both favorite and primary, gives 3.
		int result = 3;
		if (status != 3) {
			if (mSelectedAddress != null && mSelectedAddress.isValidAddress() &&
					(!mSelectedAddress.isFavorite() || !mSelectedAddress.isPrimary())) {
				result = 2;
				if (status != 2 && !mSelectedAddress.isFavorite()) {
					return status;
				}
			}
		}
		return result;
	}

	public String getFormattedAddress() {
		// Returns an empty string when there is no valid choice, because formatAddress returns
		// empty for null.
		return formatAddress(getSelectedAddress());
	}

	public EmailAddress getSelectedAddress() {
		if (hasValidSelection()) {
			return mSelectedAddress;
		}
		return null;
	}

	public int getSelectedIndex() {
		if (mSelectedAddress != null) {
			// Returns -1 when the chosen object is no longer in the list; writeToParcel stores
			// this value.
			return getDetails().getEmailAddresses().indexOf(mSelectedAddress);
		}
		return -1;
	}

	public String formatAddress(final EmailAddress address) {
		if (address == null) {
			return "";
		}
		// With nickname N and address x@y the result is "N <x@y>"; without a nickname it is
		// "<x@y>".
		String result = "";
		if (!TextUtils.isEmpty(getNickname())) {
			// append the name
			result = getNickname() + " ";
		}
		result += "<" + address.getData() + ">";
		return result;
	}

	public boolean isSelected() {
		return mSelected;
	}

	public boolean isPlaceholder() {
		// True for a tag that is not local-only and not marked selected; the completions adapter
		// draws such rows with the placeholder avatar.
		return !isLocalOnly() && !isSelected();
	}

	public void selectAddress(final int index) {
		final EmailAddress oldAddress = mSelectedAddress;
		// Integer.MIN_VALUE asks the contact to choose. If there is a tag, it takes the address
		// whose text equals the tag, and keeps the current choice when none matches. With no tag
		// it takes the first address, so the list must not be empty.
		if (index == Integer.MIN_VALUE) {
			if (tag != null) {
				ArrayList<EmailAddress> emails = getEmailAddresses();
				for (int i = 0; i < emails.size(); i++) {
					EmailAddress email = emails.get(i);
					if (tag.equals(email.getData())) {
						mSelectedAddress = email;
						break;
					}
				}
			} else {
				mSelectedAddress = getEmailAddresses().get(0);
			}
		} else if (index >= 0 && index < getEmailAddresses().size()) {
			mSelectedAddress = getEmailAddresses().get(index);
		} else {
			// Any other out-of-range index, -1 included, clears the choice.
			mSelectedAddress = null;
		}
		// Compares references, so choosing the same object again sends no change notice.
		if (oldAddress != mSelectedAddress) {
			notifyChanged();
		}
	}

	public void setSelected(final boolean selected) {
		if (mSelected == selected) {
			return;
		}
		mSelected = selected;
		notifyChanged();
	}

	public void updateLabel(final Context context) {
		// Update label
		clearNote();
		final EmailAddress address = mSelectedAddress;
		if (address != null && address.isFavorite()) {
			if (address.isPrimary()) {
				setNote(context.getString(StringIds.label_favorite_primary));
			} else {
				setNote(context.getString(StringIds.label_favorite));
			}
		}
	}

	@Override
	public Uri getContentUri() {
		if (mSelectedAddress == null) {
			return null;
		}
		// A local only contact uses the underlying data of this address.
		if (isLocalOnly()) {
			return mSelectedAddress.getUri();
		}

		// Contacts that are not local-only get a query URI on the email data table. It carries the
		// address text, the type when it is non-negative, and the nickname when present; for
		// example, type 1 and nickname N add data2=1 and data4=N.
		Uri.Builder builder = ContactsContract.CommonDataKinds.Email.CONTENT_URI.buildUpon();
		builder.appendQueryParameter("data1", mSelectedAddress.getData());

		int rawAddressType = mSelectedAddress.getType();
		if (rawAddressType >= 0) {
			builder.appendQueryParameter("data2", String.valueOf(rawAddressType));
		}

		String chosenName = getNickname();
		if (chosenName != null && !chosenName.isEmpty()) {
			builder.appendQueryParameter("data4", chosenName);
		}

		return builder.build();
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		super.writeToParcel(dest, flags);
		// The index is written rather than the object, so a choice that is no longer in the list
		// is written as -1 and read back as no choice.
		dest.writeInt(getSelectedIndex());
		dest.writeInt(mSelected ? 1 : 0);
	}


	// RecipientsFragment marks the tags of restricted/external addresses (level = tag status)
	public void showDetails() {
		// showDetails and clearDetails only call notifyChanged and change no field.
		notifyChanged();
	}

	public void clearDetails() {
		notifyChanged();
	}

	public void setDetailsLevel(final int level) {
		setStatus(level);
	}
}
