/*
 * Snoozes, unsnoozes and expires items by sending explicit intents to a system state service, one
 * per entity, started in that entity's profile. It also builds snooze/unsnooze menu items from a
 * state bit field and opens reminder picker dialogs. It reads and compares the default snooze URI
 * stored in shared preferences. Its one `SnackBarReloader` is shared state: before each snack bar,
 * `snoozeItemsTo` or `unsnoozeItems` sets that reloader's default URI, entities and unsnooze flag.
 * `handleSnoozeResult` routes picker results back into these same methods, and it is also the
 * entry that `restoreSnackBar` replays through.
 */
package app.bootstrap;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.widget.Toast;

import com.garrobex.common.lbsinvocation.Entity;
import com.garrobex.hub.R;
import com.garrobex.hub.perspective.PerspectiveView;
import com.garrobex.hub.settings.SettingsPreferences;
import com.garrobex.hub.ui.HubActivity;
import com.garrobex.menu.MenuItemDetails;
import com.garrobex.menu.RequestedItem;
import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;
import com.google.common.base.Preconditions;

import app.hubitem.HubEventType;
import app.log.Logger;
import app.reminder.ConnectionReminderValue;
import app.reminder.LocationReminderValue;
import app.reminder.ReminderContext;
import app.reminder.ReminderPicker;
import app.reminder.ReminderResult;
import app.reminder.ReminderValue;
import app.reminder.TimeReminderValue;

import java.util.ArrayList;
import java.util.List;

public class SnoozeUtils {

    private static final String TAG = "SnoozeUtils";

    private SettingsPreferences settings;

    /**
     * Context used by the instance methods for resources, preferences and starting services.
     */
    private Context context;
    /**
     * A single callback reused for every snack bar; its fields are overwritten before each show.
     */
    private SnackBarReloader snackBarReloader;

    /**
     * Only creates an empty reloader; a pending snack bar comes back only through
     * `restoreSnackBar`.
     */
    public SnoozeUtils(Context context,SettingsPreferences settings) {
        this.context = context;
        this.settings = settings;
        this.snackBarReloader = new SnackBarReloader();
    }

    /**
     * A null or empty list throws `IllegalArgumentException` through `Preconditions`. A null value
     * produces unsnooze intents. Failures do not stop the loop: with three entities where the
     * second throws `SecurityException`, the first and third are still started, one toast is
     * shown, and false is returned.
     */
    public static boolean startServices(Context context, ReminderValue reminderValue, List<Entity> entities) {
        Preconditions.checkArgument(entities != null && !entities.isEmpty());

        boolean didAllSnoozeSucceed = true;
        Uri uri;
        Intent intent;
        ProfileValue profileValue;
        for (Entity entity : entities) {
            uri = entity.uri;
            profileValue = entity.profileValue;
            intent = createSnoozeIntent(uri, reminderValue);
            try {
                ProfileManager.startForegroundService(context, profileValue, intent);
            } catch (SecurityException exc) {
                Logger.error(SnoozeUtils.class.getSimpleName(), exc, "no permission to start service %s", intent);
                Toast.makeText(context, context.getString(R.string.commonui_action_failed), Toast.LENGTH_LONG).show();
                didAllSnoozeSucceed = false;
            } catch (Exception exc) {
                Logger.error(SnoozeUtils.class.getSimpleName(), exc, "exception on start service %s", intent);
                didAllSnoozeSucceed = false;
            }
        }

        return didAllSnoozeSucceed;
    }

    /**
     * True only if the start call returned without throwing. A null URI throws from
     * `createExpireIntent` before the try block, so the caller receives that exception.
     */
    public static boolean expireSnooze(Context context, ProfileValue profileValue, Uri uri) {
        boolean result = false;
        Intent intent = createExpireIntent(uri);
        try {
            ProfileManager.startForegroundService(context, profileValue, intent);
            result = true;
        } catch (SecurityException exc) {
            Logger.error(SnoozeUtils.class.getSimpleName(), exc, "no permission to start service %s", intent);
            Toast.makeText(context, context.getString(R.string.commonui_action_failed), Toast.LENGTH_LONG).show();
        } catch (Exception exc) {
            Logger.error(SnoozeUtils.class.getSimpleName(), exc, "exception on start service %s", intent);
        }

        return result;
    }

