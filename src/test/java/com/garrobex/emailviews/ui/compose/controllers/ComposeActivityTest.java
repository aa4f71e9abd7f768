package com.garrobex.emailviews.ui.compose.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garrobex.common.ui.richtextformattoolbar.RTFActionDrawer;
import com.garrobex.emailviews.ui.compose.secureemail.views.SecureEmailEncodingSpinner;
import com.garrobex.emailviews.ui.compose.views.ComposeScreen;
import com.garrobex.emailviews.ui.compose.views.FloatLabelLayout;
import com.garrobex.hub.R;
import com.garrobex.message.service.MessageValue;
import com.garrobex.widget.tags.contact.email.EmailContact;
import com.garrobex.widget.tags.contact.email.EmailTags;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.compose.MessageBodyReader;
import app.provider2.DraftMessagesContract;
import app.provider2.SettingsContract;
import app.signing.MessageSecurity;
import app.compose.PermissionConfig;
import app.web.BrowserFragment;
import provider.AccountContract;
import provider.AttachmentContract2;
import stubs.companion.Companion;
import stubs.device.PrintSpooler;

/** The compose screen behind the dependency gate: what the activity runs once its check is satisfied. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PrintSpooler.Engine.class)
public class ComposeActivityTest {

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
        // and the companion's own (its concierge service checks them)
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_CONTACTS, Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG, Manifest.permission.READ_SMS,
                Manifest.permission.WRITE_CALENDAR);
        ComposeActivity activity = Robolectric.buildActivity(ComposeActivity.class, intent).setup().get();
        assertTrue(ShadowDialog.getLatestDialog().isShowing()); // the gate's dialog
        java.lang.reflect.Method init = ComposeActivity.class.getDeclaredMethod("initFromIntent");
        init.setAccessible(true);
        init.invoke(activity);
        idle();
        return activity;
    }

    /** Runs the main thread while the loaders' and tasks' background work ends. */
    static void idle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The body's page, played by the web engine stand-in (as the driver plays it): loaded, its scripts run so far played. */
    static WebView played(ComposeActivity activity) throws InterruptedException {
        WebView body = ((BrowserFragment) activity.getFragmentManager().findFragmentById(R.id.body_fragment)).getWebView();
        PrintSpooler.Engine.play(body);
        idle();
        return body;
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
        WebView body = played(activity);
        // The rich-text body shows the format bar under it
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rtf_container).getVisibility());
        assertTrue(((ViewGroup) activity.findViewById(R.id.rtf_container)).getChildAt(0) instanceof RTFActionDrawer);

        assertTrue(activity.getMenuItemById(R.id.menu_send).isEnabled());
        PrintSpooler.Engine.type(body, "Noon at the usual place?");
        activity.onOptionsItemSelected(activity.getMenuItemById(R.id.menu_send));
        played(activity);

        // the draft saved when the page loaded is gone: the sent message took its place
        MessageValue sent = stored(app, "subject = ?", "Lunch");
        assertEquals(0, sent.getState() & 1);
        assertTrue(MessageBodyReader.readBodyText(sent.getBodies().get(0).bodyUri, app).contains("Noon at the usual place?"));
        assertEquals("bob@work.example", sent.getContacts().get(1).address);
    }

    @Test
    public void aRecipientOutsideTheOnlyAllowedDomainsIsRefusedOnSend() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Companion.install(app);
        long account = insertAccount(app, "ann@work.example");
        ContentValues allowed = new ContentValues();
        allowed.put("account_key", account);
        allowed.put("name", "DomainsAllowed");
        allowed.put("value", "work.example");
        app.getContentResolver().insert(AccountContract.AccountSettingsUris.CONTENT_URI, allowed);
        // a device whose owner sets the company's domain policy
        ComponentName owner = new ComponentName("com.example.mdm", "com.example.mdm.Admin");
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(owner);
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setDeviceOwner(owner);
        ComposeActivity activity = behindTheGate(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:bob@home.example?subject=Lunch")));
        played(activity);

        activity.onOptionsItemSelected(activity.getMenuItemById(R.id.menu_send));
        played(activity);
        assertEquals("Restricted recipients", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    /** A recipient field inflated into a floating-label layout that names no hint (as the inflater adds it: before the fields are coupled), with TAG as its view tag. */
    static FloatLabelLayout inflatedWithField(Object tag) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FloatLabelLayout layout = new FloatLabelLayout(activity, null);
        EmailTags field = new EmailTags(activity, null);
        field.setTag(tag);
        layout.addView(field, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        assertEquals(field, layout.getChildAt(1));
        return layout;
    }

    @Test
    public void aRecipientFieldInAFloatLabelLayoutLabelsItWithItsTag() {
        assertEquals("To", inflatedWithField("To").getLabel().getText().toString());
    }

    @Test
    public void aRecipientFieldWithNoTagGoesIntoAFloatLabelLayoutWithNoHint() {
        assertEquals("", inflatedWithField(null).getLabel().getText().toString());
    }

    /** A received message of the account in the stand-in's store: its row, sender, body. */
    static Uri insertMessage(Context context, long account, String from, String subject, String body) {
        ContentValues v = new ContentValues();
        v.put("account_id", account);
        v.put("subject", subject);
        v.put("sender", from);
        v.put("mime_type", "vnd.android.cursor.item/vnd.bb.email-message");
        v.put("state", 0x40);
        Uri message = context.getContentResolver().insert(AttachmentContract2.MessageUris.CONTENT_URI, v);
        v = new ContentValues();
        v.put("entity_uri", message.toString());
        context.getContentResolver().update(message, v, null, null);
        v = new ContentValues();
        v.put("message_id", ContentUris.parseId(message));
        v.put("address", from);
        v.put("friendly_name", "Bob Lee");
        v.put("field_type", 1);
        context.getContentResolver().insert(AttachmentContract2.MessageContact.CONTENT_URI, v);
        v = new ContentValues();
        v.put("message_id", ContentUris.parseId(message));
        v.put("type", 0);
        v.put("text", body);
        context.getContentResolver().insert(AttachmentContract2.BodyProjection.CONTENT_URI, v);
        return message;
    }

    @Test
    public void replyQuotesTheStoredMessageToItsSender() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Companion.install(app);
        long account = insertAccount(app, "ann@work.example");
        Uri message = insertMessage(app, account, "bob@work.example", "Lunch", "<p>Noon at the usual place?</p>");
        ComposeActivity activity = behindTheGate(new Intent("com.garrobex.intent.action.PIM_MESSAGE_ACTION_REPLY", message)
                .putExtra("account_id", account));
        WebView body = played(activity);
        ComposeScreen screen = activity.getComposeController().editor;
        assertEquals("bob@work.example", screen.getRecipients(ComposeScreen.RecipientField.TO_FIELD).get(0).address);
        assertTrue(PrintSpooler.Engine.html(body).contains("Noon at the usual place?"));
    }

    @Test
    public void aSavedDraftReopensWithWhatWasTyped() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Companion.install(app);
        long account = insertAccount(app, "ann@work.example");
        ComposeActivity activity = behindTheGate(new Intent("com.garrobex.email.COMPOSE")
                .putExtra(Intent.EXTRA_EMAIL, new String[]{"bob@work.example"}));
        PrintSpooler.Engine.type(played(activity), "See you there");
        ((TextView) activity.findViewById(R.id.subject)).setText("Plans");
        shadowOf(activity).clickMenuItem(R.id.menu_save_draft);
        played(activity);
        MessageValue draft = stored(app, "subject = ?", "Plans");
        assertEquals(1, draft.getState() & 1);

        ComposeActivity reopened = behindTheGate(new Intent("com.garrobex.email.COMPOSE", draft.entityUri)
                .putExtra("account_id", account));
        WebView page = played(reopened);
        assertEquals("Plans", ((TextView) reopened.findViewById(R.id.subject)).getText().toString());
        assertEquals("bob@work.example", reopened.getComposeController().editor
                .getRecipients(ComposeScreen.RecipientField.TO_FIELD).get(0).address);
        assertTrue(PrintSpooler.Engine.html(page).contains("See you there"));
        assertFalse(PrintSpooler.Engine.html(page).contains("&lt;")); // the saved rich text reopens as rich text

        // sent from the reopened draft: one message, no draft left, the draft bit clear
        reopened.onOptionsItemSelected(reopened.getMenuItemById(R.id.menu_send));
        played(reopened);
        assertEquals(0, stored(app, "subject = ?", "Plans").getState() & 1);
    }

    /** Back on a screen with changes: the prompt it shows, which asks whether to keep them as a draft. */
    static AlertDialog askedOnBack(ComposeActivity activity) throws InterruptedException {
        activity.onBackPressed();
        idle();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Save this message as a draft?", shadowOf(prompt).getMessage().toString());
        return prompt;
    }

    @Test
    public void backAsksWhetherToKeepChangesAndLeavesAScreenWithNoneAtOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Companion.install(app);
        insertAccount(app, "ann@work.example");
        ComposeActivity activity = behindTheGate(new Intent("com.garrobex.email.COMPOSE")
                .putExtra(Intent.EXTRA_EMAIL, new String[]{"bob@work.example"}));
        PrintSpooler.Engine.type(played(activity), "Forty crates.");
        askedOnBack(activity).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // Save: the typed text is kept
        idle();
        played(activity);
        MessageValue draft = stored(app, "state & 1 = 1");
        assertTrue(MessageBodyReader.readBodyText(draft.getBodies().get(0).bodyUri, app).contains("Forty crates."));

        played(activity); // the page reloaded from the saved draft
        PrintSpooler.Engine.type(played(activity), " Ten more."); // typed after the save: back asks again
        idle();
        askedOnBack(activity).getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // Discard
        idle();
        try (Cursor c = app.getContentResolver().query(AttachmentContract2.MessageUris.CONTENT_URI, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }

        // nothing changed since its page loaded (and its first draft saved): back leaves at once
        ComposeActivity untouched = behindTheGate(new Intent("com.garrobex.email.COMPOSE"));
        played(untouched);
        untouched.onBackPressed();
        assertTrue(untouched.isFinishing());
    }

    @Test
    public void aScreenOpenedWithARecipientAndSubjectLeavesOnBackOnceSaved() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Companion.install(app);
        insertAccount(app, "ann@work.example");
        ComposeActivity activity = behindTheGate(new Intent("com.garrobex.email.COMPOSE")
                .putExtra(Intent.EXTRA_EMAIL, new String[]{"bob@work.example"}).putExtra(Intent.EXTRA_SUBJECT, "Lamp"));
        played(activity);
        WebView body = played(activity); // the page reloaded from the draft saved as it loaded
        askedOnBack(activity).getButton(AlertDialog.BUTTON_NEUTRAL).performClick(); // before any save of the user's; Cancel
        PrintSpooler.Engine.type(body, "Lamp lit at seven");
        shadowOf(activity).clickMenuItem(R.id.menu_save_draft);
        played(activity);
        played(activity); // the page reloaded from the saved draft
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        MessageValue draft = stored(app, "subject = ?", "Lamp");
        assertTrue(MessageBodyReader.readBodyText(draft.getBodies().get(0).bodyUri, app).contains("Lamp lit at seven"));
    }

    @Test
    public void textTypedAfterSaveDraftIsSentWithWhatWasSaved() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Companion.install(app);
        insertAccount(app, "ann@work.example");
        ComposeActivity activity = behindTheGate(new Intent("com.garrobex.email.COMPOSE")
                .putExtra(Intent.EXTRA_EMAIL, new String[]{"bob@work.example"}));
        PrintSpooler.Engine.type(played(activity), "Forty crates. ");
        shadowOf(activity).clickMenuItem(R.id.menu_save_draft);
        PrintSpooler.Engine.type(played(activity), "Ten more for pears.");
        activity.onOptionsItemSelected(activity.getMenuItemById(R.id.menu_send));
        played(activity);

        // one message, sent in place of the draft saved twice (under one id)
        MessageValue sent = stored(app, null);
        assertEquals(0, sent.getState() & 1);
        String text = MessageBodyReader.readBodyText(sent.getBodies().get(0).bodyUri, app);
        assertTrue(text.contains("Forty crates.") && text.contains("Ten more for pears."));
    }

    @Test
    public void aReplyAndAForwardNameTheirOriginal() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Companion.install(app);
        long account = insertAccount(app, "ann@work.example");
        Uri message = insertMessage(app, account, "bob@work.example", "Lunch", "<p>Noon at the usual place?</p>");
        ComposeActivity reply = behindTheGate(new Intent("com.garrobex.intent.action.PIM_MESSAGE_ACTION_REPLY", message)
                .putExtra("account_id", account));
        played(reply);
        reply.onOptionsItemSelected(reply.getMenuItemById(R.id.menu_send));
        played(reply);
        ComposeActivity forward = behindTheGate(new Intent("com.garrobex.intent.action.PIM_MESSAGE_ACTION_FORWARD", message)
                .putExtra("account_id", account));
        played(forward);
        forward.getComposeController().editor.getRecipientsFragment()
                .setAddresses(Arrays.asList("carol@work.example"), null, null);
        forward.onOptionsItemSelected(forward.getMenuItemById(R.id.menu_send));
        played(forward);

        try (Cursor c = app.getContentResolver().query(AttachmentContract2.MessageUris.CONTENT_URI,
                new String[]{"original_id"}, "subject IN ('RE: Lunch', 'FW: Lunch') AND state & 1 = 0", null, null)) {
            assertEquals(2, c.getCount());
            while (c.moveToNext()) {
                assertEquals(String.valueOf(ContentUris.parseId(message)), c.getString(0));
            }
        }
    }

    /** The companion's account details for compose (uiaccount), which the stand-in does not serve: its quick responses' address. */
    public static class UiAccounts extends android.content.ContentProvider {
        static final String RESPONSES = "content://com.garrobex.account.provider/quickresponse";
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            android.database.MatrixCursor c = new android.database.MatrixCursor(new String[]{"senderName",
                    "quickResponseUri", "signature", "hardware_signature", "carrier_signature"});
            c.addRow(new Object[]{"Ann", RESPONSES, null, 0, 0});
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void aBugReportSharedWithNoSubjectOpensWithItsTemplate() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Companion.install(app);
        insertAccount(app, "ann@work.example");
        ComposeActivity activity = behindTheGate(new Intent(Intent.ACTION_SEND).setType("application/vnd.android.bugreport"));
        assertEquals("Bug Report Summary: ", ((TextView) activity.findViewById(R.id.subject)).getText().toString());
    }

    @Test
    public void aQuickResponsePickedFromItsSheetGoesIntoTheBody() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Companion.install(app);
        insertAccount(app, "ann@work.example");
        Robolectric.setupContentProvider(UiAccounts.class, "com.garrobex.emailservices.provider");
        ContentValues v = new ContentValues();
        v.put("quickResponse", "On my way.");
        app.getContentResolver().insert(Uri.parse(UiAccounts.RESPONSES), v);
        ComposeActivity activity = behindTheGate(new Intent("com.garrobex.email.COMPOSE")
                .putExtra(Intent.EXTRA_EMAIL, new String[]{"bob@work.example"}));
        WebView body = played(activity);
        shadowOf(activity).clickMenuItem(R.id.menu_quick_response);
        idle();
        android.app.Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        ArrayList<View> rows = new ArrayList<>();
        sheet.getWindow().getDecorView().findViewsWithText(rows, "On my way.", View.FIND_VIEWS_WITH_TEXT);
        rows.get(0).performClick();
        played(activity);
        assertTrue(PrintSpooler.Engine.html(body).contains("On my way."));
    }

    @Test
    public void theQuickResponseSheetIsSavedTwiceWithoutCrashing() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Companion.install(app);
        insertAccount(app, "ann@work.example");
        Robolectric.setupContentProvider(UiAccounts.class, "com.garrobex.emailservices.provider");
        ComposeActivity activity = behindTheGate(new Intent("com.garrobex.email.COMPOSE")
                .putExtra(Intent.EXTRA_EMAIL, new String[]{"bob@work.example"}));
        played(activity);
        shadowOf(activity).clickMenuItem(R.id.menu_quick_response);
        idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        android.os.Bundle first = new android.os.Bundle();
        activity.onSaveInstanceState(first); // the sheet is closed, to be shown again on restore
        activity.onSaveInstanceState(new android.os.Bundle());
        assertTrue(first.getBundle("compose_state").getBoolean("showQuickResponseBottomSheet"));
    }

    @Test
    public void aSharedFileIsAttachedAndRemovedAndSendWaitsForARecipient() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Companion.install(app);
        insertAccount(app, "ann@work.example");
        File shared = new File(Environment.getExternalStorageDirectory(), "minutes.txt");
        shared.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(shared)) {
            out.write("The minutes".getBytes());
        }
        ComposeActivity activity = behindTheGate(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared)));
        played(activity);
        ComposeScreen screen = activity.getComposeController().editor;
        assertEquals("minutes.txt", screen.getAttachmentList().get(0).name);
        assertFalse(activity.getMenuItemById(R.id.menu_send).isEnabled());

        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        ArrayList<View> remove = new ArrayList<>();
        root.findViewsWithText(remove, "Remove attachment", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        remove.get(0).performClick();
        idle();
        assertTrue(screen.getAttachmentList().isEmpty());
    }

    @Test
    public void aSigningAccountOffersItsEncodingsAndSavesThroughTheSecureService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Companion.install(app);
        long account = insertAccount(app, "ann@work.example");
        ContentValues secure = new ContentValues();
        secure.put("account_id", account);
        secure.put("default_encoding", MessageSecurity.smimeSign.toCode());
        secure.put("allowed_encodings", "[0," + MessageSecurity.smimeSign.toCode() + "]");
        secure.put("smime_signing_key", "ann-signing-certificate");
        app.getContentResolver().insert(SettingsContract.CONTENT_URI, secure);

        ComposeActivity activity = behindTheGate(new Intent("com.garrobex.email.COMPOSE")
                .putExtra(Intent.EXTRA_EMAIL, new String[]{"bob@work.example"}));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.secure_email_encoding_container).getVisibility());
        SecureEmailEncodingSpinner encodings = activity.findViewById(R.id.encoding_spinner);
        assertEquals(2, encodings.getAdapter().getCount());
        assertEquals(MessageSecurity.smimeSign.toCode(), encodings.getSelectedEncodingValue());

        // the draft saved when the page loads goes through the secure messaging service
        played(activity);
        MessageValue draft = stored(app, "state & 1 = 1");
        try (Cursor c = app.getContentResolver().query(DraftMessagesContract.CONTENT_URI, new String[]{"message_encoding"},
                "message_id = ?", new String[]{String.valueOf(draft.id)}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(MessageSecurity.smimeSign.toCode(), c.getInt(0));
        }

        // Send checks the sender's certificate with the companion; its dialog's Send sends signed
        assertEquals(MessageSecurity.smimeSign.toCode(), sentThroughTheSecureService(activity));
    }

    /** Send, the Send of the companion's sender certificate check: the encoding the secure service kept for the sent message. */
    static int sentThroughTheSecureService(ComposeActivity activity) throws Exception {
        activity.onOptionsItemSelected(activity.getMenuItemById(R.id.menu_send));
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.send_anyway_partial_success_button).performClick();
        idle();
        played(activity);
        MessageValue sent = stored(activity, "state & 1 = 0");
        try (Cursor c = activity.getContentResolver().query(DraftMessagesContract.CONTENT_URI, new String[]{"message_encoding"},
                "message_id = ?", new String[]{String.valueOf(sent.id)}, null)) {
            assertTrue(c.moveToFirst());
            return c.getInt(0);
        }
    }

    @Test
    public void signedAndEncryptedGoesOutWithTheCertificatesTheCompanionKeeps() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Companion.install(app);
        ContentValues secure = new ContentValues();
        secure.put("account_id", insertAccount(app, "ann@work.example"));
        secure.put("default_encoding", MessageSecurity.smimeSignEncrypt.toCode());
        secure.put("allowed_encodings", "[0," + MessageSecurity.smimeSign.toCode() + "," + MessageSecurity.smimeSignEncrypt.toCode() + "]");
        secure.put("smime_signing_key", "ann-signing-certificate");
        secure.put("smime_encryption_key", "ann-encryption-certificate");
        app.getContentResolver().insert(SettingsContract.CONTENT_URI, secure);
        ContentValues kept = new ContentValues();
        kept.put("email", "bob@work.example");
        kept.put("certificate", "bob-certificate");
        app.getContentResolver().insert(Uri.parse("content://com.garrobex.securemessage.provider/keystore"), kept);

        ComposeActivity activity = behindTheGate(new Intent("com.garrobex.email.COMPOSE")
                .putExtra(Intent.EXTRA_EMAIL, new String[]{"bob@work.example", "carol@work.example"}));
        played(activity);
        // signed and encrypted by default: the recipients' certificates are looked up as they are added
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the delegate reloads them a second after the answer
        idle();
        // Bob's is found (his tag: untrusted, 1, the stand-in checks no trust); Carol has none (invalid, 2)
        List<EmailContact> to = ((EmailTags) activity.findViewById(R.id.to_field)).getTags(3);
        assertEquals(1, to.get(0).getStatus());
        assertEquals(2, to.get(1).getStatus());
        assertEquals(MessageSecurity.smimeSignEncrypt.toCode(), sentThroughTheSecureService(activity));
    }
}
