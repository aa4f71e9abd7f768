/*
 * Stand-in for the companion's receiver of the priority choices that the app's priority dialog
 * (ShareChooserDialog) broadcasts with the permission com.garrobex.pim.permission.INTERNAL, the
 * intents of the choices its email menu provider offers: hands each on to its EmailIntentService,
 * which changes the priority of the message or conversation, or of the sender.
 */
package stubs.companion;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class PriorityReceiver extends BroadcastReceiver {
    static final String MARK_PRIORITY = "com.garrobex.intent.action.PIM_MESSAGE_ACTION_MARK_PRIORITY";
    static final String MARK_NOT_PRIORITY = "com.garrobex.intent.action.PIM_MESSAGE_ACTION_MARK_NOT_PRIORITY";

    static IntentFilter filter() {
        IntentFilter filter = new IntentFilter(MARK_PRIORITY);
        filter.addAction(MARK_NOT_PRIORITY);
        filter.addDataScheme("content");
        filter.addDataScheme("mailto");
        try {
            for (String mime : new String[]{EmailMenuProvider.MIME_TYPES[0], EmailMenuProvider.MIME_TYPES[1],
                    EmailIntentService.SENDER}) {
                filter.addDataType(mime);
            }
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new IllegalStateException(e);
        }
        return filter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(intent).setComponent(new ComponentName(Companion.PACKAGE,
                "com.garrobex.email.service.EmailIntentService")));
    }
}
