/*
 * Logs each change reported through onChange and records it in a ChangeList. On flush it hands the
 * whole list to its owner, but only if at least one change arrived.
 */
package app.sentry;

import app.hubitem.HubEventType;
import app.log.Logger;
import app.query.Pair2;

public class ChangeSentry implements SentryListener {

    private OwnerListener owner;

    private boolean changed = false;

    private ChangeList recorded = new ChangeList();


    public ChangeSentry(OwnerListener owner) {
        this.owner = owner;
    }

    @Override
    public void flush() {
        // flush clears neither the flag nor the list, so a later flush hands the owner the same
        // changes again, plus any newer ones.
        if (changed){
            owner.notifyChanges(recorded);
        }else{
            Logger.debug("ChangeSentry","No changes recorded. Don't notify owenr.");
        }
    }

    @Override
    public void onChange(HubEventType changeType,Pair2<?,?> reason) {
        ChangeLogger.logChange("ChangeSentry",changeType,reason);
        changed = true;
        recorded.add(changeType,reason);
    }
}
