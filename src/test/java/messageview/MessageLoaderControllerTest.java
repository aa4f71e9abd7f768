package messageview;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.provider2.DecodedInfoContract;
import app.viewmodel.SecureEmailDecodeInfo;
import com.garrobex.message.service.MessageValue;
import stubs.companion.Companion;

import static org.robolectric.Shadows.shadowOf;

/** Secure-email details: the message view loads the decode info of its own message from the secure-message provider. */
@RunWith(RobolectricTestRunner.class)
public class MessageLoaderControllerTest {

    private static void insert(Context context, long messageId, String signedBy, int signatureStatus) {
        ContentValues v = new ContentValues();
        v.put("message_id", messageId);
        v.put("signed_by", signedBy);
        v.put("signature_status", signatureStatus);
        context.getContentResolver().insert(DecodedInfoContract.CONTENT_URI, v);
    }

    @Test
    public void loadsTheDecodeInfoOfTheMessage() throws Exception {
        final Activity activity = Robolectric.setupActivity(Activity.class);
        Companion.install(activity.getApplicationContext());
        insert(activity, 7, "ann@work.example", 1);
        insert(activity, 8, "bob@work.example", 2);

        final List<SecureEmailDecodeInfo> loaded = new ArrayList<>();
        MessageValue message = new MessageValue();
        message.id = 8;
        MessageLoaderController controller = new MessageLoaderController(message, activity.getLoaderManager(),
                new MessageLoadListener() {
                    public void onMessageLoaded(SecureEmailDecodeInfo info) { loaded.add(info); }
                    public Context getBaseContext() { return activity; }
                });
        controller.restartLoader(3);

        long end = SystemClock.uptimeMillis() + 5000;
        while (loaded.isEmpty() && SystemClock.uptimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(1, loaded.size());
        assertEquals(8, loaded.get(0).messageId);
        assertEquals("bob@work.example", loaded.get(0).signedBy);
        assertEquals(2, loaded.get(0).signatureStatus);
    }
}
