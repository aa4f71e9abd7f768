/*
 * Writes one info log line under the caller's tag, such as "Change Type: X Reason: y".
 */
package app.sentry;

import app.hubitem.HubEventType;
import app.log.Logger;
import app.query.Pair2;

public class ChangeLogger {

    public static void logChange(String TAG,HubEventType changeType,Pair2<?,?> reason){

        StringBuilder builder = new StringBuilder("Change Type: "+
                changeType);


        // With a null reason only the type is logged; otherwise only the reason's first element is
        // appended.
        if (reason!=null){
            builder.append(" Reason: "+reason.getFirst());
        }

        Logger.info(TAG,builder.toString());
    }
}
