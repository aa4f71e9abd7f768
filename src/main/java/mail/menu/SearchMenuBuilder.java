/*
 * Builds at most two menu entries for a selected item: one to search by its sender and, for email
 * messages and conversations, one to search by its subject. buildMenuItems first turns the item's
 * URI and MIME type into a MessageValue. SMS/MMS items query the message table, email items load
 * the message (or, for conversations, the last message), and the remaining supported types read
 * one text column from the entity table. Each entry becomes an intent for the hub activity that
 * carries the search value, the field name and a user profile. Entries whose value is empty are
 * dropped, so the list may be empty.
 */
package mail.menu;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.garrobex.hub.R;
import com.garrobex.menu.MenuItemDetails;
import com.garrobex.menu.RequestedItem;
import com.garrobex.message.service.MessageValue;
import com.garrobex.profile.ProfileManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import app.compose.MessageBodyReader;
import app.data.UriBuilders;
import app.datagraph.DataGraphUris;
import app.format.MessageFormatter;
import app.log.Logger;
import provider.MessageContract;

/**
 * Class used to build up the search by sender and search by subject menu items.
 */
public final class SearchMenuBuilder {
    private static final String logTag = "a";

    /**
     * Pairs a projection with the way to copy the resulting row into a MessageValue, so queryValue
     * serves several item types with one query.
     */
    private interface ColumnReader {
        void readValue(Cursor cursor, MessageValue value);

        String[] getColumnNames();
    }

    /**
     * Only these two types get a subject entry; the other email-like types accepted by
     * resolveMessageValue get only the sender entry.
     */
    private static boolean isEmailMimeType(String mimeType) {
        return "vnd.android.cursor.item/vnd.bb.email-message".equals(mimeType) ||
                "vnd.android.cursor.item/vnd.bb.email-conversation".equals(mimeType);
    }

