/*
 * Keeps one category filter per account ID in memory and tells a listener each time one changes.
 * The view reports each checkbox change to updateFilter. That method finds or creates the
 * account's CategoryFilter and then updates it: a null category sets the "no category" flag, and
 * any other category is added or removed. It then passes the account and the same filter object to
 * the listener. CategoryFilter is Parcelable, writing the flag followed by the category list, and
 * gives both fields fixed Gson names. setFilters swaps in the caller's map, so filters created
 * later are added to that map.
 */
package com.garrobex.hub.settings;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import com.garrobex.message.service.CategoryValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.annotations.SerializedName;
import com.google.gson.annotations.Since;

public class CategoryEditorPresenter {

    public CategoryEditorPresenter(CategoryEditorView view, CategoryFilterListener listener) {
        this.listener = listener;
        filters = new HashMap<>();
        // Registering with the view routes its checkbox changes back to updateFilter.
        view.setPresenter(this);
    }

    /**
     * Updates the in memory list of filters by replacing the matching filter,
     * should the filter exist. Should the filter not exist, then the filter
     * is added to the system. When a filter changes, a listener will be notified.
     *
     * @param category  the category metadata
     * @param accountId the account ID. in Long format.
     * @param checked true to add the category to the filter, false to remove the category
     *      from the filter.
     */
    public void updateFilter(CategoryValue category, Long accountId, boolean checked) {
        final CategoryFilter filter;
        if (filters.containsKey(accountId)) {
            filter = filters.get(accountId);
        } else {
            // The first change for an account creates an empty filter. For example, checking
            // category X for account 7 stores a new filter holding [X] and notifies with (7,
            // filter).
            filter = new CategoryFilter();
            filters.put(accountId, filter);
        }

        if (category == null) {
            // A null category stands for the "No Category" row, which sets only the flag.
            filter.setNoCategoriesChecked(checked);
        } else {
            if (checked) {
                filter.addCategory(category);
            } else {
                filter.removeCategory(category);
            }
        }
        // The listener receives the live filter, not a copy, so later updates change the object it
        // holds.
        listener.onFilterChanged(accountId, filter);
    }

    public void setFilters(Map<Long,CategoryFilter> filters){
        this.filters = filters;
    }

    private final CategoryFilterListener listener;
    private Map<Long, CategoryFilter> filters;


    public static class CategoryFilter implements Parcelable {

        public CategoryFilter() {
            selectedCategories = new ArrayList<>();
        }

        public CategoryFilter(Parcel in) {
            // Parcel.readBoolean exists only from API 29, so Pie and older use a byte.
            // writeToParcel applies the same test, so both sides agree on the encoding.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) { // Android Pie
                mNoCategoriesChecked = in.readByte() != 0;
            } else {
                mNoCategoriesChecked = in.readBoolean();
            }

            //noinspection unchecked
            selectedCategories = in.readArrayList(CategoryValue.class.getClassLoader());

        }

        /**
         * Parcelable classes need this CREATOR to rebuild instances from a Parcel.
         */
        public static final Creator<CategoryFilter> CREATOR = new Creator<CategoryFilter>() {
            @Override
            public CategoryFilter createFromParcel(Parcel in) {
                return new CategoryFilter(in);
            }

            @Override
            public CategoryFilter[] newArray(int size) {
                return new CategoryFilter[size];
            }
        };

        @Override
        public int describeContents() {
            // No file descriptors are written, so no content flags are reported.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) { // Android Pie
                dest.writeByte((byte) (mNoCategoriesChecked ? 1 : 0));
            } else {
                dest.writeBoolean(mNoCategoriesChecked);
            }
            // The write order of flag then list must match the order read by the Parcel
            // constructor.
            dest.writeList(selectedCategories);
        }

        boolean removeCategory(CategoryValue category) {
            // Matching uses CategoryValue.equals, and the method returns false when the category
            // was not present.
            return this.selectedCategories.remove(category);
        }

        public List<CategoryValue> getSelectedCategories() {
            // Returns the live list, so changes made by a caller change this filter.
            return selectedCategories;
        }

        public boolean isNoCategoriesChecked() {
            return mNoCategoriesChecked;
        }

        void addCategory(CategoryValue category) {
            // The contains check keeps the list free of duplicates as judged by equals.
            if (!this.selectedCategories.contains(category)) {
                selectedCategories.add(category);
            }
        }

        void setNoCategoriesChecked(boolean checked) {
            this.mNoCategoriesChecked = checked;
        }

        @SerializedName("mNoCategoriesChecked")
        @Since(1.0)
        private boolean mNoCategoriesChecked;

        @SerializedName("mSelectedCategories")
        @Since(1.0)
        private final List<CategoryValue> selectedCategories;
    }


    /**
     * Called after every updateFilter, with the account ID and that account's current filter.
     */
    public interface CategoryFilterListener {
        void onFilterChanged(Long account, CategoryFilter filter);
    }
}
