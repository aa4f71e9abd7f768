package appset;

import android.os.IBinder;
import android.os.Parcel;

import com.google.android.gms.appset.zza;

public final class AppSetServiceClient extends AppSetServiceProxy {

    AppSetServiceClient(IBinder binder) {
        super(binder, "com.google.android.gms.appset.internal.IAppSetService");
    }

    /**
     * Sends the request and the callback that receives the result to the service
     *
     * @param appSetIdRequest request parameters
     * @param callback        receiver of the result
     */
    public final void fetchAppSetId(zza appSetIdRequest, AppSetIdCallback callback) {
        final Parcel data = this.obtainRequestParcel();
        // The write order (request, then callback) is part of the call format and must not change.
        ParcelHelper.writeParcelable(data, appSetIdRequest);
        ParcelHelper.writeStrongInterface(data, callback);
        // The 1 passed here matches the transaction that transactAndCheck always sends.
        this.transactAndCheck(1, data);
    }
}
