/*
 * Supplies a conversation message whose body and attachments are read through the secure message
 * value loaders instead of the inherited ones. The CREATOR builds these instances from cursor
 * rows. The base class's loadBody calls the loadMessageDetails override here, so body formatting
 * and inline image handling stay shared with ordinary messages.
 */
package com.garrobex.emailviews.secureemail.model;

import android.content.Context;
import android.database.Cursor;

import com.garrobex.common.content.CursorCreator;
import com.garrobex.emailviews.ui.browse.ConversationMessage;
import com.garrobex.message.service.MessageAttachmentValue;
import com.garrobex.message.service.MessageBodyValue;
import com.garrobex.security.secureemail.client.message.service.SecureMessageAttachmentValue;
import com.garrobex.security.secureemail.client.message.service.SecureMessageBodyValue;

import java.util.List;

/**
 * ConversationMessage that loads its body and attachments through the secure email values.
 */
public final class ConversationSecureMessage extends ConversationMessage {

    private ConversationSecureMessage(final Cursor c) {
        super(c);
    }

    /**
     * Both fromCursor and create build the secure subclass, so a cursor read through this creator
     * yields secure messages whichever entry point the caller uses.
     */
    public static final CursorCreator<ConversationMessage> CREATOR = new CursorCreator() {
        public ConversationSecureMessage fromCursor(final Cursor c) {
            return new ConversationSecureMessage(c);
        }

        @Override
        public String toString() {
            return "SecureConversationMessage CursorCreator";  // NON-NLS
        }

        @Override
        public Object create(final Cursor c) {
            return new ConversationSecureMessage(c);
        }
    };

    @Override
    public void loadMessageDetails(final Context context) {
        // Only a non-null body is added; with none, the inherited loadBody leaves the bodies as
        // they were.
        MessageBodyValue body = SecureMessageBodyValue.loadBody(context, mId);
        if(body != null) {
            addBody(body);
        }
    }

    @Override
    protected List<MessageAttachmentValue> loadAttachments(final Context context) {
        // Returns the secure loader's list for this message id directly, with no filtering here.
        return SecureMessageAttachmentValue.loadAttachments(context, mId);
    }
}
