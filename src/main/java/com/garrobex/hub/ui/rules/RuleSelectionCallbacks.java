/*
 * Tracks which rows of the rules list are selected and acts on the selection. Each row is a
 * Cursor, and select, deselect and contains build a RuleKey from its _id column and its profile
 * serial number. The delete item of the selection menu passes the collected keys to
 * activity.deleteRules, and showDeletedToast later reports the names. Selecting disables the
 * activity's controls and clearSelection re-enables them. Several ListHost hooks have empty
 * bodies.
 */
package com.garrobex.hub.ui.rules;

import android.app.LoaderManager;
import android.database.Cursor;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.garrobex.common.ui.list.ListHost;
import com.garrobex.hub.R;
import com.garrobex.profile.ProfileManager;

import app.adapter.CursorFactory;
import app.adapter.CursorRowHandler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Callbacks for handling selection of items in the Rules list.
 */
public class RuleSelectionCallbacks implements ListHost, CursorRowHandler {

    /**
     * Distinct names, used for the toast's single name or count.
     */
    private Set<String> selectedNames = new HashSet<>();
    /**
     * One entry per selected row, so a name shared by two rules stays in selectedNames until both
     * rows are deselected.
     */
    private ArrayList<String> selectedNameList = new ArrayList<>();
    /**
     * Identifies the rules to delete and gives the selected count.
     */
    private ArrayList<RuleKey> selectedKeys = new ArrayList<>();

    private RulesAndAlertsListActivity activity;
    private RulesAndAlertsListActivity.RulesAdapter adapter;

    RuleSelectionCallbacks(final RulesAndAlertsListActivity activity, final RulesAndAlertsListActivity.RulesAdapter adapter) {

        this.activity = activity;
        this.adapter = adapter;
    }

    /**
     * Handles opening a rule when single clicked.
     *
     * @param item the item which was clicked on
     */
    @Override
    public void onItemClicked(final Object item) {
        final Cursor cursor = (Cursor) item;

        if (cursor != null) {
            final String ruleName = cursor.getString(cursor.getColumnIndex("name"));
            // The profile serial number is passed along with the name so that the activity opens
            // the rule under the right profile.
            long pid = ProfileManager.getProfileFromCursor(activity, cursor).serialNumber;
            activity.openExistingRule(ruleName, pid);
        }
    }

    @Override
    public boolean onCreateSelectionMenu(Menu menu) {
        activity.getMenuInflater().inflate(R.menu.analytics_cab_menu_rules_list, menu);
        activity.setControlsEnabled(false);
        return true;
    }

    @Override
    public boolean onSelectionMenuItemClicked(MenuItem item) {
        if (item.getItemId() == R.id.menu_delete) {
            activity.deleteRules(selectedKeys);
        }

        return true;
    }

    @Override
    public boolean contains(Object item) {
        final Cursor cursor = (Cursor) item;
        if (cursor != null) {
            final long ruleId = cursor.getLong(cursor.getColumnIndex("_id"));
            long pid = ProfileManager.getProfileFromCursor(activity, cursor).serialNumber;
            RuleKey key = new RuleKey(ruleId, pid);
            // ArrayList.contains matches through RuleKey.equals, comparing against keys built the
            // same way in select.
            return selectedKeys.contains(key);
        }
        return false;
    }

    @Override
    public boolean select(Object item) {
        final Cursor cursor = (Cursor) item;

        if (cursor != null) {
            final String ruleName = cursor.getString(cursor.getColumnIndex("name"));
            final long ruleId = cursor.getLong(cursor.getColumnIndex("_id"));
            long pid = ProfileManager.getProfileFromCursor(activity, cursor).serialNumber;
            RuleKey key = new RuleKey(ruleId, pid);
            // There is no duplicate check, so selecting the same row twice adds it twice to the
            // list and to the keys.
            selectedNames.add(ruleName);
            selectedNameList.add(ruleName);
            selectedKeys.add(key);
            activity.setControlsEnabled(false);
            return true;
        }
        return false;
    }

    @Override
    public void deselect(Object item) {
        final Cursor cursor = (Cursor) item;
        if (cursor != null) {
            final String ruleName = cursor.getString(cursor.getColumnIndex("name"));
            final long ruleId = cursor.getLong(cursor.getColumnIndex("_id"));
            long pid = ProfileManager.getProfileFromCursor(activity, cursor).serialNumber;
            RuleKey key = new RuleKey(ruleId, pid);
            selectedNameList.remove(ruleName);
            // Example: two rules named "A" give the list [A, A] and the set {A}. Deselecting one
            // leaves [A] and keeps A in the set; deselecting the second removes it.
            if (!selectedNameList.contains(ruleName)) {
                selectedNames.remove(ruleName);
            }
            selectedKeys.remove(key);
        }
    }

    @Override
    public int getSelectedCount() {
        return selectedKeys.size();
    }

    @Override
    public void clearSelection() {
        selectedKeys.clear();
        selectedNames.clear();
        selectedNameList.clear();
        activity.setControlsEnabled(true);
    }

    /**
     * Prepares and displays the toast shown after rules have been deleted.
     */
    void showDeletedToast() {
        String toastMessage;

        // Example: one distinct name gives the single-rule message with that name. Zero or two or
        // more give the plural message with the count, for instance "3".
        if (selectedNames.size() == 1) {
            String rule = selectedNames.iterator().next();
            toastMessage = String.format(activity.getString(R.string.analytics_rule_deleted_toast), rule);
        } else {
            String numRules = String.valueOf(selectedNames.size());
            toastMessage = String.format(activity.getString(R.string.analytics_rules_deleted_toast), numRules);
        }

        Toast.makeText(activity.getApplicationContext(), toastMessage, Toast.LENGTH_LONG).show();
        // Only the names are cleared here; selectedKeys is left for clearSelection.
        selectedNames.clear();
        selectedNameList.clear();
    }


    @Override
    public void onItemLongPressed(Object item) {

    }

    @Override
    public void setSelectionActive(boolean selectable) {

    }

    @Override
    public void loadData(LoaderManager lm, int id) {

    }

    @Override
    public ViewType getViewType() {
        return ViewType.LIST;
    }

    @Override
    public void initLoader(LoaderManager lm, int id) {

    }

    @Override
    public CursorFactory getSelection() {
        // This object also serves as the selection handler for the list.
        return this;
    }

    @Override
    public BaseAdapter getAdapter() {
        return adapter;
    }
}
