package com.garrobex.hub.ui.search;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garrobex.hub.R;
import com.garrobex.hub.perspective.SearchTerm;

import java.util.List;

import app.search.SearchFilter;
import app.search.SearchableInfo;

/**
 * SearchTermAdapter extends MultiSelectAdapter and handles management of the selection state, display of the
 * dialog's data and applying any selection back to the data model.
 */
public class SearchTermAdapter extends MultiSelectAdapter<String> {

    private ImageView imageView;
    private Context context;
    private SearchTerm searchTerm;

    /**
     * Builds the search icon view once, so that getView can return it for every position.
     *
     * @param context that the adapter is within.
     */
    public SearchTermAdapter(Context context, SearchTerm searchTerm) {
        super(context.getString(R.string.title_term_dialog));
        this.context = context;
        imageView = new ImageView(context);
        imageView.setImageResource(R.drawable.commonui_action_ic_search_24dp);
        this.searchTerm = searchTerm;
    }

    /**
     * Reports at least 1, so the spinner always has a position to show the icon for, even before
     * any filters are added.
     */
    @Override
    public int getCount() {
        return (super.getCount() <= 0) ? 1 : super.getCount();
    }

    /**
     * Returns the search icon view for every position.
     *
     * @param position    of requested view.
     * @param convertView to be re-used.
     * @param parent      view that will contain this view.
     * @return the search icon view.
     */
    @Override
    public View getView(int position,
                        View convertView,
                        ViewGroup parent) {
        // UI updated in syncChecked
        return imageView;
    }

    /**
     * Keeps the ALL_COLUMN entry, expected at index 0, exclusive of the others. Checking it clears
     * every other entry, and checking another entry clears it. Clearing the last checked entry
     * checks it again. The dialog's array, its list view and this adapter are updated together.
     */
    @Override
    public void onItemChecked(DialogInterface dialog,
                              boolean[] checked,
                              int which,
                              boolean isChecked) {
        super.onItemChecked(dialog, checked, which, isChecked);

        // Example: with ALL_COLUMN, a and b, checking a unchecks ALL_COLUMN. Unchecking a then
        // leaves none checked, so ALL_COLUMN is checked again.
        String column = (String) getItem(which);
        if (column.equals("ALL_COLUMN") && isChecked) {
            for (int i = 1; i < getCount(); i++) {
                checked[i] = false;
                // These setChecked calls leave the dirty flag as the click above set it.
                setChecked(i, false);
                ((AlertDialog) dialog).getListView().setItemChecked(i, false);
            }
        }

        if (!column.equals("ALL_COLUMN") && checked[0]) {
            checked[0] = false;
            setChecked(0, false);
            ((AlertDialog) dialog).getListView().setItemChecked(0, false);
        }

        if (countChecked() == 0) {
            checked[0] = true;
            setChecked(0, true);
            ((AlertDialog) dialog).getListView().setItemChecked(0, true);
        }
    }

    /**
     * Entries whose column is among the term's fields become checked; all others become unchecked.
     */
    @Override
    protected void syncChecked() {
        // Get the data from object represented.
        List<String> checked = searchTerm.getSearchFields();

        for (int i = 0; i < items.size(); i++) {
            // update the dialog to represent the state of the data
            if (checked.contains(items.get(i))) {
                setChecked(i, true);
            } else {
                setChecked(i, false);
            }
        }
    }

    /**
     * Update the search term with the user's selected fields.
     *
     * @param fields that are selected
     */
    @Override
    protected void applySelection(List<String> fields) {
        // Replaces the term's fields with the selection rather than merging them.
        searchTerm.clearFields();
        searchTerm.addAll(fields);
    }

    /**
     * Initialize the data for the dialog from the given searchables.
     *
     * @param searchable to be added to the dialog.
     */
    public void populateFromSearchables(SearchableInfo searchable) {
        // A null searchable adds nothing; columns already present are skipped by addItem.
        if (searchable != null) {
            List<SearchFilter> filters = searchable.getFilters().getFilters();
            int filterSize = filters.size();
            String str;
            if (filterSize > 0) {
                // Add available search terms to dialog
                for (int i = 0; i < filterSize; i++) {
                    // Only filters marked visible are offered in the dialog.
                    if (filters.get(i).isVisible()) {
                        str = filters.get(i).getDomainColumn();
                        addItem(str, filters.get(i).resolveLabel(context), searchTerm.contains(str));
                    }
                }
            }
        }
    }

    /**
     * Replaces the search term whose fields this adapter edits.
     *
     * @param searchTerm to use
     */
    public void setSearchTerm(SearchTerm searchTerm) {
        // Checked states are not re-read here; reset() syncs them from the new term.
        this.searchTerm = searchTerm;
    }
}
