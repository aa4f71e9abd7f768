/*
 * Holds one remote contact search as tag data: the query string, the results once they arrive, and
 * the listeners that react to them. search asks the RemoteSearchController for results only while
 * none are stored. The callback then stores the list, refreshes the data and label, informs the
 * change listener and auto-selects a lone result that has a lookup key. Selecting copies the
 * contact through its account's contact factory and hands the copy to the SelectionListener. Only
 * the query and results are parceled, so a restored instance needs its repository and both
 * listeners set again.
 */
package com.garrobex.widget.tags.contact.remotesearch;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.garrobex.widget.tags.BaseTagData;
import com.garrobex.widget.tags.PluralIds;
import com.garrobex.widget.tags.StringIds;
import com.garrobex.widget.tags.contact.Contact;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import app.contacts.RemoteContactsTask;
import app.contacts.RemoteQuery;
import app.contacts.RemoteSearchController;

public class RemoteSearchData extends BaseTagData {

    public static final Parcelable.Creator<RemoteSearchData> CREATOR = new Parcelable.Creator<RemoteSearchData>() {
        @Override
        public RemoteSearchData createFromParcel(Parcel source) {
            return new RemoteSearchData(source);
        }

        @Override
        public RemoteSearchData[] newArray(int size) {
            return new RemoteSearchData[size];
        }
    };

    /**
     * A single listener slot that the expanded area fills to refresh its list when results arrive.
     */
    interface ChangeListener {
        void onChanged();
    }

    private String query;
    private List<Contact> results;
    private RemoteSearchController repository;
    private ChangeListener changeListener;
    private SelectionListener selectionListener;

    /**
     * Kept as a field so every search on this instance reports to the same callback.
     */
    private final RemoteContactsTask.RemoteContactsListener searchCallback = new RemoteContactsTask.RemoteContactsListener() {
        @Override
        public void onRemoteContactsRetrieved(List<Contact> contacts) {
            // Results are stored before the notifications, so listeners that call getResults or
            // getLabel see the new list.
            results = contacts;

            notifyDataChanged();
            invalidateLabel();

            if (changeListener != null) {
                changeListener.onChanged();
            }

            // Only a lone result with a lookup key is selected automatically. A lone result
            // without one stays in the list unselected.
            if (contacts.size() == 1 && contacts.get(0).hasLookupKey()) {
                select(contacts.get(0));
            }
        }
    };

    public RemoteSearchData(String query, RemoteSearchController repository) {
        this.query = query;
        this.repository = repository;
    }

    /**
     * Counts the results that have a lookup key. For example, three results where one lacks a key
     * give 2. Null results give 0, the same as an empty list.
     */
    public int getSelectableCount() {
        if (results == null) {
            return 0;
        }

        int count = results.size();

        for (Contact contact : results) {
            if (!contact.hasLookupKey()) {
                --count;
            }
        }

        return count;
    }

    public boolean hasResults() {
        // Tells "no results yet" (null) apart from an empty list, which counts as having results.
        return results != null;
    }

    public void select(Contact contact) {
        if (selectionListener == null) {
            Log.w("RemoteSearchData", "Selected listener isn't set; cannot select a contact");
            return;
        }

        // The selected contact is rebuilt from its details by the account's factory, with null as
        // the second argument, instead of passing the search result object itself.
        Contact selectedContact = contact.getAccount().getContactFactory().create(contact.getDetails(), null);

        selectionListener.onContactSelected(selectedContact);
    }

    public void setRepository(RemoteSearchController repository) {
        this.repository = repository;
    }

    public void setSelectionListener(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    public void setChangeListener(ChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    @Override
    public CharSequence getLabel(Context context) {
        // With results, the plural string receives the query and the selectable count, and the
        // count also picks the plural form. Before results arrive, the quoted query format is
        // nested inside the search label format.
        if (hasResults()) {
            final int selectableCount = getSelectableCount();
            return context.getResources().getQuantityString(PluralIds.remoteSearchResults, selectableCount, query,
                    selectableCount);
        }

        final int messageId;
        messageId = StringIds.remoteSearchLabelFormat;

        return String.format(context.getString(messageId),
                String.format(context.getString(StringIds.searchQueryFormat), query));
    }

    public void search(EnumSet<RemoteQuery.RemoteQueryType> features) {
        // Only a stored result list, even an empty one, blocks a new search. Calls made while a
        // search is still pending start another.
        if (hasResults()) {
            return;
        }

        // repository must be non-null here. On an instance rebuilt from a parcel, it has to be
        // supplied through setRepository first.
        repository.search(query, features, searchCallback);
        notifySearchStarted();
    }

    public String getStatusText(Context context) {
        if (hasResults()) {
            return context.getResources().getString(StringIds.searchResultsStatus);
        }

        return String.format(context.getResources().getString(StringIds.searchQueryFormat), query);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeString(query);

        // A flag int comes before the list so the reader can restore null results as null rather
        // than as an empty list.
        if (results == null) {
            dest.writeInt(0);
        } else {
            dest.writeInt(1);
            dest.writeList(results);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getQuery() {
        return query;
    }

    public List<Contact> getResults() {
        return results;
    }

    /**
     * Reads in the same order writeToParcel writes: superclass state, query, flag, and then the
     * list when the flag is 1.
     */
    protected RemoteSearchData(Parcel in) {
        super(in);

        query = in.readString();

        if (in.readInt() == 1) {
            results = new ArrayList<Contact>();
            in.readList(results, Contact.class.getClassLoader());
        } else {
            results = null;
        }
    }

    public interface SelectionListener {
        void onContactSelected(Contact contact);
    }

}
