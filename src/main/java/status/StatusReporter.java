package status;

import app.log.Logger;

/**
 * Takes the status lines of the screen the user sees (the page of the conversation being read)
 * and writes them to the log.
 */
public enum StatusReporter {
    INSTANCE;

    private static final String TAG = "StatusReporter";

    public void report(String status) {
        Logger.info(TAG, "%s", status);
    }
}
