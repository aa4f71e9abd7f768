/*
 * Presents contact search results in a list with a filter: a Searcher supplies contacts for the
 * typed text, and a remote search entry may be appended after them. The Filter's performFiltering
 * runs on a worker thread and builds a fresh result list. publishResults then swaps that list into
 * items on the UI thread and notifies observers. getView turns each item into a ContactTagView, a
 * RemoteSearchTagView or a plain TextView, reusing convertView only when it already has the
 * matching class. setSearcher must be called before filtering, or every query yields an empty
 * list.
 */
package com.garrobex.widget.tags.contact;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.garrobex.widget.tags.DimenIds;
import com.garrobex.widget.tags.FilterRefreshable;
import com.garrobex.widget.tags.ItemEventListener;
import com.garrobex.widget.tags.contact.remotesearch.RemoteSearchData;
import com.garrobex.widget.tags.contact.remotesearch.RemoteSearchTagView;

import java.util.ArrayList;
import java.util.List;

import app.contacts.RemoteSearchController;
import app.profile.EmailValidator;

public class ContactListAdapter extends BaseAdapter implements Filterable, FilterRefreshable {
    /**
     * The constraint given to the most recent publishResults call.
     */
    private CharSequence filterText;
    private Context context;
    /**
     * Holds Contact and RemoteSearchData objects in display order; publishResults replaces the
     * list reference instead of editing it, and it starts empty so getCount is 0 before the first
     * filter pass.
     */
    private List<Object> items = new ArrayList<>(0);
    private ItemEventListener tagsHost = null;
    /**
     * When true, each filter pass first asks the remote search controller to refresh.
     */
    private boolean refreshOnFilter = true;
    private RemoteSearchController remoteSearch;
    private boolean remoteEnabled = false;
    private Searcher searcher;

    enum ItemType {
        TextViewItem,
        ContactItem,
        RemoteSearchDataItem
    }

    /**
     * Returns the local contacts matching a non-empty query; called from the Filter's worker
     * thread.
     */
    public interface Searcher {
        List<Contact> search(String query);
    }

    public ContactListAdapter(Context context) {
        this.context = context;
    }

    @Override
    public void setRefreshOnFilter(boolean b) {
        refreshOnFilter = b;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {

            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                FilterResults fr = new FilterResults();

                if (refreshOnFilter) {
                    refreshRemoteSearch();
                }

                // A missing searcher or an empty or null query gives zero rows, and no remote
                // entry is added even when remote search is enabled.
                if (searcher != null && !TextUtils.isEmpty(charSequence)) {
                    List<Contact> filtered = searcher.search(charSequence.toString());
                    List<Object> result = new ArrayList<>(filtered.size());

                    for (Contact c : filtered) {
                        result.add(c);
                    }

                    // The remote entry is appended after all local matches, e.g. two matching
                    // contacts plus an enabled controller give count 3 with the RemoteSearchData
                    // at position 2.
                    if (remoteSearch != null && remoteSearch.isEnabled()) {
                        result.add(new RemoteSearchData(charSequence.toString(), remoteSearch));
                    }

                    fr.count = result.size();
                    fr.values = result;
                } else {
                    fr.values = new ArrayList<Object>(0);
                    fr.count = 0;
                }

                return fr;
            }

            @Override
            protected void publishResults(CharSequence charSequence,
                    FilterResults filterResults) {
                filterText = charSequence;

                if (filterResults.values == null) {
                    items = new ArrayList<Object>(0);
                } else {
                    // performFiltering always stores a List<Object> in values, so this cast holds
                    // for results produced by this filter.
                    items = (List<Object>) filterResults.values;
                }

                notifyDataSetChanged();
            }
        };
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public int getItemViewType(int position) {
        Object obj = getItem(position);

        // Contacts and any other object report ordinal 0 and remote data reports ordinal 2;
        // getViewTypeCount returns the enum size 3, so both stay in range.
        if (obj instanceof Contact) {
            return ItemType.TextViewItem.ordinal();
        } else if (obj instanceof RemoteSearchData) {
            return ItemType.RemoteSearchDataItem.ordinal();
        }

        return ItemType.TextViewItem.ordinal();
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        Object obj = getItem(i);

        if (obj instanceof Contact) {
            Contact contact = (Contact) obj;

            ContactTagView view;

            // A recycled view may have had its title hidden for a duplicate row, so its title is
            // made visible again before the duplicate check below.
            if (convertView != null && convertView instanceof ContactTagView) {
                view = (ContactTagView) convertView;
                view.setTitleVisibility(View.VISIBLE);
            } else {
                view = new ContactTagView(viewGroup.getContext());
            }

            // Only the row directly above is compared, so for items A, A, B the titles show on
            // rows 0 and 2 and are hidden on row 1.
            if (i > 0) {
                Object aux = getItem(i - 1);

                if (aux instanceof Contact) {
                    Contact preContact = (Contact) aux;

                    if (contact.equals(preContact)) {
                        view.setTitleVisibility(View.GONE);
                    }
                }
            }

            view.setContact((Contact) obj);

            convertView = view;
        } else if (obj instanceof RemoteSearchData) {
            RemoteSearchData data = (RemoteSearchData) obj;

            RemoteSearchTagView view;

            if (convertView != null && convertView instanceof RemoteSearchTagView) {
                view = (RemoteSearchTagView) convertView;
            } else {
                view = new RemoteSearchTagView(viewGroup.getContext());
            }

            // The same padding dimension is used as both the left and the right title margin.
            int m = getContext().getResources().getDimensionPixelSize(DimenIds.item_horizontal_padding);
            view.setTitleMargins(m, 0, m, 0);
            view.setDescriptionVisibility(View.GONE);
            view.setData(data);

            // The dark theme is applied only while remoteEnabled is true; a recycled view that was
            // already themed is not switched back here.
            if (isRemoteEnabled()) {
                view.applyDarkTheme();
            }

            convertView = view;
        } else {
            // Any item that is neither a Contact nor RemoteSearchData is shown as its toString()
            // text.
            TextView view = null;

            if (convertView != null && convertView instanceof TextView) {
                view = (TextView) convertView;
            } else {
                view = new TextView(viewGroup.getContext());
            }

            view.setText(obj.toString());
            convertView = view;
        }

        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        return ItemType.values().length;
    }

    protected String normalizeQuery(String query) {
        String text;

        if (query.contains(" ")) {
            text = query;

            if (!query.contains("@")) {
                text = text.replaceFirst(" ", "@");
            }

            text = text.replace(" ", ".");
        } else {
            if (EmailValidator.isValidEmail(query)) {
                text = query;
            } else {
                text = "";
            }
        }

        return text;
    }

    public RemoteSearchController getRemoteSearch() {
        return remoteSearch;
    }

    protected Context getContext() {
        return context;
    }

    public boolean isRemoteEnabled() {
        return remoteEnabled;
    }

    public ItemEventListener getTagsHost() {
        return tagsHost;
    }

    protected void setSearcher(Searcher s) {
        searcher = s;
    }

    public void setRemoteSearch(RemoteSearchController remoteSearch) {
        this.remoteSearch = remoteSearch;
    }

    public void setRemoteEnabled(boolean remoteEnabled) {
        this.remoteEnabled = remoteEnabled;
    }

    public void setTagsHost(ItemEventListener tagsHost) {
        this.tagsHost = tagsHost;
    }

    /**
     * Does nothing when no controller has been set.
     */
    public void refreshRemoteSearch() {
        if (remoteSearch != null) {
            remoteSearch.refresh();
        }
    }
}
