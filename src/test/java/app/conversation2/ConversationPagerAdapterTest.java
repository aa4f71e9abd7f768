package app.conversation2;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;

import com.garrobex.emailviews.activity.SwipeableEmailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import app.resources.IdsMain;
import app.theme.ThemeManager;
import provider.AttachmentContract2;
import stubs.companion.Companion;

/** The message view: a new page gets its cache fragment, so the conversation is rendered into the web view. */
@RunWith(RobolectricTestRunner.class)
public class ConversationPagerAdapterTest {

    @Test
    public void aNewPageRendersItsMessageIntoTheWebView() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Companion.install(context);
        ContentValues row = new ContentValues();
        row.put("account_id", 1);
        row.put("subject", "Lunch");
        row.put("sender", "Bob");
        row.put("state", 0x40L);
        row.put("deleted", 0);
        row.put("timestamp", 1765868400000L);
        row.put("mime_type", "vnd.android.cursor.item/vnd.bb.email-message");
        Uri message = context.getContentResolver().insert(AttachmentContract2.MessageUris.CONTENT_URI, row);
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(message, "vnd.android.cursor.item/vnd.bb.email-message")
                .putExtra("account_id", 1L).putExtra("skip_concierge_check", true).putExtra("originalProfileId", 0L);

        ActivityController<SwipeableEmailActivity> viewer = Robolectric.buildActivity(SwipeableEmailActivity.class, intent).setup();
        WebView page = null;
        for (long end = SystemClock.uptimeMillis() + 5000; page == null && SystemClock.uptimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            WebView found = viewer.get().findViewById(IdsMain.conversation_webview);
            page = found != null && shadowOf(found).getLastLoadDataWithBaseURL() != null ? found : null;
        }
        // none is left running, nor the theme manager made for this test's application
        viewer.pause().stop().destroy();
        ReflectionHelpers.setStaticField(ThemeManager.class, "instance", null);

        assertNotNull(page);
        ShadowWebView.LoadDataWithBaseURL html = shadowOf(page).getLastLoadDataWithBaseURL();
        assertTrue(html.data, html.data.contains("id=\"m" + message.getLastPathSegment() + "\" class=\"mail-message\""));
    }
}
