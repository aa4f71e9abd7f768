package app.hybrid.client;

import android.content.Intent;

/**
 * Listener that receives the result of an activity.
 */
public interface OnActivityResultListener {
    /**
     * Receives the request code, the result code and the result intent, which may be null.
     */
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
