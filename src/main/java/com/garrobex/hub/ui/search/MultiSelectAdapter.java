package com.garrobex.hub.ui.search;

import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.BaseAdapter;

import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Abstract adapter class that isolates the handling of managing check states for multiselect dialogs.
 *
 * Concrete classes implement changes that sync the selection back to the object being represented.
 * </p>
 * The data elements that are handled in the adapter, items, displayNames, checkedStates, represent the data needed to display the appropriate state of selection in the dialog that the adapter is associated with.
 * </p>
 * The checked states are refreshed from the represented data by syncChecked().
 * </p>
 * When the selection is applied, the checked items are handed to applySelection() so that they are merged
 * back into the data they represent.
 *
 * @param <T> the type of elements that this adapter will contain.
 */
@SuppressWarnings("PMD.TooManyMethods")
public abstract class MultiSelectAdapter<T extends Serializable> extends BaseAdapter {

    /**
     * items, displayNames and checkedStates are parallel lists: index i of each describes the same
     * entry. They must always grow, shrink and be restored together.
     */
    private String title;
    private ArrayList<String> displayNames;
    private ArrayList<Boolean> checkedStates;
    protected ArrayList<T> items;
    /**
     * True when the dialog's selection has not yet been applied to the model.
     */
    private boolean dirty = false;

    /**
     * Constructs a new instance of {@link MultiSelectAdapter} with the given title.
     *
     * @param title The title of the dialog for which the adapter is associated with.
     */
    public MultiSelectAdapter(String title) {
        this.title = title;
        displayNames = new ArrayList<>();
        checkedStates = new ArrayList<>();
        items = new ArrayList<>();
    }

    /**
     * Return the user selections.
     *
     * @return a list of objects that represent the user's selection.
     */
    private List<T> getCheckedItems() {
        List<T> checked = new ArrayList<T>();
        for (int i = 0; i < items.size(); i++) {
            if (checkedStates.get(i)) {
                checked.add(items.get(i));
            }
        }
        return checked;
    }

    /**
     * Indicates if the selection is different from the represented data.
     */
    private void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    /**
     * Add an item to the adapter.
     *
     * @param item        to be added
     * @param displayName used to display the item.
     * @param checked     state of item.
     */
    protected void addItem(T item, String displayName, boolean checked) {
        // Duplicates by equals are ignored, keeping the first display name and checked state.
        if (!items.contains(item)) {
            items.add(item);
            displayNames.add(displayName);
            checkedStates.add(checked);
        }
    }

    /**
     * Wipe out all the items in this adapter.
     */
    public void clearItems() {
        items.clear();
        displayNames.clear();
        checkedStates.clear();
    }

    /**
     * Converts boolean list to boolean array and returns it.
     *
     * @return boolean[] checked states of items, corresponding to items & displayNames
     */
    public boolean[] getCheckedStates() {
        // Unchecked entries keep the array's default false.
        boolean[] checked = new boolean[items.size()];
        for (int i = 0; i < items.size(); i++) {
            if (checkedStates.get(i)) {
                checked[i] = checkedStates.get(i);
            }
        }
        return checked;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getItem(int position) {
        Preconditions.checkElementIndex(position, items.size());
        return items.get(position);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Gets the display names of all items.
     *
     * @return a list of display names (correspond with items and checkedStates)
     */
    public String[] getDisplayNames() {
        String[] displayNamesArray = new String[items.size()];
        displayNames.toArray(displayNamesArray);
        return displayNamesArray;
    }

    protected int countChecked() {
        int checked = 0;
        for (int i = 0; i < items.size(); i++) {
            if (checkedStates.get(i)) {
                checked++;
            }
        }
        return checked;
    }

    public List<String> getCheckedNames() {
        List<String> checked = new ArrayList();
        for (int i = 0; i < items.size(); i++) {
            if (checkedStates.get(i)) {
                checked.add(displayNames.get(i));
            }
        }
        return checked;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Discards any unapplied selection and reloads the checked states from the model.
     */
    public void reset() {
        setDirty(false);
        syncChecked();
    }

    /**
     * When a user chooses to close the dialog, the selection needs to be applied to the object represented by this dialog. The changes that have been made are placed in the model.
     */
    public void applyChanges() {
        // Nothing is applied when no click changed the selection. The flag is cleared before
        // applySelection runs.
        if (isDirty()) {
            // Update the data to mark as clean
            setDirty(false);

            // Update the associated object model with the user's selections
            applySelection(getCheckedItems());

            // Refresh the data in view
            // notify anyone observing my data model that it has changed,
            // allowing them to refresh the view.
            notifyDataSetChanged();
        }
    }

    /**
     * dirty is set from this click alone: it is true only if the click changed that entry's state.
     */
    public void onItemChecked(DialogInterface dialog,
                              boolean[] checked,
                              int which,
                              boolean isChecked) {
        Preconditions.checkElementIndex(which, items.size());
        setDirty(setChecked(which, isChecked));
    }

    public boolean isDirty() {
        return dirty;

    }

    /**
     * Concrete implementations update the checked states such that they reflect the associated data model.
     */
    protected abstract void syncChecked();


    /**
     * Replaces all three lists and the flag with the values stored by saveState. Keys absent from
     * the bundle leave the lists null.
     */
    public void restoreState(Bundle bundle) {
        dirty = bundle.getBoolean("dirty_flag");
        displayNames = bundle.getStringArrayList("display_name");
        checkedStates = (ArrayList<Boolean>) bundle.getSerializable("checked_state");
        items = (ArrayList<T>) bundle.getSerializable("items");
    }

    /**
     * The keys used here must match those read in restoreState.
     */
    public Bundle saveState() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("dirty_flag", dirty);
        bundle.putStringArrayList("display_name", displayNames);
        bundle.putSerializable("checked_state", checkedStates);
        bundle.putSerializable("items", items);
        return bundle;
    }

    /**
     * ArrayList.set returns the old value, so this is true only when the state actually changed.
     */
    protected boolean setChecked(int position, boolean value) {
        // Returns true if the checked state was changed
        return checkedStates.set(position, value) != value;
    }

    /**
     * Update the data model represented by the given collection of items in checked.
     */
    protected abstract void applySelection(List<T> checked);
}
