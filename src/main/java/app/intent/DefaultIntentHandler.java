package app.intent;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import com.garrobex.hub.ui.HubActivity;

import app.intents.IntentHandler;
import app.log.Logger;
import com.google.common.base.Preconditions;

/**
 * A default intent handler that starts the main hub activity in response to an intent.
 */
public class DefaultIntentHandler implements IntentHandler {
    private Context context;

    /**
     * Create a new instance.
     *
     * @param context the context to use.
     */
    public DefaultIntentHandler(final Context context) {
        this.context = context;
    }

    /**
     * Process an intent.
     *
     * @param intent the intent to process.
     */
    @Override
    public void handleIntent(final Intent intent) {
        // A null intent is rejected before anything is changed.
        Preconditions.checkNotNull(intent);

        String action = intent.getAction();

        try {
            // This changes the caller's intent: its component is overwritten so that it opens the
            // hub activity.
            intent.setClass(context, HubActivity.class);
            // NEW_TASK is needed when the context is not an activity. SINGLE_TOP reuses an
            // existing top instance.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Logger.warn("DefaultIntentHandler", e.toString());
            }
        } catch (Exception e) {
            // The action was read before the try, so it is still available for this log line.
            Logger.warn("DefaultIntentHandler", "Failed to process command " + action, e);
        }
    }
}
