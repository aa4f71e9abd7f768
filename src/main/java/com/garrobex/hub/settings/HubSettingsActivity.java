/*
 * Hosts the hub settings screens and picks which one to show, and its toolbar title, from the
 * launching intent's action. Action strings are mapped at runtime to their string resource ids,
 * which then select a fragment in showActionFragment and a title resource in getActionTitle.
 * ACTION_EDIT instead opens one account's settings and titles the screen with that account's name.
 * A PerspectiveManager created at the top of onCreate supplies account data to this activity and,
 * through getPerspective, getAccount and getAccounts, to the hosted fragments. It is started in
 * onResume, stopped in onPause and has a filter removed in onDestroy.
 */
package com.garrobex.hub.settings;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.account.Account2;
import app.attachment3.AccountUtilities;
import com.garrobex.hub.R;
import com.garrobex.hub.perspective.PerspectiveManager;
import com.garrobex.profile.ProfileValue;
import app.filter.AcceptAllFilter;
import app.intent2.AccountIntents;
import app.intent2.ProfileSelectDialogUtil;
import app.log.Logger;
import app.account2.AccountRecord;
import app.bootstrap.AccountGroupSorter;
import app.bootstrap.IntentExtrasUtils;
import app.bootstrap.PermissionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;

/**
 * This activity controls user configurable settings in the system.
 * Depending on the intent action it shows:
 * <ul>
 *  <li>The top-level HubSettingsFragment when no specific action is given.
 *  </li>
 *  <li>The preference fragment containing the settings of a specific action.
 *  </li>
 *  <li>The settings of a specific account for {@link Intent#ACTION_EDIT}. The account
 *  settings fragment receives:
 *  <ul>
 *      <li>The id of the account.</li>
 *      <li>The profile id of the account.</li>
 *  </ul>
 *  </li>
 * </ul>
 *
 * @see HubSettingsFragment
 * @see HubPreferenceFragments
 */
public class HubSettingsActivity extends androidx.appcompat.app.AppCompatActivity implements ProfileSelectDialogUtil.ProfileSelectDialogHandler {

    /**
     * Map of action string to the resource ID of that action.
     */
    private static final HashMap<String, Integer> actionToIdMap = new HashMap<String, Integer>();
    /**
     * Keyed by the same action string resource ids that populateActionMap stores as values, so any
     * id found in actionToIdMap has a title here. SparseIntArray.get would return 0 for an absent
     * key.
     */
    private static final SparseIntArray actionToTitleIdMap = new SparseIntArray();

    static {
        actionToTitleIdMap.put(R.string.pref_display_action, R.string.commonui_preferences_display_defaults);
        actionToTitleIdMap.put(R.string.pref_general_default_email_accounts_action, R.string.pref_def_acct_cat_title);
        actionToTitleIdMap.put(R.string.pref_general_swipe_gesture_action, R.string.pref_header_custom_swipe_actions);
        actionToTitleIdMap.put(R.string.pref_general_notification_action, R.string.pref_header_custom_notification_actions);
        actionToTitleIdMap.put(R.string.pref_general_email_external_images_action, R.string.pref_header_inline_pics_title);
        actionToTitleIdMap.put(R.string.pref_general_system_notification_access_action, R.string.pref_system_notification_access_title);
        actionToTitleIdMap.put(R.string.pref_app_info_help_action, R.string.settings_help_title);
        actionToTitleIdMap.put(R.string.pref_app_info_legal_action, R.string.settings_legal_title);
        actionToTitleIdMap.put(R.string.pref_manage_accounts_action, R.string.pref_manage_accounts_title);
        actionToTitleIdMap.put(R.string.pref_manage_views_action, R.string.pref_manage_views_title);
        actionToTitleIdMap.put(R.string.pref_general_priority_hub_action, R.string.priority_hub);
    }

    /**
     * ACTION_EDIT titles the screen with the account's display name as given, not upper-cased. It
     * falls back to the upper-cased settings label when no account record is found for the
     * intent's id. Other actions go from string to resource id to title id, and a null or
     * unrecognised action also gets the settings label.
     */
    private String getActionTitle(String action) {
        String settingsTitle;

        if (Intent.ACTION_EDIT.equals(action)) {
            long accountId = IntentExtrasUtils.getAccountId(getIntent());

            // Get HUB data to obtain account name.
            AccountRecord accountRecord = perspective.getAccount(accountId);
            if (accountRecord == null) {
                settingsTitle = getUpperCaseString(R.string.action_settings);
            } else {
                settingsTitle = accountRecord.getDisplayName();
            }
        } else {
            Integer resId = actionToIdMap.get(action);
            if (resId != null) {
                final int titleId = actionToTitleIdMap.get(resId);
                settingsTitle = getUpperCaseString(titleId);
            } else {
                settingsTitle = getUpperCaseString(R.string.action_settings);
            }
        }

        return settingsTitle;
    }

