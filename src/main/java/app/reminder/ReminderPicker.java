package app.reminder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.util.Log;

import app.log.DeviceUtils;
import app.theme.ThemeManager;

import com.garrobex.common.lbsinvocation.Entity;

import java.util.ArrayList;

/**
 * Used for displaying ReminderPicker in Applications.
 *
 */
public class ReminderPicker {
    private static final String LOG_TAG = "RP";

    /**
     * Decodes a Reminder Item from an intent returned by ReminderPicker.
     *
     * @param context
     *            The Context of the application.
     * @param intent
     *            The intent to decode.
     *
     * @return The reminder item decoded from the provided intent.
     */
    public static ReminderResult decodeReminderItem(Context context,
                                                    Intent intent) {
        // A null intent gives null rather than a ReminderResult.
        if (intent == null) {
            Log.w(LOG_TAG + "::decodeRemItem()", "Intent is null.");
            return null;
        }
        String reminderUriString = intent
                .getStringExtra("com.garrobex.common.reminderpicker.reminderUri");
        if (reminderUriString == null || reminderUriString.isEmpty()) {
            Log.w(LOG_TAG + "::decodeRemItem()",
                    "Uri value is null or empty.");
            return null;
        }
        Uri reminderUri = Uri.parse(reminderUriString);
        // This is null unless the Uri holds a parseable type-104 reminder. Even then, the context
        // below is still built.
        ReminderValue reminderValue = ReminderValue.fromUri(context, reminderUri);

        // Extras exist here because the Uri string was read from them. A missing list gives null,
        // which setEntities treats as empty.
        ArrayList<Entity> entity = intent.getExtras().getParcelableArrayList("reminderEntity");

        ReminderContext reminderContext = null;
        // NumberFormatException extends IllegalArgumentException, so its catch must come first. If
        // reminderType is missing or not numeric, reminderContext stays null but a result is still
        // returned.
        try {
            int type = ReminderValue.parseReminderType(reminderUri);
            String cancelLabel;
            CharSequence subtitle;
            String title;
            boolean cancelOption;
            int requestCode;
            int status;

            // The -1 defaults match ReminderContext's own, so a missing extra leaves those fields
            // at their defaults.
            requestCode = intent.getIntExtra("reminderRequestCode",
                    -1);
            status = intent.getIntExtra("reminderStatus", -1);
            cancelLabel = intent
                    .getStringExtra("reminderDialogCancelLabel");
            title = intent.getStringExtra("reminderDialogTitle");
            subtitle = intent
                    .getCharSequenceExtra("reminderDialogSubtitle");
            cancelOption = intent.getBooleanExtra(
                    "reminderCancelOption", false);
            reminderContext = new ReminderContext.Builder(type)
                    .setEntities(entity)
                    .setRequestCode(requestCode).setStatus(status).setCancelLabel(cancelLabel)
                    .setTitle(title).setSubtitle(subtitle)
                    .setCancelOption(cancelOption).build();
        } catch (NumberFormatException e) {
            Log.w(LOG_TAG + "::decodeRemItem()",
                    "Invalid value for reminder type. Should be an integer value.");
        } catch (IllegalArgumentException e) {
            Log.w(LOG_TAG + "::decodeRemItem()",
                    e.getMessage());
        }

        // Either part may be null.
        return new ReminderResult(reminderValue, reminderContext);
    }
    
    /**
     * Get localized text that is associated with given Uri. The localized text is appropriate for
     * the single Label scenario.
     *
     * @param context
     *            The Context of the application.
     * @param reminderUri
     *            The reminder Uri.
     * @return The localized text that is associated with this type of Uri. Returns an empty string
     * if cannot find the associated localized text.
     */
    public static String getTypeLabel(Context context, Uri reminderUri) {
        // A missing placeType gives 0, whose label id is -1. getString then throws
        // NotFoundException, and an empty string is returned. A non-numeric placeType throws
        // NumberFormatException, which is not caught here.
        int placeType = ReminderValue.getPlaceType(reminderUri);
        try {
            return context.getResources().getString(ReminderValue.getLabelResId(placeType));
        } catch (Resources.NotFoundException e) {
            Log.e("ReminderPicker", e.getMessage());
        }
        return "";
    }

    /**
     * Get localized text that is associated with given Uri. The localized text is appropriate for
     * the multi Label scenario.
     *
     * @param context
     *            The Context of the application.
     * @param reminderUri
     *            The reminder Uri.
     * @return The localized text that is associated with this type of Uri. Returns an empty string
     * if cannot find the associated localized text.
     */
    public static String getMultiTypeLabel(Context context, Uri reminderUri) {
        int placeType = ReminderValue.getPlaceType(reminderUri);
        // Only the presence of the multi key matters; its value is ignored.
        boolean multiple = reminderUri.getQueryParameter("multi") != null;

        try {
            return context.getResources().getString(ReminderValue.getMultiLabelResId(placeType, multiple));
        } catch (Resources.NotFoundException e) {
            Log.e("ReminderPicker", e.getMessage());
        }
        return "";
    }

