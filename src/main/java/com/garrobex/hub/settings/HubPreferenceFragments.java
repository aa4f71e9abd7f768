/*
 * Supplies the hub settings screens as nested preference fragments, together with the confirmation
 * dialogs they open. Each screen reads and writes its state through shared preferences, content
 * providers or broadcasts. Fragments that must follow hub data register with the activity's
 * PerspectiveManager as OwnerListeners while started, and rebuild their preference lists in
 * onChange; notifyChanges folds folder and perspective events into a single CACHE_DIRTY. The
 * per-account fragment keeps a per-account SharedPreferences file, the account row's status column
 * and the saved perspectives in step when an account is toggled. The static default snooze
 * preference is shared: the Display and Actions fragment fills it and RemoveDefaultSnoozeDialog
 * blanks its summary.
 */
package com.garrobex.hub.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.AsyncQueryHandler;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreference;

import app.account2.AccountRecord;
import app.account.AccountUtilities;
import app.bootstrap.NotificationUtils;
import app.bootstrap.QuickFileUtils;
import app.intent2.DisplayUtils;
import app.links.LinkOpener;
import app.log.Logger;
import app.query.Pair2;
import app.device.AccountRefreshConstants;
import app.settings.AccountPreference;
import app.settings2.EnabledSettingMonitor;
import app.prefs.MultiPreferenceStore;
import app.theme.ThemeManager;
import app.util.AbstractPredicate;
import app.hubitem.HubEventType;
import app.sentry.ChangeList;
import app.sentry.OwnerListener;
import com.garrobex.common.settings.ColorPreferenceCompat;
import app.prefs.PreferenceStore;
import com.garrobex.hub.R;
import com.garrobex.hub.notifications.NotificationChannelHelper;
import com.garrobex.hub.perspective.AbstractPerspective;
import com.garrobex.hub.perspective.AccountPerspective;
import com.garrobex.hub.perspective.CustomPerspective;
import com.garrobex.hub.perspective.FolderPerspective;
import com.garrobex.hub.perspective.Perspective;
import com.garrobex.hub.perspective.PerspectiveManager;
import com.garrobex.hub.perspective.PerspectiveMemento;
import com.garrobex.hub.perspective.SelectionState;
import com.garrobex.hub.settings.AccountsRearrange.AccountsRearrangeListActivity;
import com.garrobex.hub.ui.HubActivity;
import com.garrobex.hub.ui.InfoListPreference;
import com.garrobex.hub.ui.IntroductoryActivity;
import intro.slides.IntroActivity;
import com.garrobex.message.service.AccountValue;
import pim.notification.PimNotifications;
import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;
import provider.AccountContract;
import provider.MessageContract;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class HubPreferenceFragments {
    /**
     * Shared between DisplayAndActionsFragment, which assigns it in onCreate and clears it in
     * onDestroyView, and RemoveDefaultSnoozeDialog, which blanks its summary. Because it is
     * static, it is null whenever no such fragment view exists, and the dialog checks for that
     * before touching it.
     */
    private static Preference defaultSnoozePreference;

    /**
     * Base for the platform preference fragments that listen for hub changes while started.
     */
    public abstract static class BaseHubSettingsFragment extends
            PreferenceFragment implements OwnerListener {
        /**
         * Set in onStart from the hosting activity and cleared in onDestroy. Subclasses read it in
         * their refresh methods, which they call only after super.onStart has run. The cast in
         * onStart requires the host to be a HubSettingsActivity.
         */
        HubSettingsActivity hubActivity;

        @Override
        public abstract void onChange(final HubEventType type, final Pair2<?, ?> changed);

        /**
         * Folder removal or update and perspective removal or default switch all collapse into one
         * CACHE_DIRTY callback with a null payload. A subclass therefore handles all of them with
         * a single full rebuild rather than per event.
         */
        @Override
        public void notifyChanges(final ChangeList change) {
            if (change.hasChange(
                    HubEventType.FOLDER_REMOVE,
                    HubEventType.FOLDER_UPDATE,
                    HubEventType.PERSPECTIVE_REMOVE,
                    HubEventType.PERSPECTIVE_SWITCH_DEFAULT)) {
                onChange(HubEventType.CACHE_DIRTY, null);
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // hubActivity is still null if onStart never ran, and the activity may no longer have
            // a perspective manager, so both are checked before filter id 102 is removed.
            if (hubActivity != null && hubActivity.getPerspective() != null) {
                hubActivity.getPerspective().removeFilter(102);
            }
            hubActivity = null;
        }

        @Override
        public void onStart() {
            super.onStart();

            // The registration under filter id 102 lasts only from onStart to onStop, so no change
            // callbacks reach a stopped fragment.
            hubActivity = (HubSettingsActivity) getActivity();
            hubActivity.getPerspective().setFilterItem(102, this);
        }

        @Override
        public void onStop() {
            super.onStop();

            // Relies on the hubActivity assigned in onStart, and removes the same filter item that
            // onStart registered.
            hubActivity.getPerspective().removeFilterItem(102, this);
        }
    }

    /**
     * Provides the {@link PreferenceFragmentCompat} for the settings of a single account.
     */
    public static final class AccountSettingsFragment extends PreferenceFragmentCompat
            implements Preference.OnPreferenceChangeListener, OwnerListener {
        private static final String TAG = AccountSettingsFragment.class.getSimpleName();
        /**
         * Read from the "account_id" argument in onCreate. Every provider update, intent extra and
         * perspective edit in this fragment is keyed on it.
         */
        private long accountId;
        /**
         * Loaded once in onCreate. updateAccountStatus changes its status field in memory, so
         * later reads see the new value without reloading the account.
         */
        private AccountValue accountValue;
        private SwitchPreference showSeparatePreference;
        /**
         * A private SharedPreferences file named by the decimal account id, for example "42" for
         * account 42. It holds the show-separate, show-in-hub and previous-status values for this
         * one account.
         */
        private SharedPreferences accountPreferences;
        private ColorPreferenceCompat colorPreference;
        /**
         * Kept even when onCreate removes it from the screen, so updateAccountSwitches can still
         * set its checked state without a null check.
         */
        private SwitchPreference disableAccountPreference;

        /**
         * True when a single bit of the capabilities mask is set. onCreateOptionsMenu uses the
         * result to decide whether the remove action appears.
         */
        private boolean isRemovableAccount() {
            return (accountValue.capabilities & 0x400000000000L) != 0L;
        }

        /**
         * Tests a different single bit of the same mask. onCreate keeps the disable switch and its
         * listener on screen only when this returns true.
         */
        private boolean canDisableAccount() {
            return (accountValue.capabilities & 0x40000000000L) != 0L;
        }

        private void updateAccountSwitches() {
            // The disable switch shows the opposite of disabled, so a checked switch means the
            // account is active, and show-separate is greyed out while the account is disabled.
            // Show-separate defaults to true when the per-account file holds no value.
            boolean disabled;
            // Status 32 marks a disabled account
            if (accountValue.status == 32) {
                disabled = true;
            } else {
                disabled = false;
            }
            showSeparatePreference.setChecked(accountPreferences.getBoolean(getString(R.string.pref_key_acc_show_separate), true));
            disableAccountPreference.setChecked(!disabled);
            showSeparatePreference.setEnabled(!disabled);
        }

        private void updateAccountStatus(final boolean enabled, final Context context) {
            // Swaps the current status with the one saved under the previous-status key, so
            // disable then enable restores the original. For example, with status 5, disabling
            // saves 5 and writes 32; enabling later reads 5, saves 32 and writes 5. When nothing
            // was saved, enabling falls back to 2.
            String previousStatusKey = getString(R.string.pref_key_acc_prev_account_status);
            int status = accountPreferences.getInt(previousStatusKey, 2);
            SharedPreferences.Editor editor = accountPreferences.edit();
            editor.putInt(previousStatusKey, accountValue.status);
            // commit writes synchronously, so the saved previous status is on disk before the
            // provider row is changed.
            editor.commit();
            if (!enabled) {
                status = 32;
            }
            // The in-memory account is updated as well, so updateAccountSwitches and the next call
            // here see the new status without a reload.
            accountValue.status = status;
            Uri uri = ContentUris.withAppendedId(AccountContract.Account.CONTENT_URI, accountId);
            ContentValues values = new ContentValues(1);
            values.put("status", Integer.valueOf(status));
            // Only the status column of this one account row is written, addressed by id in the
            // URI with no selection clause.
            context.getContentResolver().update(uri, values, null, null);
        }

        private void bindColorPreference() {
            FragmentActivity activity = getActivity();
            // Looks up the colour preference, stores it in the field, and adds the account id and
            // theme flag to the intent the preference already holds. That intent must therefore be
            // defined for the colour preference.
            Intent intent = (colorPreference = (ColorPreferenceCompat) findPreference(getString(R.string.pref_key_acc_color))).getIntent();
            intent.putExtra("account_id", accountId);
            // dark_theme_settings is false when there is no activity; otherwise it is true unless
            // the light flavour is active.
            intent.putExtra("dark_theme_settings", activity != null && !ThemeManager.getInstance(activity).isLightFlavourActive(activity));
            colorPreference.setIntent(intent);
            colorPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {
                    // Launches the colour screen in the profile named by the ACCOUNT_PROFILE_ID
                    // argument, using the intent prepared above. When the fragment is detached,
                    // the listener starts nothing and returns false.
                    if (isAdded()) {
                        ProfileValue profile = ProfileValue.of(getArguments().getLong("ACCOUNT_PROFILE_ID"));
                        ProfileManager.startActivity(getActivity(), profile, preference.getIntent());
                        return true;
                    }
                    return false;
                }
            });
        }

        private void refreshAccountColor() {
            // Reads the colour from the activity's account cache; a missing record leaves the
            // swatch as it was. Runs on start and on account, perspective or cache changes.
            if (isAdded()) {
                AccountRecord record = ((HubSettingsActivity) getActivity()).getAccount(accountId);
                if (record != null) {
                    colorPreference.setColor(record.getColor());
                }
            }
        }

        /**
         * Only hub and custom perspectives are changed. The id is added only if the perspective
         * lists it as available and does not already hold it. It is removed on disable. Work
         * happens on a copy, and savePerspective is called only when the size changed, so
         * repeated calls are no-ops.
         */
        private void updatePerspectiveAccounts(final boolean enabled) {
            PerspectiveManager manager = ((HubSettingsActivity) getActivity()).getPerspective();
            for (Perspective perspective : manager.getPerspectives(new AbstractPredicate<AbstractPerspective>() {
                @Override
                public boolean test(final AbstractPerspective candidate) {
                    // The hub perspective is the FolderPerspective that is not a sender one.
                    return (candidate instanceof FolderPerspective
                            && !(candidate instanceof app.hubitem.FolderPerspective))
                            || candidate instanceof CustomPerspective;
                }
            })) {
                // Works on a copy so the perspective's own list is never changed in place; only
                // the copy is saved.
                List<Long> accountIds = new ArrayList<>(perspective.getAccountIds());
                int size = accountIds.size();
                if (enabled) {
                    // On enable, the id is re-added only when the perspective's accountIds() still
                    // includes it and the active list from getAccountIds() lacks it. On disable,
                    // the id is removed, and the remove call does nothing when the id is absent.
                    if (((AbstractPerspective) perspective).accountIds().contains(accountId) && !accountIds.contains(accountId)) {
                        accountIds.add(Long.valueOf(accountId));
                    }
                } else {
                    accountIds.remove(Long.valueOf(accountId));
                }
                // Example: a custom view holding [3, 7] with account 7 disabled becomes [3]; sizes
                // 2 and 1 differ, so a memento is saved. A view without 7 keeps its size and is
                // left untouched.
                if (size != accountIds.size()) {
                    // Rebuilds the memento from the old one, so the name, filters, search term,
                    // senders, selected account ids and category filters carry over and only the
                    // account list changes.
                    PerspectiveMemento old = ((AbstractPerspective) perspective).getMemento();
                    PerspectiveMemento memento = new PerspectiveMemento(perspective.getName(), accountIds,
                            perspective.getFilters(), old.searchTerm(), old.senders(), old.selectedAccountIds());
                    memento.setCategoryFilters(old.getCategoryFilters());
                    manager.savePerspective(perspective.getId(), memento);
                }
            }
        }

        private void leaveDisabledAccountSelection(final boolean enabled) {
            // Only disabling has any effect here. If the selected perspective is the account view
            // for this same account, the controller switches to the default perspective, so the UI
            // does not stay on a disabled account.
            if (!enabled) {
                PerspectiveManager manager = ((HubSettingsActivity) getActivity()).getPerspective();
                SelectionState state = PerspectiveManager.getSelection();
                long selectedId = state.getSelectedPerspectiveId();
                // -1 means no perspective is selected, so there is nothing to switch away from.
                if (-1L != selectedId) {
                    Perspective perspective = manager.findPerspective(selectedId);
                    if (perspective instanceof AccountPerspective) {
                        long perspectiveAccountId = ((AccountPerspective) perspective).getAccountId();
                        if (perspectiveAccountId == accountId) {
                            Logger.info(TAG, "Disabling selected account %s, switching to HubPerspective", accountId);
                            PerspectiveManager.getController().switchToDefaultPerspective();
                        }
                    }
                }
            }
        }

        @Override
        public void onStart() {
            super.onStart();
            // Refreshes the colour before registering, since it may have changed in the colour
            // screen while this fragment was stopped.
            refreshAccountColor();
            // Registers under filter id 103 only while attached; onStop removes the same
            // registration under the same check.
            if (isAdded()) {
                ((HubSettingsActivity) getActivity()).getPerspective().setFilterItem(103, this);
            }
        }

        @Override
        public void onStop() {
            super.onStop();
            if (isAdded()) {
                ((HubSettingsActivity) getActivity()).getPerspective().removeFilterItem(103, this);
            }
        }

        @Override
        public void onChange(final HubEventType type, final Pair2<?, ?> changed) {
            // Each handled event only re-reads the account colour; the switches are not refreshed
            // from here.
            switch (type) {
                case ACCOUNT_UPDATE:
                case PERSPECTIVE_UPDATE:
                case CACHE_DIRTY:
                    refreshAccountColor();
                    break;
                default:
                    break;
            }
        }

        @Override
        public boolean onPreferenceChange(final Preference preference, final Object newValue) {
            // Handles the show-separate and disable switches. The method returns true in every
            // case, so each switch keeps its new value.
            final String key = preference.getKey();
            Context applicationContext = getActivity().getApplicationContext();
            if (getString(R.string.pref_key_acc_show_separate).equals(key)) {
                // The value is also written to the per-account file, which is where
                // updateAccountSwitches reads it from.
                SharedPreferences.Editor editor = accountPreferences.edit();
                Boolean showSeparate = (Boolean) newValue;
                editor.putBoolean(key, showSeparate);
                // Turning show-separate off while this account's notification channel is disabled
                // also turns the account's notifications off through PimNotifications.
                if (!showSeparate && !NotificationChannelHelper.isChannelEnabled(applicationContext,
                        NotificationChannelHelper.getAccountChannelId(applicationContext, accountId))) {
                    PimNotifications.setAccountNotificationsEnabled(getActivity().getApplicationContext(), accountId, false);
                }
                editor.commit();
            } else if (getString(R.string.pref_key_acc_disable_account).equals(key)) {
                // True means the account is being enabled, matching the inverted switch state in
                // updateAccountSwitches.
                Boolean enabled = (Boolean) newValue;
                updateAccountStatus(enabled, applicationContext);
                // Show-in-hub and show-separate both follow the enabled state, so re-enabling
                // turns both on rather than restoring their earlier values.
                SharedPreferences.Editor editor = accountPreferences.edit();
                editor.putBoolean(getString(R.string.pref_key_acc_show_in_hub), enabled);
                editor.putBoolean(getString(R.string.pref_key_acc_show_separate), enabled);
                editor.commit();
                showSeparatePreference.setEnabled(enabled);
                showSeparatePreference.setChecked(enabled);
                // Saved perspectives are rewritten and the selection moved only after the status
                // and preferences have been committed.
                updatePerspectiveAccounts(enabled);
                leaveDisabledAccountSelection(enabled);
                // Accounts of this one type also get a broadcast carrying the id and the new
                // enabled state.
                if (accountValue.type.equals("vnd.android.cursor.dir/vnd.blackberry.callGroup")) {
                    Intent intent = new Intent("com.garrobex.hub.ACCOUNT_MANUALLY_ENABLE");
                    intent.putExtra("account_id", accountId);
                    intent.putExtra("enabled", enabled);
                    getActivity().sendBroadcast(intent);
                }
            }
            return true;
        }

        @Override
        public void notifyChanges(final ChangeList change) {
            // The same folding as in BaseHubSettingsFragment, repeated because this fragment is
            // not derived from it.
            if (change.hasChange(
                    HubEventType.FOLDER_REMOVE,
                    HubEventType.FOLDER_UPDATE,
                    HubEventType.PERSPECTIVE_REMOVE,
                    HubEventType.PERSPECTIVE_SWITCH_DEFAULT)) {
                onChange(HubEventType.CACHE_DIRTY, null);
            }
        }

        @Override
        public void onAttach(final Activity activity) {
            super.onAttach(activity);
            // A wrong host only logs an error and the fragment still attaches; the other methods
            // of this class still cast the activity to HubSettingsActivity.
            if (!(activity instanceof HubSettingsActivity)) {
                Logger.error(TAG, "HubSettingsActivity not found");
            }
        }

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Order matters. The id and account must be loaded before the capability checks, and
            // the XML must be inflated before any findPreference call.
            accountId = getArguments().getLong("account_id");
            accountValue = AccountValue.findById(getActivity().getApplicationContext(), accountId);
            accountPreferences = getActivity().getSharedPreferences(String.valueOf(accountId), Context.MODE_PRIVATE);
            addPreferencesFromResource(R.xml.pref_account_settings);
            showSeparatePreference = findPreference(getString(R.string.pref_key_acc_show_separate));
            disableAccountPreference = findPreference(getString(R.string.pref_key_acc_disable_account));
            // Without the capability, the disable switch is taken off the screen and gets no
            // listener, so its branch in onPreferenceChange cannot run.
            if (canDisableAccount()) {
                disableAccountPreference.setOnPreferenceChangeListener(this);
            } else {
                getPreferenceScreen().removePreference(disableAccountPreference);
            }
            bindColorPreference();
            updateAccountSwitches();
            showSeparatePreference.setOnPreferenceChangeListener(this);
            // Lets onCreateOptionsMenu run, where the remove action may be added.
            setHasOptionsMenu(true);
        }

        @Override
        public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
            // Accounts without the removable bit get no menu item from this fragment.
            if (isRemovableAccount()) {
                MenuItem removeButton = menu.add(R.string.pref_acc_remove_3rdparty_account_title);
                removeButton.setIcon(R.drawable.action_ic_delete_24dp);
                removeButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                removeButton.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(final MenuItem item) {
                        // The dialog gets the account value and copies the fields it needs into
                        // its arguments.
                        new RemoveThirdPartyAppDialog(accountValue).show(getFragmentManager(), "remove3rdPartyApp");
                        return true;
                    }
                });
            }
        }

        @Override
        public void onCreatePreferences(final Bundle savedInstanceState, final String rootKey) {
            // Preferences are loaded in onCreate
        }
    }

    /**
     * Provides the {@link PreferenceFragmentCompat} for the {@link HubSettingsFragment} Notification
     * preferences.
     */
    public static final class NotificationSettingsFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.pref_notification);
        }

        @Override
        public void onCreatePreferences(final Bundle savedInstanceState, final String rootKey) {
            // Preferences are loaded in onCreate
        }
    }

    /**
     * Provides the Manage Views preferences of the {@link HubSettingsFragment}.
     */
    public static final class ManageViewsFragment extends BaseHubSettingsFragment {
        /**
         * Found on the first refresh and then cached. It stays null if the XML has no such
         * category, and refreshes then do nothing.
         */
        private PreferenceCategory categoryPreference;

        @Override
        public void onChange(final HubEventType type, final Pair2<?, ?> changed) {
            // Initialization, perspective add, remove or update, and the folded CACHE_DIRTY all
            // trigger a full rebuild of the view list; other types only log.
            switch (type) {
                case INITIALIZATION_FINISH:
                case PERSPECTIVE_ADD:
                case PERSPECTIVE_REMOVE:
                case PERSPECTIVE_UPDATE:
                case CACHE_DIRTY:
                    refreshViews();
                    break;
                default:
                    Logger.debug("HubSettingsScreen", "Unhandled change type %s", type);
                    break;
            }
        }

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.pref_manage_views);
            setHasOptionsMenu(true);
        }

        @Override
        public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {

            MenuItem addButton = menu.add(R.string.title_add_view);

            addButton.setIcon(R.drawable.action_ic_add_24dp);
            addButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            addButton.setOnMenuItemClickListener(
                    new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(final MenuItem menuItem) {
                            // Opens CustomViewSettingsActivity through an explicit ACTION_INSERT
                            // intent.
                            Intent intent = new Intent(Intent.ACTION_INSERT);

                            Activity activity = getActivity();

                            intent.setClass(activity, CustomViewSettingsActivity.class);
                            activity.startActivity(intent);

                            return true;
                        }
                    });

            super.onCreateOptionsMenu(menu, inflater);
        }

        @Override
        public void onStart() {
            super.onStart();

            // super.onStart assigns hubActivity and registers the listener first, and refreshViews
            // depends on both.
            refreshViews();
        }

        private void refreshViews() {
            if (categoryPreference == null) {
                PreferenceScreen screencategoryPreference = getPreferenceScreen();
                categoryPreference = (PreferenceCategory) screencategoryPreference.findPreference(getString(R.string.pref_key_views_category));
            }

            if (categoryPreference != null) {
                // Clearing before re-adding keeps repeated refreshes from piling up duplicate
                // entries.
                categoryPreference.removeAll();
                PerspectivePreference.addPerspectivePreferences(hubActivity, hubActivity.getPerspective(), categoryPreference);
            }
        }
    }

    /**
     * Provides the Accounts preferences of the {@link HubSettingsFragment}.
     */
    public static final class AccountsSettingsFragment extends BaseHubSettingsFragment {

        /**
         * The screen created in onCreate, cached on the first refresh. It holds only the generated
         * account entries.
         */
        private PreferenceScreen screenPreference;

        @Override
        public void onChange(final HubEventType type, final Pair2<?, ?> changed) {
            // Account add, update, remove and initialization rebuild the list. Everything else,
            // including the CACHE_DIRTY that notifyChanges forwards, only produces a debug log.
            switch (type) {
                case ACCOUNT_ADD:
                case ACCOUNT_UPDATE:
                case ACCOUNT_REMOVE:
                    refreshAccounts();
                    break;
                case INITIALIZATION_FINISH:
                    refreshAccounts();
                    break;
                default:
                    Logger.debug("HubSettingsScreen", "Unhandled change type %s", type);
                    break;
            }
        }

        public void refreshAccounts() {
            if (screenPreference == null) {
                screenPreference = getPreferenceScreen();
            }

            if (screenPreference != null) {
                // Rebuilds from scratch from the activity's current account list, so removed
                // accounts disappear and the entries follow that list's order.
                screenPreference.removeAll();
                AccountPreference.addPreferences(hubActivity, hubActivity.getAccounts(), screenPreference);
            }
        }

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // No XML is used: an empty screen is created here and filled by refreshAccounts on
            // start.
            setPreferenceScreen(getPreferenceManager().createPreferenceScreen(getActivity()));
            setHasOptionsMenu(true);
        }

        @Override
        public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
            MenuItem rearrangeItem = menu.add(R.string.accounts_rearrange_title);
            rearrangeItem.setIcon(R.drawable.action_ic_swap_vert_24dp);
            rearrangeItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            rearrangeItem
                    .setOnMenuItemClickListener(
                            new MenuItem.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(final MenuItem item) {
                                    // Opens the rearrange screen; the list is rebuilt in onStart
                                    // when this fragment starts again.
                                    Intent intent = new Intent();
                                    intent.setClass(getActivity(), AccountsRearrangeListActivity.class);
                                    startActivity(intent);

                                    return true;
                                }
                            });

            /* add the add_account menu item functionality */
            MenuItem addAccountMenu = menu.add(R.string.add_account);
            addAccountMenu.setIcon(R.drawable.action_ic_add_24dp);
            addAccountMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            addAccountMenu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(final MenuItem item) {
                    QuickFileUtils.startAddAccountDisambiguator(getActivity());
                    return true;
                }
            });
            super.onCreateOptionsMenu(menu, inflater);
        }


        @Override
        public void onStart() {
            super.onStart();

            refreshAccounts();
        }
    }

    /**
     * Provides the {@link PreferenceFragmentCompat} for the {@link HubSettingsFragment} Display
     * and Actions preferences.
     */
    public static final class DisplayAndActionsFragment extends PreferenceFragmentCompat
            implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {

        /**
         * Static, so all instances share the key and the preference. pinchPreference is set in
         * onCreate and cleared in onDestroyView, which is why onResume checks it for null.
         */
        private static String pinchKey;
        private static ListPreference pinchPreference;

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // pinchKey must be set before restorePinchSetting and onPreferenceChange read it.
            pinchKey = getString(R.string.pref_key_hub_pinch);

            addPreferencesFromResource(R.xml.pref_display_and_actions);

            // The theme preference is backed by a MultiPreferenceStore made from the default
            // shared preferences plus a content-resolver PreferenceStore for "preferences.hub" and
            // "intro_activity_pref", instead of the fragment's default store. This step is skipped
            // if the XML has no theme preference.
            Context context = getPreferenceScreen().getContext();
            Preference themeSetting = findPreference(context.getResources().getString(R.string.commonui_preferences_theme_key));
            if (themeSetting != null) {
                themeSetting.setPreferenceDataStore(
                        new MultiPreferenceStore.Builder(
                                PreferenceManager.getDefaultSharedPreferences(context))
                                .addPreferences(
                                        new PreferenceStore(
                                                context.getContentResolver(),
                                                "preferences.hub",
                                                "intro_activity_pref", true)).build());
            }

            // Fills the shared static field; its summary shows the saved default snooze, and a
            // click opens RemoveDefaultSnoozeDialog.
            defaultSnoozePreference = findPreference(getString(R.string.remove_default_snooze_key));
            showDefaultSnoozeSummary();
            defaultSnoozePreference.setOnPreferenceClickListener(this);

            (pinchPreference = (ListPreference) findPreference(pinchKey)).setPersistent(false);
            // The pinch list is not persistent, so the framework never writes it. Its stored value
            // sits under pinchKey as an item of pref_pinch_list_values, and restorePinchSetting
            // maps it back to a display entry.
            restorePinchSetting();
            pinchPreference.setOnPreferenceChangeListener(this);

            // The conversation mode switch gets a click listener and also drives the visibility of
            // the file-sent and conversation-order preferences.
            final SwitchPreference conversationMode = findPreference(this.getString(R.string.pref_key_conv_mode));
            conversationMode.setOnPreferenceClickListener(this);

            bindFileSentPreference(conversationMode);

            // Changing the list view display recreates the running HubActivity from
            // onPreferenceChange.
            ListPreference listViewDisplayPreference = findPreference(getString(R.string.pref_key_list_view_display));
            listViewDisplayPreference.setOnPreferenceChangeListener(this);

            // Null means use the delete-on preference's current value.
            updateDeleteOnPreference(null);
        }

        @Override
        public void onResume() {
            // Re-reads the pinch value each time the screen resumes. This is skipped once
            // onDestroyView has cleared the field.
            if (pinchPreference != null) {
                restorePinchSetting();
            }

            super.onResume();
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // Listeners are detached and the static references dropped, so the static fields do
            // not keep preferences of a destroyed view alive.
            if (defaultSnoozePreference != null) {
                defaultSnoozePreference.setOnPreferenceClickListener(null);
            }
            if (pinchPreference != null) {
                pinchPreference.setOnPreferenceChangeListener(null);
            }

            defaultSnoozePreference = null;
            pinchPreference = null;
        }

        @Override
        public boolean onPreferenceChange(final Preference preference, final Object newValue) {
            // Returning false for the pinch list stops the framework from applying the value;
            // savePinchSetting stores the mapped value and sets the summary and selection itself.
            if (pinchKey.equals(preference.getKey())) {
                String summary = (String) newValue;
                // The pinch setting is saved manually, so the change is not persisted here
                savePinchSetting(summary);
                return false;
            } else if (getString(R.string.pref_key_list_view_display).equals(preference.getKey())) {
                // getInstance may return null when no hub activity is running, and then there is
                // nothing to recreate.
                Activity activity = HubActivity.getInstance();
                if (activity != null) {
                    activity.recreate();
                }
            }

            // When this listener runs, the preference still holds its old value, so the new one is
            // passed in explicitly.
            if (getString(R.string.pref_key_delete_on).equals(preference.getKey())) {
                updateDeleteOnPreference((String) newValue);
            }

            return true;

        }

        @Override
        public boolean onPreferenceClick(final Preference preference) {
            final String key = preference.getKey();

            //clear whitelist dialog
            if (getString(R.string.pref_key_clear_whitelist).equals(key)) {
                final DialogFragment dialog = new ClearWhitelistDialog();
                dialog.show(getFragmentManager(), "whitelist");
            }

            //remove default snooze dialog.
            if (getString(R.string.remove_default_snooze_key).equals(key)) {
                final DialogFragment dialog = new RemoveDefaultSnoozeDialog();
                dialog.show(getFragmentManager(), "removedefaultsnooze");
            }

            // Stores the file-sent switch in SentEmailsPrefs; the preference's own storage is not
            // what bindFileSentPreference reads back.
            if (getString(R.string.hub_pref_key_file_sent).equals(key)) {
                applyFileSentSetting(preference);
            }

            // The switch has already toggled when the click listener runs, so the dependents
            // follow its new checked state.
            if (getString(R.string.pref_key_conv_mode).equals(key)) {
                updateConversationModeDependents(preference);
            }

            return true;
        }

        @Override
        public void onCreatePreferences(final Bundle savedInstanceState, final String rootKey) {
            // Preferences are loaded in onCreate
        }

        /**
         * Update the pinch list summary and save the pinch list item value.
         *
         * @param summary the selected pinch list entry
         */
        private void savePinchSetting(final String summary) {

            // Maps the chosen entry to its stored value by position in two parallel arrays. For
            // example, if summary is the third entry of pinch_list, index 2 is used and the third
            // item of pref_pinch_list_values is saved. summary must be a pinch_list entry, since
            // get with index -1 throws IndexOutOfBoundsException.
            int pinchNameIndex = Arrays.asList(getResources().
                    getStringArray(R.array.pinch_list)).indexOf(summary);
            String pinchNameValue = Arrays.asList(getResources().
                    getStringArray(R.array.pref_pinch_list_values)).get(pinchNameIndex);
            // commit writes synchronously, so a restore that follows at once reads the new value.
            SharedPreferences.Editor editor = pinchPreference.getSharedPreferences().edit();
            editor.putString(pinchKey, pinchNameValue);

            editor.commit();
            // setValue receives the entry text, and the restore path selects the same position
            // with setValueIndex.
            pinchPreference.setSummary(summary);
            pinchPreference.setValue(summary);
        }

        /**
         * Shows the default snooze reminder title in the preference summary.
         */
        private void showDefaultSnoozeSummary() {
            // The saved default snooze is a URI string in hub_activity_pref; only its
            // reminderEventName query parameter is shown in the summary.
            final Context context = getActivity().getApplicationContext();
            final SharedPreferences sharedPref = context
                    .getSharedPreferences("hub_activity_pref", Context.MODE_PRIVATE);

            final String snoozeReminderTitle = sharedPref.getString("default_snooze", "");

            // When nothing is saved, the summary is left as the XML set it.
            if (!TextUtils.isEmpty(snoozeReminderTitle)) {
                Uri uri = Uri.parse(snoozeReminderTitle);
                final String reminderTitle = uri.getQueryParameter("reminderEventName");
                final SpannableString ss = new SpannableString(getString(R.string.sn_default_snooze, reminderTitle));
                // The colour span covers the whole formatted string, from 0 to its length.
                ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.snoozed_info_text)), 0, ss.toString().length(),
                    0);
                defaultSnoozePreference.setSummary(ss);
            }
        }

        /**
         * Restores the pinch setting summary and selection from the shared preferences.
         */
        private void restorePinchSetting() {
            Context context = getActivity().getApplicationContext();
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            // Reverse of savePinchSetting: finds the stored value's index in
            // pref_pinch_list_values and shows the pinch_list entry at the same index. If nothing
            // is stored or the value is not in the list, the index is -1; the summary then falls
            // back to the unread_filter string, and that string is written under pinchKey.
            String pinchListValue = sharedPref.getString(pinchKey, "");
            int pinchNameValueIndex = Arrays.asList(getResources().
                    getStringArray(R.array.pref_pinch_list_values)).indexOf(pinchListValue);
            if (pinchNameValueIndex < 0) {
                pinchPreference.setSummary(R.string.unread_filter);
                SharedPreferences.Editor editor = pinchPreference.getSharedPreferences().edit();
                editor.putString(pinchKey, getString(R.string.unread_filter));
                editor.commit();
                return;
            }
            String pinchName = Arrays.asList(getResources().
                    getStringArray(R.array.pinch_list)).get(pinchNameValueIndex);
            pinchPreference.setSummary(pinchName);
            pinchPreference.setValueIndex(pinchNameValueIndex);
        }

        private void updateDeleteOnPreference(final String incomingValueFromPreferenceChange) {
            final InfoListPreference deleteOnPreference = findPreference(getString(R.string.pref_key_delete_on));
            deleteOnPreference.setOnPreferenceChangeListener(this);
            // onCreate passes null to use the current value; onPreferenceChange passes the new
            // value because the preference has not taken it yet.
            final String valueToCheck = incomingValueFromPreferenceChange == null ? deleteOnPreference.getValue() : incomingValueFromPreferenceChange;
            final boolean hasDelegateAccount = AccountUtilities.hasDelegateAccount(getActivity());
            // The info icon shows only when a delegate account exists and the value equals the
            // hub-and-server key string. Otherwise it is hidden, so choosing another value removes
            // it.
            if (hasDelegateAccount && getString(R.string.pref_key_delete_on_hub_and_server).equals(valueToCheck)) {
                deleteOnPreference.setInfoIconVisible(true);
                deleteOnPreference.setInfoClickListener(new InfoListPreference.InfoClickListener() {
                    @Override
                    public void onInfoClick(final View infoSelected) {
                        // The explanation dialog has a message only, no buttons, and is dismissed
                        // by cancelling.
                        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(R.string.delete_email_from_hub_and_server_delegate_explanation).setCancelable(true).show();
                    }
                });
            } else {
                deleteOnPreference.setInfoIconVisible(false);
            }
        }

        /**
         * The checked state comes from SentEmailsPrefs, not from the preference's own store. The
         * argument passed on is, from onCreate, the conversation mode switch.
         */
        private void bindFileSentPreference(final SwitchPreference incomingFileSentPreference) {
            final SwitchPreference fileSentPreference = findPreference(getString(R.string.hub_pref_key_file_sent));
            fileSentPreference.setOnPreferenceClickListener(this);

            final boolean sentFlag = SentEmailsPrefs.getSentEmailsFlag(getActivity()
                .getApplicationContext());
            fileSentPreference.setChecked(sentFlag);

            updateConversationModeDependents(incomingFileSentPreference);
        }

        private void updateConversationModeDependents(final Preference incomingConversationModePreference) {
            final SwitchPreference conversationModePreference = (SwitchPreference) incomingConversationModePreference;
            // Both dependents are shown and enabled only while conversation mode is checked, and
            // hidden and disabled otherwise. The argument must be a SwitchPreference because of
            // the cast.
            final boolean conversationModeChecked = conversationModePreference.isChecked();
            final Preference fileSentPreference = findPreference(getString(R.string.hub_pref_key_file_sent));
            fileSentPreference.setVisible(conversationModeChecked);
            fileSentPreference.setEnabled(conversationModeChecked);

            final Preference conversationOrderPreference = findPreference(getString(R.string.pref_key_conv_order));
            conversationOrderPreference.setVisible(conversationModeChecked);
            conversationOrderPreference.setEnabled(conversationModeChecked);
        }

        /**
         * Method used to update the status of the flag for the file sent setting in Shared Pref.
         *
         * @param preference {@link Preference} The preference being updated.
         */
        private void applyFileSentSetting(Preference preference) {
            // Reads the switch's checked state after the click and writes it to SentEmailsPrefs
            // through the application context.
            final boolean on = ((SwitchPreference) preference).isChecked();
            SentEmailsPrefs.setSentEmailsFlag(getActivity().getApplicationContext(), on);
        }
    }

    /**
     * Provides the {@link PreferenceFragmentCompat} for the {@link HubSettingsFragment} Help
     * preferences.
     */
    public static final class HelpSettingsFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceClickListener {
        @Override
        public boolean onPreferenceClick(final Preference preference) {
            final String key = preference.getKey();
            // Each help key is matched in turn. Getting started, online help and notices return
            // true after launching, and the replay branch clears a flag and shows a toast.
            if (getString(R.string.pref_app_info_help_getting_started_key).equals(key)) {
                startActivity(IntroActivity.createViewIntent(
                        getContext(),
                        IntroductoryActivity.class));
                return true;
            }
            if (getString(R.string.pref_app_info_help_replay_tutorials_key).equals(key)) {
                // Removes learning_overlay_done from hub_activity_pref, using apply, which writes
                // in the background.
                getContext()
                        .getSharedPreferences("hub_activity_pref", Context.MODE_PRIVATE)
                        .edit()
                        .remove("learning_overlay_done")
                        .apply();
                Toast.makeText(
                        getContext(),
                        R.string.settings_replay_learning_overlay_toast,
                        Toast.LENGTH_SHORT)
                        .show();
            } else {
                if (getString(R.string.pref_app_info_help_online_key).equals(key)) {
                    final Intent helpIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.help_uri)));

                    final Context context = getContext();
                    // When no activity can handle the help URI, startActivity throws
                    // ActivityNotFoundException, which is caught and reported with a toast.
                    try {
                        context.startActivity(helpIntent);
                    } catch (final ActivityNotFoundException anfe) {
                        final Toast toast = Toast.makeText(context, context.getString(R.string.toast_no_web_browser), Toast.LENGTH_SHORT);
                        // Toast.getView can be null, so centering is applied only when the toast
                        // has a message TextView.
                        final TextView textView = toast.getView() == null ? null
                                : (TextView) toast.getView().findViewById(android.R.id.message);
                        if (textView != null) {
                            textView.setGravity(Gravity.CENTER);
                        }

                        toast.show();
                    }

                    return true;
                }
                if (getString(R.string.pref_app_info_help_notices_key).equals(key)) {
                    Activity activity = getActivity();
                    activity.startActivity(new Intent(activity, NoticesPreferencesActivity.class));
                    return true;
                }
            }

            return false;
        }

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.pref_help);

            // Each preference is looked up by key and gets this click listener only if the XML
            // defines it.
            Preference currentPreference = findPreference(getString(R.string.pref_app_info_help_online_key));
            if (currentPreference != null) {
                currentPreference.setOnPreferenceClickListener(this);
            }

            currentPreference = findPreference(getString(R.string.pref_app_info_help_notices_key));
            if (currentPreference != null) {
                currentPreference.setOnPreferenceClickListener(this);
            }

            currentPreference = findPreference(getString(R.string.pref_app_info_help_getting_started_key));
            if (currentPreference != null) {
                currentPreference.setOnPreferenceClickListener(this);
            }

            currentPreference = findPreference(getString(R.string.pref_app_info_help_replay_tutorials_key));
            if (currentPreference != null) {
                currentPreference.setOnPreferenceClickListener(this);
            }
        }

        @Override
        public void onCreatePreferences(final Bundle savedInstanceState, final String rootKey) {
            // Preferences are loaded in onCreate
        }
    }

    /**
     * Provides the {@link PreferenceFragmentCompat} for the {@link HubSettingsFragment} Swipe Gestures
     * preferences.
     */
    public static final class SwipeGesturesSettingsFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.pref_swipe_gestures);
        }

        @Override
        public void onCreatePreferences(final Bundle savedInstanceState, final String rootKey) {
            // Preferences are loaded in onCreate
        }
    }

    /**
     * Provides the {@link PreferenceFragmentCompat} for the {@link HubSettingsFragment} Priority Hub
     * preferences.
     */
    public static final class PriorityHubSettingsFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceClickListener {

        /**
         * Static keys. priorityEnabledKey is set in onCreate and clearDataKey in
         * refreshPriorityState on resume, so both are set before a click reaches
         * onPreferenceClick.
         */
        private static String clearDataKey;
        private static String priorityEnabledKey;
        private static String indicatorColorKey;
        /**
         * Holds the enabled state; the switch is initialised from it rather than from its own
         * stored value.
         */
        private EnabledSettingMonitor priorityState;
        private ColorPreferenceCompat indicatorColorPreference;

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.pref_priority_hub);

            Context context = getContext();
            priorityState = new EnabledSettingMonitor(context);

            priorityEnabledKey = getString(R.string.pref_key_priority_enabled);
            Preference currentPreference = findPreference(priorityEnabledKey);
            SwitchPreference enabledPreference = (SwitchPreference) currentPreference;
            enabledPreference.setChecked(priorityState.isEnabled());
            enabledPreference.setOnPreferenceClickListener(this);
        }

        @Override
        public void onResume() {
            super.onResume();
            refreshPriorityState();
        }

        /**
         * Shows the clear-data and indicator colour preferences only while priority is enabled,
         * and hides them otherwise. The colour preference may be absent from the XML, so it is
         * null-checked each time.
         */
        private void refreshPriorityState() {
            clearDataKey = getString(R.string.pref_key_priority_clear_data);
            Preference clearDataPreference = findPreference(clearDataKey);
            indicatorColorKey = getString(R.string.pref_key_priority_indicator_color);
            indicatorColorPreference = findPreference(indicatorColorKey);
            if (priorityState.isEnabled()) {
                clearDataPreference.setVisible(true);
                clearDataPreference.setOnPreferenceClickListener(this);
                if(indicatorColorPreference != null){
                    indicatorColorPreference.setVisible(true);
                    Context context = getContext();
                    applyIndicatorColor(context);
                }
            } else {
                clearDataPreference.setVisible(false);
                if(indicatorColorPreference != null) {
                    indicatorColorPreference.setVisible(false);

                }
            }
        }

        private void applyIndicatorColor(Context context) {
            // Falls back to the theme accent colour when no indicator colour is stored under its
            // key.
            int indicatorColorPref = PreferenceManager.getDefaultSharedPreferences(context)
                    .getInt(indicatorColorKey, DisplayUtils.getAccentColor(context));

            indicatorColorPreference.setColor(indicatorColorPref);
        }

        @Override
        public boolean onPreferenceClick(final Preference preference) {
            final String key = preference.getKey();

            //Clear Priority Hub Data Dialog
            if (clearDataKey.equals(key)) {
                final DialogFragment dialog = new ClearPriorityDataDialog();
                dialog.show(getFragmentManager(), "clearPHData");
            }

            // Copies the toggled switch into priorityState, then re-runs the refresh so the
            // dependent preferences appear or disappear at once.
            if(priorityEnabledKey.equals(key)){
                SwitchPreference priorityEnabledPreference = (SwitchPreference)preference;
                boolean priorityEnabled = priorityEnabledPreference.isChecked();
                priorityState.setEnabled(priorityEnabled);
                refreshPriorityState();
            }

            return true;
        }

        @Override
        public void onCreatePreferences(final Bundle savedInstanceState, final String rootKey) {
            // Preferences are loaded in onCreate
        }
    }

    /**
     * Provides the {@link PreferenceFragmentCompat} for the {@link HubSettingsFragment} Social
     * Notifications Access preferences.
     */
    public static final class SocialNotificationAccessFragment extends PreferenceFragmentCompat implements
            Preference.OnPreferenceChangeListener {
        private String personalNotificationKey;
        private String workNotificationKey;

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            personalNotificationKey = getString(R.string.pref_key_system_notification_access_personal);
            workNotificationKey = getString(R.string.pref_key_system_notification_access_work);
            addPreferencesFromResource(R.xml.pref_social_notification_access_unified);
        }

        @Override
        public void onResume() {
            super.onResume();

            // Runs on every resume, so the switches show the current grant after returning from
            // the system notification-access screen.
            Context context = getActivity();
            ProfileValue[] values = ProfileManager.getAllProfiles(context);
            // Serial of the first managed profile found, or -1 when there is none.
            long workProfileSerial = -1;
            for (ProfileValue profileValue: values) {
                if (ProfileManager.isManagedProfile(context, profileValue)) {
                    workProfileSerial = profileValue.serialNumber;
                    break;
                }
            }

            // Both switches show the live access state, not a stored preference value.
            boolean personalAccessChecked = NotificationUtils.isNotificationListenerEnabled(context);
            boolean workAccessChecked = NotificationUtils.hasNotificationAccess(context, workProfileSerial);

            Preference currentPreference = findPreference(personalNotificationKey);
            SwitchPreference personalAccessPreference = (SwitchPreference) currentPreference;
            personalAccessPreference.setChecked(personalAccessChecked);
            personalAccessPreference.setOnPreferenceChangeListener(this);

            currentPreference = findPreference(workNotificationKey);
            SwitchPreference workAccessPreference = (SwitchPreference) currentPreference;
            workAccessPreference.setChecked(workAccessChecked);
            workAccessPreference.setOnPreferenceChangeListener(this);
        }

        @Override
        public boolean onPreferenceChange(final Preference preference, final Object newValue) {
            // Each switch opens the notification listener settings, the work switch inside the
            // first managed profile if there is one. The method returns false, so the switch
            // itself does not change and is brought up to date on the next onResume.
            final String matchKey = preference.getKey();

            if (TextUtils.equals(matchKey, personalNotificationKey)) {
                Activity activity = getActivity();
                activity.startActivityForResult(HubSettingsFragment.notificationListenerIntent(), 0);
            } else if (TextUtils.equals(matchKey, workNotificationKey)) {
                Context context = getActivity();
                ProfileValue[] values = ProfileManager.getAllProfiles(context);
                ProfileValue workProfile = null;
                for (ProfileValue profileValue: values) {
                    if (ProfileManager.isManagedProfile(context, profileValue)) {
                        workProfile = profileValue;
                        break;
                    }
                }

                // With no managed profile, the work switch does nothing.
                if (workProfile != null) {
                    ProfileManager.startActivityForResult(getActivity(), workProfile, HubSettingsFragment.notificationListenerIntent(), 0, null);
                }

                return false;
            }

            return false;
        }

        @Override
        public void onCreatePreferences(final Bundle savedInstanceState, final String rootKey) {
            // Preferences are loaded in onCreate
        }
    }

    /**
     * Provides the {@link PreferenceFragmentCompat} for the {@link HubSettingsFragment} External Content
     * preferences.
     */
    public static final class ExternalImagesSettingsFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceClickListener {
        @Override
        public boolean onPreferenceClick(final Preference preference) {
            final String key = preference.getKey();

            //clear whitelist dialog
            if (getString(R.string.pref_key_clear_whitelist).equals(key)) {
                // Only opens the confirmation; the clearing itself happens in
                // ClearWhitelistDialog's OK handler.
                final DialogFragment dialog = new ClearWhitelistDialog();
                dialog.show(getFragmentManager(), "whitelist");
            }

            return true;
        }

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.pref_email_external_images);

            findPreference(getString(R.string.pref_key_clear_whitelist)).setOnPreferenceClickListener(this);
        }

        @Override
        public void onCreatePreferences(final Bundle savedInstanceState, final String rootKey) {
            // Preferences are loaded in onCreate
        }
    }

    /**
     * Provides the {@link PreferenceFragmentCompat} for the {@link HubSettingsFragment} Default
     * Account preferences.
     */
    public static final class DefaultAccountSettingsFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener {
        private String defaultAccountKey;
        private String workAccountKey;

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            defaultAccountKey = getString(R.string.pref_key_default_account);
            workAccountKey = getString(R.string.pref_key_work_account);
            addPreferencesFromResource(R.xml.pref_default_account_disambiguator);
            bindDefaultAccountPreferences();
        }

        private void bindDefaultAccountPreferences() {
            ListPreference defaultAccountPreference = findPreference(defaultAccountKey);
            ListPreference workAccountPreference = findPreference(workAccountKey);

            // Each list is filled by UnifiedAccountsHelper.populatePreference, with true for the
            // default list and false for the work list.
            UnifiedAccountsHelper.populatePreference(getActivity(), defaultAccountPreference, true);
            defaultAccountPreference.setOnPreferenceChangeListener(this);

            UnifiedAccountsHelper.populatePreference(getActivity(), workAccountPreference, false);
            workAccountPreference.setOnPreferenceChangeListener(this);
        }

        @Override
        public boolean onPreferenceChange(final Preference preference, final Object newValue) {
            if (defaultAccountKey.equals(preference.getKey()) || workAccountKey.equals(preference.getKey())) {

                final ListPreference currentListPreference = (ListPreference) preference;

                // Acts only when the value differs: the new value is set, the summary shows its
                // entry, and only the work account list sends a setting update. Picking the
                // current value again changes nothing.
                if (!currentListPreference.getValue().equals(newValue.toString())) {
                    currentListPreference.setValue(newValue.toString());
                    // getEntry is read after setValue, so the summary shows the entry for the new
                    // value.
                    currentListPreference.setSummary(currentListPreference.getEntry());

                    if (workAccountKey.equals(preference.getKey())) {
                        UnifiedAccountsHelper.sendSettingUpdate(getActivity(), workAccountKey, newValue);
                    }
                }
            }

            return true;
        }

        @Override
        public void onCreatePreferences(final Bundle savedInstanceState, final String rootKey) {
            // Preferences are loaded in onCreate
        }
    }

    /**
     * Provides the {@link PreferenceFragmentCompat} for the {@link HubSettingsFragment} Legal
     * preferences.
     */
    public static final class LegalSettingsFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.pref_legal);

            // Terms of use open through LinkOpener's default link; the privacy policy opens its
            // URL string through LinkOpener.openInBrowser.
            Preference currentPreference = findPreference(getString(R.string.pref_key_terms_of_use));
            currentPreference.setOnPreferenceClickListener(preference -> {
                LinkOpener.openDefaultLink(preference.getContext());
                return true;
            });

            currentPreference = findPreference(getString(R.string.settings_privacy_policy_key));
            currentPreference.setOnPreferenceClickListener(preference -> {
                final Context context = preference.getContext();
                LinkOpener.openInBrowser(context, context.getString(R.string.settings_privacy_policy_url));
                return true;
            });
        }

        @Override
        public void onCreatePreferences(final Bundle savedInstanceState, final String rootKey) {
            // Preferences are loaded in onCreate
        }
    }

    /**
     * Dialog when the user clicks on the clear whitelist preference.
     */
    public static class ClearWhitelistDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.pref_clear_whitelist_summary)
                    .setTitle(R.string.pref_clear_whitelist_title)
                    .setPositiveButton(R.string.commonui_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int id) {
                            // Sets download_images to 0 on attachment rows in each profile that
                            // getProfiles returns, with no selection, then updates the
                            // conversation state.
                            final ContentValues values = new ContentValues();
                            values.put("download_images", Integer.valueOf(0));
                            ProfileValue[] profiles = ProfileManager.getProfiles(getActivity());
                            for (ProfileValue profile: profiles) {
                                ProfileManager.update(getActivity(), profile.serialNumber, MessageContract.Attachment.CONTENT_URI, values, null, null);
                            }

                            ContentResolver resolver = getActivity().getContentResolver();
                            // Runs after the per-profile updates and goes through this activity's
                            // own content resolver.
                            updateConversationState(resolver);
                        }
                    })
                    .setNegativeButton(R.string.commonui_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int id) {
                            // User cancelled the dialog
                            dialog.cancel();
                        }
                    });
            return builder.create();
        }
    }

    /**
     * Dialog when the user clicks on the remove default snooze preference:
     */
    public static class RemoveDefaultSnoozeDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.pref_removeDefault_summary)
                    .setTitle(R.string.pref_removeDefault_title)
                    .setPositiveButton(R.string.commonui_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int id) {
                            final Context context = getActivity().getApplicationContext();
                            final SharedPreferences sharedPref = context
                                    .getSharedPreferences("hub_activity_pref", Context.MODE_PRIVATE);
                            // Removes the saved snooze only if one is present, then blanks the
                            // shared summary if the Display and Actions view still exists.
                            // Otherwise a toast reports that there is no default.
                            if (sharedPref.contains("default_snooze")) {
                                sharedPref.edit().remove("default_snooze").apply();
                                Toast.makeText(getActivity(), R.string.pref_removeDefault_toast, Toast.LENGTH_LONG).show();
                                if (defaultSnoozePreference != null) {
                                    defaultSnoozePreference.setSummary("");
                                }
                            } else {
                                Toast.makeText(getActivity(), R.string.pref_NoDefault_toast, Toast.LENGTH_LONG).show();
                            }
                        }
                    })
                    .setNegativeButton(R.string.commonui_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int id) {
                            // User cancelled the dialog
                            dialog.cancel();
                        }
                    });
            return builder.create();
        }
    }

    /**
     * Dialog when the user clicks on the Clear Priority Hub data preference:
     */
    public static class ClearPriorityDataDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.priority_clear_data_dialog_message)
                    .setTitle(R.string.priority_clear_data_title)
                    .setPositiveButton(R.string.commonui_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int id) {
                            clearPriorityData();
                        }
                    })
                    .setNegativeButton(R.string.commonui_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int id) {
                            // User cancelled the dialog
                            dialog.cancel();
                        }
                    });
            return builder.create();
        }

        private void clearPriorityData() {
            // An explicit component broadcast; because a permission is passed, only receivers
            // holding the internal permission get it.
            final Intent intent = new Intent("com.garrobex.action.ACTION_PIM_PRIORITY_ACTION_RESET");
            intent.setComponent(new ComponentName("com.garrobex.infrastructure", "com.garrobex.priority.provider.PriorityReceiver"));
            Context context = getActivity();
            // getActivity is null once the dialog is detached, and then nothing is sent.
            if (context != null) {
                // With cross-profile enabled, the same intent goes to every profile; otherwise it
                // goes only to the current user.
                if (ProfileManager.isCrossProfileEnabled(context)) {
                    ProfileValue[] allProfiles = ProfileManager.getAllProfiles(context);
                    for (ProfileValue profileValue: allProfiles) {
                        ProfileManager.sendBroadcastWithPermission(context, profileValue, intent, "com.garrobex.pim.permission.INTERNAL");
                    }
                } else {
                    context.sendBroadcast(intent, "com.garrobex.pim.permission.INTERNAL");
                }
            }
        }
    }

    /**
     * Clears a state flag on all conversations so that the conversation list is updated.
     *
     * @param cr {@link ContentResolver} Used to place update of conversation state.
     */
    private static void updateConversationState(final ContentResolver cr) {
        // AsyncQueryHandler runs the update on a worker thread. No completion callback is
        // overridden, so the result is not used.
        final AsyncQueryHandler qh = new AsyncQueryHandler(cr) {
        };

        // updateConversation=true is added to the conversation URI as a query parameter.
        final Uri updateUri = MessageContract.Conversation.CONTENT_URI.buildUpon()
                .appendQueryParameter("updateConversation", "true")
                .build();
        final ContentValues values = new ContentValues();

        // The value is the text of a bitwise-AND expression on the state column with a fixed mask,
        // not a plain number, and the update has no selection.
        values.put("state", "state & " + Long.toString(-1073741825L));
        qh.startUpdate(0, null, updateUri, values, null, null);
    }

    /**
     * Dialog when the user clicks the remove third party app preference
     */
    public static class RemoveThirdPartyAppDialog extends DialogFragment {
        private String packageName;
        private long accountId;
        private ProfileValue profileValue;

        /**
         * The no-argument constructor lets the fragment manager recreate the dialog; its values
         * then come from the saved arguments.
         */
        public RemoveThirdPartyAppDialog() {
        }

        /**
         * The package name sent with the removal request is the account type. The values are kept
         * in the arguments, so a dialog the fragment manager recreates still has them.
         */
        public RemoveThirdPartyAppDialog(final AccountValue accountValue) {
            final Bundle args = new Bundle();
            args.putString("package_name", accountValue.type);
            args.putLong("account_id", accountValue.id);
            args.putParcelable("profile", accountValue.profile);
            setArguments(args);
        }

        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            // Fields are filled from the arguments on every creation, including after recreation.
            packageName = getArguments().getString("package_name");
            accountId = getArguments().getLong("account_id");
            profileValue = getArguments().getParcelable("profile");
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.pref_acc_remove_3rdparty_account_dialog_text)
                    .setTitle(R.string.pref_acc_remove_3rdparty_account_title)
                    .setPositiveButton(R.string.commonui_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int id) {
                            final Intent intent = new Intent();
                            // Sends the account type as package name and the account id, in the
                            // account's profile and gated by the internal permission, then
                            // finishes the settings activity.
                            intent.setComponent(AccountRefreshConstants.accountRefreshReceiver);
                            intent.putExtra("EXTRA_PACKAGE_NAME", packageName);
                            intent.putExtra("EXTRA_ACCOUNT_ID", accountId);
                            intent.setAction("com.garrobex.bbsis.ACTION_REMOVE_GENERIC_PACKAGE");
                            ProfileManager.sendBroadcastWithPermission(getActivity(), profileValue, intent, "com.garrobex.pim.permission.INTERNAL");

                            getActivity().finish();
                        }
                    })
                    .setNegativeButton(R.string.commonui_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int id) {
                            // User cancelled the dialog
                            dialog.cancel();
                        }
                    });
            return builder.create();
        }
    }
}
