/*
 * Lists a RemoteSearchData search in a ListView: row 0 is a header showing the query, followed by
 * one row per result. Results with no lookup key but with a note become warning rows. The rest are
 * ContactTagViews showing the first email address, or else the first phone number. setData moves
 * the data's single change listener to this area, so arriving results trigger refresh. refresh
 * redraws the list and, when exactly one result exists, calls the click listener with a null
 * contact. Read-only mode hides the header's delete button and ignores result clicks.
 */
package com.garrobex.widget.tags.contact.remotesearch;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.garrobex.widget.tags.LayoutIds;
import com.garrobex.widget.tags.StringIds;
import com.garrobex.widget.tags.WarningTagView;
import com.garrobex.widget.tags.contact.Contact;
import com.garrobex.widget.tags.contact.ContactTagView;

public class RemoteSearchExpandedArea extends ListView {

    /**
     * Receives a tapped contact, or null when refresh reports a single result.
     */
    interface ContactClickListener {
        void onContactClicked(Contact contact);
    }

    private RemoteSearchData data;
    private View.OnClickListener deleteListener;
    private ContactClickListener contactListener;
    /**
     * The adapter reads the data field on every call, so refresh only needs notifyDataSetChanged.
     */
    private BaseAdapter adapter = new ExpandedAreaAdapter();
    private boolean readOnly = false;

    private class ExpandedAreaAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // No data gives no rows. Data without results still shows the header, so N results
            // give N + 1 rows; for example, 3 results give 4.
            if (data == null) {
                return 0;
            }

            if (data.getResults() == null) {
                return 1;
            }

            return data.getResults().size() + 1;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (data == null) {
                return null;
            }

            if (position == 0) {
                RemoteSearchErrorTagView view;
                // Matches the exact class rather than using instanceof, so only a real header view
                // is reused for row 0.
                if (convertView != null && convertView.getClass() == RemoteSearchErrorTagView.class) {
                    view = (RemoteSearchErrorTagView) convertView;
                } else {
                    view = new RemoteSearchErrorTagView(parent.getContext());
                }

                view.setTitle(String.format(getContext().getResources().getString(StringIds.searchQueryFormat),
                        data.getQuery()));

                // The delete listener is attached only when editable, so a read-only header has no
                // hidden button that still responds.
                if (isReadOnly()) {
                    view.getDeleteImageView().setVisibility(GONE);
                    view.getDeleteImageView().setOnClickListener(null);
                } else {
                    view.getDeleteImageView().setVisibility(VISIBLE);
                    view.getDeleteImageView().setOnClickListener(getOnDeleteClickListener());
                }

                view.getLeftImageView().setVisibility(VISIBLE);
                view.setDescriptionVisibility(GONE);
                // Error styling follows getSelectableCount, so it is on whenever no result has a
                // lookup key.
                view.setIsSearchError(data.getSelectableCount() == 0);

                return view;
            }

            // Positions are shifted by one because the header takes row 0.
            Contact contact = data.getResults().get(position - 1);

            // Only a result with no lookup key and a note becomes a warning row. A result with
            // neither falls through to an ordinary contact row.
            if (!contact.hasLookupKey() && contact.hasNote()) {
                WarningTagView view;
                if (convertView != null && convertView.getClass() == WarningTagView.class) {
                    view = (WarningTagView) convertView;
                } else {
                    view = new WarningTagView(parent.getContext(), LayoutIds.remoteSearchWarning);
                }

                view.setState(3);
                view.setInternalWarningText(contact.getNoteText());

                return view;
            }

            ContactTagView contactView;

            // Uses instanceof here, unlike the header check, so any ContactTagView left over from
            // recycling is reused.
            if (convertView != null && convertView instanceof ContactTagView) {
                contactView = (ContactTagView) convertView;
            } else {
                contactView = new ContactTagView(parent.getContext());
            }

            contactView.setContact(contact);

            // The description prefers the first email address and uses the first phone number only
            // when there is no email. With neither, no description is set here.
            if (contactView.getContact().getEmailAddresses().size() > 0) {
                Contact.EmailAddress emailAddress = (Contact.EmailAddress) contactView.getContact().getEmailAddresses().get(0);
                contactView.setDescription(emailAddress.getData());
            } else if (contactView.getContact().getPhoneNumbers().size() > 0) {
                Contact.PhoneNumber phoneNumber = (Contact.PhoneNumber) contactView.getContact().getPhoneNumbers().get(0);
                contactView.setDescription(phoneNumber.getData());
            }

            contactView.getLeftImageView().setVisibility(VISIBLE);

            return contactView;
        }

    }

    public RemoteSearchExpandedArea(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Header and warning rows are not ContactTagViews, so only result rows pass a
                // click on.
                if (!(view instanceof ContactTagView)) {
                    return;
                }

                if (isReadOnly()) {
                    return;
                }

                Contact contact = ((ContactTagView) view).getContact();

                // contactListener must already be set before a result row is clicked.
                contactListener.onContactClicked(contact);
            }
        });

        setAdapter(adapter);
        setDivider(null);
        setDividerHeight(0);
    }

    private void refresh() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        // With a single result, notify the listener without a contact
        if (data != null && data.getResults() != null && data.getResults().size() == 1) {
            // A null contact carries no selection. RemoteSearchExpandedView calls select only when
            // the contact is non-null.
            if (contactListener != null) {
                contactListener.onContactClicked(null);
            }
        }
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public RemoteSearchData getData() {
        return data;
    }

    public View.OnClickListener getOnDeleteClickListener() {
        return deleteListener;
    }

    public void setData(RemoteSearchData data) {

        // Setting the same data again is ignored, so its listener is not reinstalled and no extra
        // refresh runs.
        if (data == this.data) {
            return;
        }

        if (this.data != null) {
            // Detaching from the old data stops its late results from refreshing this area.
            // Because the data holds only one change listener, attaching below also replaces any
            // listener set elsewhere.
            this.data.setChangeListener(null);
        }

        this.data = data;

        if (this.data != null) {
            this.data.setChangeListener(new RemoteSearchData.ChangeListener() {
                @Override
                public void onChanged() {
                    refresh();
                }
            });
        }

        refresh();
    }

    public void setOnDeleteClickListener(View.OnClickListener listener) {
        deleteListener = listener;
    }

    public void setOnRemoteContactClickedListener(ContactClickListener listener) {
        contactListener = listener;
    }

    /*
     * Sets whether the expanded area is read only. In read only mode the delete button is hidden and clicks on
     * results are ignored.
     */
    public void setReadOnly(boolean readOnly) {
        // An unchanged value returns early. A change refreshes the list so the rows rebind with or
        // without the delete button.
        if (readOnly == this.readOnly) {
            return;
        }

        this.readOnly = readOnly;

        refresh();
    }

}
