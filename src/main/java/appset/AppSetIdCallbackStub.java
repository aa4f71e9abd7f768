/*
 * Decodes incoming transaction 1 into a status and a result and passes both to onAppSetIdResult.
 */
package appset;

import android.os.Parcel;

import com.google.android.gms.appset.zzc;
import com.google.android.gms.common.api.Status;

public abstract class AppSetIdCallbackStub extends AppSetCallbackStub implements AppSetIdCallback {
    public AppSetIdCallbackStub() {
        super("com.google.android.gms.appset.internal.IAppSetIdCallback");
    }

    @Override
    protected final boolean handleTransaction(final int code, final Parcel data, final Parcel reply, int flags) {
        if (code == 1) {
            // The two parcelables must be read in this order, status first; any code other than 1
            // returns false, leaving the transaction unhandled.
            final Status status = ParcelHelper.<Status>readParcelable(data, Status.CREATOR);
            final zzc result = ParcelHelper.<zzc>readParcelable(data, zzc.CREATOR);
            this.onAppSetIdResult(status, result);
            return true;
        }
        return false;
    }
}
