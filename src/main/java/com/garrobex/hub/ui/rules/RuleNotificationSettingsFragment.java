/*
 * Shows one rule's notification settings as a preference screen and turns them back into a
 * NotificationValue. onCreate inflates the preferences and reads the mode and the notification
 * from the saved state or, failing that, the arguments. setupPreferences then removes the category
 * the mode does not use and binds the rest to fields, and applyNotification copies the
 * notification into them. In COMPAT mode the enable, sound, heads-up, vibrate and LED preferences
 * are edited here; otherwise only the Level One and intrusive switches are, plus a link to the
 * system channel settings. onPreferenceChange keeps Level One, intrusive and heads-up consistent,
 * and buildNotification reads the fields back, including on onSaveInstanceState.
 */
package com.garrobex.hub.ui.rules;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.RingtonePreference;
import android.preference.TwoStatePreference;
import android.provider.Settings;
import android.text.TextUtils;

import com.garrobex.analytics.provider.NotificationValue;
import com.garrobex.hub.R;
import com.garrobex.hub.notifications.NotificationChannelHelper;

import app.device.DeviceInfo;
import app.log.Logger;
import app.bootstrap.CursorItemClassifier;

public class RuleNotificationSettingsFragment extends PreferenceFragment implements
        Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
    private LedColorPreference ledPreference;
    private TwoStatePreference levelOnePreference;
    private TwoStatePreference intrusivePreference;
    private TwoStatePreference enablePreference;
    private RingtonePreference soundPreference;
    private ListPreference vibratePreference;
    private ListPreference headsUpPreference;
    /**
     * Last sound URI accepted by updateRingtoneSummary; buildNotification copies it in COMPAT
     * mode. A URI that resolves to no ringtone leaves the previous value here.
     */
    private String soundUri;

    /**
     * Notification read in onCreate. In non-COMPAT mode buildNotification updates and returns this
     * same object. It stays null if neither bundle held one.
     */
    private NotificationValue notificationValue;
    private String notificationName;
    /**
     * Overwritten in onCreate by readMode, which turns CREATE into COMPAT, so after onCreate it
     * holds COMPAT, a non-create mode read from a bundle, or null; null takes every non-COMPAT
     * branch.
     */
    private NotificationSettingsMode mode = NotificationSettingsMode.CREATE;

    /**
     * Non-COMPAT counterpart of handleCompatChange. The casts to boolean hold because both keys
     * belong to TwoStatePreferences.
     */
    private void handleDefaultChange(Preference preference, Object newValue) {
        if ("intrusive_notification".equals(preference.getKey())) {
            // on non BlackBerry devices, Level One follows Intrusive
            if (!CursorItemClassifier.isEnabled()) {
                levelOnePreference.setChecked((boolean) newValue);
            }
        } else if ("is_level_one".equals(preference.getKey())) {
            // Turning Level One off clears and locks intrusive; turning it back on only unlocks
            // intrusive and leaves it unchecked.
            if (!((boolean) newValue)) {
                // if Level One is disabled then Intrusive must also be disabled
                intrusivePreference.setChecked(false);
                intrusivePreference.setEnabled(false);
            } else {
                intrusivePreference.setEnabled(true);
            }
        }
    }

    private void handleCompatChange(Preference preference, Object newValue) {
        // List and ringtone values arrive as strings; the switch branches below cast newValue to
        // boolean instead.
        String value = newValue.toString();

        if (preference instanceof ListPreference) {
            updateListSummary((ListPreference) preference, value);
        } else if (preference instanceof RingtonePreference) {
            updateRingtoneSummary(preference, value);
        } else if ("intrusive_notification_compat".equals(preference.getKey())) {
            // on BlackBerry devices, intrusive notification is linked to Heads Up
            if (CursorItemClassifier.isEnabled()) {
                // enabling Intrusive sets Heads Up and locks it
                int textPrefCode = ((boolean) newValue) ? 1 : 0;
                // Checked intrusive selects heads-up entry index 1 and unchecked selects index 0.
                // Example: newValue true gives setValueIndex(1) and setEnabled(false), so heads-up
                // stays fixed while intrusive is on.
                headsUpPreference.setValueIndex(textPrefCode);
                headsUpPreference.setEnabled(!((boolean)newValue));
            } else {
                // on non BlackBerry devices, Level One follows Intrusive
                levelOnePreference.setChecked((boolean)newValue);
            }
        } else if ("is_level_one_compat".equals(preference.getKey())) {
            if (!((boolean)newValue)) {
                // for levelOne disabled, headsUp becomes enabled, and intrusive is turned off/disabled
                headsUpPreference.setEnabled(true);
                intrusivePreference.setChecked(false);
                intrusivePreference.setEnabled(false);
            } else {
                // for levelOne enabled, headsUp is enabled unless intrusive is checked, and intrusive is reenabled
                headsUpPreference.setEnabled(!intrusivePreference.isChecked());
                intrusivePreference.setEnabled(true);
            }
        }

    }


    /**
     * Saved state takes precedence over the arguments. If saved state exists but has no "mode",
     * the arguments are not consulted and null is returned.
     */
    private NotificationSettingsMode readMode(Bundle instanceState, Bundle args) {
        NotificationSettingsMode mode = null;
        if (instanceState != null) {
            if (instanceState.containsKey("mode")) {
                mode = instanceState.getParcelable("mode");
            }
        } else if (args != null && args.containsKey("mode")) {
            mode = args.getParcelable("mode");
        }

        // A new notification is always handled as a compat rule.
        if (mode != null && mode == NotificationSettingsMode.CREATE) {
            mode = NotificationSettingsMode.COMPAT;
        }

        return mode;
    }

    /**
     * Same precedence as readMode, but the keys differ: "keyNotification" is written by
     * onSaveInstanceState, while "notificationBundle" comes from the fragment arguments.
     */
    private NotificationValue readNotification(final Bundle instanceState, final Bundle args) {
        NotificationValue notification = null;

        if (instanceState != null) {
            // If we've already got an instance of our notification, use it.
            if (instanceState.containsKey("keyNotification")) {
                notification = instanceState.getParcelable("keyNotification");
            }
        } else {
            // If not, see if there's a notification value in the args bundle.
            if (args != null && args.containsKey("notificationBundle")) {
                notification = args.getParcelable("notificationBundle");
            }
        }

        return notification;
    }

    /**
     * Example: with CursorItemClassifier.isEnabled() true, Level One checked and intrusive
     * unchecked, the result is isLevelOne true and intrusive false. Otherwise both flags copy the
     * intrusive switch, so an unchecked intrusive gives false and false.
     */
    private void writeNotificationFlags(final NotificationValue notification) {
        if (CursorItemClassifier.isEnabled()) {
            // Level One can be set; Intrusive can only be enabled if level one is
            notification.isLevelOne = levelOnePreference.isChecked();
            notification.intrusive = (levelOnePreference.isChecked() && intrusivePreference.isChecked());
        } else {
            // Level One follows Intrusive
            notification.isLevelOne = intrusivePreference.isChecked();
            notification.intrusive = intrusivePreference.isChecked();
        }
    }

    private void setupChannelSettings() {
        Preference channelSettings = findPreference("channel_settings");
        // Only bound in non-COMPAT mode; the click is handled in onPreferenceClick.
        channelSettings.setOnPreferenceClickListener(this);
    }

    private void setupLedPreference(final PreferenceCategory category) {
        ledPreference = (LedColorPreference) findPreference("notification_light_compat");
        ledPreference.setFragmentManager(getFragmentManager());
        DeviceInfo deviceInfo = DeviceInfo.getInstance(getActivity());
        // NONE and MONOCHROMATIC emitters hide the LED preference; UNKNOWN keeps it with a
        // disclaimer summary. The field stays set after removal, so applyNotification and
        // buildNotification still reach it.
        switch (deviceInfo.emitterType) {
            case NONE:
                category.removePreference(ledPreference);
                break;

            case MONOCHROMATIC:
                category.removePreference(ledPreference);
                break;

            case UNKNOWN:
                ledPreference.setSummary(getString(R.string.analytics_notification_light_summary_disclaimer));
                break;

            default:
                break;
        }
    }

    private void setupLevelOne(PreferenceCategory category) {
        // The mode picks the key pair, so Level One and intrusive behave identically whichever
        // category survived setupPreferences.
        if (mode == NotificationSettingsMode.COMPAT) {
            levelOnePreference =
                    (TwoStatePreference) findPreference("is_level_one_compat");
            intrusivePreference = (TwoStatePreference)
                    findPreference("intrusive_notification_compat");
        } else {
            levelOnePreference = (TwoStatePreference)
                    findPreference("is_level_one");
            intrusivePreference = (TwoStatePreference)
                    findPreference("intrusive_notification");
        }

        // Without both preferences the listeners are never attached and the flags are not linked.
        if (levelOnePreference == null || intrusivePreference == null) {
            Logger.warn(Logger.TAG, "Unable to find Level1 Preferences");
            return;
        }
        levelOnePreference.setOnPreferenceChangeListener(this);
        intrusivePreference.setOnPreferenceChangeListener(this);

        // remove level one setting for non BlackBerry devices, it is always checked there
        if (!CursorItemClassifier.isEnabled()) {
            // Forced checked before removal so it agrees with writeNotificationFlags, which in
            // this case derives Level One from intrusive.
            levelOnePreference.setChecked(true);
            category.removePreference(levelOnePreference);
            intrusivePreference.setTitle(getString(R.string.analytics_intrusive_notification_title_non_bb));
            intrusivePreference.setSummary(getString(R.string.analytics_intrusive_notification_summary_non_bb));
        } else {
            // Starts locked; applyNotification unlocks it once Level One is checked.
            intrusivePreference.setEnabled(false);
            intrusivePreference.setTitle(getString(R.string.analytics_intrusive_notification_title));
            intrusivePreference.setSummary(getString(R.string.analytics_intrusive_notification_summary));
        }
    }

    private void setupPreferences() {
        PreferenceCategory notSpecificCategory = (PreferenceCategory) findPreference("notification_settings_compat");
        PreferenceCategory concretePrefGroup = (PreferenceCategory) findPreference("notification_settings");
        // Exactly one of the two categories stays on the screen. The fields for the removed
        // category's preferences are not assigned.
        if (mode == NotificationSettingsMode.COMPAT) {
            getPreferenceScreen().removePreference(concretePrefGroup);
            enablePreference = (TwoStatePreference)
                    findPreference("enable_notification_compat");
            soundPreference = (RingtonePreference)
                    findPreference("notification_sound_compat");
            headsUpPreference = (ListPreference)
                    findPreference("heads_up_notifications_compat");
            setupVibrate(notSpecificCategory);
            setupLedPreference(notSpecificCategory);
            setupLevelOne(notSpecificCategory);
        } else {
            getPreferenceScreen().removePreference(notSpecificCategory);
            setupChannelSettings();
            setupLevelOne(concretePrefGroup);
        }

    }

    private void setupVibrate(PreferenceCategory category) {
        vibratePreference = (ListPreference) findPreference("vibrate_compat");

        // If there's no vibrator on this device, don't display the vibrate preference.
        Vibrator vibrator = (Vibrator) vibratePreference.getContext().getSystemService(Context.VIBRATOR_SERVICE);

        // A null vibratePreference later tells applyNotification and buildNotification to skip
        // vibration.
        if (vibrator == null || !vibrator.hasVibrator()) {
            category.removePreference(vibratePreference);
            vibratePreference = null;
        }
    }

    private void updateListSummary(ListPreference pref, String newValue) {
        // A value that is not among the entry values gives index -1, which clears the summary to
        // null.
        int index = pref.findIndexOfValue(newValue);
        CharSequence entry = null;

        if (index >= 0) {
            entry = pref.getEntries()[index];
        }

        pref.setSummary(entry);
    }

    private void updateRingtoneSummary(Preference pref, String newValue) {
        // An empty or null URI means silent and is still stored in soundUri. A URI that
        // RingtoneManager cannot resolve clears the summary and keeps the previous soundUri.
        if (TextUtils.isEmpty(newValue)) {
            pref.setSummary(getString(R.string.analytics_silent));
            soundUri = newValue;
        } else {
            Ringtone ringtone = RingtoneManager.getRingtone(pref.getContext(), Uri.parse(newValue));

            if (ringtone == null) {
                pref.setSummary(null);
            } else {
                pref.setSummary(ringtone.getTitle(pref.getContext()));
                soundUri = newValue;
            }
        }
    }

    /**
     * Applies the notification settings to UI elements representing the corresponding
     * preferences.
     *
     * @param notification the notification value to apply.
     */
    @SuppressLint("ApplySharedPref")
    public void applyNotification(final NotificationValue notification) {

        if (mode == NotificationSettingsMode.COMPAT) {
            // Set the enable preference value.
            enablePreference.setChecked(notification.enabled);

            // Set the summary for the ringtone preference and set the initial
            // sound uri value to be the sound uri for the notification we're
            // editing.

            updateRingtoneSummary(soundPreference, notification.notificationUri);
            // Writes the notification's URI synchronously under the preference's own key, so the
            // value the RingtonePreference reads back matches the rule being edited.
            soundPreference.getSharedPreferences().edit()
                    .putString(soundPreference.getKey(), notification.notificationUri)
                    .commit();
            // Registered only after the initial summary and stored value are set, so later picker
            // results go through handleCompatChange.
            soundPreference.setOnPreferenceChangeListener(this);

            // Set the heads up preference value.
            headsUpPreference.setValueIndex(notification.headsUp);
            if (CursorItemClassifier.isEnabled()) {
                // Heads-up is locked only when both flags are set. Example: isLevelOne true and
                // intrusive true gives !true || !true = false, which disables it.
                headsUpPreference.setEnabled(!notification.isLevelOne || !notification.intrusive);
            }


            // Set the vibrate preference value, but only if the device has a vibrator.

            if (vibratePreference != null) {
                // The stored vibrate value is used directly as an index into the list entries.
                vibratePreference.setValueIndex(notification.vibrate);
            }

            // Set the LED preference's value
            ledPreference.selectColor(notification.ledColor);
        }

        // Level One is applied first so that intrusive can be unlocked before its checked state is
        // set. An unchecked Level One leaves intrusive in whatever enabled state setupLevelOne
        // gave it.
        levelOnePreference.setChecked(notification.isLevelOne);

        if (levelOnePreference.isChecked()) {
            intrusivePreference.setEnabled(true);
        }

        intrusivePreference.setChecked(notification.intrusive);
    }

    public NotificationValue buildNotification(final String ruleName) {
        NotificationValue notification;

        // COMPAT builds a fresh value from the preferences. Otherwise notificationValue itself is
        // mutated, and only its Level One and intrusive flags change.
        if (mode == NotificationSettingsMode.COMPAT) {
            notification = new NotificationValue(ruleName);
            notification.enabled = enablePreference.isChecked();
            notification.notificationUri = soundUri;
            // The heads-up and vibrate list values must be integer strings, because
            // Integer.valueOf throws NumberFormatException for anything else.
            notification.headsUp = Integer.valueOf(headsUpPreference.getValue());

            if (vibratePreference != null) {
                notification.vibrate = Integer.valueOf(vibratePreference.getValue());
            }

            // Get the LED preference's value
            notification.ledColor = ledPreference.getSelectedColor();
            writeNotificationFlags(notification);
        } else {
            notification = notificationValue;
            writeNotificationFlags(notification);
        }

        return notification;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Reads getArguments() without a null check, so the fragment must be created with
        // arguments.
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.analytics_notification_preferences);
        Bundle args = getArguments();
        notificationName = args.getString("notificationName");
        notificationValue = readNotification(savedInstanceState, args);
        // The mode must be known before setupPreferences, because it decides which category
        // survives and which keys are bound.
        mode = readMode(savedInstanceState, args);

        setupPreferences();

        if (notificationValue != null) {
            applyNotification(notificationValue);
            if (mode != NotificationSettingsMode.COMPAT) {
                // Non-COMPAT rules keep their settings in a custom alert channel; its id is
                // derived from the rule id and passed with the notification to
                // updateCustomAlertChannel.
                String channelId = NotificationChannelHelper.getCustomAlertChannelId(getActivity(), notificationValue.ruleId, 2);
                NotificationChannelHelper.updateCustomAlertChannel(getActivity(), channelId, notificationValue);
            }
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (mode == NotificationSettingsMode.COMPAT) {
            handleCompatChange(preference, newValue);
        } else {
            handleDefaultChange(preference, newValue);
        }
        // Always accepting lets every change persist; the handlers only adjust linked preferences.
        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if ("channel_settings".equals(preference.getKey())) {
            // Opens the system notification settings for this app's package, using the same
            // channel id that onCreate computes. Any other key returns false.
            final Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, "com.garrobex.hub")
                    .putExtra(Settings.EXTRA_CHANNEL_ID, NotificationChannelHelper.getCustomAlertChannelId(getActivity(), notificationValue.ruleId, 2));

            startActivity(intent);
            return true;
        }
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the notification rebuilt from the current preferences, which readNotification and
        // readMode prefer over the arguments after recreation.
        outState.putParcelable("keyNotification", buildNotification(notificationName));
        outState.putParcelable("mode", mode);
    }

}