    /**
     * Displays a ReminderPicker dialog.
     *
     * @param reminderContext
     *            The ReminderContext that includes Title,Subtitle,Cancelable and Entities.
     * @param callingActivity
     *            The {@link Activity} that is calling this method. This is used
     *            to retrieve the application theme.
     */
    public static void showReminderDialog(ReminderContext reminderContext,
                                          Activity callingActivity) {
        // Both checks throw before any intent is built.
        if (reminderContext == null) {
            Log.w(LOG_TAG + "::show()", "Cannot create a ReminderDialog. Missing reminderContext.");
            throw new RuntimeException("Cannot create a ReminderDialog. Null reminderContext.");
        }
        if(callingActivity == null) {
            Log.w(LOG_TAG + "::show()", "Cannot create a ReminderDialog. Missing callingActivity.");
            throw new RuntimeException("Cannot create a ReminderDialog. Null callingActivity.");
        }
        int type = reminderContext.getType();
        // Only types 101 to 104 are accepted.
        if (type != 101
                && type != 102
                && type != 103
                && type != 104) {
            Log.w(LOG_TAG + "::show()",
                    "Cannot create a ReminderDialog. Invalid reminder type. Must be one of: "
                            + "REMINDER_TYPE_ALL, REMINDER_TYPE_CONNECTION,"
                            + " REMINDER_TYPE_LOCATION, REMINDER_TYPE_TIME.");
            throw new RuntimeException(
                    "Cannot create a ReminderDialog. Invalid reminder type. Must be one of: "
                            + "REMINDER_TYPE_ALL, REMINDER_TYPE_CONNECTION,"
                            + " REMINDER_TYPE_LOCATION, REMINDER_TYPE_TIME.");
        }

        boolean cancelOption = reminderContext.isCancelOption();
        Intent intent = new Intent(
                "com.garrobex.common.reminderpicker.ACTION_DISPLAY_REMINDER_PICKER");
        intent.putExtra("com.garrobex.common.reminderpicker.reminderType", type);
        ReminderValue reminderValue = reminderContext.getReminderValue();
        if (reminderValue != null) {
            // The default value travels as its Uri string.
            intent.putExtra("com.garrobex.common.reminderpicker.reminderDefault", reminderValue.toUri().toString());
        }
        ThemeManager themeManager = ThemeManager.getInstance(callingActivity);
        // Devices with theme flavours get the current flavour. Others get a boolean under
        // pk_dark_theme.
        if (DeviceUtils.supportsThemeFlavour(callingActivity)) {
            intent.putExtra("com.garrobex.theming.extra.THEME_FLAVOUR",
                    themeManager.getCurrentFlavour());
        } else {
            intent.putExtra("pk_dark_theme",
                    !themeManager.isLightFlavourActive(callingActivity));
        }
        ArrayList<Entity> entities = reminderContext.getEntities();
        // Entities go under reminderEntity, the key decodeReminderItem reads back.
        if (entities.size() > 0) {
            intent.putParcelableArrayListExtra("reminderEntity",
                    entities);
            // Each entity Uri is logged only when DEBUG logging is on; otherwise only the count is
            // logged.
            if (!Log.isLoggable("ReminderPicker", Log.DEBUG)) {
                Log.i("ReminderPicker",
                        "[SNOOZE] - show() is called for entities size: " + entities.size());
            } else {
                for (Entity entity : entities) {
                    Log.d("ReminderPicker",
                            "[SNOOZE] - show() is called for entity: " + entity.uri);
                }
            }
        } else {
            Log.w(LOG_TAG + "::show()",
                    "Could not find any Ids associated with the entities being set for reminding.");
        }
        if (reminderContext.getTitle() != null) {
            intent.putExtra("reminderDialogTitle",
                    reminderContext.getTitle());
        }
        if (reminderContext.getSubtitle() != null) {
            intent.putExtra("reminderDialogSubtitle",
                    reminderContext.getSubtitle());
        }
        if (reminderContext.getCancelLabel() != null) {
            intent.putExtra("reminderDialogCancelLabel",
                    reminderContext.getCancelLabel());
        }
        // A code of zero or below is left out of the intent but still passed to
        // startActivityForResult as -1. With a negative code, the platform delivers no result to
        // onActivityResult.
        if(reminderContext.getRequestCode() > 0) {
            intent.putExtra("reminderRequestCode", reminderContext.getRequestCode());
        } else {
            Log.w(LOG_TAG + "::show()",
                    "Could not find any request code with the entities being set for reminding.");
        }
        // Always written, so a missing option reaches the picker as an explicit false.
        intent.putExtra("reminderCancelOption", cancelOption);
        callingActivity.startActivityForResult(intent,reminderContext.getRequestCode());
    }
}