    /**
     * Upper-cases with the default locale, so the result follows that locale's casing rules.
     */
    private String getUpperCaseString(int resId) {
        String str = getString(resId);
        return str.toUpperCase(Locale.getDefault());
    }

    private String getSavedActionTitle(String action) {
        // Activity is being recreated: the fragment manager restores the fragments,
        // so only the title is needed.
        return getActionTitle(action);
    }

    /**
     * Shows the fragment for the action and returns the toolbar title. AndroidX preference
     * fragments replace the content of R.id.container through the support fragment manager, while
     * the two legacy fragments are added through the framework fragment manager.
     */
    private String showActionFragment(String action) {
        if (Intent.ACTION_EDIT.equals(action)) {
            // Show settings page for the specific account.
            showAccountProfileFragment();
        } else {
            final Integer resIdInt = actionToIdMap.get(action);
            androidx.preference.PreferenceFragmentCompat fragment = null;
            HubPreferenceFragments.BaseHubSettingsFragment legacyFragment = null;
            // A null Integer cannot be switched on, so an unmapped or null action becomes 0.
            // Generated resource ids are never 0, so 0 matches no case and lands on the default
            // HubSettingsFragment.
            int resId = 0;
            if (resIdInt != null) {
                resId = resIdInt;
            }
            switch (resId) {
                case R.string.pref_display_action:
                    fragment = new HubPreferenceFragments.DisplayAndActionsFragment();
                    break;

                case R.string.pref_general_default_email_accounts_action:
                    fragment = new HubPreferenceFragments.DefaultAccountSettingsFragment();
                    break;

                case R.string.pref_general_swipe_gesture_action:
                    fragment = new HubPreferenceFragments.SwipeGesturesSettingsFragment();
                    break;

                case R.string.pref_general_notification_action:
                    fragment = new HubPreferenceFragments.NotificationSettingsFragment();
                    break;

                case R.string.pref_general_priority_hub_action:
                    fragment = new HubPreferenceFragments.PriorityHubSettingsFragment();
                    break;

                case R.string.pref_general_email_external_images_action:
                    fragment = new HubPreferenceFragments.ExternalImagesSettingsFragment();
                    break;

                case R.string.pref_general_system_notification_access_action:
                    fragment = new HubPreferenceFragments.SocialNotificationAccessFragment();
                    break;

                case R.string.pref_app_info_help_action:
                    fragment = new HubPreferenceFragments.HelpSettingsFragment();
                    break;

                case R.string.pref_app_info_legal_action:
                    fragment = new HubPreferenceFragments.LegalSettingsFragment();
                    break;

                case R.string.pref_manage_accounts_action:
                    legacyFragment = new HubPreferenceFragments.AccountsSettingsFragment();
                    break;

                case R.string.pref_manage_views_action:
                    legacyFragment = new HubPreferenceFragments.ManageViewsFragment();
                    break;

                // default: Fall through to the base HubSettingsFragment.
                default:
                    fragment = new HubSettingsFragment();
                    break;
            }

            // Every case sets exactly one of the two variables, so when fragment is null,
            // legacyFragment is set.
            if (fragment != null) {
                getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
            } else {
                getFragmentManager().beginTransaction().add(R.id.container, legacyFragment).commit();
            }
        }

        return getActionTitle(action);
    }

