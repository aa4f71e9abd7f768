/*
 * Callback contract for the app set ID result, delivered as a status plus a result.
 */
package appset;

import android.os.IInterface;

import com.google.android.gms.appset.zzc;
import com.google.android.gms.common.api.Status;

public interface AppSetIdCallback extends IInterface {
    void onAppSetIdResult(final Status status, final zzc result);
}
