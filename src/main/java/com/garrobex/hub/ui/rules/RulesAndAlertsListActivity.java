/*
 * Lists the user's custom rules from a content provider with an enable switch on each row and a
 * toggle-all row, and lets the user add, open and delete rules per profile. Each onResume checks
 * essential permissions; once they are granted, LoadEmailAccountsTask finds which profiles own an
 * email account, deletes the rules of the other profiles and reloads, while reloadRules queries
 * every rule, hands the cursor to the adapter and rebuilds the counters and per-profile name
 * lists. Switch changes and deletions run in AsyncTasks whose onPostExecute calls reloadRules, so
 * the list and counters are rebuilt after each write. The per-profile name lists are passed to
 * RuleActivity as the names that profile already uses.
 */
package com.garrobex.hub.ui.rules;

import android.annotation.SuppressLint;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.garrobex.analytics.provider.UserCreatedRuleValue;
import com.garrobex.common.ui.list.ListFragment2;
import com.garrobex.hub.R;
import com.garrobex.message.service.AccountValue;
import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;
import com.garrobex.runtimepermissions.PermissionRequest;
import com.garrobex.runtimepermissions.RuntimePermission;
import com.garrobex.widget.alertview.Alert;
import com.garrobex.widget.alertview.AlertStyle;
import com.garrobex.widget.alertview.AlertView;
import com.garrobex.widget.alertview.PredefinedAlert;

import search.SearchHost;
import search.SearchListener;

import app.log.Logger;

import app.device.LogConfig;

import app.bootstrap.PermissionUtils;

import permissions.PermissionCallback;

import app.intent2.ProfileSelectDialogUtil;

import provider.AccountContract;
import provider.ProviderUris;

import app.provider.UserRuleContract;

import app.theme.ThemeManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Acts as SearchHost.Provider so searches in the rules list go to rulesController, as the handler
 * for the profile-pick dialog when adding a rule, and as the callback for the essential-permission
 * check.
 */
