/*
 * Builds and drives the hub's main settings screen from the pref_main XML. Lifecycle callbacks
 * show, hide and wire individual preferences, and clicks and value changes come back into this
 * fragment, which dispatches them by preference key. onActivityCreated does the one-time setup
 * (doze switch, account list, report-problem, app-info entries, notification access). onStart
 * stores the hosting activity and refreshes the account list and version summary, and onResume
 * re-reads notification-listener access. Actions that leave the screen start system or
 * companion-app activities, and only the doze request's result is acted on, by rebuilding its
 * switch.
 */
package com.garrobex.hub.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Pair;
import android.view.Gravity;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.SwitchPreference;

import app.account.Account2;
import app.bootstrap.NotificationUtils;
import app.bugreport.ProblemReportIntents;
import app.device.DeviceIds;
import app.log.AppRatings;
import app.log.Logger;
import app.settings.ui.DividerPreferenceFragment;
import app.theme.ThemeManager;

import com.garrobex.hub.R;
import com.garrobex.hub.ui.HubActivity;
import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;

import launch.SettingsLauncher;

import java.util.ArrayList;

public final class HubSettingsFragment extends DividerPreferenceFragment implements Preference.OnPreferenceClickListener {

    private HubSettingsActivity settingsActivity;
    /**
     * True when the default-account selection is stored under pref_key_default_account, false when
     * it goes under pref_key_work_account. Set in setupDefaultAccountPreference and read in onPreferenceChange.
     */
    private boolean defaultAccountSet;

    /**
     * Displays the screen allowing users to modify their notification access
     * permission.
     *
     * @return Intent to launch notification access settings screen.
     */
    static Intent notificationListenerIntent() {
        return new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
    }

    /**
     * Starts the subscribe flow only when the application object implements SettingsLauncher.Host,
     * and does nothing if createSubscribeIntent returns null. Returns true in every case, so the
     * click counts as handled even when nothing was launched.
     */
    private boolean openSubscribeIntent(final Context context) {
        Context appContext = requireActivity().getApplicationContext();
        if (appContext instanceof SettingsLauncher.Host) {
            Intent x = SettingsLauncher.createSubscribeIntent(context, (SettingsLauncher.Host) appContext);
            if (x != null) {
                try {
                    context.startActivity(x);
                } catch (ActivityNotFoundException e) {
                    // A missing target activity is logged and swallowed, and the screen stays
                    // open.
                    Logger.error("HUB-KPI", e, "Error code: %d", 3);
                }
            }
        }
        return true;
    }

    private boolean openSuggestedApps(final Context context) {
        final Intent exploreIntent = SettingsLauncher.createExploreIntent(context.getPackageName());

        try {
            context.startActivity(exploreIntent);
        } catch (final ActivityNotFoundException ane) {
            Logger.error("HUB-KPI", ane, "Exception starting exploreIntent");
        }

        // The settings activity is finished after the attempt, whether or not the explore screen
        // could be started.
        requireActivity().finish();
        return true;
    }

    /**
     * Obtains hub version and infrastructure package version then sets them as
     * summary to the version preference.
     */
    private void setHubVersionSummary() {
        final Preference pref = findPreference(getString(R.string.commonui_preferences_version_key));
        if (pref == null) {
            return;
        }

        // The summary reads as two lines: "<app_name> <hub versionName>", then "<infrastructure
        // label> <its versionName>". If either package is not installed, getPackageInfo throws and
        // the catch below leaves the summary as it was.
        try {
            final PackageManager pm = requireContext().getPackageManager();
            final PackageInfo hubPackage = pm.getPackageInfo("com.garrobex.hub", 0);
            final PackageInfo infraPackage = pm.getPackageInfo("com.garrobex.infrastructure", 0);
            final CharSequence infraName = pm.getApplicationLabel(pm.getApplicationInfo("com.garrobex.infrastructure", 0));

            pref.setSummary(getString(R.string.app_name) + " "
                    + hubPackage.versionName
                    + "\n"
                    + infraName
                    + " "
                    + infraPackage.versionName);
        } catch (Exception e) {
            Logger.error("MainHubSettings", e, "Could not get hub version name");
        }
    }

