package menu;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.garrobex.menu.MenuItemDetails;
import com.garrobex.menu.RequestedItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import app.menu2.MenuRegistry;
import provider.AttachmentContract2;
import stubs.companion.Companion;

/** The menu client asks the Menu Service for the providers of a mime type and merges their items. */
@RunWith(RobolectricTestRunner.class)
public class MenuServiceTest {
    static final String EMAIL = "vnd.android.cursor.item/vnd.bb.email-message";

    /** A guest menu provider offering the given actions for every requested item. */
    public abstract static class Offering extends AbstractMenuProvider {
        abstract int[] actions();

        @Override
        protected ArrayList<MenuItemDetails> buildItems(MenuRequest request) {
            ArrayList<MenuItemDetails> items = new ArrayList<>();
            for (RequestedItem item : request.getRequestedItems()) {
                for (int action : actions()) {
                    items.add(new MenuItemDetails(new Intent("act" + action, item.getItem()), action,
                            "com.garrobex.hub", "item " + action, 0));
                }
            }
            return items;
        }
    }

    public static class ReplyAndFile extends Offering {
        @Override
        int[] actions() {
            return new int[]{1, 5};
        }
    }

    public static class FileAndDelete extends Offering {
        @Override
        int[] actions() {
            return new int[]{5, 8};
        }
    }

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The menu client caches each type's providers statically until its observer sees a
        // change; an observer of an earlier test's device sees none here.
        ReflectionHelpers.setStaticField(MenuService.class, "observer", null);
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(MenuService.class, "cursorCache")).clear();
        Robolectric.setupContentProvider(ReplyAndFile.class, "com.garrobex.hub.test.menu.a");
        Robolectric.setupContentProvider(FileAndDelete.class, "com.garrobex.hub.test.menu.b");
    }

    @Test
    public void itemsOfTheRegisteredProvidersForOneMessage() {
        Companion.install(context);
        Uri message = null;
        for (int i = 1; i <= 3; i++) {
            ContentValues v = new ContentValues();
            v.put("account_id", i == 3 ? 2L : 1L);
            v.put("subject", "message " + i);
            Uri row = context.getContentResolver().insert(AttachmentContract2.Message.CONTENT_URI, v);
            if (i == 2) {
                message = row;
            }
        }
        MenuRegistry.registerMimeType(context, EMAIL, Uri.parse("content://com.garrobex.hub.test.menu.a"));
        MenuRegistry.registerMimeType(context, EMAIL, Uri.parse("content://com.garrobex.hub.test.menu.b"));

        MenuService service = new MenuService();
        service.addRequestedItem(new RequestedItem(message, EMAIL, 0L, 1L));
        List<MenuItemDetails> items = service.getMenuItems(context);

        // The companion owns the type (delete 1, mark read 2, flag 6, file 8, quick file 19); the
        // guests add 5; actions offered twice (1, 5, 8) are merged into one chooser item each.
        TreeMap<Integer, Uri> byAction = new TreeMap<>();
        for (MenuItemDetails item : items) {
            byAction.put(item.getAction(), item.getIntent().getData());
        }
        assertEquals("[1, 2, 5, 6, 8, 19]", byAction.keySet().toString());
        assertEquals(6, items.size());
        assertEquals(message, byAction.get(2));
    }

    /** A whole selection sent again in one request gets the companion's actions merged for every item. */
    @Test
    public void aWholeSelectionGetsEachActionForEveryItem() {
        Companion.install(context);
        MenuService service = new MenuService();
        for (int id = 1; id <= 2; id++) {
            service.addRequestedItem(new RequestedItem(Uri.parse("content://com.garrobex.message.provider/message/" + id),
                    EMAIL, 0L, 1L));
        }
        int deletes = 0;
        for (MenuItemDetails item : service.getMenuItems(context)) {
            if (item.getAction() == 1) {
                deletes += item.getMultiSelectItems().size();
            }
        }
        assertEquals(2, deletes);
    }

    @Test
    public void searchItemsOfAMessageUseItsSenderAndBareSubject() {
        Companion.install(context);
        ContentValues v = new ContentValues();
        v.put("account_id", 1L);
        v.put("subject", "RE: Fwd: Budget");
        v.put("sender", "ann@example.com");
        Uri message = context.getContentResolver().insert(AttachmentContract2.Message.CONTENT_URI, v);

        List<MenuItemDetails> items = mail.menu.SearchMenuBuilder.buildMenuItems(context,
                new RequestedItem(message, EMAIL, 0L, 1L));
        assertEquals(2, items.size());
        assertEquals(66, items.get(0).getAction());
        assertEquals("ann@example.com", items.get(0).getIntent().getStringExtra("searchBy"));
        assertEquals(67, items.get(1).getAction());
        assertEquals("Budget", items.get(1).getIntent().getStringExtra("searchBy"));
    }

    @Test
    public void unregisteredMimeTypeGetsNoItems() {
        Companion.install(context);
        MenuRegistry.registerMimeType(context, EMAIL, Uri.parse("content://com.garrobex.hub.test.menu.a"));
        MenuService service = new MenuService();
        service.addRequestedItem(new RequestedItem(Uri.parse("content://com.garrobex.message.provider/meeting/1"),
                "vnd.android.cursor.item/vnd.bb.meeting-message", 0L, 1L));
        assertEquals(0, service.getMenuItems(context).size());
    }

    @Test
    public void withoutTheMenuServiceOneItemSaysSo() {
        MenuService service = new MenuService();
        service.addRequestedItem(new RequestedItem(Uri.parse("content://com.garrobex.message.provider/call/1"),
                "vnd.android.cursor.item/calls", 0L, 1L));
        List<MenuItemDetails> items = service.getMenuItems(context);
        assertEquals(1, items.size());
        assertEquals("Menu Service is uninstalled or disabled", items.get(0).getNonLocalizedLabel().toString());
    }
}
