package provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.companion.Companion;

@RunWith(RobolectricTestRunner.class)
public class CompanionStoreTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        Companion.install(context);
    }

    @Test
    public void rowsComeBackAndDeleteIntentRemovesOne() {
        ContentResolver cr = context.getContentResolver();
        Uri messages = Uri.parse("content://com.garrobex.message.provider/message");
        ContentValues v = new ContentValues();
        v.put("subject", "one");
        v.put("state", 0x80L);
        Uri first = cr.insert(messages, v);
        v.put("subject", "two");
        cr.insert(messages, v);
        ContentValues upd = new ContentValues();
        upd.put("state", "(state & " + ~0x80L + ") | " + 0x40L);
        assertEquals(1, cr.update(first, upd, null, null));
        try (Cursor c = cr.query(messages, new String[]{"_id", "subject", "state", "duid AS x"}, "subject like ?", new String[]{"%o%"}, "timestamp DESC")) {
            assertEquals(2, c.getCount());
        }
        Intent delete = new Intent("com.garrobex.intent.action.PIM_ITEM_ACTION_DELETE");
        delete.setData(first);
        delete.setComponent(new ComponentName("com.garrobex.infrastructure", "com.garrobex.email.service.EmailIntentService"));
        context.startForegroundService(delete);
        shadowOf(Looper.getMainLooper()).idle();
        try (Cursor c = cr.query(messages, null, null, null, null)) {
            assertEquals(1, c.getCount());
        }
        try {
            cr.call(Uri.parse("content://com.garrobex.licensing.service"), "1", "com.garrobex.hub", null);
            fail();
        } catch (SecurityException expected) {
        }
    }
}
