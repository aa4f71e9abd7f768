package com.garrobex.emailviews.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.garrobex.common.content.query.ContentQuery;
import com.garrobex.emailviews.ui.AbstractConversationViewFragment;
import com.garrobex.emailviews.ui.ConversationCacheManager;
import com.garrobex.emailviews.ui.ConversationViewFragment;
import com.garrobex.emailviews.ui.ConversationViewState;
import com.garrobex.emailviews.ui.EmailViewFragment;
import com.garrobex.emailviews.ui.browse.ConversationViewAdapter;
import com.garrobex.emailviews.ui.browse.LoadingProgressBar;
import com.garrobex.message.service.MessageAttachmentValue;
import com.garrobex.message.service.MessageValue;
import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import app.conversation.ConversationMessage;
import app.conversation2.ConversationPagerAdapter;
import app.resources.IdsMain;
import app.resources.StringIds;
import app.shortcut.ShortcutManager2;
import app.theme.ThemeManager;
import provider.AttachmentContract2;
import stubs.companion.Companion;

/**
 * The message view: a message's page is rendered into the web view, its drawer's Flag reaches the
 * companion, its links open and offer their menu, a swipe shows the next item, a read receipt asked for is sent;
 * an attachment not downloaded is downloaded on a tap; an .eml file opens in the EML viewer.
 */
@RunWith(RobolectricTestRunner.class)
public class SwipeableEmailActivityTest {
    private static final Uri ENTITIES = Uri.parse("content://com.garrobex.datagraph.provider/entity");
    private final Context context = RuntimeEnvironment.getApplication();
    private ActivityController<? extends SwipeableEmailActivity> viewer;

    @After
    public void closeViewer() {
        // none is left running, nor the theme and shortcut managers made for this test's application
        viewer.pause().stop().destroy();
        ReflectionHelpers.setStaticField(ThemeManager.class, "instance", null);
        ReflectionHelpers.setStaticField(ShortcutManager2.class, "instance", null);
    }

