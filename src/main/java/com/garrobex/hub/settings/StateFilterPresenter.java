/*
 * Holds on/off states for four message filters keyed by row id, creates the matching rows in a
 * StateFilterEditorView, and forwards user toggles to a FilterView listener. The view calls
 * onFilterChanged with the row's tag. The set*Filter methods change both the state and the view's
 * check mark without notifying the listener, and getFilterStates hands out a copy.
 */
package com.garrobex.hub.settings;

import android.util.SparseBooleanArray;

import com.garrobex.hub.R;

public class StateFilterPresenter {
    interface FilterView{
        void onFilterStatesChanged(SparseBooleanArray states);
    }

    private SparseBooleanArray filterStates;
    private FilterView listener;
    private StateFilterEditorView view;

    public StateFilterPresenter(StateFilterEditorView view, FilterView listener) {
        this.listener = listener;
        this.view = view;
        // The view receives the presenter before any rows exist, so it can route row toggles back
        // to onFilterChanged.
        view.setPresenter(this);

        // Row ids: 1 unread, 2 flagged, 4 high importance, 3 attachments.
        filterStates = new SparseBooleanArray(4);
        filterStates.append(1, false);
        view.addRow(1, R.string.unread_filter_title,true);

        filterStates.append(2, false);
        view.addRow(2, R.string.flagged_filter_title,true);

        filterStates.append(4, false);
        view.addRow(4, R.string.filter_attribute_highimportance,true);

        // Key 3 is appended after key 4, so SparseBooleanArray.append falls back to an ordinary
        // put and the array stays sorted by key.
        filterStates.append(3, false);
        view.addRow(3,R.string.attachment_filter_title,false);

    }
    public void onFilterChanged(Object tag, boolean isChecked){
        // Tags that are not Integer row ids are ignored. The listener receives the presenter's own
        // array rather than a copy.
        if (tag instanceof Integer) {
            Integer id = (Integer) tag;
            filterStates.append(id, isChecked);
            listener.onFilterStatesChanged(filterStates);
        }
    }
    SparseBooleanArray getFilterStates(){

        // Returns a clone, so callers cannot change the presenter's states.
        return filterStates.clone();
    }

    public void setAttachmentFilter(boolean enabled){
        filterStates.append(3, enabled);
        view.setRowChecked(3, enabled);
    }

    public void setFlaggedFilter(boolean enabled){
        filterStates.append(2, enabled);
        view.setRowChecked(2, enabled);
    }

    public void setHighImportanceFilter(boolean enabled){
        filterStates.append(4, enabled);
        view.setRowChecked(4, enabled);
    }
    public void setUnreadFilter(boolean enabled){
        filterStates.append(1, enabled);
        view.setRowChecked(1, enabled);

    }
}
