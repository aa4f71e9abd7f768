/*
 * Turns a snooze or unsnooze snack bar into follow-up actions and carries its pending result
 * across state saves. The snooze helper in the same package fills in the entity list, the unsnooze
 * flag and the default snooze URI before each snack bar is shown. `onAlertEvent` then undoes the
 * snooze, stores the value as the default, or reopens the reminder picker. `saveState` writes the
 * pending result into a Bundle, and `restoreState` reads it back and hands it to
 * `SnoozeUtils.handleSnoozeResult` to replay it.
 */
package app.bootstrap;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.garrobex.common.lbsinvocation.Entity;
import com.garrobex.hub.R;
import com.garrobex.hub.ui.HubActivity;
import com.garrobex.profile.ProfileManager;
import com.garrobex.widget.alertview.Alert;
import com.garrobex.widget.alertview.AlertListener;

import app.log.Logger;
import app.reminder.ReminderContext;
import app.reminder.ReminderPicker;
import app.reminder.ReminderResult;
import app.reminder.ReminderValue;
import filing.AbstractSnackBarCallback;

import java.util.List;

public class SnackBarReloader extends AbstractSnackBarCallback
{
    /**
     * Items the last snooze or unsnooze acted on; the undo loop and the reopened picker both use
     * this list.
     */
    private List<Entity> entities;
    /**
     * True when the value just applied equals the stored default, so the negative button sends
     * unsnooze intents instead of saving a default.
     */
    private boolean unsnooze;
    /**
     * URI of the value just snoozed to. It is null after an unsnooze, and then the save branch
     * reports a failure.
     */
    private Uri defaultSnooze = null;

    /**
     * Runs only when a saved snack bar was showing (`shown` is inherited). It rebuilds a
     * `ReminderContext` and `ReminderValue` from the keys written by `saveState` and replays them
     * through `handleSnoozeResult`, which shows the snack bar again.
     */
    protected void restoreState(Bundle state, HubActivity activity, SnoozeUtils snoozeUtils)
    {
        shown = state.getBoolean("snackBar_show", false);
        if (shown) {
            // A missing code falls back to -1, which equals `Activity.RESULT_OK`, so
            // `handleSnoozeResult` treats it as a confirmed pick.
            final int requestCode = state.getInt("snackBar_result_code", -1);
            final ReminderContext.Builder builder = new ReminderContext.Builder(state.getInt("reminderType"));
            if(state.getStringArrayList("entityIds") != null){
                builder.setEntities(state.<Entity>getParcelableArrayList("entityIds"));
            }
            builder.setStatus(state.getInt("reminderContextStatus"));
            final ReminderContext reminderContext = builder.build();
            final String uri = state.getString("reminderValueUri");

            // A missing URI leaves the value null, and the rebuilt result then carries only the
            // context.
            ReminderValue reminderValue = uri != null ? ReminderValue.fromUri(activity, Uri.parse(uri)) : null;
            snoozeUtils.handleSnoozeResult(activity, new ReminderResult(reminderValue, reminderContext), requestCode);
        }
    }

    /**
     * Nothing is written unless the snack bar is showing. The keys must stay identical to those
     * read in `restoreState`.
     */
    protected void saveState(Bundle state, int resultCode, ReminderResult reminderResult)
    {
        if (shown) {
            state.putBoolean("snackBar_show", true);
            state.putInt("snackBar_result_code", resultCode);

            // With a null result only the flag and the code are stored. `restoreState` then builds
            // its context from type 0 and status 0, the `getInt` defaults.
            if (reminderResult != null) {
                if (reminderResult.getReminderValue() != null) {
                    state.putString("reminderValueUri", reminderResult.getReminderValue().toUri().toString());
                } else {
                    Logger.error(SnackBarReloader.class.getSimpleName(), "Could not get the ReminderValue.");
                }
                if(reminderResult.getReminderContext() != null){
                    state.putInt("reminderType", reminderResult.getReminderContext().getType());
                    state.putInt("reminderContextStatus", reminderResult.getReminderContext().getStatus());
                    state.putParcelableArrayList("entityIds", reminderResult.getReminderContext().getEntities());
                }
            }
        }
    }

