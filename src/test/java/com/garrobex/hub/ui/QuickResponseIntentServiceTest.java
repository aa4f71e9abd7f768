package com.garrobex.hub.ui;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.garrobex.emailviews.ui.compose.ComposeAccountValue;
import com.garrobex.hub.perspective.PerspectiveManagerTest;
import com.garrobex.message.service.MessageContactValue;
import com.garrobex.message.service.MessageValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import stubs.companion.Companion;

/** Quick reply's recipients: reply all answers the sender and the others, not the account itself. */
@RunWith(RobolectricTestRunner.class)
public class QuickResponseIntentServiceTest {

    private static MessageContactValue contact(String address, int fieldType) {
        MessageContactValue contact = new MessageContactValue();
        contact.address = address;
        contact.fieldType = fieldType;
        return contact;
    }

    @Test
    public void replyAllAnswersTheSenderAndTheOthers() {
        Application app = RuntimeEnvironment.getApplication();
        Companion.install(app);
        ComposeAccountValue account = ComposeAccountValue.loadById(app, PerspectiveManagerTest.insertAccount(app, "Work"));
        MessageValue received = new MessageValue();
        received.addContact(contact("bob@work.example", 1));
        received.addContact(contact("work@example.com", 2));
        received.addContact(contact("carol@work.example", 3));

        MessageValue reply = new MessageValue();
        QuickResponseIntentService.buildRecipients(received, reply, "work@example.com", true, null, 0, account);
        List<String> to = new ArrayList<>();
        for (MessageContactValue contact : reply.getContacts()) {
            to.add(contact.address + ":" + contact.fieldType);
        }
        assertEquals(List.of("bob@work.example:0", "carol@work.example:3", "work@example.com:1"), to);
    }
}
