package app.sentry;

import android.util.Pair;

import java.util.HashMap;
import java.util.Map;

import app.log.Logger;

/**
 * Holds at most one sentry per owner ID in a plain HashMap without locking, so all calls must come
 * from one thread or be synchronized by the caller.
 */
public class SentryManager {

    private final Map<Integer, Pair<SentryListener,OwnerListener>> sentries = new HashMap<>();


    /** Create a new and return an instance of a Sentry to record changes.
     * Each OwnerID is linked to a requested Sentry.  Each OwnerID can request
     * one Sentry.
     * @param ownerID The unique ID of the owner which linked to its Sentry.  Can be used at a later
     *                time to flush or clear the Sentry.
     * @param owner The class object implementing the OwnerListener interface and acting as the
     *              owner/creator of this Sentry
     * @return The Sentry pair posted for the Owner ID, or null if one was already posted
     */
    public Pair<SentryListener,OwnerListener> post(int ownerID, OwnerListener owner){
        Pair<SentryListener,OwnerListener> p = null;

        // A second post for the same ID keeps the first sentry and returns null, so callers must
        // check the result before using it.
        if (!sentries.containsKey(ownerID)){
            p = new Pair<>(createSentry(owner),owner);
            sentries.put(ownerID,p);
        }else{
            Logger.warn("SentryManager","Already posted a sentry for this owner");
        }

        return p;
    }

    /** Take (get), flush and clear the Sentry stored for this Owner ID.  The Sentry is now removed from the store
     * and ready for collection.
     * @param ownerID The ID which submitted the Sentry to be recorded.  The ownerID is linked to a
     *                Sentry in the stored Sentry Pairs of this manager.
     * @return The Sentry that was linked to this ownerID, or null if none was posted.
     */
    public SentryListener take(int ownerID){
        SentryListener s = null;

        // Flush runs before removal, so the owner is notified while the entry is still stored.
        // After removal a later take for the same ID returns null and does not notify again.
        if (sentries.containsKey(ownerID)){
            s = sentries.get(ownerID).first;
            s.flush();
            sentries.remove(ownerID);
        }else{
            Logger.debug("SentryManager","No sentry posted for this owner");
        }

        return s;
    }


    /** Clears the SentryPair for an Owner ID.  Effectively cancelling the mechanism of recording
     * Events in the Sentry to report upon later.
     * @param ownerID The ID to be cleared of a Sentry/OwnerListener pair.
     * @return The Pair which was stored under the ownerID
     */
    public Pair<SentryListener,OwnerListener> clearPair(int ownerID){
        Pair<SentryListener,OwnerListener> p = null;

        // Removes the entry without flushing, so the recorded changes are dropped and the owner is
        // never notified of them.
        if (sentries.containsKey(ownerID)){
            p = sentries.get(ownerID);
            sentries.remove(ownerID);
        }else{
            Logger.debug("SentryManager","No sentryPair to clear for this owner");

        }

        return p;
    }



    /**
     * Package-private and overridable, so a subclass in this package can return a different
     * SentryListener.
     */
    SentryListener createSentry(OwnerListener owner){
        return new ChangeSentry(owner);
    }
}