    /**
     * Looks up the entity whose uri column equals the string form of entityUri and copies the
     * first row through the reader. A fresh MessageValue comes back even when no row matches or
     * the cursor is null, so buildMenuItems carries on and the value then meets the empty check in
     * addSearchItem.
     */
    private static MessageValue queryValue(ColumnReader columnReader, Context context, Uri entityUri) {
        MessageValue messageValue = new MessageValue();

        // try-with-resources closes the cursor on every path and skips the close when the query
        // returned null.
        try (final Cursor cursor = context.getContentResolver().query(DataGraphUris.ENTITY_URI,
                columnReader.getColumnNames(), "uri=?",
                new String[]{Objects.toString(entityUri)}, null)) {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    columnReader.readValue(cursor, messageValue);
                }
            } else {
                Logger.error(logTag, "%s - null database cursor",
                        Logger.getCallerInfo());
            }
        }

        return messageValue;
    }
    /**
     * Builds up the list of menu items.
     *
     * @param context     context used to determine the package name and resources
     * @param selectedItem for the item, must not be null
     */
    public static List<MenuItemDetails> buildMenuItems(Context context, RequestedItem selectedItem) {

        // Sized for the two possible entries.
        final List<MenuItemDetails> results = new ArrayList<>(2);

        final MessageValue messageValue = resolveMessageValue(
                context, selectedItem.getUri(), selectedItem.getMimeType());
        // Null means an unsupported MIME type or a conversation with no last message, and nothing
        // is shown in that case.
        if (messageValue == null) {
            Logger.debug(logTag, "MessageValue was null, aborting population of menu item");
            return results;
        }

        addSearchBySenderItem(context, selectedItem.getUri(), selectedItem.getMimeType(), context.getPackageName(), messageValue, results);

        // The cleaned subject is written back into messageValue before addSearchBySubjectItem
        // reads it from there.
        if (isEmailMimeType(selectedItem.getMimeType())) {
            messageValue.setSubject(formatReplySubject(context.getResources(),
                    messageValue.subject));

            addSearchBySubjectItem(context, selectedItem.getUri(), selectedItem.getMimeType(), context.getPackageName(), messageValue, results);
        }

        return results;
    }

    /**
     * Branch order matters: for the second type prefix, the message branch takes types that do not
     * end in .conversation and the conversation branch takes those that do, so no type reaches
     * both.
     */
    private static MessageValue resolveMessageValue(Context context, Uri selectedUri, String selectedMimeType) {
        if ("vnd.android-dir/mms-sms".equals(selectedMimeType) ||
                "vnd.android-dir/mms-sms-conversation".equals(selectedMimeType)) {
            return loadConversationValue(context, selectedUri);
        } else if ("vnd.android.cursor.item/vnd.bb.email-message".equals(selectedMimeType) ||
                (selectedMimeType.startsWith("vnd.android.cursor.item/vnd.com.blackberry.bbsis")
                        && !selectedMimeType.endsWith(".conversation"))) {
            return MessageValue.getMessage(context, selectedUri, false);
        } else if ("vnd.android.cursor.item/vnd.bb.email-conversation".equals(selectedMimeType) ||
                (selectedMimeType.startsWith("vnd.android.cursor.item/vnd.com.blackberry.bbsis")
                        && selectedMimeType.endsWith(".conversation"))) {
            // A conversation is resolved to its last message, and the search values come from that
            // message.
            final Uri messageUri = MessageBodyReader.getLastMessageUri(context, selectedUri);
            if (messageUri == null) {
                Logger.debug(logTag, "Couldn't get last message URI for: %s", selectedUri);
                return null;
            }

            return MessageValue.getMessage(context, messageUri, false);
        } else if ("vnd.android.cursor.item/calls".equals(selectedMimeType)) {
            // Call items take the tertiary text column as the sender, while the two types below
            // take the primary text column.
            return queryValue(new TertiaryTextColumn(), context, selectedUri);
        } else if ("vnd.android.cursor.item/vnd.bb.bbme-item".equals(selectedMimeType)) {
            return queryValue(new PrimaryTextColumn(), context, selectedUri);
        } else if ("vnd.android.cursor.dir/vnd.blackberry.callGroup".equals(selectedMimeType)) {
            return queryValue(new PrimaryTextColumn(), context, selectedUri);
        }
        // Unknown MIME types end up here and yield no menu entries.
        Logger.debug(logTag, "Couldn't create a MessageValue instance for URI: %s", selectedUri);
        return null;
    }

    /**
     * Finds the messages whose entity_uri equals the source, sorted newest first by timestamp, and
     * builds the value from the first row, which is the latest message. Returns null when there is
     * no row or the cursor is null.
     */
    private static MessageValue loadConversationValue(Context context, Uri source) {
        final Uri searchUri = UriBuilders.withSyncAdapterFlag(MessageContract.MessageUris.CONTENT_URI, false);
        final Cursor cursor = context.getContentResolver().query(
                searchUri,
                MessageContract.MessageUris.PROJECTION,
                "entity_uri=?",
                new String[]{Objects.toString(source)},
                "timestamp DESC");

        MessageValue value = null;

        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    value = new MessageValue(cursor);
                }
            } else {
                Logger.error(logTag, "%s - null database cursor",
                        Logger.getCallerInfo());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return value;
    }

    /**
     * Returns null both for a column missing from the projection (index -1) and for an SQL NULL,
     * so callers need only one check.
     */
    private static String getStringColumn(Cursor cursor, String column) {
        final int index = cursor.getColumnIndex(column);
        if (index != -1 && !cursor.isNull(index)) {
            return cursor.getString(index);
        }

        return null;
    }

    /**
     * Shared by both entries. Drops the entry when searchByValue is null or empty. Otherwise it
     * builds the hub intent with the selected item's URI, type and the given action, passes
     * extraFields as the searchTerms list (e.g. "sender" becomes ["sender"]), and adds one item
     * with the given id and title.
     */
    private static void addSearchItem(Context context, Uri selectedUri, String selectedMimeType, String callingPackage, List<MenuItemDetails> results, String searchByValue, String intentAction, int id, int titleRes,
                        String... extraFields) {

        if (TextUtils.isEmpty(searchByValue)) {
            Logger.debug(logTag, "Empty search value, aborting population of menu item");
            return;
        }

        final ArrayList<String> extraList = new ArrayList<String>(extraFields.length);
        Collections.addAll(extraList, extraFields);

        final Intent intent = new Intent()
                .setComponent(new ComponentName("com.garrobex.hub", "com.garrobex.hub.ui.HubActivity"))
                .setDataAndType(selectedUri, selectedMimeType)
                .setAction(intentAction)
                // The hub the menu was asked from takes the search (HubActivity.onNewIntent).
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("searchBy", searchByValue)
                .putStringArrayListExtra("searchTerms", extraList);

        final MenuItemDetails item =
                new MenuItemDetails(intent, id, callingPackage, titleRes,
                        R.drawable.abc_btn_default_mtrl_shape);
        // With cross-profile enabled the item is tied to the lowest profile; otherwise it is tied
        // to the profile the caller runs in.
        if (ProfileManager.isCrossProfileEnabled(context)) {
            item.setProfile(ProfileManager.getLowestProfile(context));
        } else {
            item.setProfile(ProfileManager.getCurrentProfile(context));
        }

        results.add(item);
    }

    private static void addSearchBySenderItem(Context context, Uri selectedUri, String selectedMimeType, String callingPackage, MessageValue messageValue, List<MenuItemDetails> results) {
        // Uses menu id 66 with the sender value, while the subject entry uses 67, so the two ids
        // stay distinct.
        addSearchItem(context, selectedUri, selectedMimeType, callingPackage, results, messageValue.sender, "com.garrobex.intent.action.PIM_MESSAGE_ACTION_SEARCH_BY_SENDER", 66, R.string.search_by_sender_item,
                "sender");
    }

    private static void addSearchBySubjectItem(Context context, Uri selectedUri, String selectedMimeType, String callingPackage, MessageValue messageValue, List<MenuItemDetails> results) {
        addSearchItem(context, selectedUri, selectedMimeType, callingPackage, results, messageValue.subject, "com.garrobex.intent.action.PIM_MESSAGE_ACTION_SEARCH_BY_SUBJECT", 67, R.string.search_by_subject_item,
                "subject");
    }

    // Helper method that cuts out leading "Re:" etc. values.
    private static String formatReplySubject(Resources resources, String subject) {
        // A null or empty subject is returned unchanged, and both the localized labels and the
        // fixed English prefixes are passed, so either form is removed.
        if (!TextUtils.isEmpty(subject)) {
            // Remove Reply: and Forward: parts from message subject in conversation
            subject = MessageFormatter.removeSubjectPrefixes(subject,
                    resources.getString(R.string.forward_subject_label),
                    resources.getString(R.string.reply_subject_label),
                    "Re:", // no format necessary
                    "Fw:", // no format necessary
                    "Fwd:"); // no format necessary
        }

        return subject;
    }

    /**
     * Copies primary_text into the sender field; a missing or NULL column leaves sender null.
     */
    private static class PrimaryTextColumn implements ColumnReader {
        @Override
        public void readValue(Cursor cursor, MessageValue value) {
            value.sender = getStringColumn(cursor, "primary_text");
        }

        @Override
        public String[] getColumnNames() {
            return new String[]{"primary_text"};
        }
    }

    /**
     * Works like PrimaryTextColumn but reads tertiary_text.
     */
    private static class TertiaryTextColumn implements ColumnReader {
        @Override
        public void readValue(Cursor cursor, MessageValue value) {
            value.sender = getStringColumn(cursor, "tertiary_text");
        }

        @Override
        public String[] getColumnNames() {
            return new String[]{"tertiary_text"};
        }
    }
}
