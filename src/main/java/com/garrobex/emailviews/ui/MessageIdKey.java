package com.garrobex.emailviews.ui;

import app.conversation.ConversationMessage;

/**
 * Identifies a conversation message by id alone. equals ignores the item, and hashCode folds the
 * long's two halves the same way Long.hashCode does, so two keys with id 5 are equal whatever item
 * each carries.
 */
class MessageIdKey {
    long messageId;
    ConversationMessage item;

    MessageIdKey(long messageId, ConversationMessage item) {
        this.messageId = messageId;
        this.item = item;
    }

    @Override
    public boolean equals(Object o) {

        if (o instanceof MessageIdKey) {
            return ((MessageIdKey) o).messageId == this.messageId;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return (int) (messageId ^ (messageId >>> 32));
    }

}