    /** Opens a message as the hub does and waits for the page the app hands its web view. */
    private WebView openMessage(Uri message, Bundle extras) throws InterruptedException {
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(message, "vnd.android.cursor.item/vnd.bb.email-message")
                .putExtra("account_id", 1L).putExtra("skip_concierge_check", true).putExtra("originalProfileId", 0L)
                .putExtras(extras);
        viewer = Robolectric.buildActivity(SwipeableEmailActivity.class, intent).setup();
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            WebView page = viewer.get().findViewById(IdsMain.conversation_webview);
            if (page != null && shadowOf(page).getLastLoadDataWithBaseURL() != null) {
                return page;
            }
        }
        return null;
    }

    private Uri insertMessage() {
        Companion.install(context);
        return insertMessage(1765868400000L);
    }

    /** A message and its row in the data graph's list. */
    private Uri insertMessage(long timestamp) {
        ContentValues row = new ContentValues();
        row.put("account_id", 1);
        row.put("subject", "Lunch");
        row.put("sender", "Bob");
        row.put("state", 0x40L);
        row.put("deleted", 0);
        row.put("timestamp", timestamp);
        row.put("mime_type", "vnd.android.cursor.item/vnd.bb.email-message");
        Uri message = context.getContentResolver().insert(AttachmentContract2.MessageUris.CONTENT_URI, row);
        // the companion's rows name themselves (the entity the viewer's menus ask about)
        row.put("entity_uri", message.toString());
        context.getContentResolver().update(message, row, null, null);
        ContentValues entity = new ContentValues();
        entity.put("account_id", 1);
        entity.put("mime_type", "vnd.android.cursor.item/vnd.bb.email-message");
        entity.put("uri", message.toString());
        entity.put("state", 0x40L);
        entity.put("primary_count", 1);
        entity.put("timestamp_override", timestamp);
        context.getContentResolver().insert(ENTITIES, entity);
        return message;
    }

    @Test
    public void aNewPageRendersItsMessageIntoTheWebView() throws Exception {
        Uri message = insertMessage();
        WebView page = openMessage(message, new Bundle());

        assertNotNull(page);
        ShadowWebView.LoadDataWithBaseURL html = shadowOf(page).getLastLoadDataWithBaseURL();
        assertTrue(html.data, html.data.contains("id=\"m" + message.getLastPathSegment() + "\" class=\"mail-message\""));
    }

    @Test
    public void theViewKeepsTheStateItLaidOutForTheShownMessage() throws Exception {
        Uri message = insertMessage();
        openMessage(message, new Bundle());
        ConversationPagerAdapter pages = (ConversationPagerAdapter) ((ViewPager) viewer.get().findViewById(IdsMain.view_pager)).getAdapter();
        ConversationViewState state = ReflectionHelpers.getField(pages.getFragmentAt(0), "viewState");
        MessageValue shown = new MessageValue();
        shown.entityUri = message;

        // shown expanded, which a later collapse or expand of it changes
        assertEquals(1, (int) state.getPosition(shown));
    }

    @Test
    public void theDrawersFlagChangesTheCompanionsRow() throws Exception {
        Uri message = insertMessage();
        openMessage(message, new Bundle());
        ArrayList<View> flag = new ArrayList<>();
        for (long end = System.currentTimeMillis() + 5000; flag.isEmpty() && System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            viewer.get().getWindow().getDecorView().findViewsWithText(flag, "Flag", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        }

        // a service item of the companion: started as a service, which flags the stored message
        flag.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        try (Cursor c = context.getContentResolver().query(message, new String[]{"state"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(0x4040L, c.getLong(0));
        }
    }

    @Test
    public void aLinkInTheBodyOpensAndItsLongPressOffersItsMenu() throws Exception {
        WebView page = openMessage(insertMessage(), new Bundle());

        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://partner.example/quote"));
        Intent opened = shadowOf(viewer.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://partner.example/quote", opened.getDataString());

        shadowOf(page).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE,
                "https://partner.example/quote"));
        // the page's long-press listener (the web view's own performLongClick goes to its engine)
        assertTrue(shadowOf(page).getOnLongClickListener().onLongClick(page));
        shadowOf(Looper.getMainLooper()).idle();
        Fragment menu = viewer.get().getFragmentManager().findFragmentByTag("LongClickWebViewDialog");
        assertNotNull(menu);
    }

    @Test
    public void aLongPressedFtpLinksOpenLinkOpensItAsWritten() throws Exception {
        WebView page = openMessage(insertMessage(), new Bundle());
        shadowOf(page).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE,
                "ftp://files.partner.example/quote.pdf"));
        assertTrue(shadowOf(page).getOnLongClickListener().onLongClick(page));
        shadowOf(Looper.getMainLooper()).idle();

        // the link menu's first item, Open link
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(menu.getListView()).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(viewer.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("ftp://files.partner.example/quote.pdf", opened.getDataString());
    }

    /** A call of the page's script into the app's bridge, made as the web view makes it, on its own thread; what it threw. */
    private Throwable callFromThePage(WebView page, String method, String... args) throws InterruptedException {
        Object mail = shadowOf(page).getJavascriptInterface("mail");
        ReflectionHelpers.ClassParameter<?>[] params = new ReflectionHelpers.ClassParameter<?>[args.length];
        for (int i = 0; i < args.length; i++) {
            params[i] = ReflectionHelpers.ClassParameter.from(String.class, args[i]);
        }
        Throwable[] failed = new Throwable[1];
        Thread bridge = new Thread(() -> {
            try {
                ReflectionHelpers.callInstanceMethod(mail, method, params);
            } catch (Throwable t) {
                failed[0] = t;
            }
        });
        bridge.start();
        bridge.join();
        shadowOf(Looper.getMainLooper()).idle();
        return failed[0];
    }

    /** The cached form of the shown page's message. */
    private ConversationMessage cachedMessage(Uri message) {
        ConversationPagerAdapter pages = (ConversationPagerAdapter) ((ViewPager) viewer.get().findViewById(IdsMain.view_pager)).getAdapter();
        return ((ConversationCacheManager) ReflectionHelpers.getField(pages.getFragmentAt(0), "cacheManager"))
                .getMessage(ContentUris.parseId(message));
    }

    @Test
    public void aFullBodyTheScriptAsksForIsPutInOnTheMainThread() throws Exception {
        // a message whose body the companion stored already optimized (state bit 53)
        Uri message = insertMessage();
        ContentValues optimized = new ContentValues();
        optimized.put("state", 0x40L | 1L << 53);
        context.getContentResolver().update(message, optimized, null, null);
        Uri bodies = Uri.parse("content://com.garrobex.message.provider/messagebody");
        ContentValues body = new ContentValues();
        body.put("message_id", ContentUris.parseId(message));
        body.put("account_id", 1);
        body.put("type", 0);
        body.put("text", "<p>Noon suits me.</p>");
        // its file: the body row itself, the first
        body.put("message_body_uri", bodies + "/1");
        context.getContentResolver().insert(bodies, body);
        WebView page = openMessage(message, new Bundle());
        shadowOf(page).getWebViewClient().onPageFinished(page, null);
        Object mail = shadowOf(page).getJavascriptInterface("mail");
        // the body is fetched in the background
        for (long end = System.currentTimeMillis() + 5000; "".equals(ReflectionHelpers.callInstanceMethod(mail, "getMessageBody",
                ReflectionHelpers.ClassParameter.from(String.class, "m" + message.getLastPathSegment()))) && System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertNull(callFromThePage(page, "getFullMessageBody", "m" + message.getLastPathSegment()));
        assertTrue(cachedMessage(message).linkified);
    }

    @Test
    public void aClippedBodyTheScriptReportsIsLinkifiedOnTheMainThread() throws Exception {
        Uri message = insertMessage();
        WebView page = openMessage(message, new Bundle());
        shadowOf(page).getWebViewClient().onPageFinished(page, null);
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(callFromThePage(page, "onMessageClipped", "m" + message.getLastPathSegment(), "<p>Noon suits me.</p>"));
        assertTrue(cachedMessage(message).linkified);
    }

    @Test
    public void thePriorityMenuListsTheCompanionsChoicesAndSendsTheToggledOne() throws Exception {
        Uri message = insertMessage();
        ContentValues sender = new ContentValues();
        sender.put("sender_address", "bob@work.example");
        context.getContentResolver().update(message, sender, null, null);
        openMessage(message, new Bundle());
        // the hub's priority item reaches the open viewer
        viewer.newIntent(new Intent("com.garrobex.intent.action.PIM_MESSAGE_ACTION_LAUNCH_PRIORITY_MENU")
                .setDataAndType(message, "vnd.android.cursor.item/vnd.bb.email-message").putExtra("account_id", 1L));
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog choices = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView rows = choices.getListView();
        assertEquals(context.getString(StringIds.share_sender_choice, "Bob"), rows.getAdapter().getItem(0).toString());
        assertEquals(context.getString(StringIds.share_message_choice), rows.getAdapter().getItem(1).toString());
        shadowOf(rows).performItemClick(1);
        choices.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        try (Cursor row = context.getContentResolver().query(message, new String[]{"priority_state"}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(2L, row.getLong(0));
        }
    }

    @Test
    public void anOrdinaryMessagesReceiptRequestAnsweredSendReachesTheCompanion() throws Exception {
        Uri message = insertMessage();
        // an account that sends receipts when asked, and a message whose sender asks for one
        ContentValues account = new ContentValues();
        account.put("name", "ann@work.example");
        account.put("capabilities", 0x800000000000L);
        context.getContentResolver().insert(Uri.parse("content://com.garrobex.account.provider/account"), account);
        ContentValues sends = new ContentValues();
        sends.put("account_key", 1);
        sends.put("pim_type", "tracking");
        sends.put("name", "SendReadReceipts");
        sends.put("value", "2");
        context.getContentResolver().insert(Uri.parse("content://com.garrobex.account.provider/accountattribute"), sends);
        ContentValues asks = new ContentValues();
        asks.put("state", 0x80L | 1L << 54);
        asks.put("sender_address", "bob@work.example");
        context.getContentResolver().update(message, asks, null, null);
        openMessage(message, new Bundle());
        androidx.fragment.app.DialogFragment prompt = (androidx.fragment.app.DialogFragment) viewer.get()
                .getSupportFragmentManager().findFragmentByTag("ReadReceiptsConfirmation");

        ((AlertDialog) prompt.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Uri receipts = Uri.parse("content://com.garrobex.message.provider/readreceipt");
        int sent = 0;
        for (long end = System.currentTimeMillis() + 5000; sent == 0 && System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            try (Cursor c = context.getContentResolver().query(receipts, new String[]{"message_uri"}, null, null, null)) {
                sent = c.getCount();
            }
        }
        assertEquals(1, sent);
    }

    @Test
    public void leavingAMessageOpenedOutsideConversationModeReportsItStillThere() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pk_conv_mode", false).commit();
        openMessage(insertMessage(), new Bundle());
        // opened from the hub's list, so not the task's root: the list learns whether to reload
        shadowOf(viewer.get()).setIsTaskRoot(false);

        viewer.get().exitActivity();
        assertFalse(shadowOf(viewer.get()).getResultIntent().getBooleanExtra(Intent.EXTRA_DATA_REMOVED, true));
    }

    /** Two messages, the newer opened from the hub's list, then a swipe to the older: its uri. */
    private Uri swipedToTheOlderOfTwo() throws Exception {
        Uri older = insertMessage();
        Uri newer = insertMessage(1765872000000L);
        // the hub's list the message was opened from: its query, newest first
        Bundle prior = new Bundle();
        prior.putParcelable("prior_content_query", new ContentQuery(ENTITIES, null, null, null, "timestamp_override DESC"));
        Bundle extras = new Bundle();
        extras.putBundle("prior_content_query", prior);
        openMessage(newer, extras);
        ViewPager pager = viewer.get().findViewById(IdsMain.view_pager);
        for (long end = System.currentTimeMillis() + 5000; pager.getAdapter().getCount() < 2 && System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
        }

        pager.setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        return older;
    }

    @Test
    public void aSwipeShowsTheNextItemOfTheHubsList() throws Exception {
        Uri older = swipedToTheOlderOfTwo();
        ViewPager pager = viewer.get().findViewById(IdsMain.view_pager);
        ConversationPagerAdapter pages = (ConversationPagerAdapter) pager.getAdapter();
        assertEquals(older, ((AbstractConversationViewFragment) pages.getFragmentAt(1)).getConversation().entityUri);
    }

    @Test
    public void aTurnOfTheDeviceKeepsTheItemSwipedTo() throws Exception {
        Uri older = swipedToTheOlderOfTwo();

        // the activity is made again, as on a turn of the device, from the state it saved
        viewer.recreate();
        ViewPager turned = viewer.get().findViewById(IdsMain.view_pager);
        for (long end = System.currentTimeMillis() + 5000; turned.getAdapter().getCount() < 2 && System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        ConversationPagerAdapter pages = (ConversationPagerAdapter) turned.getAdapter();
        assertFalse(viewer.get().isFinishing());
        assertEquals(older, pages.getConversation(turned.getCurrentItem()).entityUri);
    }

    @Test
    public void aTapOnAnAttachmentNotDownloadedHasTheCompanionDownloadIt() throws Exception {
        Uri message = insertMessage();
        // the message's account (its messaging service), the companion's copy of the file, and the
        // message's attachment not downloaded yet
        ContentValues account = new ContentValues();
        account.put("name", "ann@work.example");
        context.getContentResolver().insert(Uri.parse("content://com.garrobex.account.provider/account"), account);
        Uri file = Uri.parse("content://com.garrobex.attachment.provider/1/gate.jpg/RAW");
        try (OutputStream out = context.getContentResolver().openOutputStream(file)) {
            out.write("north gate".getBytes(StandardCharsets.UTF_8));
        }
        ContentValues row = new ContentValues();
        row.put("message_id", ContentUris.parseId(message));
        row.put("account_id", 1L);
        row.put("name", "gate.jpg");
        row.put("mime_type", "image/jpeg");
        row.put("state", 0);
        context.getContentResolver().insert(AttachmentContract2.AttachmentColumns.CONTENT_URI, row);
        WebView page = openMessage(message, new Bundle());
        // the page finishes loading, as a device's web view does: the headers are laid over it
        shadowOf(page).getWebViewClient().onPageFinished(page, null);
        shadowOf(Looper.getMainLooper()).idle();
        ListView attachments = viewer.get().findViewById(IdsMain.attachment_list);
        MessageAttachmentValue shown = (MessageAttachmentValue) attachments.getItemAtPosition(0);

        // the request runs on a background task; the companion downloads the file and the row shows it
        shadowOf(attachments).performItemClick(0);
        for (long end = System.currentTimeMillis() + 5000; shown.state != 3 && System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(3, shown.state);
        assertEquals(file.toString(), shown.uri);
    }

    /** A conversation's row in the companion, of the given number of messages. */
    private Uri insertConversation(int messages) {
        Companion.install(context);
        Uri conversation = Uri.parse("content://com.garrobex.message.provider/conversations/1");
        ContentValues row = new ContentValues();
        row.put("entity_uri", conversation.toString());
        row.put("mime_type", "vnd.android.cursor.item/vnd.bb.email-conversation");
        row.put("account_id", 1);
        row.put("subject", "Lunch");
        row.put("state", 0x40L);
        for (String column : new String[]{"last_message_timestamp", "last_message_state", "last_inbound_message_state",
                "unread_count", "draft_count", "sent_count", "error_count", "filed_count", "inbound_count", "flagged_count",
                "high_importance_count", "low_importance_count", "meeting_invite_count", "total_attachment_count"}) {
            row.put(column, 0);
        }
        row.put("total_message_count", messages);
        context.getContentResolver().insert(Uri.parse("content://com.garrobex.message.provider/conversation"), row);
        return conversation;
    }

    /** The conversation's messages, an hour apart. */
    private void insertMessagesOf(Uri conversation, int messages) {
        for (int i = 1; i <= messages; i++) {
            Uri message = insertMessage(1765868400000L + i * 3600000L);
            ContentValues inConversation = new ContentValues();
            inConversation.put("conversation_entity_uri", conversation.toString());
            context.getContentResolver().update(message, inConversation, null, null);
        }
    }

    /** Opens a conversation as the hub does. */
    private void openConversation(Uri conversation) {
        viewer = Robolectric.buildActivity(SwipeableEmailActivity.class, new Intent(Intent.ACTION_VIEW)
                .setDataAndType(conversation, "vnd.android.cursor.item/vnd.bb.email-conversation").putExtra("account_id", 1L)
                .putExtra("skip_concierge_check", true).putExtra("originalProfileId", 0L)).setup();
    }

    @Test
    public void aConversationsReadMiddleMessagesShowAsACountThatATapExpands() throws Exception {
        // four read messages: the two between the oldest and the newest are gathered into one block
        Uri conversation = insertConversation(4);
        insertMessagesOf(conversation, 4);
        openConversation(conversation);
        TextView count = null;
        for (long end = System.currentTimeMillis() + 5000; count == null && System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            count = viewer.get().findViewById(IdsMain.superBlockCount);
        }

        assertEquals("2", count.getText().toString());
        ConversationPagerAdapter pages = (ConversationPagerAdapter) ((ViewPager) viewer.get().findViewById(IdsMain.view_pager)).getAdapter();
        Map<Long, ConversationViewFragment.SuperBlock> blocks = ReflectionHelpers.getField(pages.getFragmentAt(0), "superBlocks");
        viewer.get().findViewById(IdsMain.superBlockContainer).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(blocks.get(0L).expanded);
    }

    @Test
    public void aConversationOpenedBeforeItsMessagesArriveShowsThemWhenTheyDo() throws Exception {
        Uri conversation = insertConversation(2);
        openConversation(conversation);
        shadowOf(Looper.getMainLooper()).idle();

        // the companion stores the conversation's two messages after the view found none
        insertMessagesOf(conversation, 2);
        ConversationPagerAdapter pages = (ConversationPagerAdapter) ((ViewPager) viewer.get().findViewById(IdsMain.view_pager)).getAdapter();
        ConversationViewAdapter items = ReflectionHelpers.getField(pages.getFragmentAt(0), "itemAdapter");
        ArrayList<Long> shown = new ArrayList<>();
        for (long end = System.currentTimeMillis() + 5000; shown.size() < 2 && System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            shown.clear();
            for (int i = 0; i < items.getCount(); i++) {
                if (items.getItem(i) instanceof ConversationViewAdapter.MessageItem) {
                    shown.add(((ConversationViewAdapter.MessageItem) items.getItem(i)).getMessage().getId());
                }
            }
        }
        // both added to the view, the newest first, as a conversation opened with them shows them
        assertEquals(Arrays.asList(2L, 1L), shown);
    }

    /** Opens an .eml file with a text body, an attached page and an attached PDF in the EML viewer; its body's web view. */
    private WebView openEml() throws Exception {
        Companion.install(context);
        File eml = new File(context.getFilesDir(), "quote.eml");
        Files.write(eml.toPath(), ("From: \"Dana Price\" <dana@partner.example>\r\nTo: ann@work.example\r\n"
                + "Cc: \"Lee Park\" <lee@partner.example>\r\nSubject: Catering quote\r\n"
                + "Content-Type: multipart/mixed; boundary=\"b1\"\r\n\r\n--b1\r\nContent-Type: text/plain\r\n\r\n"
                + "Quote attached.\r\n--b1\r\nContent-Type: text/html; name=\"menu.html\"\r\n"
                + "Content-Disposition: attachment; filename=\"menu.html\"\r\n\r\n<p>Soup and bread.</p>\r\n"
                + "--b1\r\nContent-Type: application/pdf; name=\"quote.pdf\"\r\nContent-Disposition: attachment; "
                + "filename=\"quote.pdf\"\r\nContent-Transfer-Encoding: base64\r\n\r\nJVBERi0xLjQK\r\n--b1--\r\n")
                .getBytes(StandardCharsets.UTF_8));
        viewer = Robolectric.buildActivity(EmlViewerActivity.class,
                new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(eml), "message/rfc822")
                        .putExtra("skip_concierge_check", true).putExtra("originalProfileId", 0L)).setup();
        WebView body = null;
        for (long end = System.currentTimeMillis() + 5000; body == null && System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            WebView page = viewer.get().findViewById(IdsMain.webview);
            body = page != null && shadowOf(page).getLastLoadDataWithBaseURL() != null ? page : null;
        }
        return body;
    }

    @Test
    public void anEmlFileIsShownWithItsSenderSubjectBodyRecipientsAndAttachments() throws Exception {
        WebView body = openEml();

        // a multipart/mixed file: its text is shown, not its raw parts nor its attached page
        String page = shadowOf(body).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("Quote attached.") && !page.contains("--b1") && !page.contains("Soup"));
        assertEquals("Dana Price", ((TextView) viewer.get().findViewById(IdsMain.SENDER)).getText().toString());
        assertEquals("Catering quote", ((TextView) viewer.get().findViewById(IdsMain.SUBJECT)).getText().toString());
        ConversationPagerAdapter pages = (ConversationPagerAdapter) ((ViewPager) viewer.get().findViewById(IdsMain.view_pager)).getAdapter();
        ConversationMessage shown = ((EmailViewFragment) pages.getFragmentAt(0)).getRenderer().getMessage();
        assertEquals("ann@work.example", shown.getContactsByType(1).get(0).address);
        assertEquals("lee@partner.example", shown.getContactsByType(2).get(0).address);
        // both attachments listed; the file's row opens it with the bytes it had in the file
        ListView attachments = viewer.get().findViewById(IdsMain.attachment_list);
        assertEquals("menu.html", ((MessageAttachmentValue) attachments.getItemAtPosition(0)).name);
        assertEquals("quote.pdf", ((MessageAttachmentValue) attachments.getItemAtPosition(1)).name);
        shadowOf(attachments).performItemClick(1);
        Intent opened = shadowOf(viewer.get()).getNextStartedActivity();
        assertEquals("%PDF-1.4\n", new String(ByteStreams.toByteArray(context.getContentResolver()
                .openInputStream(opened.getData())), StandardCharsets.UTF_8));
    }

    @Test
    public void aBodyStillLoadingAfterSixSecondsSaysItIsTakingLonger() throws Exception {
        openEml();
        LoadingProgressBar bar = viewer.get().findViewById(IdsMain.loading_bar);

        // as the view shows a body it fetches, then its six seconds run out
        bar.setState(LoadingProgressBar.LoadingState.Loading);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(context.getString(StringIds.loadingOverTime), ((TextView) bar.findViewById(IdsMain.loadingText)).getText().toString());
        assertEquals(View.GONE, bar.findViewById(IdsMain.loadingProgress).getVisibility());
    }

    @Test
    public void theOpenButtonOfADownloadedAttachmentOpensIt() throws Exception {
        openEml();
        ListView attachments = viewer.get().findViewById(IdsMain.attachment_list);

        attachments.getChildAt(1).findViewById(com.garrobex.hub.R.id.open_attachment_button).performClick();
        Intent opened = shadowOf(viewer.get()).getNextStartedActivity();
        assertEquals(((MessageAttachmentValue) attachments.getItemAtPosition(1)).uri, opened.getDataString());
    }
}
