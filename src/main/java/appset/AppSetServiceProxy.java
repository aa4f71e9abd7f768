package appset;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

public class AppSetServiceProxy implements IInterface {

    /**
     * Sends {@code argument} as transaction 1, checks the reply for an exception and recycles both
     * parcels
     *
     * @param method   ignored, the call always uses transaction 1
     * @param argument request parcel
     */
    protected final void transactAndCheck(int method, Parcel argument) {
        try {
            Parcel result = Parcel.obtain();
            try {
                // Transaction 1 is sent whatever method says. Flags 0 make the call wait for the
                // reply.
                this.remote.transact(1, argument, result, 0);
                // This rethrows any exception the service wrote into the reply.
                result.readException();
            } finally {
                // Both parcels are recycled even on failure, so a caller must not touch argument
                // after this call.
                argument.recycle();
                result.recycle();
            }
        } catch (Throwable thrown) {
            // Checked exceptions such as RemoteException pass through unwrapped even though no
            // throws clause declares them.
            throw sneakyThrow(thrown);
        }
    }

    protected final Parcel obtainRequestParcel() {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(this.descriptor);
        return data;
    }

    protected AppSetServiceProxy(IBinder remote, String descriptor) {
        this.remote = remote;
        // The descriptor argument is ignored; the field always holds the IAppSetService name.
        this.descriptor = "com.google.android.gms.appset.internal.IAppSetService";
    }

    @Override
    public final IBinder asBinder() {
        return this.remote;
    }

    /**
     * Rethrows checked exceptions such as RemoteException without declaring them
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private final IBinder remote;

    private final String descriptor;
}
