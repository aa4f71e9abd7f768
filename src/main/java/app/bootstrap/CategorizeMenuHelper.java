/*
 * CategorizeMenuHelper builds a "categorize" menu entry for email conversations and messages whose
 * account sub type is the EWS one. It returns null for all other items. Extras on the requested
 * item decide the intent's data, its target component and whether it starts as a service or an
 * activity.
 */
package app.bootstrap;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.BaseBundle;

import app.attachment3.AccountUtilities;

import com.garrobex.hub.R;
import com.garrobex.menu.MenuItemDetails;
import com.garrobex.menu.RequestedItem;
import com.garrobex.message.service.ConversationValue;
import com.garrobex.message.service.MessageValue;

public class CategorizeMenuHelper {
    /**
     * Looks up the conversation or message behind the item's uri to find its account. Any other
     * mime type leaves the sub type null. The mime type must be non-null, because switching on a
     * null string throws.
     */
    private static boolean isEwsAccount(final Context context, final RequestedItem requestedItem) {
        String accountType = null;
        Uri uri = requestedItem.getUri();
        String mimetype = requestedItem.getMimeType();

        switch (mimetype) {
            case "vnd.android.cursor.item/vnd.bb.email-conversation":
                accountType = AccountUtilities.getAccountSubType(context,
                        ConversationValue.loadByEntityUri(context, uri.toString()).accountId);
                break;
            case "vnd.android.cursor.item/vnd.bb.email-message":
                accountType = AccountUtilities.getAccountSubType(context,
                        MessageValue.getMessage(context, uri, false).accountId);

        }

        return "com.garrobex.ews".equals(accountType);

    }

    /**
     * Data and type are set in one call because setData clears the type and setType clears the
     * data. With neither given, the intent stays empty.
     */
    private static Intent buildIntent(final Uri uri, final String mimetype) {
        Intent intent = new Intent();
        if (uri != null && mimetype != null) {
            intent.setDataAndType(uri, mimetype);
        } else if (mimetype != null) {
            intent.setType(mimetype);
        } else if (uri != null) {
            intent.setData(uri);
        }

        return intent;
    }

    public static MenuItemDetails createCategorizeItem(final Context context, final RequestedItem
            requestedItem) {
        BaseBundle extra = requestedItem.getExtras();
        boolean isInternalCall = false;
        boolean isSingleMessageView = false;
        String intentAction = null;
        String internalPackageName = null;

        if (!isEwsAccount(context, requestedItem)) {
            return null;
        }

        // Without extras, every flag stays false and both strings stay null. The item's own uri
        // and type are then used, and the intent is routed to the hub service.
        if (extra != null){
            isInternalCall = extra.getBoolean("is_conversation_mode_on", false);
            isSingleMessageView = extra.getBoolean("is_single_message_viewing", false);
            intentAction = extra.getString("orig_msg_uri");
            internalPackageName = extra.getString("component_to_handle");
        }

        String packageName = context.getPackageName();
        Uri uri;
        String mimetype;
        // In conversation mode, outside single-message viewing, the target is the uri from
        // "orig_msg_uri", typed as a conversation.
        if (isInternalCall && !isSingleMessageView) {
            uri = Uri.parse(intentAction);
            mimetype = "vnd.android.cursor.item/vnd.bb.email-conversation";
        } else {
            uri = requestedItem.getUri();
            mimetype = requestedItem.getMimeType();
        }

        Intent categorizeIntent = buildIntent(uri, mimetype);
        categorizeIntent.setAction("com.garrobex.intent.action.PIM_MESSAGE_ACTION_CATEGORIZE");
        if (requestedItem.getProfile() != null) {
            categorizeIntent
                    .putExtra("com.garrobex.extras.profile.id", requestedItem.getProfile().serialNumber);
        }

        // With no component extra, the intent targets the hub service and is started as a service
        // (see setStartAsService below). Otherwise the named component in this package is started
        // single-top.
        if (internalPackageName == null) {
            categorizeIntent.setComponent(new ComponentName(packageName,
                    "com.garrobex.hub.service.HubIntentService"));
        } else {
            categorizeIntent.setComponent(new ComponentName(packageName, internalPackageName));
            categorizeIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }

        categorizeIntent.putExtra("account_id", requestedItem.getAccountId());

        MenuItemDetails menuItem = new MenuItemDetails(categorizeIntent, 74,
                packageName, R.string.categorize, R.drawable.abc_btn_default_mtrl_shape);
        menuItem.setStartAsService(internalPackageName == null);

        return menuItem;
    }
}
