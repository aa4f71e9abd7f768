/*
 * Stand-in for the companion's com.garrobex.email.service.EmailIntentService: carries out the
 * message actions the app starts it with (delete, mark read or unread, flag, file or move to a
 * folder, categorize, the batch form of these, and delete prior / mark prior read) on the
 * stand-in's message store; and the priority choices its PriorityReceiver hands on (a message's
 * or conversation's own priority, a sender's priority over each of its messages).
 */
package stubs.companion;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.garrobex.common.content.query.ContentQuery;

import provider.AttachmentContract2;

public class EmailIntentService extends Service {
    private static final String ACTION = "com.garrobex.intent.action.";
    /** Message state bits: read and unread exclude each other; flagged. */
    private static final long READ = 0x40L;
    private static final long UNREAD = 0x80L;
    private static final long FLAGGED = 0x4000L;
    /**
     * priority_state bits, as the app reads them (the priority view, FolderPerspective, and the
     * list's priority mark, StandardListItemHandler: priority is bit 1 or 2 set and bit 4 clear):
     * priority through its sender (a priority sender, link type 1), priority of its own (the
     * conversation's, link type 2), and set aside by the user whatever its sender.
     */
    static final long PRIORITY_SENDER = 1L;
    static final long PRIORITY_OWN = 2L;
    static final long NOT_PRIORITY = 4L;
    static final String SENDER = "vnd.android.cursor.item/vnd.bb.email-sender";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            handle(intent);
        }
        return START_NOT_STICKY;
    }

    private void handle(Intent intent) {
        String action = String.valueOf(intent.getAction());
        if (action.equals(ACTION + "PIM_BATCH_MULTISELECT_ACTION")) {
            ArrayList<Parcelable> items = intent.getParcelableArrayListExtra("com.garrobex.menu.service.multiselect");
            for (Parcelable item : items == null ? new ArrayList<Parcelable>() : items) {
                // A batch from the folder picker files every selected item (a MenuItemDetails with
                // its own intent, or a RequestedItem with its URI); any other batch runs each
                // item's own intent.
                Intent own = (Intent) member(item, "getIntent");
                Uri uri = own != null ? own.getData() : (Uri) member(item, "getItem");
                if (intent.hasExtra("dst_folder_id")) {
                    handle(new Intent(intent).setAction(ACTION + "PIM_MESSAGE_ACTION_FILE").setData(uri));
                } else if (own != null) {
                    handle(own);
                }
            }
            return;
        }
        if (action.endsWith("_PRIOR") || action.endsWith("_PRIOR_READ")) {
            // Delete prior / mark prior read (the app's PriorIntentActivity): each item of the
            // query up to the header's date, as its own delete or mark read.
            ContentQuery query = intent.getParcelableExtra("prior_content_query");
            String single = action.replace("_PRIOR", "");
            try (Cursor c = getContentResolver().query(query.getUri(), new String[]{"uri"},
                    "(" + (query.getSelection() == null ? "1" : query.getSelection()) + ") AND timestamp <= ?",
                    append(query.getSelectionArgs(), String.valueOf(intent.getLongExtra("header_date", 0L))), null)) {
                while (c != null && c.moveToNext()) {
                    handle(new Intent(single).setData(Uri.parse(c.getString(0))));
                }
            }
            return;
        }
        Uri data = intent.getData();
        if (data == null) {
            return;
        }
        boolean priority = action.endsWith("_MARK_PRIORITY");
        if (SENDER.equals(intent.getType()) && (priority || action.endsWith("_MARK_NOT_PRIORITY"))) {
            // A sender (mailto:ADDRESS): the priority-sender bit of each of its messages.
            ContentValues sender = new ContentValues();
            sender.put("priority_state", bits("priority_state", priority ? PRIORITY_SENDER : 0, priority ? 0 : PRIORITY_SENDER));
            try (Cursor c = getContentResolver().query(AttachmentContract2.MessageUris.CONTENT_URI, new String[]{"_id"},
                    "sender_address = ?", new String[]{data.getSchemeSpecificPart()}, null)) {
                while (c != null && c.moveToNext()) {
                    apply(ContentUris.withAppendedId(AttachmentContract2.MessageUris.CONTENT_URI, c.getLong(0)), sender);
                }
            }
            return;
        }
        ContentValues values = new ContentValues();
        switch (action.substring(action.lastIndexOf('.') + 1)) {
            case "PIM_ITEM_ACTION_DELETE":
                values = null;
                break;
            case "PIM_MESSAGE_ACTION_MARK_READ":
                values.put("state", state(READ, UNREAD));
                break;
            case "PIM_MESSAGE_ACTION_MARK_UNREAD":
                values.put("state", state(UNREAD, READ));
                break;
            case "PIM_MESSAGE_ACTION_FLAG":
                values.put("state", state(FLAGGED, 0));
                break;
            case "PIM_MESSAGE_ACTION_FILE":
            case "PIM_ITEM_ACTION_QUICK_FILE":
                values.put("folder_id", intent.getLongExtra("dst_folder_id", -1L));
                break;
            case "PIM_MESSAGE_ACTION_MARK_PRIORITY":
                values.put("priority_state", bits("priority_state", PRIORITY_OWN, NOT_PRIORITY));
                break;
            case "PIM_MESSAGE_ACTION_MARK_NOT_PRIORITY":
                values.put("priority_state", bits("priority_state", NOT_PRIORITY, PRIORITY_OWN));
                break;
            case "PIM_MESSAGE_ACTION_CATEGORIZE":
                values.put("categories", intent.getStringExtra("categories"));
                break;
            default:
                return;
        }
        apply(data, values);
        if (action.endsWith("_FILE")) {
            // The data graph lists a message under its folder: group_id, the folder's duid (the
            // hub's folder view selects it).
            ContentValues folder = new ContentValues();
            folder.put("group_id", intent.getLongExtra("dst_folder_id", -1L));
            change(Uri.parse("content://com.garrobex.datagraph.provider/entity_w_sep"), folder, "uri = ?",
                    new String[]{data.toString()});
        }
        if (action.endsWith("_MARK_READ") || action.endsWith("_MARK_UNREAD")) {
            // The data graph's secondary_count of a message is its unread count (the app's unread
            // counters sum it).
            ContentValues unread = new ContentValues();
            unread.put("secondary_count", action.endsWith("_MARK_UNREAD") ? 1 : 0);
            change(Uri.parse("content://com.garrobex.datagraph.provider/entity_w_sep"), unread, "uri = ?",
                    new String[]{data.toString()});
        }
    }

    private static String state(long set, long clear) {
        return bits("state", set, clear);
    }

    private static String bits(String column, long set, long clear) {
        return "(" + column + " & ~" + clear + ") | " + set;
    }

    /**
     * Changes (or with no values deletes) the item a URI names: a row URI of the stand-in's own
     * providers as it is, any other URI through the messages whose entity_uri it is; then the data
     * graph's entries for the item, listed under any of its URIs.
     */
    private void apply(Uri data, ContentValues values) {
        ContentResolver resolver = getContentResolver();
        Uri target = data;
        String selection = null;
        String[] args = null;
        List<String> names = new ArrayList<>();
        names.add(data.toString());
        boolean byEntity = !Companion.serves(data.getAuthority())
                || !String.valueOf(data.getLastPathSegment()).matches("\\d+");
        if (byEntity) {
            target = AttachmentContract2.MessageUris.CONTENT_URI;
            selection = "entity_uri = ?";
            args = new String[]{data.toString()};
        }
        try (Cursor c = resolver.query(target, new String[]{"_id", "entity_uri"}, selection, args, null)) {
            while (c != null && c.moveToNext()) {
                if (byEntity) {
                    names.add(ContentUris.withAppendedId(target, c.getLong(0)).toString());
                }
                if (c.getString(1) != null) {
                    names.add(c.getString(1));
                }
            }
        }
        change(target, values, selection, args);
        String in = "uri IN (" + TextUtils.join(",", Collections.nCopies(names.size(), "?")) + ")";
        for (String table : new String[]{"entity_w_sep", "linked_entity"}) {
            change(Uri.parse("content://com.garrobex.datagraph.provider/" + table), values, in,
                    names.toArray(new String[0]));
        }
    }

    private void change(Uri uri, ContentValues values, String selection, String[] args) {
        if (values == null) {
            getContentResolver().delete(uri, selection, args);
        } else {
            getContentResolver().update(uri, values, selection, args);
        }
    }

    private static String[] append(String[] args, String arg) {
        List<String> all = new ArrayList<>();
        if (args != null) {
            Collections.addAll(all, args);
        }
        all.add(arg);
        return all.toArray(new String[0]);
    }

    private static Object member(Object item, String getter) {
        try {
            return item.getClass().getMethod(getter).invoke(item);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
