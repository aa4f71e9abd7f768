/*
 * Shows the user-created prioritization rules read from a content provider, and lets the user
 * toggle one rule, enable or disable all rules, delete a multi-selected set, and open an editor
 * activity to create or edit a rule. onResume starts a background account load and requeries the
 * rules. updateList rebuilds the shared counts and the per-profile name map that the menu and the
 * editor launches read. The background tasks write to the provider per profile through
 * ProfileManager and then call updateList, which does work only between onResume and onPause.
 * Checked rows are tracked as rule keys in selectedRuleKeys, which survives recreation and is
 * cleared when the selection action mode ends.
 */
package com.garrobex.hub.ui.rules;

import static com.garrobex.common.CommonConstants.LOG_TAG;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.garrobex.analytics.provider.UserCreatedRuleValue;
import com.garrobex.analytics.provider.rules.RuleContract;
import com.garrobex.common.ui.profile.ProfileSelectionDialog;
import com.garrobex.common.utils.Logger;
import provider.ProviderUris;
import com.garrobex.hub.R;
import provider.AccountContract.AccountColumns;
import com.garrobex.message.service.AccountValue;
import com.garrobex.profile.ProfileValue;
import com.garrobex.profile.ProfileManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * "Rules editor" Activity
 */
public class PrioritizationRules extends AppCompatActivity implements ActionMode.Callback, View.OnClickListener,
        AbsListView.MultiChoiceModeListener, ListView.OnItemClickListener, ProfileSelectionDialog.Listener {

    /**
     * Bundle key for the selected rule keys; onSaveInstanceState writes it only when at least one
     * key is selected.
     */
    private static final String SAVE_STATE_SELECTED_RULES = "saveStateSelectedRules";
    private RuleAdapter adapter;
    private ListView mListView;
    private View createRuleButton;
    /**
     * Recomputed by every updateList that runs; onMenuOpened uses these two counts to enable the
     * enable-all and disable-all items.
     */
    private int totalRuleCount;
    private int enabledRuleCount;
    /**
     * Profile serial numbers that own an account of the matched type, set by LoadAccountsTask;
     * while still null, tapping the create button does nothing.
     */
    private Set<Long> profileIds;
    /**
     * Profile serial number mapped to the names of that profile's rules, sent to the editor as
     * existing_rule_names; cleared and rebuilt by each updateList.
     */
    private HashMap<Long, ArrayList<String>> ruleNamesByProfile = new HashMap<>();
    /**
     * Keys of the checked rows; the contains checks in onItemCheckedStateChanged keep each key in
     * it at most once.
     */
    private ArrayList<PrioritizationRuleKey> selectedRuleKeys = new ArrayList<PrioritizationRuleKey>();
    /**
     * Non-null only between onCreateActionMode and onDestroyActionMode.
     */
    private ActionMode actionMode = null;
    /**
     * True from onResume until onPause; updateList returns early while it is false, so tasks that
     * finish while paused do not requery.
     */
    private boolean listActive;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter starts without a cursor; updateList gives it one on each resume.
        adapter = new RuleAdapter(this, null);

        // Set the content layout to our layout with the Prioritization Rules list
        setContentView(R.layout.analytics_prioritization_rules);

        // Find the create rule button and set the click listener.
        createRuleButton = findViewById(R.id.create_rule_id);
        createRuleButton.setOnClickListener(this);
        // Stays disabled until LoadAccountsTask finds at least one profile.
        createRuleButton.setEnabled(false);

        // Get the list view to use to present the prioritization rules list. Set our adapter onto
        // our list view.
        mListView = (ListView) findViewById(R.id.prioritization_rule_list);
        mListView.setAdapter(adapter);
        // A long press starts a multi-select action mode, reported through the
        // MultiChoiceModeListener and ActionMode callbacks in this class.
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        mListView.setMultiChoiceModeListener(this);
        mListView.setOnItemClickListener(this);

        // If have valid state saved then restore the previous state.
        if (savedInstanceState != null && savedInstanceState.containsKey(SAVE_STATE_SELECTED_RULES)) {
            selectedRuleKeys = savedInstanceState.getParcelableArrayList(SAVE_STATE_SELECTED_RULES);
        }

        // Setup the action bar
        final String toolbarTitle = getResources().getString(R.string.analytics_rules_title);
        setupToolbar(toolbarTitle);
    }

    private void setupToolbar(final String title) {
        setSupportActionBar((Toolbar) findViewById(R.id.rules_toolbar));

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            if (title != null) {
                actionBar.setTitle(title);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // An empty selection is not saved, so onCreate keeps its new empty list.
        if (selectedRuleKeys.size() > 0) {
            bundle.putParcelableArrayList(SAVE_STATE_SELECTED_RULES, selectedRuleKeys);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.analytics_menu_rules_list, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onMenuOpened(final int featureId, final Menu menu) {
        // Enable/disable the Enable/Disable All menu items based upon the number of enabled rules.
        if (menu != null) {
            // Example: with 3 rules all enabled, enable-all is disabled and disable-all is
            // enabled; with 0 rules, both are disabled.
            menu.findItem(R.id.menu_enable_all).setEnabled(enabledRuleCount != totalRuleCount && totalRuleCount != 0);
            menu.findItem(R.id.menu_disable_all).setEnabled((enabledRuleCount != 0) && (totalRuleCount != 0));
        }
        return super.onMenuOpened(featureId, menu);
    }

    /**
     * Opens the editor in mode 3 for an existing rule, with request code 3, as the given profile;
     * if that profile has no rules in the map, the names extra is null.
     */
    public void launchRuleEditor(String ruleName, long profileId) {
        final Intent intent = new Intent(this, PrioritizationRuleActivity.class);

        intent.putExtra("ruleName", ruleName);
        intent.putExtra("mode", 3);
        intent.putExtra("existing_rule_names", ruleNamesByProfile.get(profileId));

        try {
            ProfileManager.startActivityForResult(PrioritizationRules.this, ProfileValue.of(profileId), intent, 3, null);
        } catch (ActivityNotFoundException e) {
            // A missing editor activity is only logged, so the list stays usable.
            Logger.warn(LOG_TAG, e.toString());
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean result = true;
        // Handle the menu items.
        final int itemId = menuItem.getItemId();
        if (itemId == android.R.id.home) {
            finish();
        } else if (itemId == R.id.menu_enable_all) {
            // A single boolean argument selects the branch of UpdateRuleTask that updates every
            // rule of every profile.
            new UpdateRuleTask().execute(true);
        } else if (itemId == R.id.menu_disable_all) {
            new UpdateRuleTask().execute(false);
        } else {
            result = super.onOptionsItemSelected(menuItem);
        }

        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.debug(LOG_TAG, PrioritizationRules.class.getName() + ".onActivityResult() " + resultCode);

        // Result code 3 from the editor reopens it for the returned rule name and profile; a
        // missing profile extra defaults to 0.
        if (resultCode == 3) {
            launchRuleEditor(data.getStringExtra("ruleName"),
                    data.getLongExtra("ruleProfile", 0));
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter item is its cursor moved to this row, so the columns read next belong to the
        // tapped rule.
        final Cursor cursor = (Cursor) mListView.getItemAtPosition(position);
        if (cursor != null) {

            final String ruleName = cursor.getString(cursor.getColumnIndex("name"));

            final ProfileValue profile = ProfileManager.getProfileFromCursor(getApplicationContext(), cursor);

            launchRuleEditor(ruleName, profile.serialNumber);
        }
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
        Logger.debug(LOG_TAG, "onItemCheckedStateChanged");
        // Positions past the end of the list change no selection but still refresh the title.
        if (mListView.getCount() > position) {
            // Builds a new row view bound to this position only to read the rule key that
            // bindHolder stored in its ViewHolder.
            final View v = adapter.getView(position, null, null);
            final ViewHolder holder = (ViewHolder) v.getTag();
            final PrioritizationRuleKey key = holder.ruleKey;
            if (checked) {
                if (!selectedRuleKeys.contains(key)) {
                    selectedRuleKeys.add(key);
                }
            } else {
                if (selectedRuleKeys.contains(key)) {
                    selectedRuleKeys.remove(key);
                }
            }
        }
        // Passing false means an empty selection ends the action mode instead of showing a count
        // of 0.
        updateActionModeTitle(false);
    }

    private void updateActionModeTitle(final boolean forceRedraw) {
        if (mListView != null && actionMode != null) {
            // forceRedraw lets onCreateActionMode set the title before any row is checked; for
            // example 2 checked rows format the count string with 2, while 0 checked rows without
            // forcing finish the mode.
            if (mListView.getCheckedItemCount() > 0 || forceRedraw) {
                actionMode.setTitle(String.format(getResources().getString(R.string.commonui_selection_count), mListView.getCheckedItemCount()));
            } else {
                actionMode.finish();
            }
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.analytics_cab_menu_rules_list, menu);
        actionMode = mode;
        updateActionModeTitle(true);
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        actionMode = null;
        // Ending the mode clears both the key list and the list view's choices, so the next mode
        // starts empty.
        selectedRuleKeys.clear();
        mListView.clearChoices();
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false reports that the menu was not changed after creation.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        if (item.getItemId() == R.id.menu_delete) {
            // Deletes the keys selected now on a background thread; the returned true marks the
            // click as handled.
            new DeleteRuleTask().execute();
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        listActive = true;
        // The thread-pool executor lets the account load run alongside UpdateRuleTask and
        // DeleteRuleTask, which use execute and therefore share AsyncTask's serial executor.
        new LoadAccountsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
        // Runs after listActive is set to true so that updateList does not return early.
        updateList();
    }

    private void updateList() {
        Logger.debug(LOG_TAG, "updateList");
        if (!listActive) {
            return;
        }
        final Context context = getApplicationContext();
        final Uri uri = ProviderUris.withAuthority(RuleContract.CONTENT_URI, "com.garrobex.unified.analytics.provider");
        // The query runs on the calling thread, which is the main thread both here and from the
        // tasks' onPostExecute.
        final Cursor cursor = getContentResolver().query(uri, RuleContract.PROJECTION, null, null, null);

        // Reset before the loop so the counts and names reflect only this query; a null cursor
        // leaves them at zero and empty.
        enabledRuleCount = 0;
        totalRuleCount = 0;
        ruleNamesByProfile.clear();

        // changeCursor closes the previous cursor; the loop below then walks the same cursor the
        // adapter now shows.
        adapter.changeCursor(cursor);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    final ProfileValue profile = ProfileManager.getProfileFromCursor(context, cursor);
                    final UserCreatedRuleValue value = new UserCreatedRuleValue(cursor);

                    // Find the rule name list for this profile id
                    ArrayList<String> ruleNameList = ruleNamesByProfile.get(profile.serialNumber);

                    // If there are no current rules for this profile id,
                    // create an empty list to hold rule names for the profile id
                    if (ruleNameList == null) {
                        // Example: rows A (profile 0), B (profile 10) and C (profile 0) build {0:
                        // [A, C], 10: [B]} with a total of 3.
                        ruleNameList = new ArrayList<>();
                    }

                    // Add the rule name of this rule to the rule name list for this profile
                    ruleNameList.add(value.mName);
                    // Save the name list back to the rules by profile map
                    ruleNamesByProfile.put(profile.serialNumber, ruleNameList);

                    totalRuleCount++;
                    // If this rule is enabled increment the enabled count
                    if (value.mEnabled) {
                        enabledRuleCount++;
                    }
                } while (cursor.moveToNext());
            }
        }
        Logger.debug(LOG_TAG, "Total: " + totalRuleCount + " Enabled: " + enabledRuleCount);
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.debug(LOG_TAG, "onPause()");
        listActive = false;
        // Handing the adapter null closes the current cursor while the activity is paused.
        adapter.changeCursor(null);
    }

    @Override
    public void onClick(View view) {
        int i = view.getId();
        if (i == R.id.create_rule_id) {
            if (actionMode != null) {
                // Any selection mode is ended before a rule is created.
                actionMode.finish();
            }
            if (profileIds != null) {
                // With several profiles, the dialog asks the user and calls back
                // onProfileSelected; with exactly one, that profile is used directly; with none,
                // nothing happens.
                if (profileIds.size() > 1) {
                    ProfileSelectionDialog.show(this, 1);
                } else if (profileIds.size() > 0) {
                    onProfileSelected(ProfileValue.of(profileIds.iterator().next()));
                }
            }
        }
    }

    @Override
    public void onProfileSelected(ProfileValue profile) {
        Logger.info(LOG_TAG, "Profile selected: %d", profile.serialNumber);
        final Intent intent = new Intent(this, PrioritizationRuleActivity.class);
        // Mode 0 and request code 0 start a new rule; onActivityResult acts only on result code 3,
        // whatever the request code.
        intent.putExtra("mode", 0);
        intent.putExtra("existing_rule_names", ruleNamesByProfile.get(profile.serialNumber));
        try {
            ProfileManager.startActivityForResult(this, profile, intent, 0, null);
        } catch (ActivityNotFoundException e) {
            Logger.warn(LOG_TAG, e.toString());
        }
    }

    /*
     * Caches the views of a rule list item to reduce view lookups.
     */
    static class ViewHolder {
        public TextView nameView;
        public TextView accountView;
        public CompoundButton enableToggle;
        /**
         * Identifies the row's rule by provider row id and profile serial number; it is reset on
         * every bind.
         */
        public PrioritizationRuleKey ruleKey;
    }

    /*
     * Handles the Cursor used to fill in all fields in the prioritization rules list
     */
    public class RuleAdapter extends ResourceCursorAdapter implements CompoundButton.OnCheckedChangeListener {

        /**
         * The cursor argument is ignored, and the false flag turns off automatic requery;
         * updateList supplies a fresh cursor instead.
         */
        public RuleAdapter(final Context context, final Cursor c) {
            super(context, R.layout.analytics_user_created_rule_item, null, false);
        }

        @Override
        public void bindView(final View view, final Context context, final Cursor cursor) {

            // Cache the holder as a tag in the view
            ViewHolder holder;
            Object tag = view.getTag();
            // Recycled rows reuse their holder; only the first bind of a view looks up its child
            // views.
            if (tag != null && tag instanceof ViewHolder) {
                holder = (ViewHolder) tag;
            } else {
                holder = new ViewHolder();
                holder.nameView = (TextView) view.findViewById(R.id.rule_item_name);
                holder.accountView = (TextView) view.findViewById(R.id.rule_item_account);
                holder.enableToggle = (CompoundButton) view.findViewById(R.id.enable_toggle);
                holder.enableToggle.setClickable(true);
                view.setTag(holder);
            }

            // The listener is detached before setChecked, so binding a recycled row does not fire
            // onCheckedChanged and start an update for the old row's state.
            holder.enableToggle.setOnCheckedChangeListener(null);

            bindHolder(holder, cursor);

            // Reattached after binding, so only later check changes, such as user taps, reach
            // onCheckedChanged.
            holder.enableToggle.setOnCheckedChangeListener(this);
        }

        public void bindHolder(final ViewHolder holder, final Cursor cursor) {
            // Get the indices of the fields we need from this cursor, hardcoded index may not
            // always work.
            int columnIdx = cursor.getColumnIndexOrThrow("name");
            holder.nameView.setText(cursor.getString(columnIdx));

            columnIdx = cursor.getColumnIndexOrThrow("account_name");
            holder.accountView.setText(cursor.getString(columnIdx));

            columnIdx = cursor.getColumnIndexOrThrow("enabled");
            holder.enableToggle.setChecked(cursor.getInt(columnIdx) != 0);

            columnIdx = cursor.getColumnIndexOrThrow(BaseColumns._ID);
            final long ruleId = cursor.getLong(columnIdx);
            final ProfileValue profile = ProfileManager.getProfileFromCursor(getApplicationContext(), cursor);
            holder.ruleKey = new PrioritizationRuleKey(ruleId, profile.serialNumber);
            // Tagging the toggle with the key lets onCheckedChanged tell which rule and profile
            // the switch belongs to.
            holder.enableToggle.setTag(holder.ruleKey);
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            final Object tag = buttonView.getTag();
            if (tag instanceof PrioritizationRuleKey) {
                final PrioritizationRuleKey ruleKey = (PrioritizationRuleKey) tag;
                // Three arguments select the single-rule branch of UpdateRuleTask.
                new UpdateRuleTask().execute(isChecked, ruleKey.getId(), ruleKey.getProfileId());
            }
        }
    }

    /**
     * Params are either {Boolean} for all rules of all profiles or {Boolean, rule id, profile id}
     * with the last two as boxed Long values; onPostExecute ignores the count and just requeries.
     */
    class UpdateRuleTask extends AsyncTask<Object, Integer, Integer> {
        @Override
        protected Integer doInBackground(Object... params) {
            Logger.debug(LOG_TAG, "UpdateRuleTask: start doInBackground");
            int updated = 0;

            final Context context = getApplicationContext();

            final boolean enabled = (boolean) params[0];

            // Update all rules of all profiles if param len == 1
            // Update single rule if param len == 3
            final ContentValues values = new ContentValues();
            values.put("enabled", enabled);

            if (params.length == 1) {
                final ProfileValue[] profiles = ProfileManager.getProfiles(context);
                for (ProfileValue profile : profiles) {
                    // Each profile's update goes through its own call, and updated keeps only the
                    // count of the last one.
                    updated = ProfileManager.update(
                            PrioritizationRules.this.getApplicationContext(),
                            profile.serialNumber,
                            RuleContract.CONTENT_URI,
                            values, null, null);
                }
            } else if (params.length == 3) {
                final String whereClause = BaseColumns._ID + "=?";
                // The casts require boxed Long values in params[1] and params[2]; any other type
                // throws ClassCastException on the worker thread.
                final String[] selectionArgs = {Long.toString((long) params[1])};
                updated = ProfileManager.update(PrioritizationRules.this.getApplicationContext(),
                        (long) params[2], RuleContract.CONTENT_URI, values, whereClause, selectionArgs);
            }
            return updated;
        }

        @Override
        protected void onPostExecute(final Integer result) {
            Logger.debug(LOG_TAG, "UpdateRuleTask: start onPostExecute");
            updateList();
        }
    }

    /**
     * Collects the profiles that own an account of the matched type, then removes the rules of
     * every other profile.
     */
    private class LoadAccountsTask extends AsyncTask<Void, Void, Set<Long>> {

        protected Set<Long> doInBackground(Void... voids) {
            int accountsCount;
            final Set<Long> profileIds = new HashSet<>();
            final Uri uri = ProviderUris.withAuthority(AccountColumns.CONTENT_URI, "com.garrobex.unified.account.provider");
            final Cursor cursor = getContentResolver().query(
                    uri,
                    new String[]{"type"},
                    null, null, null);

            // A null cursor gives null. onPostExecute then leaves the rules and the create button
            // as they are.
            if (cursor == null) {
                return null;
            }
            if (cursor != null) {
                accountsCount = cursor.getCount();
                Logger.debug(LOG_TAG, "Found %d accounts", accountsCount);
                while (cursor.moveToNext()) {
                    final AccountValue value = new AccountValue(cursor);
                    // The account type is matched ignoring case.
                    if (value.mType.equalsIgnoreCase("com.garrobex.email.unified")) {
                        profileIds.add(ProfileManager.getProfileFromCursor(
                                PrioritizationRules.this.getApplicationContext(), cursor).serialNumber);
                    }
                }
                cursor.close();
            }
            return profileIds;
        }

        protected void onPostExecute(Set<Long> foundProfileIds) {
            if (foundProfileIds == null) {
                return;
            }

            // Stored as a copy, so the set the task returned is not shared with the activity.
            PrioritizationRules.this.profileIds = new HashSet<>(foundProfileIds);

            final ProfileValue[] profiles = ProfileManager.getProfiles(
                    PrioritizationRules.this.getApplicationContext());

            // Example: for profiles 0 and 10 with found set {0}, all of profile 10's rules are
            // deleted, since a null selection matches every row; this runs on the main thread.
            for (ProfileValue profile : profiles) {
                if (!profileIds.contains(profile.serialNumber)) {
                    ProfileManager.delete(
                            PrioritizationRules.this.getApplicationContext(),
                            profile.serialNumber,
                            RuleContract.CONTENT_URI,
                            (String) null, (String[]) null);
                }
            }

            // Requeries so that rules deleted above disappear from the list.
            updateList();

            // The create button works only when at least one profile has an account.
            createRuleButton.setEnabled(profileIds.size() > 0);
        }
    }

    private class DeleteRuleTask extends AsyncTask<Void, Void, Void> {

        /**
         * Snapshot of the selection, so the deletion does not depend on selectedRuleKeys, which
         * onDestroyActionMode can clear while the task is running.
         */
        private final ArrayList<PrioritizationRuleKey> localRuleKeys = new ArrayList<PrioritizationRuleKey>();

        @Override
        protected void onPreExecute() {
            // Copy the set of keys locally. The local copy is then used later in the execution loop.
            for (PrioritizationRuleKey ruleKey : selectedRuleKeys) {
                // Runs on the main thread before doInBackground, so it reads the selection as it
                // was when the delete item was tapped.
                localRuleKeys.add(new PrioritizationRuleKey(ruleKey.getId(), ruleKey.getProfileId()));
            }
        }

        @Override
        protected Void doInBackground(Void... v) {
            Logger.debug(LOG_TAG, "DeleteRuleTask: start doInBackground");

            // Delete the selected rules from the provider.
            for (PrioritizationRuleKey ruleKey : localRuleKeys) {
                try {
                    final String whereClause = BaseColumns._ID + "=?";
                    final String[] whereArgs = {Long.toString(ruleKey.getId())};
                    final int deletedCount = ProfileManager.delete(
                            PrioritizationRules.this.getApplicationContext(),
                            ruleKey.getProfileId(),
                            RuleContract.CONTENT_URI, whereClause, whereArgs);
                    // A count of zero means no row matched that id in that profile; this is logged
                    // and the loop continues.
                    if (deletedCount == 0) {
                        Logger.error(LOG_TAG, "DeleteRuleTask failed to delete the rule.");
                    }
                } catch (final SQLiteException e) {
                    Logger.error(LOG_TAG, PrioritizationRuleActivity.class.getCanonicalName() + e.getLocalizedMessage());
                }
            }
            Logger.debug(LOG_TAG, "DeleteRuleTask: finish doInBackground");
            return null;
        }

        @Override
        protected void onPostExecute(final Void v) {
            Logger.debug(LOG_TAG, "DeleteRuleTask: start onPostExecute");
            // Requeries so that deleted rules leave the list and the counts.
            updateList();
        }
    }
}
