package com.garrobex.emailviews.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.garrobex.menu.MenuItemDetails;

import app.datagraph.DataGraphUris;
import app.log.Logger;
import provider.AttachmentContract2;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Utility methods for email views.
 */
public class EmailViewUtils {

    /**
     * Filled once in the static block below and never changed afterwards, so isKnownComponent
     * lookups always see the same four entries.
     */
    private static final Set<ComponentName> knownComponents = new HashSet<>();

    static {
        knownComponents.add(new ComponentName("com.garrobex.hub",
                "com.garrobex.emailviews.activity.SwipeableEmailActivity"));
        knownComponents.add(new ComponentName("com.garrobex.hub",
                "com.garrobex.hub.ui.HubActivity"));
        knownComponents.add(new ComponentName("com.garrobex.hub",
                "com.garrobex.hub.ui.HubAttachmentViewActivity"));
        knownComponents.add(new ComponentName("com.garrobex.infrastructure",
                "com.garrobex.hybridagent.HybridActivityProxy"));
    }

    /**
     * Generate an intent that represents the menu details and entity information for a particular item.
     *
     * @param mid menu details to add to the intent.
     * @param uri entity uri string to be included as an extra in the intent.
     * @param mimetype mime type of the intent.
     * @param primary primary line text if available.
     * @param secondary secondary line text if available.
     *
     * @return an intent with the required parameters/extensions applied.
     */
    public static Intent buildItemIntent(MenuItemDetails mid, String uri, String mimetype, String primary,
            String secondary) {
        // The menu details are nested in their own bundle under "menu_item_details" rather than
        // put directly on the intent.
        Bundle menuBundle = new Bundle();
        menuBundle.putParcelable("menu_item_details", mid);

        Intent intent = new Intent();
        intent.putExtra("menu_item_details", menuBundle);

        Bundle dataBundle = new Bundle();
        dataBundle.putString("item_data_uri", uri);
        dataBundle.putString("item_data_primary_text", primary);
        dataBundle.putString("item_data_secondary_text", secondary);
        dataBundle.putString("item_data_mime_type", mimetype);
        // putExtras copies each data entry onto the intent as a top-level extra, so readers get
        // them by key without unwrapping a bundle.
        intent.putExtras(dataBundle);

        return intent;
    }

    /**
     * Convert a {@link MenuItemDetails} object to represent the read receipt activity.
     *
     * @param details details to convert.
     * @return new details that wrap the original intent.
     */
    private static MenuItemDetails createReadReceiptDetails(MenuItemDetails details) {
        Intent replaceIntent = details.getIntent();

        Intent i = new Intent();
        i.setComponent(new ComponentName("com.garrobex.hub", "com.garrobex.emailviews.activity.ReadReceiptActivity"));
        // The replaced intent travels as an extra so the read receipt activity still has the
        // original action to carry out.
        i.putExtra("original_intent", replaceIntent);

        MenuItemDetails rrMid = new MenuItemDetails(i, details.getAction());

        // Listeners are copied across so the wrapper reacts to the same filters as the item it
        // replaces.
        for (MenuItemDetails.MenuItemFilter filter : details.getListeners()) {
            rrMid.replaceListener(filter);
        }
        // The wrapper's intent targets an activity component, so it is not started as a service.
        rrMid.setStartAsService(false);

        return rrMid;
    }

    /**
     * Check menu definition list for items that require read receipt prompting and modify as needed.
     * The passed list is modified as needed.
     *
     * @param list list of menu items to check.
     */
    public static void markReadReceiptPrompt(List<MenuItemDetails> list) {
        MenuItemDetails rrmid = null;
        // Declared outside the loop so the index of the matching item is still known after the
        // break; if no item has action 2, i ends at list.size() and rrmid stays null.
        int i;
        for (i = 0; i < list.size(); ++i) {
            MenuItemDetails details = list.get(i);
            if (2 != details.getAction()) {
                continue;
            }
            // only the first item with this action is considered
            if (details.getBooleanExtra("com.garrobex.intent.extra.REQUIRES_READ_RECEIPT_PROMPT", false)) {
                rrmid = createReadReceiptDetails(details);
            } else if (details.isMultiSelect()) {
                List<MenuItemDetails> msItems = details.getMultiSelectItems();
                for (MenuItemDetails msd : msItems) {
                    if (msd.getBooleanExtra("com.garrobex.intent.extra.REQUIRES_READ_RECEIPT_PROMPT", false)) {
                        // The whole multi-select item is wrapped, not the entry that asked for the
                        // prompt, so all selected entries go through the read receipt activity.
                        rrmid = createReadReceiptDetails(details);
                        break;
                    }
                }
            }
            // Only the first item with action 2 is looked at, whether or not it needs the prompt.
            break;
        }

        if (rrmid != null) {
            // found the one to replace, replace it.
            list.set(i, rrmid);
        }
    }


    /**
     * Determine if the passed component is in the known component set.
     *
     * @param component component to check.
     * @return true if the component is part of the known set.
     */
    public static boolean isKnownComponent(ComponentName component) {
        return knownComponents.contains(component);
    }

