/*
 * Creates the AppSetGmsClient connection client for the app set API; the options argument is not
 * passed on, since the API uses Options.None.
 */
package appset;

import android.content.Context;
import android.os.Looper;

import api.ServiceApi;
import calls.ConnectionCallbacks;
import calls.ConnectionFailedListener;
import settings.ClientSettings;

final class AppSetClientFactory extends ServiceApi.ClientFactory {

    @Override
    public final ServiceApi.Client createClient(Context context, Looper looper, ClientSettings settings, Object options, ConnectionCallbacks callbacks, ConnectionFailedListener listener) {
        return new AppSetGmsClient(context, looper, settings, callbacks, listener);
    }
}