    /**
     * Reads the file and key that `SnackBarReloader` writes, through the instance context. It logs
     * and returns null when preferences are unavailable or the key is absent or empty.
     */
    private ReminderValue getDefaultReminderValue() {
        String sPrefName = "hub_activity_pref";
        final String sDefaultSnoozeValue = "";
        SharedPreferences sharedPrefs = context.getSharedPreferences(sPrefName, Context.MODE_PRIVATE);
        if (sharedPrefs == null) {
            Log.w(TAG, "getDefaultReminderValue(): Failed to snooze to Default Snooze value. Could not access SharedPreferences by id: " + sPrefName);
            return null;
        }
        String uriString = sharedPrefs.getString("default_snooze", sDefaultSnoozeValue);
        if (TextUtils.isEmpty(uriString)) {
            Log.w(TAG, "getDefaultReminderValue(): Failed to snooze to Default Snooze value. Not saved in SharedPreferences.");
            return null;
        }
        return ReminderValue.fromUri(context, Uri.parse(uriString));
    }

    /**
     * With `multi`, the URI gets the query parameter `multi=true` before the picker resolves a
     * label. Time type 501 takes its own branch and does not consult the picker.
     */
    private String getReminderSummary(TimeReminderValue reminderValue, boolean multi) {
        final Uri uri = multi ? reminderValue.toUri().buildUpon().appendQueryParameter("multi", "true").build() : reminderValue.toUri();
        final String value;
        switch (reminderValue.getTimeType()) {
            case 501:
                value = String.format("", "");
                break;
            default:
                value = ReminderPicker.getTypeLabel(context, uri);
                break;
        }
        return value;
    }


    /**
     * Static counterpart of `getDefaultReminderValue` that uses the application context and does
     * not log. `isSameAsDefault` relies on it.
     */
    public static ReminderValue readDefaultReminderValue(Context context) {
        String sPrefName = "hub_activity_pref";
        final String sDefaultSnoozeValue = "";
        SharedPreferences sharedPrefs = context.getApplicationContext().getSharedPreferences(sPrefName, Context.MODE_PRIVATE);
        if (sharedPrefs == null) {
            return null;
        }
        String uriString = sharedPrefs.getString("default_snooze", sDefaultSnoozeValue);
        if (TextUtils.isEmpty(uriString)) {
            return null;
        }
        return ReminderValue.fromUri(context, Uri.parse(uriString));
    }

