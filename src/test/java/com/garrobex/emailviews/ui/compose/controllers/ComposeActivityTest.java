package com.garrobex.emailviews.ui.compose.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.garrobex.hub.R;
import com.garrobex.message.service.MessageValue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

import app.compose.MessageBodyReader;
import app.compose.PermissionConfig;
import app.web.BrowserFragment;
import provider.AccountContract;
import provider.AttachmentContract2;
import stubs.companion.Companion;

/** The compose screen behind the dependency gate: what the activity runs once its check is satisfied. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ComposeActivityTest.PageScripts.class)
public class ComposeActivityTest {

    /** The web engine's part: the page answers the scripts the body's web view runs. */
    @Implements(WebView.class)
    public static class PageScripts extends ShadowWebView {
        final List<String> scripts = new ArrayList<>();
        final List<ValueCallback<String>> callbacks = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            super.evaluateJavascript(script, callback);
            scripts.add(script);
            callbacks.add(callback);
        }

        /** The page gives VALUE (a script value, JSON) as the result of its last script that starts with START. */
        void answer(String start, String value) {
            for (int i = scripts.size() - 1; i >= 0; i--) {
                if (scripts.get(i).startsWith(start) && callbacks.get(i) != null) {
                    callbacks.get(i).onReceiveValue(value);
                    return;
                }
            }
            throw new AssertionError("no script " + start);
        }
    }

    /** A spinner reports its selection on layout, as on a device (not at once, as Robolectric's shadow does). */
    @Before
    public void realSpinnerSelection() {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void shadowSpinnerSelection() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    static long insertAccount(Context context, String address) {
        ContentValues v = new ContentValues();
        v.put("display_name", "Work");
        v.put("name", address);
        v.put("type", "com.garrobex.email");
        v.put("application_name", "Email Services");
        v.put("capabilities", 134217728L);
        v.put("status", 0);
        return Long.parseLong(context.getContentResolver().insert(AccountContract.ACCOUNT_CONTENT_URI, v).getLastPathSegment());
    }

    /** Creates the activity (it meets the gate and shows its dialog), then runs its initFromIntent. */
    static ComposeActivity behindTheGate(Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PermissionConfig.permissionNames);
        ComposeActivity activity = Robolectric.buildActivity(ComposeActivity.class, intent).setup().get();
        java.lang.reflect.Method init = ComposeActivity.class.getDeclaredMethod("initFromIntent");
        init.setAccessible(true);
        init.invoke(activity);
        idle();
        return activity;
    }

    static void idle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(30);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The body's page: loaded, then each save or send fetches the body, which the page gives as BODY. */
    static PageScripts loadedBody(ComposeActivity activity) throws InterruptedException {
        WebView body = ((BrowserFragment) activity.getFragmentManager().findFragmentById(R.id.body_fragment)).getWebView();
        PageScripts page = Shadow.extract(body);
        page.getWebChromeClient().onProgressChanged(body, 100);
        idle();
        return page;
    }

    /** The one message of the stand-in's store that matches, with its bodies and contacts. */
    static MessageValue stored(Context context, String where, String... args) {
        try (Cursor c = context.getContentResolver().query(AttachmentContract2.MessageUris.CONTENT_URI,
                AttachmentContract2.MessageUris.SYNC_PROJECTION, where, args, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            MessageValue message = new MessageValue(c);
            message.reloadBody(context);
            message.reloadContacts(context);
            message.reloadAttachments(context);
            return message;
        }
    }

    @Test
    public void mailtoTypedBodyAndSendReachTheMessagingService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Companion.install(app);
        insertAccount(app, "ann@work.example");
        ComposeActivity activity = behindTheGate(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:bob@work.example?subject=Lunch")));
        PageScripts page = loadedBody(activity);
        page.answer("document.body.innerHTML", "\"\"");
        idle();

        assertTrue(activity.getMenuItemById(R.id.menu_send).isEnabled());
        activity.onOptionsItemSelected(activity.getMenuItemById(R.id.menu_send));
        page.answer("document.body.innerHTML", "\"<div>Noon at the usual place?</div>\"");
        idle();

        // the draft saved when the page loaded is gone: the sent message took its place
        MessageValue sent = stored(app, "subject = ?", "Lunch");
        assertEquals(0, sent.getState() & 1);
        assertEquals("<div>Noon at the usual place?</div>", MessageBodyReader.readBodyText(sent.getBodies().get(0).bodyUri, app));
        assertEquals("bob@work.example", sent.getContacts().get(1).address);
    }
}
