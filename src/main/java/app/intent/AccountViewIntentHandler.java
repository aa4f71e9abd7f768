package app.intent;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import com.garrobex.hub.ui.HubActivity;
import com.garrobex.profile.ProfileManager;

import app.intents.IntentHandler;
import app.log.Logger;
import com.google.common.base.Preconditions;

/**
 * An {@link IntentHandler} that processes intents that perform a view action on an account.
 */
@Deprecated
public class AccountViewIntentHandler implements IntentHandler {
    private Context context;

    /**
     * Create a new instance.
     *
     * @param context the context to use.
     */
    public AccountViewIntentHandler(final Context context) {
        this.context = context;
    }

    /**
     * Process an intent by launching the hub activity, unless the profile manager redirects the launch.
     *
     * @param intent the intent to process.
     */
    @Override
    public void handleIntent(final Intent intent) {
        // A null intent fails here, before the intent is changed or any launch is tried.
        Preconditions.checkNotNull(intent);

        String action = intent.getAction();

        try {
            // The caller's intent is changed in place: its component is replaced so that it opens
            // the hub activity.
            intent.setClass(context, HubActivity.class);
            // NEW_TASK lets a non-activity context start the activity. SINGLE_TOP hands the intent
            // to an existing top instance instead of adding a new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            try {
                // When the profile manager handles the launch itself it returns true, and nothing
                // is started here.
                if (!ProfileManager.redirectAppLaunch(context, intent)) {
                    context.startActivity(intent);
                }
            } catch (ActivityNotFoundException e) {
                Logger.warn("AccountViewIntentHandle", e.toString());
            }
        } catch (Exception e) {
            Logger.warn("AccountViewIntentHandle", "Failed to process command " + action, e);
        }
    }
}