    /**
     * Time type 501 always formats the stored time as date plus time into the single or multi user
     * string. Other types give the picker's multi-type label when `withType` is set, and the same
     * date-time text otherwise.
     */
    private String getReminderDescription(TimeReminderValue reminderValue, boolean withType, boolean multi) {
        final Uri uri = multi ? reminderValue.toUri().buildUpon().appendQueryParameter("multi", "true").build() : reminderValue.toUri();
        final Resources res = context.getResources();
        String value;
        switch (reminderValue.getTimeType()) {
            case 501: {
                final String sOnce = multi ? res.getString(R.string.sn_time_user_multi) : res.getString(R.string.sn_time_user);
                value = String.format(sOnce, DateUtils.formatDateTime(context, reminderValue.getTime(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE));
                break;
            }
            default:
                if (withType) {
                    value = ReminderPicker.getMultiTypeLabel(context, uri);
                } else {
                    final String sOnce = multi ? res.getString(R.string.sn_time_user_multi) : res.getString(R.string.sn_time_user);
                    value = String.format(sOnce, DateUtils.formatDateTime(context, reminderValue.getTime(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE));
                }
                break;
        }
        return value;
    }

    /**
     * Never returns null: a missing "cpBundle" or missing "cpEntities" yields an empty list.
     */
    public static List<Entity> getEntitiesFromBundle(Bundle reqBundle) {
        final Bundle cpBundle = reqBundle.getBundle("cpBundle");
        List<Entity> listEntities = null;
        if (cpBundle != null) {
            // The entity class loader is needed so the Parcelable entries can be unmarshalled from
            // the nested bundle.
            cpBundle.setClassLoader(Entity.class.getClassLoader());
            listEntities = cpBundle.getParcelableArrayList("cpEntities");
            if (listEntities == null) {
                listEntities = new ArrayList<>();
            }
        } else {
            listEntities = new ArrayList<>();
        }
        return listEntities;
    }

    /**
     * Both values go through `setDataAndType` because `Intent.setData` clears the type and
     * `setType` clears the data, so two separate calls would keep only one of them.
     */
    private static Intent buildIntent(Uri uri, String type) {
        Intent i = new Intent();
        if ((uri != null) && (type != null)) {
            i.setDataAndType(uri, type);
        } else if (type != null) {
            i.setType(type);
        } else if (uri != null) {
            i.setData(uri);
        }

        return i;
    }

    /**
     * -1 means no state was given, so the state is taken from the item's "system_state" extra.
     */
    public static MenuItemDetails createMenuItem(Context context, RequestedItem item) {
        return createMenuItemForState(context, item, -1L);
    }


    /**
     * NONE gives the picker no cancel button. CANCEL and UNSNOOZE add one labelled cancel or
     * unsnooze.
     */
    public enum SnoozeAction {

        NONE,
        CANCEL, // button
        UNSNOOZE // button
    }

    @SuppressWarnings("deprecation")
    public static MenuItemDetails createMenuItemForState(Context context, RequestedItem item, long state) {

        String cmp = null;
        boolean isCPItem = false;
        boolean isConversationModeOn = false;
        boolean isSingleMessageViewing = false;
        String origMsgUri = null;

        BaseBundle cpBundle = item.getExtras();
        if (cpBundle != null) {

            if ((state == -1L) && cpBundle.containsKey("system_state"))
                state = cpBundle.getLong("system_state");

            if ((state >= 0L) && !isStateAllowed(item, state))
                return null;

            isConversationModeOn = cpBundle.getBoolean("is_conversation_mode_on", false);
            isSingleMessageViewing = cpBundle.getBoolean("is_single_message_viewing", false);
            origMsgUri = cpBundle.getString("orig_msg_uri");

            // no menu item for a single message viewed in conversation mode
            if (isConversationModeOn && isSingleMessageViewing)
                return null;

        }

        if (state < 0L)
            return null;

        final boolean isUnsnooze = isUnsnoozeState(state);
        final String action = isUnsnooze ? "com.garrobex.action.UnSnooze" : "com.garrobex.action.Snooze";
        final int showAsAction = isUnsnooze ? 43 : 42;
        final int title = isUnsnooze ? R.string.unsnooze_item : R.string.snooze_item;
        final int iconResId = R.drawable.abc_btn_default_mtrl_shape;

        if (cpBundle != null)
            cmp = cpBundle.getString("component_to_handle");

        Uri uri;
        String type;
        String packageName = context.getPackageName();

        // if its conversation view, should send original message
        if (isConversationModeOn && !isSingleMessageViewing) {
            // In conversation view the menu targets the original message URI from the extras, with
            // a conversation MIME type, instead of the item's own URI and type.
            uri = Uri.parse(origMsgUri);
            type = "vnd.android.cursor.item/vnd.bb.email-conversation";
        } else {
            uri = item.getUri();
            type = item.getMimeType();
        }
        Intent intent = buildIntent(uri, type);
        intent.setAction(action);
        // The state travels with the intent so the handler receives the same bits this method
        // tested.
        intent.putExtra("system_state", state);
        if (item.getProfile() != null)
            intent.putExtra("com.garrobex.extras.profile.id", item.getProfile().serialNumber);

        // Without a named component the intent goes to the hub intent service in this package.
        // Otherwise it goes to the named component with the single-top flag, and
        // `setStartAsService` is not called.
        if (cmp == null) {
            intent.setComponent(new ComponentName(packageName, "com.garrobex.hub.service.HubIntentService"));
        } else {
            isCPItem = true;
            intent.setComponent(new ComponentName(packageName, cmp));
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }

        MenuItemDetails result = new MenuItemDetails(intent, showAsAction, packageName, title, iconResId);
        result.setProfile(item.getProfile());

        // `isCPItem` is still false whenever `cmp` is null, so this always passes true.
        if (cmp == null)
            result.setStartAsService(!isCPItem);

        return result;
    }

    /**
     * Copies only the time type and event name into a new value with -1 as the first constructor
     * argument; any other fields of the source are dropped.
     */
    public static TimeReminderValue withoutId(TimeReminderValue reminderValue) {
        TimeReminderValue result = new TimeReminderValue(-1L, reminderValue.getTimeType());
        result.setEventName(reminderValue.getEventName());

        return result;
    }

    /**
     * False for a null value or a missing default. After the reminder types match, subclass fields
     * are compared: time type, named place (with `!=`), or connection type plus event name. Two
     * time values with the same time type but different times count as the same.
     */
    private boolean isSameAsDefault(ReminderValue reminderValue) {
        if (reminderValue == null) {
            return false;
        }

        ReminderValue defaultReminderValue = readDefaultReminderValue(context);
        if (defaultReminderValue == null) {
            return false;
        }

        if (defaultReminderValue.getReminderType() != reminderValue.getReminderType()) {
            return false;
        }

        if ((reminderValue instanceof TimeReminderValue)
                && ((TimeReminderValue) reminderValue).getTimeType() != ((TimeReminderValue) defaultReminderValue).getTimeType()) {
            return false;
        }

        if ((reminderValue instanceof LocationReminderValue)
                && ((LocationReminderValue) reminderValue).getNamedPlace() != ((LocationReminderValue) defaultReminderValue).getNamedPlace()) {
            return false;
        }

        if ((reminderValue instanceof ConnectionReminderValue)
                && (((ConnectionReminderValue) reminderValue).getConnectionType() != ((ConnectionReminderValue) defaultReminderValue).getConnectionType()
                || reminderValue.getEventName().compareTo(defaultReminderValue.getEventName()) != 0)) {
            return false;
        }

        return true;
    }

    public static void showSnoozeDialog(Activity activity, List<Entity> entityList, SnoozeAction action, CharSequence subtitle) {
        showSnoozeDialogFull(activity, entityList, action, subtitle, null);
    }

    /**
     * The picker id comes from the value's type, defaulting to 101. Request code 2 matches the
     * reloader's dialog and `showSnoozePickerWithValue`.
     */
    public static void showSnoozeDialogFull(Activity activity, List<Entity> entityList, SnoozeAction action, CharSequence subtitle, ReminderValue reminderValue) {
        final int pickerId = reminderValue != null ? reminderValue.getReminderType() : 101;

        final ReminderContext.Builder builder = new ReminderContext.Builder(pickerId);
        builder.setEntities(entityList);
        builder.setRequestCode(2);
        builder.setTitle(activity.getResources().getString(R.string.snooze));
        if (!TextUtils.isEmpty(subtitle)) {
            builder.setSubtitle(subtitle);
        }

        if (action != SnoozeAction.NONE) {
            builder.setCancelOption(true);
            int stringResId = action == SnoozeAction.CANCEL ? R.string.cancel : R.string.unsnooze;
            builder.setCancelLabel(activity.getResources().getString(stringResId));
        }

        // A given value preselects that choice in the picker.
        if (reminderValue != null) {
            builder.setReminderValue(reminderValue);
        }

        ReminderPicker.showReminderDialog(builder.build(), activity);
    }

    public static void showSnoozeDialogForValue(Activity activity, List<Entity> entityList, SnoozeAction action, ReminderValue reminderValue) {
        showSnoozeDialogFull(activity, entityList, action, null, reminderValue);
    }

    /**
     * Explicit intent to the system state service in the other package; the URI identifies the
     * item whose snooze is expired.
     */
    private static Intent createExpireIntent(Uri uri) {
        Preconditions.checkArgument((uri != null));
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.garrobex.infrastructure", "com.garrobex.pim.providers.SystemStateIntentService"));
        intent.setData(uri);
        intent.setAction("com.garrobex.action.ExpireSnooze");

        return intent;
    }

    /**
     * The chosen value travels as a URI string in the "snooze_uri" extra with the Snooze action. A
     * null value sends UnSnooze with no extra, which is how unsnoozing is requested everywhere
     * here.
     */
    public static Intent createSnoozeIntent(Uri inputUri, ReminderValue reminderValue) {
        Preconditions.checkArgument((inputUri != null));
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.garrobex.infrastructure", "com.garrobex.pim.providers.SystemStateIntentService"));
        intent.setData(inputUri);
        if (reminderValue != null) {
            intent.putExtra("snooze_uri", reminderValue.toUri().toString());
            intent.setAction("com.garrobex.action.Snooze");
        } else {
            intent.setAction("com.garrobex.action.UnSnooze");
        }
        return intent;
    }

    /**
     * Primes the shared reloader before the snack bar shows. When the value equals the stored
     * default, the third text becomes undo and the reloader's negative button unsnoozes. Otherwise
     * the caller's text is shown and that button saves the value as default.
     */
    private void updateSnoozeSnackBar(PerspectiveView perspectiveView, List<Entity> entityList,
                                      ReminderValue reminderValue, String message, String snack) {

        snackBarReloader.setEntities(entityList);
        final String sChangeText = context.getResources().getString(R.string.sn_change);

        boolean isDefaultReminderValue = isSameAsDefault(reminderValue);
        snackBarReloader.setUnsnooze(isDefaultReminderValue);

        if (isDefaultReminderValue) {
            final String sUndoText = context.getResources().getString(R.string.sn_undo);
            perspectiveView.showSnackBar(message, sChangeText, sUndoText, snackBarReloader);
        } else {
            perspectiveView.showSnackBar(message, sChangeText, snack, snackBarReloader);
        }
    }

    public void showSnoozePicker(PerspectiveView perspectiveView, List<Entity> entityList, boolean multi) {
        showSnoozePickerWithValue(perspectiveView, entityList, multi, null);
    }

    /**
     * The view receives request code 2, the same code used by the picker dialogs.
     */
    public void showSnoozePickerWithValue(PerspectiveView perspectiveView, List<Entity> entityList, boolean multi, ReminderValue reminderValue) {
        perspectiveView.showEntities(2, entityList, multi, reminderValue);
    }

    /**
     * Uses `startServices` with a null value, so the list must be non-empty. Because the value is
     * null, `isSameAsDefault` returns false and the reloader's unsnooze flag is cleared.
     */
    public boolean unsnoozeItems(PerspectiveView perspectiveView, List<Entity> entityList) {
        Preconditions.checkArgument((perspectiveView != null));
        boolean isSnoozeSuccess = startServices(context, null, entityList);
        if (!isSnoozeSuccess) {
            Logger.error(TAG, "snoozeItems(): Failed to unsnooze items.");
            return false;
        }

        // No snooze value to save as default
        snackBarReloader.setDefaultSnooze(null);

        final Resources resources = context.getResources();
        // One entity picks the single-item message; two or more pick the plural one.
        final String messageFormat = entityList.size() > 1 ? resources.getString(R.string.snooze_cancelled_multi)
                : resources.getString(R.string.snooze_cancelled);

        updateSnoozeSnackBar(perspectiveView, entityList, null, messageFormat, null);
        return true;
    }

    /**
     * Types 102 and 103 use the picker's type label, and 102 fills the event name into it. Type
     * 104 is cast to `TimeReminderValue`. Any other type yields an empty summary.
     */
    public String getSnoozeSummary(ReminderValue reminderValue, boolean multi) {
        Preconditions.checkArgument((reminderValue != null));
        int pickerType = reminderValue.getReminderType();
        String summary = "";

        final Uri uri = multi ? reminderValue.toUri().buildUpon().appendQueryParameter("multi", "true").build() : reminderValue.toUri();
        switch (pickerType) {
            case 102:
                summary = ReminderPicker.getTypeLabel(context, uri);
                summary = String.format(summary, reminderValue.getEventName());
                break;
            case 103:
                summary = ReminderPicker.getTypeLabel(context, uri);
                break;
            case 104:
                summary = getReminderSummary((TimeReminderValue) reminderValue, multi);
                break;
            default:
                break;
        }

        return summary;
    }

    public String getSnoozeTitle(ReminderValue reminderValue, boolean multi) {
        return getSnoozeTitleFor(reminderValue, false, multi);
    }

    /**
     * Like `getSnoozeSummary`, but uses multi-type labels. For type 104, `totalDescription` is
     * passed as `withType` to `getReminderDescription`.
     */
    public String getSnoozeTitleFor(ReminderValue reminderValue,
                                  boolean totalDescription, boolean multi) {
        Preconditions.checkArgument((reminderValue != null));
        int pickerType = reminderValue.getReminderType();
        String value = "";

        final Uri uri = multi ? reminderValue.toUri().buildUpon().appendQueryParameter("multi", "true").build() : reminderValue.toUri();
        switch (pickerType) {
            case 102:
                value = ReminderPicker.getMultiTypeLabel(context, uri);
                value = String.format(value, reminderValue.getEventName());
                break;
            case 103:
                value = ReminderPicker.getMultiTypeLabel(context, uri);
                break;
            case 104:
                value = getReminderDescription((TimeReminderValue) reminderValue, totalDescription, multi);
                break;
            default:
                break;
        }

        return value;
    }

    /**
     * The int is matched against activity result codes. A null result counts as status 2, so a
     * cancel only repaints the list. Cancel with status 1 unsnoozes the context's entities, and
     * `RESULT_OK` snoozes them to the chosen value. The activity serves as the `PerspectiveView`.
     */
    public void handleSnoozeResult(HubActivity activity, ReminderResult reminderResult, int requestCode) {
        ReminderContext reminderContext = null;
        int reminderContextStatus = 2;
        if(reminderResult != null){
        reminderContext = reminderResult.getReminderContext();
            reminderContextStatus = reminderContext.getStatus();
        }

        switch (requestCode) {
            case Activity.RESULT_CANCELED:

                if (reminderContextStatus == 2) {
                    activity.onHubEvent(HubEventType.REPAINT_ITEMLIST, null);
                } else if (reminderContextStatus == 1) {
                    unsnoozeItems(activity, reminderContext.getEntities());
                }
                break;

            case Activity.RESULT_OK:
                snoozeItemsTo(activity, reminderResult.getReminderValue(), reminderContext.getEntities());
                break;

            default:
                break;
        }
    }

    /**
     * Restoring may re-run a snooze or unsnooze through `handleSnoozeResult`, which shows the
     * snack bar again.
     */
    public void restoreSnackBar(Bundle bundle, HubActivity activity) {
        snackBarReloader.restoreState(bundle, activity, this);
    }

    public void saveSnackBar(Bundle bundle, int requestCode,ReminderResult reminderResult) {
        snackBarReloader.saveState(bundle, requestCode,reminderResult);
    }

    /**
     * The reloader's default URI is set only after every service start has succeeded. More than
     * one entity switches the title and summary to their multi forms.
     */
    public boolean snoozeItemsTo(PerspectiveView perspectiveView, ReminderValue reminderValue, List<Entity> entityList) {
        Preconditions.checkArgument((perspectiveView != null));

        boolean isSnoozeSuccess = startServices(context, reminderValue, entityList);
        if (!isSnoozeSuccess) {
            Logger.error(TAG, "snoozeItems(): Failed to snooze items.");
            return false;
        }

        // Offer this value to be saved as the default snooze value
        snackBarReloader.setDefaultSnooze(reminderValue.toUri());
        boolean multi = (entityList.size() > 1);
        updateSnoozeSnackBar(perspectiveView,
                entityList,
                reminderValue,
                getSnoozeTitleFor(reminderValue, true, multi),
                getSnoozeSummary(reminderValue, multi));
        return true;
    }

    /**
     * A time default is stripped to type and event name and applied at once. A location default
     * opens the picker preselected and returns true without snoozing. Any other default is applied
     * as stored. Returns false when no default can be rebuilt.
     */
    public boolean snoozeToDefaultValue(PerspectiveView perspectiveView, List<Entity> entityList, boolean multi) {
        ReminderValue defaultReminderValue = getDefaultReminderValue();

        if (defaultReminderValue == null) {
            Log.w(TAG, "snoozeToDefaultValue(): Failed to snooze to Default Snooze value. Could not construct it from saved Uri in SharedPreferences.");
            return false;
        } else if (defaultReminderValue instanceof TimeReminderValue) {
            TimeReminderValue timeReminderValue = withoutId((TimeReminderValue) defaultReminderValue);
            return snoozeItemsTo(perspectiveView, timeReminderValue, entityList);
        } else if (defaultReminderValue instanceof LocationReminderValue) {
            showSnoozePickerWithValue(perspectiveView, entityList, multi, defaultReminderValue);
            // The picker is shown instead of snoozing directly
            return true;
        }

        return snoozeItemsTo(perspectiveView, defaultReminderValue, entityList);
    }

    /**
     * True when bit 1 or bit 8 is set; for example 8 gives true, 4 gives false and 9 gives true.
     */
    public static boolean isUnsnoozeState(long state) {
        return ((state & 1L) == 1L)
                || ((state & 8L) == 8L);
    }

    /**
     * Rejects only states with bit 0x20 set; for example 0x21 gives false and 0x01 gives true.
     */
    private static boolean isStateAllowed(RequestedItem item, long state) {

        boolean isApproval = ((state & 0x20L) != 0);
        if (isApproval)
            return false;

        return true;
    }


}
