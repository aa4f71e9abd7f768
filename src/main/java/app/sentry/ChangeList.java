/*
 * Keeps change events as pairs of type and reason, in the order they were added, and reports
 * whether any recorded type matches the types given.
 */
package app.sentry;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

import app.hubitem.HubEventType;
import app.query.Pair2;

public class ChangeList {
    List<Pair<HubEventType,Pair2<?,?>>> changes = new ArrayList<>();


    public void add(HubEventType type,Pair2<?,?> reason){
        changes.add(Pair.create(type,reason));
    }

    /**
     * Compares by reference and returns on the first match. It returns false when called with no
     * events or when nothing has been added.
     */
    public boolean hasChange(HubEventType... events){
        for (HubEventType event:events){
            for (Pair<HubEventType,Pair2<?,?>> pair :changes){
                if (pair.first == event)
                    return true;
            }
        }
        return false;
    }
}
