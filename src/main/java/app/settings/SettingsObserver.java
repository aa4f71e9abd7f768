/*
 * Tracks whether any setting that affects the hub display has changed, using one synchronized flag
 * that callers read with hasChanged and reset with clearChanged. It registers as a content
 * observer on the account URI in every profile. It also registers several preference listeners,
 * each keeping a snapshot of its watched values and raising the flag only when a new value
 * differs. Account updates add listeners on each account's own preferences file, while
 * notification action changes restart the notification service instead of raising the flag.
 * Account list changes run the settings migrator on a background thread, and unregisterAll undoes
 * the registrations.
 */
package app.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.database.ContentObserver;
import android.preference.PreferenceManager;

import app.account.AccountCacheObserver;
import app.account.AccountChangeEvent;
import app.intent2.DisplayUtils;
import app.log.Logger;
import app.log.NotificationHelper;
import provider.AccountContract;

import com.garrobex.hub.R;
import com.garrobex.hub.notifications.NotificationService;
import com.garrobex.hub.perspective.PerspectiveManager;
import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SettingsObserver extends ContentObserver implements AccountCacheObserver {

    /**
     * Sticky flag: markChanged can only set it, and only clearChanged resets it.
     */
    private boolean changed = false;

    private Context context;

    // Preference listeners for various types of elements
    private List<OnSharedPreferenceChangeListener> listeners = new ArrayList<>();

    // Per-account listeners, keyed by the name of the preferences file they are registered on
    private Map<String, BooleanPrefListener> accountListeners = new HashMap<>();

    private SettingsMigrator migrator;
    private PerspectiveManager perspective;

    public SettingsObserver(Context context, PerspectiveManager perspective) {
        super(null);

        this.context = context;
        // Observes the account URI and its descendants, because notifyForDescendants is true, in
        // each profile returned at construction time.
        for (ProfileValue profile : ProfileManager.getAllProfiles(this.context)) {
            ProfileManager.registerContentObserver(this.context, profile.serialNumber, AccountContract.Account.CONTENT_URI, true, this);
        }

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        // Each listener takes its snapshot before registration, so its first callback compares
        // against the values present at construction.
        BooleanPrefListener boolListener = new BooleanPrefListener(readBooleanSettings(pref));
        StringPrefListener stringListener = new StringPrefListener(readStringSettings(pref));
        NotifActionListener notifActionListener = new NotifActionListener(pref);
        ColorPrefListener colorPrefListener = new ColorPrefListener(pref);
        pref.registerOnSharedPreferenceChangeListener(boolListener);
        // The list keeps a strong reference to each listener, because SharedPreferences holds
        // registered listeners only weakly; unregisterAll also walks this list.
        listeners.add(boolListener);
        pref.registerOnSharedPreferenceChangeListener(stringListener);
        listeners.add(stringListener);
        pref.registerOnSharedPreferenceChangeListener(notifActionListener);
        listeners.add(notifActionListener);
        pref.registerOnSharedPreferenceChangeListener(colorPrefListener);
        listeners.add(colorPrefListener);

        this.perspective = perspective;
        // Two migrations make the target version 2: the no-op takes settings from 0 to 1, and
        // IdVersionMigration takes them from 1 to 2.
        this.migrator = new SettingsMigrator(this.context);
        migrator.addMigration(migrator.new NoOpMigration());
        migrator.addMigration(migrator.new IdVersionMigration());
    }

    private Map<String, Boolean> readBooleanSettings(SharedPreferences pref) {
        // Every key defaults to true, the same default the listener uses when re-reading, so a key
        // absent both times never counts as a change.
        Map<String, Boolean> boolValues = new HashMap<>(7);

        String convPref = context.getResources().getString(R.string.pref_key_conv_mode);
        String showPrimaryFirstPref = context.getResources().getString(R.string.commonui_pref_key_show_primary_first);
        String showSentItemsPref = context.getResources().getString(R.string.hub_pref_key_show_sent);
        String disableAccountPref = context.getResources().getString(R.string.pref_key_acc_disable_account);
        String showAccountInHubPref = context.getResources().getString(R.string.pref_key_acc_show_in_hub);
        String showAccountSeparateHubPref = context.getResources().getString(R.string.pref_key_acc_show_separate);

        boolValues.put(showPrimaryFirstPref, pref.getBoolean(showPrimaryFirstPref, true));
        boolValues.put(convPref, pref.getBoolean(convPref, true));
        boolValues.put(showSentItemsPref, pref.getBoolean(showSentItemsPref, true));

        boolValues.put(disableAccountPref, pref.getBoolean(disableAccountPref, true));
        boolValues.put(showAccountInHubPref, pref.getBoolean(showAccountInHubPref, true));
        boolValues.put(showAccountSeparateHubPref, pref.getBoolean(showAccountSeparateHubPref, true));

        return boolValues;
    }

    private Map<String, String> readStringSettings(SharedPreferences pref) {
        // Missing strings default to empty, so the snapshot never holds null and the listener's
        // equals call always has a receiver.
        Map<String, String> stringValues = new HashMap<>(4);

        String listViewPref = context.getResources().getString(R.string.pref_key_list_view_display);
        String leftSwipePref = context.getResources().getString(R.string.pref_key_left_swipe);
        String rightSwipePref = context.getResources().getString(R.string.pref_key_right_swipe);
        String whereToShowFiledPref = context.getResources().getString(R.string.pref_key_where_to_show_filed);

        stringValues.put(leftSwipePref, pref.getString(leftSwipePref, ""));
        stringValues.put(rightSwipePref, pref.getString(rightSwipePref, ""));
        stringValues.put(whereToShowFiledPref, pref.getString(whereToShowFiledPref, ""));
        stringValues.put(listViewPref, pref.getString(listViewPref, ""));
        return stringValues;
    }

    /**
     * OR-ing means a false argument leaves an earlier true in place; e.g. true followed by false
     * still reads as changed.
     */
    private synchronized void markChanged(boolean hasChanged) {
        changed |= hasChanged;
    }

    public void unregisterAll() {

        // Unregister as pref change listener and content observer(we had previously registered)
        try {
            // An IllegalStateException from the profile loop is swallowed, so the preference
            // listeners below are still unregistered.
            for (ProfileValue profile : ProfileManager
                    .getAllProfiles(context)) {
                ProfileManager.unregisterContentObserver(context, profile.serialNumber, this);
            }
        } catch (IllegalStateException e) {
            // ignored
        }

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        for (OnSharedPreferenceChangeListener listener : listeners) {
            pref.unregisterOnSharedPreferenceChangeListener(listener);
        }
        // Each per-account listener was registered on the file named by its key, so it is removed
        // from that same file.
        for (Map.Entry<String, BooleanPrefListener> entry : accountListeners.entrySet()) {
            context.getSharedPreferences(entry.getKey(), Context.MODE_PRIVATE)
                    .unregisterOnSharedPreferenceChangeListener(entry.getValue());
        }
        accountListeners.clear();
        listeners.clear();
    }

    public synchronized void clearChanged() {
        changed = false;
    }

    @Override
    public void onAccountUpdated(AccountChangeEvent event) {
        Map<String, Boolean> booleanMap = new HashMap<>(2);

        // The account id, as a string, names the account's private preferences file; e.g. id 42
        // reads the file "42".
        final SharedPreferences sharedPreferences = context.getSharedPreferences(String.valueOf(event.getAccountId()),
                Context.MODE_PRIVATE);

        String showAccountInHubPref = context.getResources().getString(R.string.pref_key_acc_show_in_hub);
        String showAccountSeparateHubPref = context.getResources().getString(R.string.pref_key_acc_show_separate);
        // Only the two per-account visibility keys are watched here, both defaulting to true as in
        // readBooleanSettings.
        booleanMap.put(showAccountInHubPref, sharedPreferences.getBoolean(showAccountInHubPref, true));
        booleanMap.put(showAccountSeparateHubPref, sharedPreferences.getBoolean(showAccountSeparateHubPref, true));

        BooleanPrefListener accountBooleanListener = new BooleanPrefListener(booleanMap);
        // A new listener replaces the account's previous one on every update. Holding it in the
        // list keeps it from being collected while registered.
        BooleanPrefListener previous = accountListeners.put(String.valueOf(event.getAccountId()), accountBooleanListener);
        // Unregistering the replaced listener leaves one active listener per account file;
        // otherwise repeated updates would stack listeners that all keep firing.
        if (previous != null) {
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(previous);
            listeners.remove(previous);
        }
        listeners.add(accountBooleanListener);
        sharedPreferences.registerOnSharedPreferenceChangeListener(accountBooleanListener);
    }

    @Override
    public void onAccountsChanged() {
        // Each call starts a new thread that hands the perspective's current ids to the migrator
        // before migrating, because IdVersionMigration reads those ids; nothing runs when there is
        // no perspective.
        new Thread() {

            @Override
            public void run() {
                if (perspective != null) {
                    migrator.setIds(perspective.getIds());
                    migrator.migrate();
                }
            }
        }.start();
    }

    public synchronized boolean hasChanged() {
        return changed;
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        markChanged(true);
    }

    @Override
    public void onAccountAdded(AccountChangeEvent event) {
    }

    @Override
    public void onAccountRemoved(AccountChangeEvent event) {

    }

    private class StringPrefListener implements OnSharedPreferenceChangeListener {

        Map<String, String> stringValues;

        StringPrefListener(Map<String, String> stringValues) {
            this.stringValues = stringValues;
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            boolean changed = false;

            // Keys outside the snapshot are ignored, and the markChanged(false) call below then
            // leaves the flag as it was.
            if (stringValues.containsKey(key)) {
                String oldValue = stringValues.get(key);
                String newValue = sharedPreferences.getString(key, "");
                // Example: the snapshot holds "" and the new value is "x", so the snapshot becomes
                // "x" and the flag is raised; a later read of "x" raises nothing.
                if (!oldValue.equals(newValue)) {
                    stringValues.put(key, newValue);
                    changed = true;
                    Logger.debug("HSW", "Preference changed for: " + key + ", newValue=" + newValue);
                }
            }

            markChanged(changed);
        }

    }

    private class BooleanPrefListener implements OnSharedPreferenceChangeListener {

        Map<String, Boolean> boolValues;

        BooleanPrefListener(Map<String, Boolean> boolValues) {
            this.boolValues = boolValues;
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            boolean changed = false;

            if (boolValues.containsKey(key)) {
                boolean oldValue = boolValues.get(key);
                // A removed key reads as true, so it counts as a change only when the snapshot
                // held false.
                boolean newValue = sharedPreferences.getBoolean(key, true);
                if (oldValue != newValue) {
                    boolValues.put(key, newValue);
                    changed = true;
                    Logger.debug("HSW", "Preference changed for: " + key + ", newValue=" + newValue);
                }
            }

            // Always flag settings as changed when the account sort order preference changes.
            if (context.getResources().getString(R.string.pref_acc_sort_order).equals(key)) {
                // No old value is compared for this key, so every callback for it raises the flag,
                // and the key does not need to be in the snapshot.
                changed = true;
            }

            markChanged(changed);
        }

    }

    private class NotifActionListener implements OnSharedPreferenceChangeListener {

        Map<String, String> actionValues = new HashMap<>();

        /**
         * Unlike the other listeners, this one never touches the changed flag; a differing value
         * instead starts NotificationService with the settings-changed action.
         */
        NotifActionListener(SharedPreferences sharedPreferences) {
            String notifAction1 = context.getResources().getString(R.string.pref_key_notif_action_1);
            String notifAction2 = context.getResources().getString(R.string.pref_key_notif_action_2);
            String notifAction3 = context.getResources().getString(R.string.pref_key_notif_action_3);

            String defaultValue = "";
            actionValues.put(notifAction1, sharedPreferences.getString(notifAction1, defaultValue));
            actionValues.put(notifAction2, sharedPreferences.getString(notifAction2, defaultValue));
            actionValues.put(notifAction3, sharedPreferences.getString(notifAction3, defaultValue));
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (actionValues.containsKey(key)) {
                String oldValue = actionValues.get(key);
                String newValue = sharedPreferences.getString(key, "");
                if (!oldValue.equals(newValue)) {
                    actionValues.put(key, newValue);
                    Logger.debug("HSW", "Notification preference changed for: " + key + ", newValue=" + newValue);
                    Intent notificationIntent = new Intent(context, NotificationService.class);
                    notificationIntent.setAction("com.garrobex.intent.action.PIM_NOTIFICATION_SETTING_CHANGED");

                    NotificationHelper.startForegroundServiceSafely(context, notificationIntent);
                }
            }
        }

    }

    private class ColorPrefListener implements OnSharedPreferenceChangeListener {
        int defaultColor;
        int lastColor;
        /**
         * Field initializers run before the constructor body, so colorKey is already set when the
         * constructor reads the last colour.
         */
        String colorKey = context.getResources().getString(R.string.pref_key_priority_indicator_color);

        ColorPrefListener(SharedPreferences sharedPreferences) {
            // The accent colour is the default for the first read and for every later read, so a
            // colour that is still missing compares equal and raises nothing.
            defaultColor = DisplayUtils.getAccentColor(context);
            lastColor = sharedPreferences.getInt(colorKey, defaultColor);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            boolean changed = false;
            if (colorKey.equals(key)) {
                int newColor = sharedPreferences.getInt(key, defaultColor);
                if (lastColor != newColor) {
                    lastColor = newColor;
                    changed = true;
                }
            }
            markChanged(changed);
        }
    }

}
