package com.garrobex.hub.provider;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.garrobex.menu.MenuItemDetails;
import com.garrobex.menu.RequestedItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.TreeMap;

import menu.MenuService;
import provider.AttachmentContract2;
import stubs.companion.Companion;

/** The hub's menu provider, registered with the Menu Service, adds its items to an email's. */
@RunWith(RobolectricTestRunner.class)
public class HubMenuProviderTest {
    @Test
    public void itemsForAnEmail() {
        Context context = RuntimeEnvironment.getApplication();
        Companion.install(context);
        // The menu client caches each type's providers statically until its observer sees a change.
        ReflectionHelpers.setStaticField(MenuService.class, "observer", null);
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(MenuService.class, "cursorCache")).clear();
        MenuProviderRegistrar.registerAll(context);
        ContentValues v = new ContentValues();
        v.put("account_id", 1L);
        v.put("subject", "Budget");
        v.put("sender", "ann@example.com");
        Uri message = context.getContentResolver().insert(AttachmentContract2.Message.CONTENT_URI, v);

        // A selected row's menu: the companion's items, then the hub's search by sender and subject.
        MenuService menu = new MenuService();
        menu.addRequestedItem(new RequestedItem(message, "vnd.android.cursor.item/vnd.bb.email-message", 0L, 1L));
        TreeMap<Integer, CharSequence> labels = new TreeMap<>();
        for (MenuItemDetails item : menu.getMenuItems(context)) {
            labels.put(item.getAction(), item.getLabel(context));
        }
        assertEquals("[1, 2, 6, 8, 19, 66, 67]", labels.keySet().toString());
        // A notification's menu (type 0x10): the hub's snooze.
        menu = new MenuService();
        menu.addRequestedItem(new RequestedItem(message, "vnd.android.cursor.item/vnd.bb.email-message", 0x82L, 1L));
        labels.clear();
        for (MenuItemDetails item : menu.getMenuItemsWithFlags(context, 0x10)) {
            labels.put(item.getAction(), item.getLabel(context));
        }
        assertEquals("Snooze", labels.get(42).toString());
    }
}
