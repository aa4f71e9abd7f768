package app.intent;

import android.content.Intent;

import com.garrobex.hub.perspective.SplatMessage;
import com.garrobex.hub.ui.HubActivity;
import com.google.common.collect.EvictingQueue;

import java.util.Queue;

import app.intents.IntentHandler;

/**
 * Hands splat messages to the hub activity, or queues them while it is not available.
 */
public class SplatMessageQueue implements IntentHandler {
    /**
     * Holds at most 200 messages, and adding to a full queue drops the oldest. The queue is
     * static, so every instance shares it.
     */
    private static Queue<SplatMessage> queue = EvictingQueue.create(200);
    private static final Object lock = new Object();

    public static SplatMessage poll() {
        synchronized (lock) {
            if (queue.isEmpty()) {
                return null;
            }
            return queue.poll();
        }
    }

    @Override
    public void handleIntent(Intent intent) {
        final SplatMessage splatMessage = intent.getParcelableExtra("splat_message");
        final HubActivity hubActivity = HubActivity.getInstance();
        // A message is shown at once only while the hub is in the foreground. Otherwise it waits
        // here until poll() takes it.
        if (hubActivity != null && hubActivity.isInForeground()) {
            // Handed from the service's worker thread to the hub's main thread, which shows it.
            hubActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hubActivity.showSplatMessage(splatMessage);
                }
            });
        } else {
            synchronized (lock) {
                queue.add(splatMessage);
            }
        }
    }
}
