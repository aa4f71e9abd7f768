/*
 * Handles prior-items actions in two steps. handlePriorAction validates the intent's extras,
 * copies the action into them and shows a confirmation dialog whose hint depends on the mime
 * types. sendPriorIntents rebuilds an intent from such extras for each mime type, resolves the
 * single service that handles it and starts that service in every profile.
 */
package filing;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import app.bootstrap.DeleteDialogs;
import app.log.Logger;

import com.garrobex.common.content.query.ContentQuery;
import com.garrobex.hub.R;
import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility class for building/sending intents for the "prior" item actions.
 */
public final class PriorIntentUtils {

    /**
     * Resolves the one service matching the prototype's action and type, and returns a copy of the
     * prototype with the exact type and an explicit component. If neither lookup finds exactly one
     * service, the failure is logged and null is returned. setType changes and returns the
     * prototype itself, so intent and intentPrototype are the same object, and the exact type has
     * to be set again before the retry.
     */
    private static Intent findServiceIntent(final Activity activity,
                                            final Intent intentPrototype, final String type) {
        final PackageManager packageManager = activity.getPackageManager();
        final Intent intent;
        if (type.startsWith("vnd.android.cursor.item/vnd.com.blackberry.bbsis")) {
            // Look the service up by the base bbsis type first; the exact type is tried below.
            intent = intentPrototype.setType("vnd.android.cursor.item/vnd.com.blackberry.bbsis");
        } else {
            intent = intentPrototype.setType(type);
        }
        List<ResolveInfo> items = packageManager.queryIntentServices(intent, 0);
        if (items == null || items.size() != 1) {
            intentPrototype.setType(type);
            items = packageManager.queryIntentServices(intentPrototype, 0);
            if (items == null || items.size() != 1) {
                Logger.warn("PriorIntentUtils", "Can't find service for intent, action: " +
                    intentPrototype.getAction() + ", type: " + intentPrototype.getType());
                return null;
            }
        }
        final ServiceInfo serviceInfo = items.get(0).serviceInfo;
        final String packageName = serviceInfo.packageName;
        final String name = serviceInfo.name;
        final ComponentName component = new ComponentName(packageName, name);
        // The copy keeps the prototype's action and extras, and its type is the exact one even
        // when the service was found by the base type.
        final Intent finalIntent = new Intent(intentPrototype);
        finalIntent.setType(type);
        finalIntent.setComponent(component);
        return finalIntent;
    }

    /**
     * Sends the intent for each prior mime type to its handling service in every profile.
     */
    public static void sendPriorIntents(final Activity activity,
                                        final Bundle intentExtras) {
        // A fresh intent is built for each mime type because findServiceIntent changes the
        // prototype's type.
        final ArrayList<String> mimeTypes =
                intentExtras.getStringArrayList("prior_mimetype_list");
        for (String type : mimeTypes) {
            Intent intent = findServiceIntent(activity, buildIntent(intentExtras), type);
            if (intent != null) {
                // Each resolved intent is started once per profile; for example, two types and
                // three profiles give six service starts.
                ProfileValue[] profiles = ProfileManager.getProfiles(activity);
                for (ProfileValue profile : profiles) {
                    ProfileManager.startForegroundService(activity, profile, intent);
                }
            }
        }
    }

    /**
     * Moves action out of the extras and into the intent action. The caller's bundle keeps it, so
     * the intent of each mime type gets the same action.
     */
    private static Intent buildIntent(final Bundle intentExtras) {
        final String action = intentExtras.getString("action");
        Intent intent = new Intent(action);
        // putExtras copies the action entry too; removing it from the intent leaves the action
        // only as the intent action.
        intent.putExtras(intentExtras);
        intent.removeExtra("action");
        return intent;
    }

    /**
     * Initiates the correct prompting sequence based on the "prior" action specified in the
     * {@link Intent}.
     */
    public static void handlePriorAction(final Activity activity, final Intent intent) {
        final String action = intent.getAction();
        // Puts the action into the extras handed to the dialog, so an intent rebuilt from them by
        // buildIntent gets the same action.
        intent.putExtra("action", action);
        // Defaults to 1 when the count is missing.
        final int priorCount = intent.getIntExtra("prior_items_count", 1);
        final ArrayList<String> mimeTypes =
                intent.getStringArrayListExtra("prior_mimetype_list");
        final ContentQuery contentQuery =
                intent.getParcelableExtra("prior_content_query");
        final long headerDate = intent.getLongExtra("header_date", -1);
        // A missing mime list, content query or header date ends the call silently, with no
        // dialog.
        if (mimeTypes == null || mimeTypes.isEmpty() || contentQuery == null || headerDate == -1) {
            return;
        }
        if ("com.garrobex.intent.action.PIM_ITEM_ACTION_DELETE_PRIOR".equals(action)) {
            // Hint choice: a single text-message type gets the text-message hint, a list with any
            // email or meeting type gets the message hint, and anything else gets the
            // multiple-items hint.
            if (mimeTypes.size() == 1 && (
                    mimeTypes.contains("vnd.android-dir/mms-sms") ||
                            mimeTypes.contains("vnd.android-dir/mms-sms-conversation"))) {
                DeleteDialogs.showPriorDialog(activity, R.string.delete_prior_text_message_hint,
                        DeleteDialogs.PriorAction.DELETE_PRIOR, priorCount, intent.getExtras());
            } else {
                boolean isEmailContentType = mimeTypes.contains("vnd.android.cursor.item/vnd.bb.email-message") ||
                        mimeTypes.contains("vnd.android.cursor.item/vnd.bb.email-conversation") ||
                        mimeTypes.contains("vnd.android.cursor.item/vnd.bb.meeting-message");
                if (!isEmailContentType) {
                    DeleteDialogs.showPriorDialog(activity, R.string.delete_multiple_hint,
                            DeleteDialogs.PriorAction.DELETE_PRIOR, priorCount, intent.getExtras());
                } else {
                    DeleteDialogs.showPriorDialog(activity, R.string.delete_prior_message,
                            DeleteDialogs.PriorAction.DELETE_PRIOR, priorCount, intent.getExtras());
                }
            }
        } else if ("com.garrobex.intent.action.PIM_MESSAGE_ACTION_MARK_PRIOR_READ".equals(action)) {
            // Marking read uses its own hint; any other action shows nothing.
            DeleteDialogs.showPriorDialog(activity, R.string.mark_read_prior_message,
                    DeleteDialogs.PriorAction.MARK_READ_PRIOR, priorCount, intent.getExtras());
        }
    }

}