    /**
     * Chooses which account list backs the default-account ListPreference and which key a
     * selection is saved under, and records that choice in defaultAccountSet for
     * onPreferenceChange. Without cross-profile support, populatePreference fills the list
     * directly.
     */
    private void setupDefaultAccountPreference() {
        String key = getString(R.string.pref_key_default_account);

        final ListPreference listPreference = findPreference(key);
        final Preference divider = findPreference(getString(R.string.pref_key_cat_default_account));

        if (listPreference != null) {
            if (!ProfileManager.isCrossProfileEnabled(requireActivity())) {
                UnifiedAccountsHelper.populatePreference(requireActivity(), listPreference, true);
                listPreference.setVisible(true);
                divider.setVisible(false);
                defaultAccountSet = true;
            } else {
                // Cross profile is enabled so use the UI selection preference
                // helper.
                Pair<Account2[], Account2[]> separatedAccounts = UnifiedAccountsHelper.partitionUnifiedAccounts((HubSettingsActivity) requireActivity());
                // The list is filled for one side only when the other partition is empty. With
                // accounts on both sides, the list takes setVisible(false) and the divider setVisible(true). If
                // both partitions are empty, the work-account branch runs with an empty list.
                if (separatedAccounts.first.length <= 0 || separatedAccounts.second.length <= 0) {
                    String prefKey;
                    final Pair<ArrayList<String>, ArrayList<String>> nameAndIdLists;
                    // Example: 2 personal and 0 work accounts put the personal entries under
                    // pref_key_default_account, while 0 personal and 3 work accounts put the work
                    // entries under pref_key_work_account.
                    if (separatedAccounts.first.length > 0) {
                        prefKey = key;
                        // first is personal accounts
                        defaultAccountSet = true;
                        nameAndIdLists = UnifiedAccountsHelper.toNameAndIdLists(separatedAccounts.first);
                    } else {
                        defaultAccountSet = false;
                        // second is work accounts
                        prefKey = getString(R.string.pref_key_work_account);
                        nameAndIdLists = UnifiedAccountsHelper.toNameAndIdLists(separatedAccounts.second);
                    }
                    UnifiedAccountsHelper.setPreferenceEntries(requireActivity(), listPreference, prefKey, nameAndIdLists);
                    listPreference.setOnPreferenceChangeListener(this);
                    divider.setVisible(false);
                    listPreference.setVisible(true);
                } else {
                    listPreference.setVisible(false);
                    divider.setVisible(true);
                }
            }
        }
    }

