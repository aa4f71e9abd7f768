package app.textstyle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.companion.Companion;

/** Row decorations from the account registry: rows apply when their state bits are all set. */
@RunWith(RobolectricTestRunner.class)
public class DecorCacheTest {
    private static final Uri DECOR = Uri.parse("content://com.garrobex.unified.account.registry/decor_element");

    @Test
    public void statesThatAreSubsetsOfTheMaskApplyAndTheMostSpecificIconWins() {
        Context context = RuntimeEnvironment.getApplication();
        Companion.install(context);
        DecorCache.clear();
        insert(context, ElementKind.Icon, ElementSlot.PrimaryIcon, 0, 101);
        insert(context, ElementKind.Icon, ElementSlot.PrimaryIcon, 0b0010, 102);
        insert(context, ElementKind.TextStyle, ElementSlot.PrimaryText, 0b0100, 0);

        DecorSet unreadFlagged = DecorCache.get(context, 7, 1, "text/plain", 0b0110);
        assertEquals(0b0010, unreadFlagged.getIcons(ElementSlot.PrimaryIcon.getIndex()).get(0).getState());
        assertTrue(unreadFlagged.contains(ElementSlot.PrimaryText.getIndex(), ElementKind.TextStyle));

        DecorSet plain = DecorCache.get(context, 7, 1, "text/plain", 0b0001);
        assertEquals(0, plain.getIcons(ElementSlot.PrimaryIcon.getIndex()).get(0).getState());
        assertFalse(plain.contains(ElementSlot.PrimaryText.getIndex(), ElementKind.TextStyle));

        // Another template of the account has no rows: an empty set, never null.
        assertFalse(DecorCache.get(context, 7, 2, "text/plain", 0b0110).contains(ElementSlot.PrimaryIcon.getIndex(), ElementKind.Icon));
    }

    private static void insert(Context context, ElementKind kind, ElementSlot slot, long state, int resourceId) {
        ContentValues v = new ContentValues();
        v.put("account_id", 7L);
        v.put("mime_type", "text/plain");
        v.put("template_id", 1);
        v.put("item_state", state);
        v.put("element_type", kind.getIndex());
        v.put("package_name", "com.garrobex.email");
        v.put("element_resource_id", resourceId);
        v.put("element_resource_name", "icon_" + resourceId);
        v.put("element_position", slot.getIndex());
        v.put("element_style", 1);
        v.put("element_description_resource_id", 0);
        v.put("element_description_resource_name", "");
        context.getContentResolver().insert(DECOR, v);
    }
}
