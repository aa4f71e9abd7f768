/*
 * The service call handed to the API client: it receives the connected client and the task source,
 * and sends a fetch request whose callback wrapper completes that task.
 */
package appset;

import com.google.android.gms.appset.zza;

import calls.ServiceCall;
import tasks.TaskSource;

public final class AppSetRequestFunction implements ServiceCall {
    @Override
    public final void accept(final Object o, final Object o2) {
        final AppSetClient client = this.client;
        final com.google.android.gms.common.internal.b_2 gmsClient = (AppSetGmsClient) o;
        // Argument order is fixed: connection client first, task source second.
        final TaskSource source = (TaskSource) o2;
        ((AppSetServiceClient) gmsClient.D()).fetchAppSetId(new zza(null, null), new AppSetCallbackWrapper(client, source));
    }

    public AppSetRequestFunction(AppSetClient client) {
        this.client = client;
    }

    public final AppSetClient client;
}
