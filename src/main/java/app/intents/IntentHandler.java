package app.intents;

import android.content.Intent;

/**
 * Handles intents.
 *
 */
public interface IntentHandler {

    /**
     * <p>Handles the given intent.</p>
     *
     * @param intent the intent to handle
     */
    public void handleIntent(Intent intent);
}