    /**
     * Adds list equality of `entities`, null-tolerant, on top of the superclass check. This
     * matches `hashCode`, so equal callbacks hash alike.
     */
    @Override
    public boolean equals(Object obj)
    {
        return super.equals(obj) && (obj instanceof SnackBarReloader)
                && (((SnackBarReloader)obj).entities == null ? this.entities == null : ((SnackBarReloader)obj).entities.equals(this.entities));
    }

    public void setEntities(List<Entity> entities)
    {
        this.entities = entities;
    }

    public void setDefaultSnooze(Uri uri)
    {
        defaultSnooze = uri;
    }

    public void setUnsnooze(boolean unsnooze)
    {
        this.unsnooze = unsnooze;
    }

    @Override
    public int hashCode()
    {
        int result = super.hashCode();
        // Standard 31-multiplier combination; a null list contributes 0.
        result = result * 31 + (entities == null ? 0 : entities.hashCode());
        return result;
    }

    /**
     * The negative button either undoes or saves a default, chosen by `unsnooze`. Any other event
     * reopens the snooze picker. `dismissSnackBar` runs after either path.
     */
    @Override
    public void onAlertEvent(Alert alert, AlertListener.AlertEvent alertEvent)
    {
        if(alertEvent == AlertListener.AlertEvent.BUTTON_NEGATIVE) {

            if (unsnooze) {
                for (Entity item : entities) {
                    Uri uri = item.uri;
                    // A null reminder value makes `createSnoozeIntent` build an UnSnooze intent
                    // for this entity.
                    Intent intent = SnoozeUtils.createSnoozeIntent(uri, null);
                    Context context = activity.getBaseContext();
                    try {
                        // Each entity is started in its own profile. Exceptions are logged per
                        // item so the loop continues; only permission failures show a toast.
                        ProfileManager.startForegroundService(context, item.profileValue, intent);
                    } catch (SecurityException exc) {
                        Logger.error(SnackBarReloader.class.getSimpleName(), exc, "no permission to start service %s", intent);
                        Toast.makeText(context, context.getString(R.string.commonui_action_failed), Toast.LENGTH_LONG).show();
                    } catch (Exception exc) {
                        Logger.error(SnackBarReloader.class.getSimpleName(), exc, "exception on start service %s", intent);
                    }
                }
            } else {
                boolean isSaveErr = false;
                SharedPreferences sharedPrefs =
                        activity.getSharedPreferences("hub_activity_pref", Context.MODE_PRIVATE);
                if (defaultSnooze != null) {
                        SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
                        sharedPrefsEditor.putString("default_snooze", defaultSnooze.toString());
                        // `commit` writes synchronously and returns false on failure, which drives
                        // the toast below. The file and key match what `SnoozeUtils` reads back as
                        // the default.
                        isSaveErr = !sharedPrefsEditor.commit();
                        if (isSaveErr) {
                            Logger.error(SnackBarReloader.class.getSimpleName(), "onInteractedWith(): Could not save the default snooze value. Commiting to SharedPreferences failed.");
                        }
                } else {
                    Logger.error(SnackBarReloader.class.getSimpleName(), "onInteractedWith(): Could not save the default snooze value. ReminderValue is null.");
                    isSaveErr = true;
                }

                if (isSaveErr) {
                    String sSorry = activity.getBaseContext().getResources().getString(R.string.sn_cannot_save_as_default_snooze);
                    Toast.makeText(activity.getBaseContext(), sSorry, Toast.LENGTH_LONG).show();
                }
            }
        } else {
            // Uses request code 2, as `SnoozeUtils.showSnoozeDialogFull` does, so the picker
            // result comes back through the same path.
            final ReminderContext.Builder builder = new ReminderContext.Builder(101);
            builder.setEntities(entities);
            builder.setRequestCode(2);
            builder.setTitle(activity.getResources().getString(R.string.snooze));
            // The unsnooze cancel option is offered only after a snooze, when a value is present
            // to undo.
            if(defaultSnooze != null){
            builder.setCancelLabel(activity.getResources().getString(R.string.unsnooze));
            builder.setCancelOption(true);
            }
            ReminderPicker.showReminderDialog(builder.build(), activity);
        }
        dismissSnackBar();
    }
}
