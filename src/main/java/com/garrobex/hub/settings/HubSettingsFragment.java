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

/**
 * Main hub settings screen built from R.xml.pref_main. It handles preference clicks and value
 * changes itself, passing this fragment to each preference it handles.
 */
public final class HubSettingsFragment extends DividerPreferenceFragment implements Preference.d_2 {

    private HubSettingsActivity settingsActivity;
    /**
     * True when the default-account selection is stored under pref_key_default_account, false when
     * it goes under pref_key_work_account. Set in setupDefaultAccountPreference and read in g.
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
     * Nothing is launched unless the application context implements SettingsLauncher.Host and an
     * intent is produced. True is returned either way.
     */
    private boolean openSubscribeIntent(final Context context) {
        Context appContext = u().getApplicationContext();
        if (appContext instanceof SettingsLauncher.Host) {
            Intent x = SettingsLauncher.createSubscribeIntent(context, (SettingsLauncher.Host) appContext);
            if (x != null) {
                try {
                    context.startActivity(x);
                } catch (ActivityNotFoundException e) {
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

        // This finish call runs whether or not the explore activity could be started.
        u().finish();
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

        // A missing package throws NameNotFoundException; any exception is logged and the summary
        // is left unchanged. The summary has two lines: the app name and hub version, then the
        // infrastructure label and version.
        try {
            final PackageManager pm = B().getPackageManager();
            final PackageInfo hubPackage = pm.getPackageInfo("com.garrobex.hub", 0);
            final PackageInfo infraPackage = pm.getPackageInfo("com.garrobex.infrastructure", 0);
            final CharSequence infraName = pm.getApplicationLabel(pm.getApplicationInfo("com.garrobex.infrastructure", 0));

            pref.R0(getString(R.string.app_name) + " "
                    + hubPackage.versionName
                    + "\n"
                    + infraName
                    + " "
                    + infraPackage.versionName);
        } catch (Exception e) {
            Logger.error("MainHubSettings", e, "Could not get hub version name");
        }
    }

    private void setupDefaultAccountPreference() {
        String key = getString(R.string.pref_key_default_account);

        // The divider is dereferenced without a null check, so pref_main must contain it wherever
        // the list preference exists.
        final ListPreference listPreference = (ListPreference) findPreference(key);
        final Preference divider = findPreference(getString(R.string.pref_key_cat_default_account));

        if (listPreference != null) {
            if (!ProfileManager.isCrossProfileEnabled(u())) {
                UnifiedAccountsHelper.populatePreference(u(), listPreference, true);
                listPreference.U0(true);
                divider.U0(false);
                defaultAccountSet = true;
            } else {
                // Cross profile is enabled so use the UI selection preference
                // helper.
                Pair<Account2[], Account2[]> separatedAccounts = UnifiedAccountsHelper.partitionUnifiedAccounts((HubSettingsActivity) u());
                // The list is filled for one side only when the other partition is empty. With
                // accounts on both sides, the list takes U0(false) and the divider U0(true). If
                // both partitions are empty, the work-account branch runs with an empty list.
                if (separatedAccounts.first.length <= 0 || separatedAccounts.second.length <= 0) {
                    String prefKey;
                    final Pair<ArrayList<String>, ArrayList<String>> nameAndIdLists;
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
                    UnifiedAccountsHelper.setPreferenceEntries(u(), listPreference, prefKey, nameAndIdLists);
                    listPreference.K0(this);
                    divider.U0(false);
                    listPreference.U0(true);
                } else {
                    listPreference.U0(false);
                    divider.U0(true);
                }
            }
        }
    }

    private void setupDozePreference(final boolean needSummary) {
        // Battery-optimization state is read for the infrastructure package, not this app's own
        // package. The switch is cast and used without a null check.
        final SwitchPreference pref = (SwitchPreference) findPreference(getString(R.string.pref_key_toggle_doze));
        final PowerManager powerManager = (PowerManager) u().getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            final boolean isWhitelisted = powerManager.isIgnoringBatteryOptimizations("com.garrobex.infrastructure");
            pref.c1(isWhitelisted);
            pref.L0(this);

        } else {
            Logger.warn("MainHubSettings", "Unable to setup DozeWhitelistPreference, PowerManager was NULL");
        }
    }

    private void setupAppInfoPreferences(final boolean disable) {
        final boolean googlePlayEnabled = DeviceIds.isGoogleServicesEnabled();
        final Preference rateWarningPref = findPreference(getString(R.string.pref_app_info_rate_app_key));
        if (rateWarningPref != null) {
            if (!googlePlayEnabled) {
                rateWarningPref.U0(false);
            } else {
                rateWarningPref.L0(this);
            }
        }

        final Preference subscribePref = findPreference(getString(R.string.pref_app_info_subscribe_key));
        if (subscribePref != null) {
            // The subscribe and suggested-apps entries get this fragment through L0 only when
            // disable is false. Subscribe additionally needs
            // HubActivity.isSubscriptionSupported().
            if (disable || !HubActivity.isSubscriptionSupported()) {
                subscribePref.U0(false);
            } else {
                subscribePref.L0(this);
            }
        }

        final Preference exploreIntent = findPreference(getString(R.string.pref_app_info_suggested_apps_key));
        if (exploreIntent != null) {
            if (disable) {
                exploreIntent.U0(false);
            } else {
                exploreIntent.L0(this);
            }
        }
    }

    private void setupNotificationAccess() {
        // Both lookups are used without null checks, so pref_main must define both keys.
        final SwitchPreference pref = (SwitchPreference) findPreference(getString(R.string.pref_key_system_notification_access));
        final Preference unifiedInboxNotificationsDescription = findPreference(getString(R.string.pref_key_system_notification_access_unified));

        if (DeviceIds.isHijacked()) {
            pref.U0(false);
            unifiedInboxNotificationsDescription.U0(false);
            return;
        }

        final Context prefContext = B();
        if (ProfileManager.isCrossProfileEnabled(prefContext)) {
            // Cross profile is enabled so only show this preference if the
            // managed profile does not have notification access enabled.
            final ProfileValue[] profiles = ProfileManager.getAllProfiles(prefContext);
            boolean managedProfileHasAccess = false;
            // Only the first managed profile found is checked; the loop breaks there whether or
            // not that profile has access.
            for (ProfileValue p : profiles) {
                if (ProfileManager.isManagedProfile(prefContext, p)) {
                    if (NotificationUtils.isNotificationAccessGranted(prefContext, p)) {
                        managedProfileHasAccess = true;
                    }
                    break;
                }
            }
            if (managedProfileHasAccess) {
                pref.U0(false);
            } else {
                pref.K0(this);
                // this one needs to be hidden, but we want to display the other
                unifiedInboxNotificationsDescription.U0(false);
            }
        } else {
            // Cross profile is not enabled, so only the current profile is checked.
            if (NotificationUtils.isNotificationAccessGranted(prefContext, ProfileManager.getCurrentProfile(prefContext))) {
                pref.K0(this);
            } else {
                pref.U0(false);
            }
            unifiedInboxNotificationsDescription.U0(false);
        }
    }

    private void setupNoOp() {
    }

    private void setupReportProblem(final boolean disableForBlackBerryDevices) {
        final Preference reportProblemPref = findPreference(getString(R.string.settings_report_problem_key));
        if (reportProblemPref != null) {
            if (disableForBlackBerryDevices) {
                reportProblemPref.U0(false);
            } else {
                reportProblemPref.L0(this);
            }
        }
    }

    /**
     * Re-reads listener access on each J0 call, so returning from the system settings screen shows
     * the current state.
     */
    private void refreshNotificationAccess() {
        final SwitchPreference pref = (SwitchPreference) findPreference(getString(R.string.pref_key_system_notification_access));
        if (pref.W()) {
            final boolean notificationAccessSet = NotificationUtils.isNotificationListenerEnabled(B());
            pref.c1(notificationAccessSet);
        }
    }

    @Override
    public void J0() {
        super.J0();

        refreshNotificationAccess();
    }

    @Override
    public void L0() {
        super.L0();

        // settingsActivity is assigned here. The about and report-problem branches of i read it,
        // so they depend on this having run first.
        settingsActivity = (HubSettingsActivity) u();
        setupDefaultAccountPreference();
        setHubVersionSummary();
    }

    @Override
    public void O1(final Bundle savedInstanceState, final String rootKey) {
        W1(R.xml.pref_main, rootKey);
    }

    @Override
    public boolean g(final Preference preference, final Object newValue) {
        String defaultAccountKey = getString(R.string.pref_key_default_account);
        String workAccountKey = getString(R.string.pref_key_work_account);
        // When defaultAccountSet is false, the value is also sent under the default key but stored
        // locally under the work key.
        if (defaultAccountKey.equals(preference.E())) {
            populatePreferenceSummary((ListPreference) preference, newValue.toString());
            String key = defaultAccountKey;
            if (!defaultAccountSet) {
                // The selection is stored under the work account key instead.
                UnifiedAccountsHelper.sendSettingUpdate(u(), defaultAccountKey, newValue);
                key = workAccountKey;
            }
            final SharedPreferences sharedPreferences = preference.O();
            sharedPreferences.edit().putString(key, newValue.toString()).apply();
        } else if (getString(R.string.pref_key_system_notification_access).equals(preference.E())) {
            // Request code 0 is ignored by j0; the switch is re-read in refreshNotificationAccess
            // instead.
            startActivityForResult(notificationListenerIntent(), 0);
        }
        return true;
    }

    @Override
    public boolean i(final Preference preference) {
        final String key = preference.E();
        final FragmentActivity context = u();

        if (getString(R.string.pref_key_about).equals(key)) {
            HubSettingsFragment.AboutDialogFragment aboutDialogFragment = new HubSettingsFragment.AboutDialogFragment();
            aboutDialogFragment.show(settingsActivity.getFragmentManager(), getString(R.string.title_about));
            return true;
        } else if (getString(R.string.settings_report_problem_key).equals(key)) {
            final ThemeManager themeManager = ThemeManager.getInstance(context);

            final Intent intent = ProblemReportIntents.saveFlavourAndCreateIntent(settingsActivity, themeManager.getCurrentFlavour());
            B1(intent);

            return true;
        } else if (getString(R.string.pref_key_toggle_doze).equals(key)) {
            final Intent intent = new Intent();
            intent.setAction("com.garrobex.infrastructure.WHITELIST_DOZE");
            // Request code 1 is matched in j0, and only result code 2 refreshes the doze switch.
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
        // Keys not listed above return false.
        return false;
    }

    @Override
    public void j0(final int requestCode, final int resultCode, final Intent data) {

        if (requestCode == 1 && resultCode == 2) {
            setupDozePreference(false);
        }
    }

    @Override
    public void o0(final Bundle savedInstanceState) {
        super.o0(savedInstanceState);

        setupDozePreference(true);
        // Called here and again from L0, so the account list is rebuilt each time L0 runs.
        setupDefaultAccountPreference();
        // The same flag gates the problem-report, subscribe and suggested-apps entries.
        boolean disableStuff = DeviceIds.isBlackBerry() || DeviceIds.isHijacked();
        setupReportProblem(disableStuff);
        setupAppInfoPreferences(disableStuff);
        setupNoOp();
        setupNotificationAccess();
    }

    public static class AboutDialogFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            final String titleId = getString(R.string.title_about);
            final StringBuilder buildInfo = new StringBuilder();
            buildInfo.append("\nGIT_SHA: ").append("1a09fa5ecc7e34f9f9c56268b7c4473ca54221c1");

            final TextView textView = new TextView(getActivity());
            textView.setText(buildInfo.toString());
            textView.setTextIsSelectable(true);
            textView.setGravity(Gravity.CENTER_HORIZONTAL);

            builder.setView(textView)
                    .setTitle(titleId)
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
