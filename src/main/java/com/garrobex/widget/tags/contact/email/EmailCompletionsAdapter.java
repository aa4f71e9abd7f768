/*
 * Supplies the rows of the email completion list: a QueryProvider turns the typed text into
 * contacts, and each EmailContact row is drawn with an EmailContactTagView while other items are
 * left to the base adapter. Email rows get their own extra view type, so a recycled base layout is
 * not handed to an email row. A row hides its title when the row above holds an equal contact, and
 * placeholder contacts get the placeholder avatar and color.
 */
package com.garrobex.widget.tags.contact.email;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import app.contacts.ContactException;

import com.garrobex.widget.tags.Colors;
import com.garrobex.widget.tags.DimenIds;
import com.garrobex.widget.tags.DrawableIds;
import com.garrobex.widget.tags.contact.Contact;
import com.garrobex.widget.tags.contact.ContactListAdapter;

import java.util.ArrayList;
import java.util.List;

public class EmailCompletionsAdapter extends ContactListAdapter {

	public EmailCompletionsAdapter(final Context context) {
		super(context);
		setSearcher(new QueryProvider());
	}

	@Override
	public int getItemViewType(int position) {
        final Object item = getItem(position);
        if (!(item instanceof EmailContact)) {
            return super.getItemViewType(position);
        }
        // Base types use indexes 0 to n-1, where n is the base count, so n itself is free; with a
        // base count of 2, email rows get type 2, matching the count of 3 below.
        return super.getViewTypeCount();
    }

	@Override
	public int getViewTypeCount() {
		return super.getViewTypeCount() + 1;
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		final Object object = getItem(position);
        if (!(object instanceof EmailContact)) {
            return super.getView(position, convertView, parent);
        }
        EmailContact contact = (EmailContact) object;
        final EmailContactTagView emailView;

        // A view that is not an EmailContactTagView comes from a base layout and cannot be reused
        // for an email row.
        if (convertView == null || !(convertView instanceof EmailContactTagView)) {
            emailView = new EmailContactTagView(parent.getContext());

        } else {
            emailView = (EmailContactTagView) convertView;
            // A recycled view may still have its title hidden from an earlier position, so the
            // title is shown again before the check below decides.
            emailView.setTitleVisibility(View.VISIBLE);
        }

        // hide the title when the previous item is the same contact.
        if (position > 0) {
            // Only the row directly above is compared, so a repeated contact with another row
            // between them shows its title again.
            Object previous = getItem(position - 1);
            if (previous instanceof Contact) {
                Contact previousContact = (Contact) previous;
                if (contact.equals(previousContact)) {
                    emailView.setTitleVisibility(View.GONE);
                }
            }
        }

        emailView.reset();
        emailView.setContact(contact);
        emailView.setTagsHost(getTagsHost(), position);

        if (contact.isPlaceholder()) {
            // The placeholder drawable is cast, so it must be a BitmapDrawable; the same bitmap
            // and the same color fill both action icons.
            Bitmap avatar = ((BitmapDrawable) getContext().getResources().getDrawable(DrawableIds.placeholder_avatar)).getBitmap();
            int color = getContext().getResources().getColor(Colors.placeholder_color);
            emailView.setActionIcons(avatar, avatar, color, color);
        } else {
            emailView.setActionDrawables(null, null);
        }

        emailView.setDarkTheme(isRemoteEnabled());

        final int pad = getContext().getResources().getDimensionPixelSize(DimenIds.item_padding);

        emailView.setContentPadding(pad, 0, pad, 0);
        emailView.setActionPadding(pad, 0, pad, 0);

        return emailView;
	}

	private class QueryProvider implements Searcher {

		@Override
		public List<Contact> search(final String query) {
			try {
				// The returned list must accept additions, because a contact for the normalized
				// query is appended after the parsed contacts whenever the normalized text is not
				// empty.
				List<Contact> contacts = getRemoteSearch().parseAddresses(query);
				final String normalizedQuery = normalizeQuery(query);
				if (!TextUtils.isEmpty(normalizedQuery)) {
					contacts.add(getRemoteSearch().createContact(normalizedQuery));
				}
				return contacts;
			} catch (ContactException e) {
				// the search failed, so no results.
				return new ArrayList<Contact>();
			}
		}
	}

}
