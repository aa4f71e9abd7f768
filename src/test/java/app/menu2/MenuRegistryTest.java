package app.menu2;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import menu.service.MenuServiceContract;
import stubs.companion.Companion;

/** The app registers its menu providers with the companion's Menu Service. */
@RunWith(RobolectricTestRunner.class)
public class MenuRegistryTest {
    @Test
    public void registrationsAreKeptOncePerProviderAndFoundByMimeType() {
        Context context = RuntimeEnvironment.getApplication();
        Companion.install(context);
        Uri owner = Uri.parse("content://com.garrobex.hub.menu.provider");
        MenuRegistry.registerMimeTypeAsOwner(context, "vnd.android.cursor.item/vnd.bb.email-message", owner);
        MenuRegistry.registerMimeTypeAsOwner(context, "vnd.android.cursor.item/vnd.bb.email-message", owner);
        MenuRegistry.registerMimeType(context, "vnd.android.cursor.item/vnd.bb.email-message", Uri.parse("content://guest"));
        MenuRegistry.registerMimeType(context, "vnd.android.cursor.item/vnd.bb.calllog", Uri.parse("content://guest"));

        // Asked the way menu.MenuService asks: the mime type as the only argument.
        try (Cursor c = context.getContentResolver().query(MenuServiceContract.providersUri, null, null,
                new String[]{"vnd.android.cursor.item/vnd.bb.email-message"}, null)) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals(1, c.getInt(c.getColumnIndexOrThrow("isowner")));
            assertEquals(owner.toString(), c.getString(c.getColumnIndexOrThrow("provideruri")));
        }
    }
}
