package com.garrobex.hub.perspective;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseBooleanArray;

import com.garrobex.hub.settings.CategoryEditorPresenter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The saved values of a custom perspective (view): its name, accounts, state filters, search
 * term and senders. It is stored as JSON (GsonPrefStore) and passed in Bundles.
 */
public class PerspectiveMemento implements Parcelable {
    /** State filter keys, as StateFilterPresenter numbers its rows. */
    private static final int FILTER_UNREAD = 1;
    private static final int FILTER_FLAGGED = 2;
    private static final int FILTER_ATTACHMENTS = 3;
    private static final int FILTER_IMPORTANT = 4;

    private String name;
    private List<Long> accountIds;
    private Map<Integer, Boolean> filterStates = new HashMap<>();
    private SearchTerm searchTerm;
    private List<String> senders;
    private List<Long> selectedAccountIds;
    private Map<Long, CategoryEditorPresenter.CategoryFilter> categoryFilters;

    public PerspectiveMemento(String name, List<Long> accountIds, SparseBooleanArray filters,
            SearchTerm searchTerm, List<String> senders) {
        this(name, accountIds, filters, searchTerm, senders, null);
    }

    public PerspectiveMemento(String name, List<Long> accountIds, SparseBooleanArray filters,
            SearchTerm searchTerm, List<String> senders, List<Long> selectedAccountIds) {
        this.name = name;
        this.accountIds = accountIds == null ? new ArrayList<Long>() : new ArrayList<>(accountIds);
        if (filters != null) {
            for (int i = 0; i < filters.size(); i++) {
                filterStates.put(filters.keyAt(i), filters.valueAt(i));
            }
        }
        this.searchTerm = searchTerm;
        this.senders = senders;
        this.selectedAccountIds = selectedAccountIds;
    }

    public String name() {
        return name;
    }

    public List<Long> accountIds() {
        return accountIds;
    }

    public List<Long> selectedAccountIds() {
        return selectedAccountIds;
    }

    public SparseBooleanArray filters() {
        SparseBooleanArray filters = new SparseBooleanArray();
        for (Map.Entry<Integer, Boolean> entry : filterStates.entrySet()) {
            filters.put(entry.getKey(), entry.getValue());
        }
        return filters;
    }

    public SearchTerm searchTerm() {
        return searchTerm;
    }

    public List<String> senders() {
        return senders;
    }

    public Map<Long, CategoryEditorPresenter.CategoryFilter> getCategoryFilters() {
        return categoryFilters;
    }

    public void setCategoryFilters(Map<Long, CategoryEditorPresenter.CategoryFilter> categoryFilters) {
        this.categoryFilters = categoryFilters;
    }

    private boolean isSet(int key) {
        Boolean value = filterStates.get(key);
        return value != null && value;
    }

    public boolean isUnRead() {
        return isSet(FILTER_UNREAD);
    }

    public boolean isFlagged() {
        return isSet(FILTER_FLAGGED);
    }

    public boolean isAttachments() {
        return isSet(FILTER_ATTACHMENTS);
    }

    public boolean isImportant() {
        return isSet(FILTER_IMPORTANT);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeList(accountIds);
        dest.writeMap(filterStates);
        dest.writeString(searchTerm == null ? null : searchTerm.getSearchValue());
        dest.writeStringList(searchTerm == null ? null : searchTerm.getSearchFields());
        dest.writeStringList(senders);
        dest.writeList(selectedAccountIds);
        dest.writeMap(categoryFilters);
    }

    @SuppressWarnings("unchecked")
    private PerspectiveMemento(Parcel in) {
        ClassLoader loader = getClass().getClassLoader();
        name = in.readString();
        accountIds = in.readArrayList(loader);
        in.readMap(filterStates, loader);
        String searchValue = in.readString();
        ArrayList<String> fields = in.createStringArrayList();
        if (searchValue != null || fields != null) {
            searchTerm = new SearchTerm();
            searchTerm.setSearchValue(searchValue);
            if (fields != null) {
                searchTerm.addAll(fields);
            }
        }
        senders = in.createStringArrayList();
        selectedAccountIds = in.readArrayList(loader);
        HashMap<Long, CategoryEditorPresenter.CategoryFilter> categories = in.readHashMap(loader);
        categoryFilters = categories;
    }

    public static final Creator<PerspectiveMemento> CREATOR = new Creator<PerspectiveMemento>() {
        @Override
        public PerspectiveMemento createFromParcel(Parcel in) {
            return new PerspectiveMemento(in);
        }

        @Override
        public PerspectiveMemento[] newArray(int size) {
            return new PerspectiveMemento[size];
        }
    };
}
