/*
 * Binder callback that turns the service's status and result into completion of the pending task
 * source.
 */
package appset;

import com.google.android.gms.appset.zzc;
import com.google.android.gms.common.api.Status;

import appsetid.AppSetIdResult;
import calls.TaskCompletion;
import tasks.TaskSource;

final class AppSetCallbackWrapper extends AppSetIdCallbackStub {
    @Override
    public final void onAppSetIdResult(final Status status, final zzc appSetIdAndScope) {
        // A null result still completes the task: null is passed as the value, together with the
        // status.
        TaskCompletion.complete(status, (appSetIdAndScope != null) ? new AppSetIdResult(appSetIdAndScope.V(), appSetIdAndScope.O()) : null, this.callback);
    }

    AppSetCallbackWrapper(AppSetClient owner, TaskSource callback) {
        this.callback = callback;
    }

    final TaskSource callback;
}
