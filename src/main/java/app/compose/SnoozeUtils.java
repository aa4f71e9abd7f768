/*
 * Routes snooze and unsnooze intents either to the hub activity or to a reminder picker.
 * handlePendingIntent forwards the intent straight to the hub when the lowest bit of the
 * system_state extra is set or when a default snooze preference exists; otherwise it shows a
 * picker dialog. handleSnoozeResult takes a picker outcome and, on success, sends a snooze intent
 * carrying the chosen reminder to the hub. In every forwarding case the calling activity is
 * finished.
 */
package app.compose;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;

import com.google.common.base.Preconditions;
import app.log.Logger;
import app.reminder.ReminderContext;
import app.reminder.ReminderPicker;
import app.reminder.ReminderResult;
import app.reminder.ReminderValue;
import app.resources.StringIds;

import com.garrobex.common.lbsinvocation.Entity;
import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;

import java.util.Arrays;
import java.util.List;

public class SnoozeUtils {
	
    public static void handlePendingIntent(Intent intent, Activity activity, Uri uri) {
        // This check runs before the try block, so a null intent throws to the caller instead of
        // being logged.
        Preconditions.checkNotNull(intent);
        String action = intent.getAction();
        try {
            if (!TextUtils.equals(action, "com.garrobex.action.Snooze")
                    && !TextUtils.equals(action, "com.garrobex.action.UnSnooze")) {
                Logger.debug("SnoozeUtils",
                        "::handlePendingIntent(): is not Snnoze or Unsnooze action.. Ignoring it.");
                return;
            } else {
                // These checks throw inside the try block, so a failure ends up in the catch as a
                // logged warning.
                Preconditions.checkNotNull(intent.getDataString());
                ProfileValue profileValue = ProfileManager.getProfileFromIntent(activity.getApplicationContext(), intent);
                Preconditions.checkNotNull(profileValue);
                List<Entity> entities = Arrays.asList(new Entity(Uri.parse(intent
                        .getDataString()), profileValue));
                long flags = intent.getLongExtra("system_state", 0L);
                // Only the lowest bit of the flags is tested; when it is clear, control falls
                // through to the preference check.
                if ((1L & flags) > 0) {
                    Intent snoozeIntent = intent;
                    snoozeIntent.setComponent(new ComponentName("com.garrobex.hub",
                            "com.garrobex.hub.ui.HubActivity"));
                    snoozeIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // A uri passed in replaces the intent's own data. Without one, the first
                    // entity's uri is used, which was parsed from that same data string.
                    if (entities != null) {
						if(uri != null){
							snoozeIntent.setData(uri);
						}else{
							snoozeIntent.setData(entities.get(0).uri);
						}
                        activity.startActivity(snoozeIntent);
                        activity.finish();
                    } else {
                        Logger.warn(
                                "SnoozeUtils",
                                "handlePendingIntent(): Could not snooze on a null entity.");
                    }
                    return;
                }

                Context context = activity.getBaseContext();
                boolean isSnoozePreferenceAvailable = false;

                SharedPreferences hubPreference = context.getSharedPreferences(
                        "hub_activity_pref", Context.MODE_PRIVATE);
                if (hubPreference != null) {
                    // Check if preference value available and not empty
                    String defaultSnooze = hubPreference.getString("default_snooze",
                            "");
                    // An empty stored value counts as having no preference.
                    if (!defaultSnooze.isEmpty()) {
                        isSnoozePreferenceAvailable = openHub(intent, activity);
                    } else {
                        Logger.warn("SnoozeUtils", "handlePendingIntent(): Failed to get "
                                + "Default Snooze"
                                + " value. Not saved in SharedPreferences.");
                    }
                } else {
                    Logger.warn("SnoozeUtils", "handlePendingIntent(): Failed to get "
                            + "Default Snooze"
                            + " value. Could not access SharedPreferences by id: "
                            + "hub_activity_pref");
                }

                // openHub always returns true, so the picker is shown only when the preference is
                // missing or empty.
                if (!isSnoozePreferenceAvailable) {
                    // Preference not available, so let the user pick the reminder
                    showSnoozeReminder(activity, entities);
                    // Clearing the action makes any later call that is passed this intent return
                    // at the action check.
                    activity.setIntent(intent.setAction(null));
                }
            }
        } catch (Exception e) {
            // Any exception thrown in the try block, including the Preconditions failures, is
            // logged and swallowed here.
            Logger.warn("SnoozeUtils", "Failed to process command " + action, e);
        }
    }

    public static void handleSnoozeResult(ReminderResult result, int resultCode, Activity activity, Uri uri) {
        List<Entity> entities = null;
        // Defaults to 2, so a null result never passes the status check below.
        int status = 2;

        if (result != null) {
            ReminderContext reminderContext = result.getReminderContext();
            entities = reminderContext.getEntities();
            status = reminderContext.getStatus();
        }

        // Only an OK result code together with a status of 0 sends the snooze; anything else is
        // ignored without logging.
        if (resultCode == Activity.RESULT_OK
                && status == 0) {
            Intent intent = new Intent();
            intent.setAction("com.garrobex.action.Snooze");
            if (entities != null) {
                if(uri != null){
                    intent.setData(uri);
                }else{
                    intent.setData(entities.get(0).uri);
                }
                ReminderValue value = result.getReminderValue();
                if (value == null){
                    Logger.warn(
                            "SnoozeUtils",
                            "handleSnoozeIntent(): Could not snooze. Got a null ReminderValue.");
                    return;
                }
                // The chosen reminder reaches the hub as a uri string under the snooze_uri extra.
                intent.putExtra("snooze_uri", value.toUri().toString());
                intent.setComponent(new ComponentName("com.garrobex.hub",
                        "com.garrobex.hub.ui.HubActivity"));
                activity.startActivity(intent);
                activity.finish();
            } else {
                Logger.warn(
                        "SnoozeUtils",
                        "handleSnoozeIntent(): Could not snooze on a null entity.");
            }
        }
    }

    private static void showSnoozeReminder(Activity activity, List<Entity> entities) {
        // Builds the reminder context with the given entities and the localized snooze title, then
        // shows the picker dialog over this activity.
        ReminderContext.Builder reminderBuilder = new ReminderContext.Builder(101);
        reminderBuilder.setEntities(entities);
        reminderBuilder.setRequestCode(/* Request Type */1);
        Resources res = activity.getResources();
        String title = res.getString(StringIds.SNOOZE_TITLE);
        reminderBuilder.setTitle(title);
        ReminderPicker.showReminderDialog(reminderBuilder.build(), activity);
    }

    /**
     * Changes the passed intent in place, pointing it at the hub with the single-top flag, and
     * finishes the current activity before starting the hub.
     */
    private static boolean openHub(Intent intent, Activity activity) {
        intent.setComponent(new ComponentName("com.garrobex.hub",
                "com.garrobex.hub.ui.HubActivity"));
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.finish();
        activity.startActivity(intent);
        return true;
    }
}
