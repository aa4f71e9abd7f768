package app.hubitem;

import com.garrobex.hub.perspective.UnreadCountEvent;

public interface PerspectiveLoader {

    /**
     * Counts one perspective, found by id, and reports through the callback.
     */
    void countFor(CountCallback callback, long perspectiveId);

    /**
     * Queries for the results for every perspective.
     * @param callback with the results from the unread count query
     */
    void countAll(CountCallback callback);

    /**
     * Counts in response to an unread count event.
     */
    void countWith(CountCallback callback, UnreadCountEvent event);
}