public class RulesAndAlertsListActivity extends AppCompatActivity implements SearchHost.Provider,
        ProfileSelectDialogUtil.ProfileSelectDialogHandler,
        PermissionCallback {

    /**
     * Request id for the profile-pick dialog, shown when Add is chosen and more than one profile
     * has an email account.
     */
    private final static int PROFILE_SELECT_DIALOG_ADD_RULE = 1;

    private RulesAdapter rulesAdapter;
    private ListFragment2 rulesListFragment;
    private RuleSelectionCallbacks rulesController;
    private AlertView banner;
    /**
     * Serial numbers of profiles that own an email account; it starts empty, so Add does nothing
     * until LoadEmailAccountsTask has finished.
     */
    private Set<Long> emailAccountIds = new HashSet<>();
    /**
     * Both counters are reset and recounted in each reloadRules; when they are equal the
     * toggle-all switch shows as checked.
     */
    private int ruleCount;
    private int enabledRuleCount;

    /**
     * Maps a profile serial number to the names of that profile's rules and is rebuilt in each
     * reloadRules. The keys are Long, which is why the SparseArray lint warning is suppressed.
     */
    @SuppressLint("UseSparseArrays")
    private HashMap<Long, ArrayList<String>> existingRuleNames = new HashMap<>();

    private Toolbar toolbar;
    private View toggleAllContainer;
    private Switch toggleAllSwitch;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starts with no cursor; reloadRules supplies one after permissions are granted.
        rulesAdapter = new RulesAdapter(this, null);

        setContentView(R.layout.custom_rules_list_activity);

        // The controller gets the adapter, and getSearchListener returns it for the rules list.
        rulesController = new RuleSelectionCallbacks(this, rulesAdapter);

        addRulesListFragment();

        // The banner is restored only on recreation, from the state written in
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            restoreBanner(savedInstanceState);
        }

        setupToolbar();

        // Must run in onCreate because reloadRules and showCreateAccountBanner use
        // toggleAllContainer and toggleAllSwitch, and they are only reached after onResume.
        setupToggleAll();
    }

    @Override
    public SearchListener getSearchListener(final int listId) {
        // Only the rules list gets the controller; any other list id gets null.
        if (listId == rulesListFragment.getListId()) {
            return rulesController;
        }

        return null;
    }

    private void addRulesListFragment() {
        FragmentManager fragmentManager = getFragmentManager();

        FragmentTransaction t = fragmentManager.beginTransaction();

        // After recreation the fragment manager already holds the fragment under this tag, so it
        // is reused instead of a second one being added.
        rulesListFragment = (ListFragment2) fragmentManager.findFragmentByTag("rules_list");
        if (rulesListFragment == null) {
            // create it
            rulesListFragment = new ListFragment2();
            rulesListFragment.setMultiSelectMode(true);

            t.add(R.id.content_frame, rulesListFragment, "rules_list");
        }

        t.commit();

        // Runs the commit at once so the fragment is attached before getListId and the other
        // fragment calls use it.
        fragmentManager.executePendingTransactions();
    }

    private void restoreBanner(Bundle savedInstanceState) {
        banner = findViewById(R.id.banner);
        // A banner that already shows an alert keeps it; the saved one is applied only to an empty
        // banner.
        if (banner != null && !banner.hasAlert()) {
            Alert alert = savedInstanceState.getParcelable("banner_state");

            if (alert != null) {
                banner.setCurrentAlert(alert);
            }
        }
    }

    private void showCreateAccountBanner() {
        // Shown only when no profile has an email account.
        if (emailAccountIds == null || emailAccountIds.size() == 0) {
            banner = findViewById(R.id.banner);
            banner.clearAlert();
            PredefinedAlert.Builder builder = new PredefinedAlert.Builder()
                    .setColorScheme(AlertStyle.ATTENTION)
                    .setText(getString(R.string.analytics_create_account_rule_action))
                    .setIcon(R.drawable.ic_alert_white_24dp);
            banner.setCurrentAlert(builder.build());
            banner.setVisibility(View.VISIBLE);
            // Hides the toggle row. A later reloadRules makes it visible again if any rules exist.
            toggleAllContainer.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The alert is saved only while one is shown, under the key restoreBanner reads.
        if (banner != null && banner.hasAlert()) {
            outState.putParcelable("banner_state", banner.getCurrentAlert());
        }
    }

    private void setupToggleAll() {
        toggleAllContainer = findViewById(R.id.toggle_all_container);
        toggleAllSwitch = toggleAllContainer.findViewById(R.id.toggle_all_button);
        // The switch ignores taps, so only the container's listener changes its state.
        toggleAllSwitch.setClickable(false);

        toggleAllContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new state is the opposite of the switch. With 3 rules of which 2 are enabled
                // the switch is unchecked, so a tap enables all. The single parameter makes
                // UpdateRuleTask update every profile.
                boolean enableAll = !(toggleAllSwitch.isChecked());
                // execute the task
                new UpdateRuleTask().execute(enableAll);
                // update the switch
                toggleAllSwitch.setChecked(enableAll);
            }
        });
    }

    private void setupToolbar() {
        String title = getResources().getString(R.string.hub_custom_alerts_category_name);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setHomeButtonEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(title);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.analytics_menu_rules_list, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int iItemId = item.getItemId();
        // Up closes this screen.
        if (iItemId == android.R.id.home) {
            finish();
            return true;

        } else if (iItemId == R.id.menu_add_rule) {
            // With two or more email profiles the user picks one; with exactly one it is used
            // directly; with none nothing opens, but the item is still consumed.
            if (emailAccountIds.size() > 1) {
                ProfileSelectDialogUtil.showProfileSelectDialog(this, PROFILE_SELECT_DIALOG_ADD_RULE);
            } else if (emailAccountIds.size() > 0) {
                // select the one and only account
                onProfileSelected(ProfileValue.of(emailAccountIds.iterator().next()));
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so rules and accounts are reloaded each time the screen returns
        // and permissions are granted.
        PermissionUtils.checkEssentialPermissions(this, this);
    }

    @Override
    public void onPermissionsGranted(PermissionRequest permissionRequest) {
        // continue
        Logger.info("RulesAndAlertsListActivity", "Hub essential permissions are granted. Continue RulesAndAlertsListActivity");
        // Uses the thread pool, so this task does not queue behind UpdateRuleTask and
        // DeleteRuleTask, which use execute's default serial executor.
        new LoadEmailAccountsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{null});
        // The list is shown at once; LoadEmailAccountsTask reloads it again after it deletes rules
        // of profiles without an email account.
        reloadRules();
    }

    public void onPermissionsPending(PermissionRequest permissionRequest, RuntimePermission[] runtimePermissions) {
        // do nothing
    }

    @Override
    public void onPermissionsDenied(PermissionRequest permissionRequest, RuntimePermission[] runtimePermissions) {
        // can not continue this Activity
        Logger.info("RulesAndAlertsListActivity", "Hub essential permissions are not granted. Finish RulesAndAlertsListActivity");
        // Goes through onBackPressed, which ends the activity unless a selection is active.
        onBackPressed();
    }

    /**
     * Binds each rule row of the cursor to a list item and listens to every row's switch to start
     * an update for that one rule.
     */
    public class RulesAdapter extends CursorAdapter implements CompoundButton.OnCheckedChangeListener {

        RulesAdapter(Context context, Cursor c) {
            // autoRequery is off; reloadRules replaces the cursor through changeCursor instead.
            super(context, c, false);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return getLayoutInflater().inflate(R.layout.custom_rule_list_item, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            RuleViewHolder viewHolder;
            Object tag = view.getTag();
            // The holder is built on the first bind of a view and kept in its tag, so recycled
            // views skip the findViewById calls.
            if (tag != null && tag instanceof RuleViewHolder) {
                viewHolder = (RuleViewHolder) tag;
            } else {
                viewHolder = new RuleViewHolder();
                viewHolder.root = view;
                viewHolder.nameView = view.findViewById(R.id.rule_item_name);
                viewHolder.accountView = view.findViewById(R.id.rule_item_account);
                viewHolder.enableToggle = view.findViewById(R.id.enable_toggle);
                viewHolder.enableToggle.setClickable(true);
                view.setTag(viewHolder);
            }
            // The listener is detached while the row's stored state is applied, so setChecked in
            // bindRuleItem does not fire onCheckedChanged and start a needless update; it is
            // reattached afterwards.
            viewHolder.enableToggle.setOnCheckedChangeListener(null);
            bindRuleItem(viewHolder, cursor);
            viewHolder.enableToggle.setOnCheckedChangeListener(this);
        }

        void bindRuleItem(RuleViewHolder viewHolder, Cursor cursor) {
            ThemeManager themeManager = ThemeManager.getInstance(RulesAndAlertsListActivity.this);
            if (themeManager.isLightFlavourActive(RulesAndAlertsListActivity.this)) {
                viewHolder.root.setBackgroundResource(R.drawable.commonui_bb_settings_item_selector_dark);
            } else {
                viewHolder.root.setBackgroundResource(R.drawable.commonui_bb_settings_item_selector);
            }
            // Columns are found by name on every bind; getColumnIndexOrThrow throws
            // IllegalArgumentException if the query did not return the column.
            int columnIndex = cursor.getColumnIndexOrThrow("name");
            String ruleName = cursor.getString(columnIndex);
            viewHolder.nameView.setText(ruleName);


            columnIndex = cursor.getColumnIndexOrThrow("account_name");
            String accountName = cursor.getString(columnIndex);
            viewHolder.accountView.setText(accountName);

            columnIndex = cursor.getColumnIndexOrThrow("enabled");
            int enabled = cursor.getInt(columnIndex);
            // Any nonzero value counts as enabled.
            viewHolder.enableToggle.setChecked(enabled != 0);

            columnIndex = cursor.getColumnIndexOrThrow("_id");
            long ruleId = cursor.getLong(columnIndex);

            // The profile comes from the same row, and its serial number together with the rule id
            // forms the key that identifies the rule.
            ProfileValue profile = ProfileManager.getProfileFromCursor(getApplicationContext(), cursor);
            long profileId = profile.serialNumber;
            viewHolder.ruleKey = new RuleKey(ruleId, profileId);
            // The key is kept on the switch because onCheckedChanged receives only the button.
            viewHolder.enableToggle.setTag(viewHolder.ruleKey);
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Object tag = buttonView.getTag();
            if (tag instanceof RuleKey) {
                RuleKey ruleKey = (RuleKey) tag;
                // Three parameters select UpdateRuleTask's single-rule branch; the ids are boxed
                // to Long to match its casts.
                new UpdateRuleTask().execute(isChecked, ruleKey.getRuleId(), ruleKey.getProfileId());
            }
        }
    }

    /**
     * Queries on the main thread. Any null or empty cursor leaves both counts at zero, which hides
     * the toggle row.
     */
    private void reloadRules() {
        Logger.info(LogConfig.logTag, "updateList");
        Context context = this.getApplicationContext();
        Uri allRulesUri = ProviderUris.withAuthority(UserRuleContract.userRuleUri, "com.garrobex.unified.analytics.provider");
        Cursor allRules =
                getContentResolver().query(allRulesUri, UserRuleContract.columns, null, null, null);

        ruleCount = 0;
        enabledRuleCount = 0;
        existingRuleNames.clear();

        // changeCursor closes the previous cursor, so the adapter owns each cursor this method
        // creates.
        rulesAdapter.changeCursor(allRules);

        if (allRules != null && allRules.moveToFirst()) {
            do {
                ProfileValue profile = ProfileManager.getProfileFromCursor(context, allRules);
                long profileId = profile.serialNumber;
                UserCreatedRuleValue userCreatedRule = new UserCreatedRuleValue(allRules);

                // Groups names per profile. For example, rules A and B in profile 10 and C in
                // profile 11 give {10: [A, B], 11: [C]}.
                ArrayList<String> existing = existingRuleNames.get(profileId);
                if (existing == null) {
                    existing = new ArrayList<>();
                }
                existing.add(userCreatedRule.name);
                existingRuleNames.put(profileId, existing);

                ruleCount++;
                if (userCreatedRule.enabled)
                    enabledRuleCount++;
            } while (allRules.moveToNext());
        }

        Logger.info(LogConfig.logTag, "Total: " + ruleCount + " Enabled: " + enabledRuleCount);
        updateToggleVisibility();
    }

    /**
     * Takes either (Boolean) to set every rule of every profile, or (Boolean, Long ruleId, Long
     * profileId) for one rule; any other length updates nothing and returns 0.
     */
    private class UpdateRuleTask extends AsyncTask<Object, Void, Integer> {
        @Override
        public Integer doInBackground(Object... params) {
            Logger.info(LogConfig.logTag, "UpdateRuleTask: start doInBackground");
            Context context = RulesAndAlertsListActivity.this.getApplicationContext();
            boolean isChecked = (Boolean) params[0];
            ContentValues values = new ContentValues();
            values.put("enabled", isChecked);

            int numberRows = 0;
            // The null selection matches every rule row of each profile in turn.
            if (params.length == 1) {
                // update all rules; only the last profile's row count is kept
                ProfileValue[] profiles = ProfileManager.getProfiles(context);
                int profileCount = profiles.length;
                for (int i = 0; i < profileCount; i++) {
                    numberRows = ProfileManager.update(context, profiles[i].serialNumber, UserRuleContract.userRuleUri, values, null, null);
                }
            } else if (params.length == 3) {
                // update the requested rule
                Long ruleId = (Long) params[1];
                String[] whereArgs = {Long.toString(ruleId)};
                // Only the row whose _id equals the rule id, inside the given profile, is updated.
                numberRows = ProfileManager.update(context, (Long) params[2], UserRuleContract.userRuleUri, values, "_id=?", whereArgs);
            }
            return numberRows;
        }

        @Override
        protected void onPostExecute(Integer numberRows) {
            Logger.info(LogConfig.logTag, "UpdateRuleTask: start onPostExecute");
            // The row count is not used; the reload brings the switches and counters up to date
            // with the provider.
            reloadRules();
        }
    }

    /**
     * Deletes each given rule from its own profile and asks for the rule's notification channel to
     * be deleted as well.
     */
    private class DeleteRuleTask extends AsyncTask<RuleKey, Void, Void> {
        @Override
        public Void doInBackground(RuleKey... ruleKeys) {
            Logger.info(LogConfig.logTag, "DeleteRuleTask: start doInBackground");

            List<RuleKey> ruleKeyList = Arrays.asList(ruleKeys);
            Context context = RulesAndAlertsListActivity.this.getApplicationContext();

            // Each key is handled on its own; a SQLiteException is logged and the loop goes on to
            // the next key.
            for (RuleKey ruleKey : ruleKeyList) {
                // Delete the rule
                try {
                    String[] whereArgs = {Long.toString(ruleKey.getRuleId())};
                    int rowsAffected = ProfileManager.delete(context, ruleKey.getProfileId(), UserRuleContract.userRuleUri, "_id=?", whereArgs);

                    // Sent even when no row matched, but skipped if delete threw.
                    DeleteNotificationChannelReceiver.sendDeleteIntent(context, ruleKey);

                    if (rowsAffected == 0) {
                        Logger.error(LogConfig.logTag, "DeleteRuleTask failed to delete the rule.");
                    }

                } catch (SQLiteException sqliteE) {
                    Logger.error(LogConfig.logTag, RuleActivity.class.getCanonicalName() + sqliteE.getLocalizedMessage());
                }
            }

            Logger.info(LogConfig.logTag, "DeleteRuleTask: finish doInBackground");

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Logger.info(LogConfig.logTag, "DeleteRuleTask: start onPostExecute");
            // The toast comes from the controller; the reload then drops the deleted rows from the
            // list.
            rulesController.showDeletedToast();
            reloadRules();
        }
    }

    /**
     * Returns the serial numbers of profiles that own an email account, or null when the account
     * provider returns no cursor.
     */
    private class LoadEmailAccountsTask extends AsyncTask<Void, Void, Set<Long>> {

        @Override
        protected Set<Long> doInBackground(Void... params) {
            Set<Long> emailProfileIds = new HashSet<>();

            // Query the Hub's account provider
            Uri uri = ProviderUris.withAuthority(AccountContract.AccountColumns.CONTENT_URI, "com.garrobex.unified.account.provider");
            // Only the type column is requested; AccountValue and getProfileFromCursor both read
            // from this cursor.
            Cursor c = getContentResolver().query(uri, new String[]{"type"}, null, null, null);

            if (c != null) {
                Logger.info(LogConfig.logTag, "Found %d accounts", c.getCount());
                while (c.moveToNext()) {
                    AccountValue accountValue = new AccountValue(c);
                    // Matching ignores case. Several email accounts in one profile add the same
                    // serial number, which the set keeps once.
                    if (accountValue.type.equalsIgnoreCase("com.garrobex.email.unified")) {
                        ProfileValue profile = ProfileManager.getProfileFromCursor(getApplicationContext(), c);
                        emailProfileIds.add(profile.serialNumber);
                    }
                }
                c.close();
            } else {
                // No answer from the provider: no profile is known to have lost its accounts.
                return null;
            }
            return emailProfileIds;
        }

        @Override
        protected void onPostExecute(Set<Long> accountIds) {
            // With no answer, the earlier account set stays, no rules are deleted and no banner is
            // shown.
            if (accountIds == null) {
                return;
            }
            Context context = getApplicationContext();

            // Store all account ids internally
            emailAccountIds = new HashSet<>(accountIds);

            // Remove rules for accounts that no longer exist
            ProfileValue[] profiles = ProfileManager.getProfiles(context);
            // For example, with profiles 0 and 10 where only 0 owns an email account, every rule
            // of profile 10 is deleted. The deletes run on the main thread.
            for (ProfileValue profile : profiles) {
                if (!emailAccountIds.contains(profile.serialNumber)) {
                    ProfileManager.delete(context, profile.serialNumber, UserRuleContract.userRuleUri, null, null);
                }
            }
            // The list was read before these deletions.
            reloadRules();

            // Show create account banner
            showCreateAccountBanner();
        }
    }

    void deleteRules(List<RuleKey> ruleKeyList) {
        RuleKey[] keys = new RuleKey[ruleKeyList.size()];
        // The array has the list's size, so toArray fills it instead of allocating another.
        new DeleteRuleTask().execute(ruleKeyList.toArray(keys));
    }

    /**
     * With 3 rules all enabled the row shows checked; with 3 rules and 2 enabled it shows
     * unchecked; with none it is hidden.
     */
    private void updateToggleVisibility() {
        if (ruleCount > 0) {
            toggleAllContainer.setVisibility(View.VISIBLE);
            boolean allEnabled = ruleCount == enabledRuleCount;
            toggleAllSwitch.setChecked(allEnabled);
        } else {
            toggleAllContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Mode 2 and request code 2 open an existing rule in the rule's own profile. The name list is
     * null if that profile had no rules at the last reload.
     */
    void openExistingRule(String ruleName, long ruleProfile) {
        Intent intent = new Intent(RulesAndAlertsListActivity.this, RuleActivity.class);
        intent.putExtra("ruleName", ruleName);
        intent.putExtra("mode", 2);
        intent.putExtra("existing_rule_names", existingRuleNames.get(ruleProfile));
        try {
            ProfileManager.startActivityForResult(RulesAndAlertsListActivity.this,
                    ProfileValue.of(ruleProfile), intent, 2, null);
        } catch (ActivityNotFoundException ex) {
            Logger.warn(LogConfig.logTag, ex.toString());
        }
    }

    /**
     * Enables or disables the toggle row and its switch together.
     */
    void setControlsEnabled(boolean enable) {
        toggleAllContainer.setEnabled(enable);
        toggleAllSwitch.setEnabled(enable);
    }

    /* Callback triggered when user selects the profile for which a rule has to be created */
    @Override
    public void onProfileSelected(ProfileValue profile) {
        Logger.debug(LogConfig.logTag, "Profile selected: %d", profile.serialNumber);
        Intent intent = new Intent(RulesAndAlertsListActivity.this, RuleActivity.class);
        // Mode 0 with request code 0 starts a new rule in the chosen profile, along with that
        // profile's current rule names.
        intent.putExtra("mode", 0);
        intent.putExtra("existing_rule_names", existingRuleNames.get(profile.serialNumber));
        try {
            ProfileManager.startActivityForResult(RulesAndAlertsListActivity.this, profile,
                    intent, 0, null);
        } catch (ActivityNotFoundException ex) {
            Logger.warn(LogConfig.logTag, ex.toString());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.info(LogConfig.logTag, RulesAndAlertsListActivity.class.getName() + ".onActivityResult() " + resultCode);
        // A result code of 2 reopens the rule named in the result; a missing profile extra falls
        // back to 0.
        if (resultCode == 2) {
            openExistingRule(data.getStringExtra("ruleName"),
                    data.getLongExtra("ruleProfile", 0));
        }
    }

    @Override
    public void onBackPressed() {
        // An active selection is cleared instead of leaving. When this activity is the task root
        // the whole task is removed; otherwise the activity just finishes.
        if (rulesListFragment.isActionModeActive()) {
            rulesListFragment.clearSelectionLater();

        } else if (isTaskRoot()) {
            finishAndRemoveTask();

        } else {
            finish();
        }
    }

    /**
     * Caches one row's views; ruleKey is the same key the row's switch carries as its tag.
     */
    static class RuleViewHolder {
        View root;
        TextView nameView;
        TextView accountView;
        CompoundButton enableToggle;
        RuleKey ruleKey;
    }
}