    /**
     * The two argument keys are plain literals, so whatever reads this bundle must use the same
     * spellings. The profile id is the serialNumber of the profile that AccountUtilities reports
     * for the account.
     */
    private void showAccountProfileFragment() {
        final Fragment fragment = new HubPreferenceFragments.AccountSettingsFragment();
        final long accountId = IntentExtrasUtils.getAccountId(getIntent());

        // Pass the account ID and its Profile ID to the account settings fragment.
        final Bundle args = new Bundle();
        args.putLong("account_id", accountId);
        args.putLong("ACCOUNT_PROFILE_ID", AccountUtilities.getProfileValue(this, accountId).serialNumber);

        fragment.setArguments(args);

        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    /**
     * Resolving the action strings needs a Context, so the static map is filled here rather than
     * in the static block. onCreate calls this only while the map is empty, so it runs once per
     * process.
     */
    private void populateActionMap() {
        actionToIdMap.put(getString(R.string.pref_display_action), R.string.pref_display_action);
        actionToIdMap.put(getString(R.string.pref_general_default_email_accounts_action), R.string.pref_general_default_email_accounts_action);
        actionToIdMap.put(getString(R.string.pref_general_swipe_gesture_action), R.string.pref_general_swipe_gesture_action);
        actionToIdMap.put(getString(R.string.pref_general_notification_action), R.string.pref_general_notification_action);
        actionToIdMap.put(getString(R.string.pref_general_email_external_images_action), R.string.pref_general_email_external_images_action);
        actionToIdMap.put(getString(R.string.pref_general_system_notification_access_action), R.string.pref_general_system_notification_access_action);
        actionToIdMap.put(getString(R.string.pref_app_info_help_action), R.string.pref_app_info_help_action);
        actionToIdMap.put(getString(R.string.pref_app_info_legal_action), R.string.pref_app_info_legal_action);
        actionToIdMap.put(getString(R.string.pref_manage_accounts_action), R.string.pref_manage_accounts_action);
        actionToIdMap.put(getString(R.string.pref_manage_views_action), R.string.pref_manage_views_action);
        actionToIdMap.put(getString(R.string.pref_general_priority_hub_action), R.string.pref_general_priority_hub_action);
    }

    private PerspectiveManager perspective;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Built before super.onCreate, which is where the fragment manager restores fragments
        // after recreation, so restored fragments that call getPerspective or getAccounts already
        // find it. It is also set before the permission check, so onDestroy still has a manager to
        // clean up after an early finish.
        perspective = new PerspectiveManager(this, getLoaderManager());
        super.onCreate(savedInstanceState);

        // When permissions are missing, the activity ends before any layout or fragment is set up.
        if (!PermissionUtils.ensurePermissions(this)) {
            finish();
            return;
        }

        setContentView(R.layout.activity_settings);

        final Intent intent = getIntent();
        final String action = intent.getAction();

        if (actionToIdMap.isEmpty()) {
            populateActionMap();
        }

        String actionTitle;
        if (savedInstanceState == null) {
            // First time activity creation
            actionTitle = showActionFragment(action);
        } else {
            // Activity already running; the fragments are restored by the fragment manager.
            actionTitle = getSavedActionTitle(action);
        }

        setupToolbar(actionTitle);
    }

    /**
     * Enabling home-as-up makes the toolbar's navigation button arrive as android.R.id.home, which
     * onOptionsItemSelected handles by finishing.
     */
    private void setupToolbar(String title) {
        final Toolbar toolbar = findViewById(R.id.settings_toolbar);
        toolbar.setTitle(title);

        setSupportActionBar(toolbar);
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        configureToolbar(toolbar);
    }

    private void configureToolbar(View toolbarView) {
        // No additional toolbar setup.
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (perspective != null) {
            perspective.removeFilter(103);
        }
    }

    /**
     * Handles item selections
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation simply finishes this activity instead of starting a parent activity.
        switch (item.getItemId()) {
            case android.R.id.home: {
                finish();
                return true;
            }

            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    /**
     * Perspective updates run only between onResume and onPause. start receives the loader manager
     * again on each resume.
     */
    @Override
    public void onPause() {
        super.onPause();
        perspective.stop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        perspective.start(getLoaderManager());
    }

    /**
     * Nothing extra is saved: the title is rebuilt from the intent and the fragments are restored
     * by the fragment manager.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    public Account2 getAccount(long id) { return perspective.getAccount(id); }

    /**
     * Copies every account the perspective holds into a new list, orders it with
     * AccountGroupSorter and returns it as an array, which is empty when there are no accounts.
     */
    public Account2[] getAccounts() {
        Collection<Account2> accounts = perspective.getMatching(new AcceptAllFilter<Account2>());
        // Sort the accounts
        accounts = AccountGroupSorter.sortItems(new ArrayList<Account2>(accounts));
        return accounts.toArray(new Account2[accounts.size()]);
    }

    public PerspectiveManager getPerspective() { return perspective; }

    /**
     * Called with the profile chosen in the profile selection dialog. Starts adding an account in
     * that profile.
     */
    @Override
    public void onProfileSelected(ProfileValue profile) {
        Logger.debug("HubSettingsActivity", "Profile selected: %d", profile.serialNumber);
        AccountIntents.launchInsert(this, profile);
    }
}
