package com.garrobex.hub.perspective;

import app.query.Pair2;

/**
 * A perspective's new unread count: the reason sent with HubEventType.UNREAD_COUNT.
 */
public class UnreadCountEvent extends Pair2<Long, Integer> {

    public UnreadCountEvent(long perspectiveId, int unreadCount) {
        super(perspectiveId, unreadCount);
    }

    public long getPerspectiveId() {
        return getFirst();
    }

    public int getUnreadCount() {
        return getSecond();
    }
}
