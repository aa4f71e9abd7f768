package com.garrobex.message.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import provider.AccountContract;
import provider.AccountUris;
import provider.AttachmentContract2;
import stubs.companion.Companion;

/** The value classes' static loaders read the companion's message and account providers. */
@RunWith(RobolectricTestRunner.class)
public class ValueLoadersTest {
    private Context context;
    private ContentResolver cr;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        Companion.install(context);
        cr = context.getContentResolver();
    }

    @Test
    public void bodyAndContactsOfOneMessage() {
        for (long message = 1; message <= 3; message++) {
            ContentValues body = new ContentValues();
            body.put("message_id", message);
            body.put("account_id", 7L);
            body.put("data", ("body " + message).getBytes());
            body.put("type", 1);
            cr.insert(AttachmentContract2.BodyProjection.CONTENT_URI, body);
            ContentValues contact = new ContentValues();
            contact.put("message_id", message);
            contact.put("account_id", 7L);
            contact.put("address", "to" + message + "@example.com");
            contact.put("field_type", 1);
            cr.insert(AttachmentContract2.MessageContact.CONTENT_URI, contact);
        }
        MessageBodyValue body = MessageBodyValue.loadByMessageId(context, 2);
        assertEquals("body 2", body.getDataText());
        List<MessageContactValue> contacts = MessageContactValue.queryForMessage(context, 3);
        assertEquals(1, contacts.size());
        assertEquals("to3@example.com", contacts.get(0).address);
        assertNull(MessageBodyValue.loadByMessageId(context, 9));
    }

    @Test
    public void attributesOfOneAccountAndPimType() {
        insertAttribute(1, "Message", "SyncWindow", "30");
        insertAttribute(1, "Font", "Size", "12");
        insertAttribute(2, "Message", "SyncWindow", "7");
        List<AccountAttributeValue> values = AccountAttributeValue.listForAccount(context, 2, "Message");
        assertEquals(1, values.size());
        assertEquals("SyncWindow", values.get(0).name);
        assertEquals("7", values.get(0).getValue());
    }

    @Test
    public void messageAndAccountById() {
        long[] accounts = new long[2];
        for (int i = 0; i < 2; i++) {
            ContentValues a = new ContentValues();
            a.put("display_name", "Account " + i);
            a.put("name", "a" + i + "@example.com");
            a.put("capabilities", 1073741824L);
            accounts[i] = ContentUris.parseId(cr.insert(
                    AccountUris.withAccountAuthority(AccountContract.AccountColumns.contentUri), a));
        }
        long second = 0;
        for (int i = 1; i <= 3; i++) {
            ContentValues m = new ContentValues();
            m.put("account_id", accounts[i == 3 ? 1 : 0]);
            m.put("subject", "subject " + i);
            m.put("sender", "sender " + i);
            m.put("state", 128L);
            long id = ContentUris.parseId(cr.insert(AttachmentContract2.MessageUris.CONTENT_URI, m));
            if (i == 2) {
                second = id;
            }
        }
        MessageValue message = MessageValue.getMessageById(context, second, false);
        assertEquals("subject 2", message.subject);
        assertEquals(accounts[0], message.accountId);
        assertEquals("Account 1", AccountValue.findById(context, accounts[1]).displayName);
        assertNull(MessageValue.getMessageById(context, 99, false));
    }

    @Test
    public void stateFlagUpdateKeepsTheExclusiveBitsApart() {
        ContentValues m = new ContentValues();
        m.put("state", 0x40L | 0x40000L | 0x1L);
        android.net.Uri message = cr.insert(AttachmentContract2.MessageUris.CONTENT_URI, m);
        assertEquals(1, MessageValue.updateStateFlags(context, message, 0x80L | 0x20000L, 0L, null, null));
        MessageValue value = MessageValue.getMessageById(context, ContentUris.parseId(message), false);
        // Setting 0x80 clears 0x40 and setting 0x20000 clears 0x40000; other bits stay.
        assertEquals(0x80L | 0x20000L | 0x1L, value.getState());
    }

    private void insertAttribute(long account, String pimType, String name, String value) {
        ContentValues v = new ContentValues();
        v.put("account_key", account);
        v.put("pim_type", pimType);
        v.put("name", name);
        v.put("value", value);
        cr.insert(AccountContract.AccountSettingsUris.CONTENT_URI, v);
    }
}
