package app.intent;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.garrobex.hub.folders.FolderOnDemandSyncActivity;

import app.intents.IntentHandler;
import app.log.NotificationHelper;
import com.google.common.base.Preconditions;

/**
 * An {@link IntentHandler} that handles the {@code com.garrobex.action.Pin} intent.
 */
public class PinIntentHandler implements IntentHandler {
    private Context context;

    /**
     * Create a new instance.
     *
     * @param context the context to use.
     */
    public PinIntentHandler(final Context context) {
        this.context = context;
    }

    /**
     * Pin a specific folder in Hub.
     * <p>
     * The intent is forwarded to the system state service, then the on-demand sync activity is started for the
     * account id, folder and profile id that the intent carries.
     *
     * @param intent the intent to handle
     */
    @Override
    public void handleIntent(final Intent intent) {
        Preconditions.checkArgument(intent != null, "Intent passed in is null");
        // Only the Pin action is accepted, and any other action raises IllegalArgumentException.
        Preconditions.checkArgument(intent.getAction().equals("com.garrobex.action.Pin"), "Invalid intent action" + intent
                .getAction());

        // A copy is forwarded so the incoming intent keeps its own component. The action, data and
        // extras go along unchanged.
        Intent deploySystemStateObjects = new Intent(intent);
        deploySystemStateObjects.setComponent(new ComponentName("com.garrobex.infrastructure",
                "com.garrobex.pim.providers.SystemStateIntentService"));
        NotificationHelper.startForegroundServiceSafely(context, deploySystemStateObjects);

        // A missing account or profile extra defaults to -1.
        long accountId = intent.getLongExtra("account_id", -1L);
        long serialNumber = intent.getLongExtra("com.garrobex.extras.profile.id", -1L);

        // The folder comes from the intent data and is null when the intent has no data.
        String folderName = intent.getDataString();
        Intent demandSyncActivityIntent = FolderOnDemandSyncActivity
                .createDemandSyncIntent(context, accountId, folderName, serialNumber);

        // NEW_TASK is required to start an activity from a non-activity context.
        demandSyncActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(demandSyncActivityIntent);
    }
}
