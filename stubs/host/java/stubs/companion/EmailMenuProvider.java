/*
 * Stand-in for the companion's own menu provider of email messages and conversations, which it
 * registers with the Menu Service as their owner: for a requested item it offers delete, mark read
 * or unread, flag, file and quick file, with the action codes the app's swipe settings name, and
 * intents that the stand-in's EmailIntentService (or the app's filing screen, told the item's
 * account and folder) carries out; for a message open in the app's viewer (its request names the
 * viewer as component_to_handle) also print, which the app's own service hands to the viewer. For an
 * account's contact email type (the compose chooser's request) it offers writing from that account:
 * the shared intent, to the contact when one is named, started in the app's compose screen. For
 * the priority dialog's request (type 256) it offers the priority choices of the sender and of
 * the item, judged from the item's priority_state: broadcasts its PriorityReceiver takes. For an
 * email folder (it owns their menus too) it offers rename, delete and a new subfolder, which the
 * app's folder dialogs carry out.
 */
package stubs.companion;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.garrobex.menu.MenuItemDetails;
import com.garrobex.menu.RequestedItem;

import java.util.ArrayList;
import java.util.List;

import menu.AbstractMenuProvider;
import menu.MenuRequest;

public class EmailMenuProvider extends AbstractMenuProvider {
    static final String AUTHORITY = "com.garrobex.email.menu.provider";
    static final String CONTACT_EMAIL = "vnd.android.cursor.item/email_v2";
    static final String FOLDER = "vnd.android.cursor.item/vnd.bb.email-folder";
    static final String[] MIME_TYPES = {"vnd.android.cursor.item/vnd.bb.email-message",
            "vnd.android.cursor.item/vnd.bb.email-conversation", CONTACT_EMAIL, FOLDER};
    private static final String ACTION = "com.garrobex.intent.action.";
    private static final String KEY = "com.garrobex.menu.service.";
    private static final long READ = 0x40L;
    private static final long FLAGGED = 0x4000L;
    private static final long RECEIPT_REQUESTED = 1L << 54;
    /** The menu type a notification asks for (MenuBuilder). */
    private static final int NOTIFICATION = 0x10;
    /** The menu type the priority dialog asks for (ShareChooserDialog). */
    private static final int PRIORITY_CHOICES = 0x100;

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle own = super.call(method, arg, extras == null ? null : new Bundle(extras));
        if (own != null && "getMenuItems".equals(method)) {
            // As the owner of the type it answers with the registered guests' items too.
            ArrayList<Parcelable> items = own.getParcelableArrayList(KEY + "items");
            if (items != null) {
                items.addAll(MenuFallbackProvider.askGuests(getContext(), method, arg, extras));
                own.putParcelableArrayList(KEY + "items", items);
            }
        }
        return own;
    }

    @Override
    protected ArrayList<MenuItemDetails> buildItems(MenuRequest request) {
        // Several requested items (a whole selection sent again): the actions they all have, merged.
        ArrayList<MenuItemDetails> items = null;
        for (RequestedItem item : request.getRequestedItems()) {
            items = items == null ? itemsFor(request, item) : common(items, itemsFor(request, item));
        }
        if (items == null || request.getPreviousCount() <= 0 || request.getExistingItems() == null) {
            return items == null ? new ArrayList<>() : items;
        }
        // Items added to a selection: the actions all the selected items have, each one's intents
        // merged with the earlier items' (MenuItemDetails.merge).
        return common(request.getExistingItems(), items);
    }

    private ArrayList<MenuItemDetails> itemsFor(MenuRequest request, RequestedItem item) {
        ArrayList<MenuItemDetails> items = new ArrayList<>();
        if (CONTACT_EMAIL.equals(item.getMime())) {
            items.add(compose(item.getExtras()));
            return items;
        }
        if (FOLDER.equals(item.getMime())) {
            return folderActions(item);
        }
        if ((request.getType() & PRIORITY_CHOICES) != 0) {
            return priorityChoices(item);
        }
        if ((request.getType() & NOTIFICATION) != 0) {
            // A notification's menu starts with opening the message (the notification's tap).
            items.add(new MenuItemDetails(new Intent(Intent.ACTION_VIEW).setDataAndType(item.getItem(),
                    item.getMime()), 0, Companion.PACKAGE, "Open", 0));
        }
        items.add(service(item, 1, "Delete", "PIM_ITEM_ACTION_DELETE"));
        boolean read = (item.getState() & READ) != 0;
        items.add(read ? service(item, 3, "Mark unread", "PIM_MESSAGE_ACTION_MARK_UNREAD")
                : receiptPrompt(item, service(item, 2, "Mark read", "PIM_MESSAGE_ACTION_MARK_READ")));
        if ((item.getState() & FLAGGED) == 0) {
            items.add(service(item, 6, "Flag", "PIM_MESSAGE_ACTION_FLAG"));
        }
        items.add(filing(item, 8, "File", "PIM_MESSAGE_ACTION_FILE"));
        items.add(filing(item, 19, "Quick file", "PIM_ITEM_ACTION_QUICK_FILE"));
        if (MIME_TYPES[0].equals(item.getMime()) && item.getExtras() != null
                && item.getExtras().containsKey("component_to_handle")) {
            items.add(print(item));
        }
        return items;
    }

    /**
     * A folder's rename, delete and new subfolder: the app's folder dialogs
     * (FolderCrudDialogActivity), told the folder's account, row, name and entity URI and its
     * parent's name and URI (a new subfolder: the folder as the parent). Rename and new subfolder
     * act on one folder only (MenuService's single-item actions 9 and 10).
     */
    private ArrayList<MenuItemDetails> folderActions(RequestedItem item) {
        ArrayList<MenuItemDetails> items = new ArrayList<>();
        ContentResolver resolver = getContext().getContentResolver();
        try (Cursor c = resolver.query(item.getItem(), new String[]{"_id", "name", "parent_entity_uri"}, null, null, null)) {
            if (c == null || !c.moveToFirst()) {
                return items;
            }
            String parentName = "";
            if (!c.isNull(2)) {
                try (Cursor parent = resolver.query(Uri.parse(c.getString(2)), new String[]{"name"}, null, null, null)) {
                    parentName = parent != null && parent.moveToFirst() ? parent.getString(0) : "";
                }
            }
            // started from the folder list's application context (FolderListHelper): a task of its own
            Intent folder = new Intent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setComponent(new ComponentName("com.garrobex.hub", "com.garrobex.hub.folders.FolderCrudDialogActivity"))
                    .putExtra("account_id", item.getAccountId()).putExtra("folder_id", c.getLong(0))
                    .putExtra("folder_name", c.getString(1)).putExtra("folder_entity_uri", item.getItem().toString())
                    .putExtra("parent_folder_name", parentName).putExtra("parent_folder_uri", c.getString(2));
            items.add(folderAction(folder, "EDIT_FOLDER", 9, "Rename"));
            items.add(folderAction(folder, "DELETE_FOLDER", 1, "Delete"));
            items.add(folderAction(folder, "CREATE_FOLDER", 10, "New subfolder"));
        }
        return items;
    }

    /** A folder action, shown on the selection bar itself (not in its overflow). */
    private static MenuItemDetails folderAction(Intent folder, String action, int code, String label) {
        MenuItemDetails details = new MenuItemDetails(new Intent(folder).setAction(ACTION + "PIM_FOLDER_ACTION_" + action),
                code, Companion.PACKAGE, label, 0);
        details.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
        return details;
    }

    private ArrayList<MenuItemDetails> common(List<MenuItemDetails> earlierItems, List<MenuItemDetails> items) {
        ArrayList<MenuItemDetails> common = new ArrayList<>();
        for (MenuItemDetails mine : items) {
            for (MenuItemDetails earlier : earlierItems) {
                if (earlier != null && earlier.getAction() == mine.getAction()) {
                    common.add(MenuItemDetails.merge(getContext(), earlier, mine));
                }
            }
        }
        return common;
    }

    private MenuItemDetails service(RequestedItem item, int code, String label, String action) {
        Intent intent = new Intent(ACTION + action).setDataAndType(item.getItem(), item.getMime())
                .setComponent(new ComponentName(Companion.PACKAGE, "com.garrobex.email.service.EmailIntentService"));
        if (code == 1) {
            // Delete names its service too, for the app's delete route (DeleteIntentActivity.buildDeleteIntent)
            intent.putExtra("target_delete_package", Companion.PACKAGE)
                    .putExtra("target_delete_service", intent.getComponent().getClassName());
        }
        MenuItemDetails details = new MenuItemDetails(intent, code, Companion.PACKAGE, label, 0);
        details.setStartAsService(true);
        return details;
    }

    /** Print: the app's HubIntentService hands PIM_ACTION_PRINT to its viewer (PrintEmailIntentHandler). */
    private MenuItemDetails print(RequestedItem item) {
        Intent intent = new Intent(ACTION + "PIM_ACTION_PRINT").setDataAndType(item.getItem(), item.getMime())
                .setComponent(new ComponentName("com.garrobex.hub", "com.garrobex.hub.service.HubIntentService"));
        MenuItemDetails details = new MenuItemDetails(intent, 26, Companion.PACKAGE, "Print", 0);
        details.setStartAsService(true);
        return details;
    }

    /**
     * Mark read of a message whose sender asks for a read receipt (state bit 54): the item asks for
     * the app's prompt, its intent being the message's tracking bundle.
     */
    private MenuItemDetails receiptPrompt(RequestedItem item, MenuItemDetails details) {
        if ((item.getState() & RECEIPT_REQUESTED) == 0) {
            return details;
        }
        Intent intent = details.getIntent().putExtra("com.garrobex.intent.extra.REQUIRES_READ_RECEIPT_PROMPT", true)
                .putExtra("entity_uri", item.getItem().toString()).putExtra("account_id", item.getAccountId());
        try (android.database.Cursor c = getContext().getContentResolver().query(item.getItem(),
                new String[]{"sender_address", "subject"}, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                intent.putExtra("sender", c.getString(0)).putExtra("subject", c.getString(1));
            }
        }
        MenuItemDetails prompting = new MenuItemDetails(intent, 2, Companion.PACKAGE, "Mark read", 0);
        prompting.setStartAsService(true);
        return prompting;
    }

    /**
     * The sender's priority choice (when the item has one sender) and the item's own: action 5
     * for one that is priority now (its intent takes it away), 4 for one that is not.
     */
    private ArrayList<MenuItemDetails> priorityChoices(RequestedItem item) {
        ArrayList<MenuItemDetails> items = new ArrayList<>();
        try (Cursor c = getContext().getContentResolver().query(item.getItem(),
                new String[]{"priority_state", "sender", "sender_address"}, null, null, null)) {
            if (c == null || !c.moveToFirst()) {
                return items;
            }
            long bits = c.getLong(0);
            if (c.getString(2) != null) {
                boolean sender = (bits & EmailIntentService.PRIORITY_SENDER) != 0;
                items.add(choice(new Intent(sender ? PriorityReceiver.MARK_NOT_PRIORITY : PriorityReceiver.MARK_PRIORITY)
                        .setDataAndType(Uri.fromParts("mailto", c.getString(2), null), EmailIntentService.SENDER)
                        .putExtra("com.garrobex.intent.extra.SENDER_NAME", c.isNull(1) ? c.getString(2) : c.getString(1)), sender));
            }
            boolean own = (bits & (EmailIntentService.PRIORITY_SENDER | EmailIntentService.PRIORITY_OWN)) != 0
                    && (bits & EmailIntentService.NOT_PRIORITY) == 0;
            items.add(choice(new Intent(own ? PriorityReceiver.MARK_NOT_PRIORITY : PriorityReceiver.MARK_PRIORITY)
                    .setDataAndType(item.getItem(), item.getMime()), own));
        }
        return items;
    }

    /**
     * A choice, kept apart from the other one of the same action (the DO_NOT_MERGE flag the
     * companion writes into the item's parcel).
     */
    private static MenuItemDetails choice(Intent intent, boolean priority) {
        Parcel parcel = Parcel.obtain();
        new MenuItemDetails(intent, priority ? 5 : 4, Companion.PACKAGE, "Priority", 0).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle data = parcel.readBundle(MenuItemDetails.class.getClassLoader());
        data.putBoolean("DO_NOT_MERGE", true);
        Parcel flagged = Parcel.obtain();
        flagged.writeBundle(data);
        flagged.setDataPosition(0);
        MenuItemDetails choice = MenuItemDetails.CREATOR.createFromParcel(flagged);
        flagged.recycle();
        parcel.recycle();
        return choice;
    }

    private MenuItemDetails compose(Bundle extras) {
        Intent shared = extras.getParcelable(Intent.EXTRA_INTENT);
        Intent intent = (shared == null ? new Intent() : new Intent(shared)).setAction("com.garrobex.email.COMPOSE")
                .setComponent(new ComponentName("com.garrobex.hub", "com.garrobex.emailviews.ui.compose.controllers.ComposeActivity"));
        intent.putExtra("fromAccountString", String.valueOf(extras.getCharSequence(KEY + "accountname")));
        CharSequence contact = extras.getCharSequence(KEY + "contact");
        if (contact != null) {
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{contact.toString()});
        }
        return new MenuItemDetails(intent, 0, Companion.PACKAGE, "Email from " + extras.getCharSequence(KEY + "accountdisplayname"), 0);
    }

    private MenuItemDetails filing(RequestedItem item, int code, String label, String action) {
        Intent intent = new Intent(ACTION + action).setDataAndType(item.getItem(), item.getMime())
                .setComponent(new ComponentName("com.garrobex.hub", "com.garrobex.hub.ui.FilingIntentActivity"));
        // The item's account and the folder it is in (the folder picker lists that account's folders).
        intent.putExtra("account_id", item.getAccountId());
        try (Cursor c = getContext().getContentResolver().query(item.getItem(), new String[]{"folder_id"}, null, null, null)) {
            intent.putExtra("src_folder_id", c != null && c.moveToFirst() ? c.getLong(0) : -1L);
        }
        MenuItemDetails details = new MenuItemDetails(intent, code, Companion.PACKAGE, label, 0);
        details.setStartAsService(false);
        return details;
    }
}
