package app.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import provider.AttachmentContract2;
import stubs.companion.Companion;

/** Reading a message: the message view's model is built from the message provider's row and its body file. */
@RunWith(RobolectricTestRunner.class)
public class ConversationMessageTest {

    @Test
    public void loadsHeaderAndHtmlBodyOfAMessage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Companion.install(context);
        ContentValues message = new ContentValues();
        message.put("account_id", 1);
        message.put("subject", "Lunch");
        message.put("sender", "Bob");
        message.put("sender_address", "bob@work.example");
        message.put("timestamp", 1765872000000L);
        long id = Long.parseLong(context.getContentResolver()
                .insert(AttachmentContract2.MessageUris.CONTENT_URI, message).getLastPathSegment());

        File file = new File(context.getFilesDir(), "body.html");
        String html = "<p>Noon at the <b>usual place</b>, with an <img src=\"cid:1\"> map</p>";
        Files.write(file.toPath(), html.getBytes(StandardCharsets.UTF_8));
        ContentValues body = new ContentValues();
        body.put("message_id", id);
        body.put("type", 0);
        body.put("message_body_uri", Uri.fromFile(file).toString());
        context.getContentResolver().insert(AttachmentContract2.BodyProjection.CONTENT_URI, body);

        Cursor cursor = context.getContentResolver().query(AttachmentContract2.MessageUris.CONTENT_URI,
                AttachmentContract2.MessageUris.DEFAULT_PROJECTION, "_id=?", new String[]{Long.toString(id)}, null);
        ConversationMessageCursor messages = new ConversationMessageCursor(cursor, ConversationMessage.CREATOR);
        assertTrue(messages.moveToFirst());
        ConversationMessage loaded = messages.createMessage();
        messages.close();
        loaded.reloadBody(context);

        assertEquals(id, loaded.getId());
        assertEquals("Lunch", loaded.subject);
        assertEquals("bob@work.example", loaded.senderAddress);
        assertEquals(1765872000000L, loaded.timestamp);
        assertEquals(html, loaded.getBody());
        assertFalse(loaded.usesSnippetBodyFlag());
        assertTrue(loaded.needsImageDownload());
    }
}