    /**
     * Mirrors in the switch whether the infrastructure package is exempt from battery
     * optimizations, and routes its clicks to onPreferenceClick, which asks the companion app to
     * change the exemption. Runs at creation and again after a request-1/result-2 activity result.
     */
    private void setupDozePreference(final boolean needSummary) {
        final SwitchPreference pref = findPreference(getString(R.string.pref_key_toggle_doze));
        final PowerManager powerManager = (PowerManager) requireActivity().getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            final boolean isWhitelisted = powerManager.isIgnoringBatteryOptimizations("com.garrobex.infrastructure");
            pref.setChecked(isWhitelisted);
            pref.setOnPreferenceClickListener(this);

        } else {
            Logger.warn("MainHubSettings", "Unable to setup DozeWhitelistPreference, PowerManager was NULL");
        }
    }

    private void setupAppInfoPreferences(final boolean disable) {
        final boolean googlePlayEnabled = DeviceIds.isGoogleServicesEnabled();
        final Preference rateWarningPref = findPreference(getString(R.string.pref_app_info_rate_app_key));
        // The rate entry depends only on Google services being enabled, not on the disable flag.
        if (rateWarningPref != null) {
            if (!googlePlayEnabled) {
                rateWarningPref.setVisible(false);
            } else {
                rateWarningPref.setOnPreferenceClickListener(this);
            }
        }

        final Preference subscribePref = findPreference(getString(R.string.pref_app_info_subscribe_key));
        if (subscribePref != null) {
            // The subscribe and suggested-apps entries get this fragment as click listener only when
            // disable is false. Subscribe additionally needs
            // HubActivity.isSubscriptionSupported().
            if (disable || !HubActivity.isSubscriptionSupported()) {
                subscribePref.setVisible(false);
            } else {
                subscribePref.setOnPreferenceClickListener(this);
            }
        }

        final Preference exploreIntent = findPreference(getString(R.string.pref_app_info_suggested_apps_key));
        if (exploreIntent != null) {
            if (disable) {
                exploreIntent.setVisible(false);
            } else {
                exploreIntent.setOnPreferenceClickListener(this);
            }
        }
    }

    /**
     * Decides whether the notification-access switch is shown and wired, and only a shown switch
     * is refreshed in onResume. When DeviceIds.isHijacked() is true, both the switch and the
     * unified-inbox description are hidden and nothing is wired.
     */
    private void setupNotificationAccess() {
        final SwitchPreference pref = findPreference(getString(R.string.pref_key_system_notification_access));
        final Preference unifiedInboxNotificationsDescription = findPreference(getString(R.string.pref_key_system_notification_access_unified));

        if (DeviceIds.isHijacked()) {
            pref.setVisible(false);
            unifiedInboxNotificationsDescription.setVisible(false);
            return;
        }

        final Context prefContext = requireContext();
        if (ProfileManager.isCrossProfileEnabled(prefContext)) {
            // Cross profile is enabled so only show this preference if the
            // managed profile does not have notification access enabled.
            final ProfileValue[] profiles = ProfileManager.getAllProfiles(prefContext);
            boolean managedProfileHasAccess = false;
            // Only the first managed profile found is inspected; break exits after it whether or
            // not access was granted there.
            for (ProfileValue p : profiles) {
                if (ProfileManager.isManagedProfile(prefContext, p)) {
                    if (NotificationUtils.isNotificationAccessGranted(prefContext, p)) {
                        managedProfileHasAccess = true;
                    }
                    break;
                }
            }
            // When the managed profile already has access, the switch is hidden and the
            // unified-inbox description stays visible. This is the only path that leaves the
            // description shown.
            if (managedProfileHasAccess) {
                pref.setVisible(false);
            } else {
                pref.setOnPreferenceChangeListener(this);
                // this one needs to be hidden, but we want to display the other
                unifiedInboxNotificationsDescription.setVisible(false);
            }
        } else {
            // Cross profile is not enabled, so only the current profile is checked.
            if (NotificationUtils.isNotificationAccessGranted(prefContext, ProfileManager.getCurrentProfile(prefContext))) {
                pref.setOnPreferenceChangeListener(this);
            } else {
                pref.setVisible(false);
            }
            // In this branch the switch is shown only when access is already granted for the
            // current profile.
            unifiedInboxNotificationsDescription.setVisible(false);
        }
    }

    private void setupNoOp() {
    }

    private void setupReportProblem(final boolean disableForBlackBerryDevices) {
        final Preference reportProblemPref = findPreference(getString(R.string.settings_report_problem_key));
        if (reportProblemPref != null) {
            if (disableForBlackBerryDevices) {
                reportProblemPref.setVisible(false);
            } else {
                // Clicks go to onPreferenceClick, which builds the problem-report intent from
                // settingsActivity and the current theme flavour.
                reportProblemPref.setOnPreferenceClickListener(this);
            }
        }
    }

    /**
     * Re-reads listener access on each onResume call, so returning from the system settings screen shows
     * the current state.
     */
    private void refreshNotificationAccess() {
        final SwitchPreference pref = findPreference(getString(R.string.pref_key_system_notification_access));
        // Hidden switches are skipped, so a switch hidden in setupNotificationAccess is never
        // changed here. The state comes from isNotificationListenerEnabled, a different helper
        // from the isNotificationAccessGranted calls that decide visibility.
        if (pref.isVisible()) {
            final boolean notificationAccessSet = NotificationUtils.isNotificationListenerEnabled(requireContext());
            pref.setChecked(notificationAccessSet);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        refreshNotificationAccess();
    }

    @Override
    public void onStart() {
        super.onStart();

        // settingsActivity is assigned here. The about and report-problem branches of onPreferenceClick read it,
        // so they depend on this having run first.
        settingsActivity = (HubSettingsActivity) requireActivity();
        setupDefaultAccountPreference();
        // Re-run on each start, so the summary shows the versions installed at that moment.
        setHubVersionSummary();
    }

    @Override
    public void onCreatePreferences(final Bundle savedInstanceState, final String rootKey) {
        // Inflates the preference tree that every findPreference call in this fragment searches by
        // string-resource key.
        setPreferencesFromResource(R.xml.pref_main, rootKey);
    }

    @Override
    public boolean onPreferenceChange(final Preference preference, final Object newValue) {
        String defaultAccountKey = getString(R.string.pref_key_default_account);
        String workAccountKey = getString(R.string.pref_key_work_account);
        if (defaultAccountKey.equals(preference.getKey())) {
            // Only the default-account list gets this handling, and its summary is updated to the
            // new value before saving.
            updateListSummary((ListPreference) preference, newValue.toString());
            String key = defaultAccountKey;
            if (!defaultAccountSet) {
                // The selection is stored under the work account key instead.
                UnifiedAccountsHelper.sendSettingUpdate(requireActivity(), defaultAccountKey, newValue);
                key = workAccountKey;
            }
            // Returning true below also lets the ListPreference keep newValue as its own value.
            final SharedPreferences sharedPreferences = preference.getSharedPreferences();
            sharedPreferences.edit().putString(key, newValue.toString()).apply();
        } else if (getString(R.string.pref_key_system_notification_access).equals(preference.getKey())) {
            // Request code 0 is ignored by onActivityResult; the switch is re-read in refreshNotificationAccess
            // instead.
            startActivityForResult(notificationListenerIntent(), 0);
        }
        // Every change is accepted, including the notification switch toggle, whose state
        // refreshNotificationAccess later overwrites with the real access state.
        return true;
    }

    @Override
    public boolean onPreferenceClick(final Preference preference) {
        // Dispatch is by preference key. An unknown key returns false, so the preference's default
        // click handling still runs.
        final String key = preference.getKey();
        final FragmentActivity context = requireActivity();

        if (getString(R.string.pref_key_about).equals(key)) {
            HubSettingsFragment.AboutDialogFragment aboutDialogFragment = new HubSettingsFragment.AboutDialogFragment();
            // AboutDialogFragment is a framework android.app.DialogFragment, so it is shown
            // through the activity's framework FragmentManager rather than the androidx one. The
            // about title doubles as the fragment tag.
            aboutDialogFragment.show(settingsActivity.getFragmentManager(), getString(R.string.title_about));
            return true;
        } else if (getString(R.string.settings_report_problem_key).equals(key)) {
            final ThemeManager themeManager = ThemeManager.getInstance(context);

            // ProblemReportIntents receives the current theme flavour together with the activity
            // when building the report intent.
            final Intent intent = ProblemReportIntents.saveFlavourAndCreateIntent(settingsActivity, themeManager.getCurrentFlavour());
            startActivity(intent);

            return true;
        } else if (getString(R.string.pref_key_toggle_doze).equals(key)) {
            final Intent intent = new Intent();
            intent.setAction("com.garrobex.infrastructure.WHITELIST_DOZE");
            // Request code 1 is matched in onActivityResult, and only result code 2 refreshes the doze switch.
            startActivityForResult(intent, 1);
            return true;
        } else if (getString(R.string.pref_app_info_rate_app_key).equals(key)) {
            AppRatings.openRateApp(context);
            return true;
        } else if (getString(R.string.pref_app_info_suggested_apps_key).equals(key)) {
            return openSuggestedApps(context);
        } else if (getString(R.string.pref_app_info_subscribe_key).equals(key)) {
            return openSubscribeIntent(context);
        }
        return false;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        // Any other request or result code, including request 0 from the notification screen, is
        // ignored. setupDozePreference re-reads the exemption and sets the listener again.
        if (requestCode == 1 && resultCode == 2) {
            setupDozePreference(false);
        }
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // These calls run after onCreatePreferences has inflated pref_main, which every lookup
        // below needs.
        setupDozePreference(true);
        // Called here and again from onStart, so the account list is rebuilt each time onStart runs.
        setupDefaultAccountPreference();
        // A single flag hides the report-problem, subscribe and suggested-apps entries together
        // when DeviceIds reports a BlackBerry or hijacked device.
        boolean disableStuff = DeviceIds.isBlackBerry() || DeviceIds.isHijacked();
        setupReportProblem(disableStuff);
        setupAppInfoPreferences(disableStuff);
        setupNoOp();
        setupNotificationAccess();
    }

    /**
     * Shows build information in a centred text view with a single OK button that cancels the
     * dialog.
     */
    public static class AboutDialogFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            final String title = getString(R.string.title_about);
            final StringBuilder buildInfo = new StringBuilder();
            buildInfo.append("\nGIT_SHA: ").append("1a09fa5ecc7e34f9f9c56268b7c4473ca54221c1");

            final TextView textView = new TextView(getActivity());
            textView.setText(buildInfo.toString());
            // Selectable, so the build line can be copied.
            textView.setTextIsSelectable(true);
            textView.setGravity(Gravity.CENTER_HORIZONTAL);

            builder.setView(textView)
                    .setTitle(title)
                    .setIcon(R.drawable.commonui_ic_info_outline_grey600_24dp)
                    .setPositiveButton(R.string.commonui_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.cancel();
                        }
                    });

            return builder.create();
        }
    }
}
