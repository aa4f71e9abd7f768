/*
 * Receives decoded message info from the loader and supplies its context.
 */
package messageview;

import android.content.Context;

import app.viewmodel.SecureEmailDecodeInfo;

public interface MessageLoadListener {

    void onMessageLoaded(final SecureEmailDecodeInfo message);

    Context getBaseContext();

}