    /**
     * Check if the delete confirmation is disabled in the preferences of the app
     *
     * @param context the context to access the preferences
     *
     * @return true if the delete confirmation is disabled
     */
    public static boolean isDeleteConfirmSkipped(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean pk_del_mess_confirm = prefs.getBoolean("pk_del_mess_confirm", true);
        String deleteOn = prefs.getString("delete_on", "prompt");
        // Skipped only when both settings say so. Missing preferences default to confirming, so a
        // fresh install still prompts.
        boolean deleteConfirmSkipped = !pk_del_mess_confirm && !"prompt".equals(deleteOn);

        return deleteConfirmSkipped;
    }

    /**
     * Check to see if data graph contains a DG entity whose "uri" field matches the input.
     *
     * @param context context to use for provider access.
     * @param uri uri to search for.
     *
     * @return true if the specified uri is found.
     */
    public static boolean isUriInProvider(Context context, String uri) {
        return existsInProvider(context, DataGraphUris.ENTITY_URI, uri, "uri");
    }


    /**
     * Check to see if the provider contains an entry whose "entity_uri" field matches the input.
     *
     * @param context context to use for provider access.
     * @param provider provider uri to query.
     * @param entity entity to search for provider.
     *
     * @return true if the specified entity is found in the provider.
     */
    public static boolean isEntityInProvider(Context context, Uri provider,
            String entity) {
        return existsInProvider(context, provider, entity, "entity_uri");

    }

    public static boolean existsInProvider(Context context, Uri provider,
                                            String uri, String field) {
        boolean result = false;
        // A null uri returns false without querying, but the result is still logged.
        if (uri != null) {
            final String WHERE = field + "=?";
            String[] selectionArgs = {uri};
            String[] projection = {"_id"};

            // The value is passed as a selection argument, not joined into the where clause.
            // try-with-resources closes the cursor even if getCount throws.
            try (Cursor cursor = context.getContentResolver().query(provider, projection, WHERE,
                    selectionArgs, null)) {
                // A null cursor counts as not found.
                result = cursor != null && cursor.getCount() > 0;
            }
        }

        Logger.info("ViewUtils", "isEntityInProvider provider %s entity %s result %b", provider, uri, result);
        return result;
    }

    /**
     * Validate an email address using a regex.
     *
     * @param emailAddress email address to validate.
     * @return true if the passed email address is valid, false otherwise.
     */
    public static boolean isValidEmail(String emailAddress) {
        final String validEmail = "[^\\s@]+@([^\\s@\\.]+\\.)+[a-zA-Z][a-zA-Z][a-zA-Z]*";
        Pattern pattern = Pattern.compile(validEmail);
        return emailAddress == null ? false : pattern.matcher(emailAddress).matches();
    }

    /**
     * Move the first menu item with the action that matches the specified action (if present) to the first element
     * of the list. If there is no element of the list that matches or the action to match isn't specified, the original
     * list is returned with no modification.
     *
     * @param list list to match and munge.
     * @param actionToMatch action to match.
     * @return the potentially re-ordered list.
     */
    public static List<MenuItemDetails> moveFirstWithAction(List<MenuItemDetails> list, String actionToMatch) {
        if (actionToMatch != null) {
            for (MenuItemDetails mid : list) {
                Intent intent = mid.getIntent();
                if (intent != null && actionToMatch.equals(intent.getAction())) {
                    // The break right after this is required: going on iterating the list after
                    // remove would throw ConcurrentModificationException.
                    list.remove(mid);
                    list.add(0, mid);
                    break;
                }
            }
        }
        return list;
    }

    /**
     * Delete the data graph entity identified by the specified uri. This does <b>not</b> remove any entity that may be
     * referenced by this entity. Be sure to check {@link #isEntityInProvider(Context, Uri, String)} with
     * {@link AttachmentContract2.ConversationContract#CONTENT_URI} or
     * {@link AttachmentContract2.MessageUris#CONTENT_URI} before calling this function.
     *
     * @param context context to use for provider access
     * @param entityUri uri to delete.
     * @return true if the uri was deleted from the provider.
     */
    public static boolean deleteByUri(Context context, String entityUri) {
        int deleted =
                context.getContentResolver().delete(DataGraphUris.ENTITY_URI, "uri= ?",
                        new String[] {entityUri});
        return deleted > 0;
    }

    /**
     * If DG contains a particular entity that is no longer in the provider remove it. This function checks both
     * conversation uris and message uris.
     *
     * @param context context to use.
     * @param entityUri entity to check.
     */
    public static void removeStaleEntity(Context context, String entityUri) {
        if (entityUri != null) {
            Logger.info("ViewUtils", "entity uri to check %s", entityUri);
            Uri provider = null;
            // Checked before "message", so a uri containing both is treated as a conversation.
            if (entityUri.indexOf("conversations") != -1) {
                provider = AttachmentContract2.ConversationContract.CONTENT_URI;
            } else if (entityUri.indexOf("message") != -1) {
                provider = AttachmentContract2.MessageUris.CONTENT_URI;
            }
            // Short-circuit order limits queries: with no known provider nothing is queried, and
            // the data graph is only checked once the entity is missing from its provider.
            // Deletion needs both results.
            if (provider != null &&
                    !isEntityInProvider(context, provider, entityUri) && isUriInProvider(context, entityUri)) {
                boolean deleted = deleteByUri(context, entityUri);
                Logger.info("ViewUtils", "Entity from DG was removed %b", deleted);
            }
        }
    }
}
