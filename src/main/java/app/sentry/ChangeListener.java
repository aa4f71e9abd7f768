/*
 * A single callback that reports a change type together with its reason pair.
 */
package app.sentry;

import app.hubitem.HubEventType;
import app.query.Pair2;

public interface ChangeListener {
    void onChange(HubEventType changeType, Pair2<?,?> reason);
}
