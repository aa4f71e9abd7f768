package com.garrobex.message.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import provider.AccountContract;
import provider.AttachmentContract2;
import stubs.companion.Companion;

/** J19: the value classes' static loaders read the companion's message and account providers. */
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

    private void insertAttribute(long account, String pimType, String name, String value) {
        ContentValues v = new ContentValues();
        v.put("account_key", account);
        v.put("pim_type", pimType);
        v.put("name", name);
        v.put("value", value);
        cr.insert(AccountContract.AccountSettingsUris.CONTENT_URI, v);
    }
}
