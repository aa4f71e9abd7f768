/*
 * Requests the app set ID from the remote client and, on certain failures, asks the local fallback
 * client instead. Success and cancellation pass through unchanged. Two status codes are rewritten
 * into plain exceptions with readable messages, and every other failure keeps the original failed
 * task.
 */
package appset;

import android.content.Context;

import api.StatusException;
import appsetid.AppSetIdProvider;
import appsetid.AppSetIdResult;
import tasks.PendingTask;
import tasks.TaskResults;

public final class AppSetIdManager implements AppSetIdProvider {

    public AppSetIdManager(Context context) {
        final com.google.android.gms.common.b_2 availability = com.google.android.gms.common.b_2.f();
        this.appSetClient = new AppSetClient(context, availability);
        this.fallbackClient = LocalAppSetIdClient.getInstance(context);
    }

    private final AppSetIdProvider appSetClient;

    private final AppSetIdProvider fallbackClient;

    @Override
    public final PendingTask<AppSetIdResult> requestAppSetId() {
        return this.appSetClient.requestAppSetId().continueWithTask(value -> {
            if (value.isSuccessful() || value.isCanceled()) {
                return value;
            }
            final Exception exception = value.getException();
            if (exception instanceof StatusException) {
                final int statusCode = ((StatusException) exception).getStatusCode();
                // These status codes fall back to the local client
                if (statusCode == 43001 || statusCode == 43002 || statusCode == 43003 || statusCode == 17) {
                    // Status 17 is also what AppSetClient returns when its availability check
                    // fails, so that case reaches the local client too.
                    return this.fallbackClient.requestAppSetId();
                }
                // Rewriting 43000 and 15 drops the StatusException, so callers get a plain
                // Exception and can no longer read the status code.
                if (statusCode == 43000) {
                    return TaskResults.failed(new Exception("Failed to get app set ID due to an internal error. Please try again later."));
                }
                if (statusCode == 15) {
                    return TaskResults.failed(new Exception("The operation to get app set ID timed out. Please try again later."));
                }
                return value;
            }
            return value;
        });
    }
}
