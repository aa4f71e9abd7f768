package app.intent;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import com.garrobex.emailviews.activity.SwipeableEmailActivity;

import app.intents.IntentHandler;
import app.log.Logger;

/**
 * An {@link IntentHandler} that processes intents that contain an email message to print.
 */
public class PrintEmailIntentHandler implements IntentHandler {
    /**
     * The context that will be used to start the intent.
     */
    private Context context;

    /**
     * Create a new instance.
     *
     * @param context the context to use.
     */
    public PrintEmailIntentHandler(final Context context) {
        this.context = context;
    }

    /**
     * Process an intent that provides access to an email message to be printed.
     *
     * @param intent the intent to process.
     */
    @Override
    public void handleIntent(final Intent intent) {
        // A null intent is ignored without logging.
        if (intent != null) {
            intent.setClass(context, SwipeableEmailActivity.class);
            // setFlags replaces any flags the intent already had, whereas the other handlers add
            // to them. NEW_TASK allows the start from a non-activity context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Logger.warn("PrintEmailIntentHdlr", e.toString());
            }
        }
    }
}
