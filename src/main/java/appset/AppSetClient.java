/*
 * Remote app set ID client: requestAppSetId first runs an availability check against the stored
 * context, then either executes a call built around AppSetRequestFunction or returns a failed task
 * carrying status 17, which AppSetIdManager treats as a reason to use its local fallback.
 */
package appset;

import android.content.Context;

import com.google.android.gms.common.api.Status;

import api.ServiceApi;
import api.ServiceApiClient;
import api.StatusException;
import appsetid.AppSetFeatures;
import appsetid.AppSetIdProvider;
import appsetid.AppSetIdResult;
import tasks.PendingTask;
import tasks.TaskResults;

public final class AppSetClient extends ServiceApiClient<ServiceApi.Options.None> implements AppSetIdProvider {

    AppSetClient(Context context, com.google.android.gms.common.b_2 availability) {
        super(context, AppSetClient.appSetApi, ServiceApi.Options.NONE, ServiceApiClient.Settings.DEFAULT);
        this.context = context;
        this.availability = availability;
    }

    /**
     * Key, factory and API descriptor are static, so every instance passes the same appSetApi to
     * the superclass, and AppSetClientFactory builds its connection client.
     */
    private static final ServiceApi.ClientKey<AppSetGmsClient> clientKey = new ServiceApi.ClientKey<>();

    private static final ServiceApi.ClientFactory<AppSetGmsClient, ServiceApi.Options.None> clientBuilder = new AppSetClientFactory();

    private static final ServiceApi<ServiceApi.Options.None> appSetApi = new ServiceApi<>("AppSet.API", AppSetClient.clientBuilder, AppSetClient.clientKey);

    private final Context context;

    private final com.google.android.gms.common.b_2 availability;

    /**
     * {@inheritDoc}
     */
    @Override
    public final PendingTask<AppSetIdResult> requestAppSetId() {
        // Only a check result of 0 lets the request run; any other value skips the service and
        // fails at once.
        if (this.availability.h(this.context, 212800000) == 0) {
            return this.execute(com.google.android.gms.common.api.internal.c_2.a().d(AppSetFeatures.ALL).b(new AppSetRequestFunction(this)).c(false).e(27601).a());
        }
        return TaskResults.failed(new StatusException(new Status(17)));
    }
}
