/*
 * Receives content-change callbacks from another process over Binder and hands them to a local
 * implementation. The caller sends a transaction code and a parcel. onTransact checks the
 * interface token, reads the arguments in a fixed order and calls one of the three abstract
 * methods, then writes a no-exception header and any result into the reply. ObserverBinder in
 * HybridContentResolver subclasses the stub and forwards these calls to a ContentObserver.
 */
package app.hybrid.client;

import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface HybridContentObserverProxy extends IInterface {

    abstract class HybridContentObserverProxyStub extends Binder implements HybridContentObserverProxy
    {
        /**
         * enforceInterface compares the token the caller wrote against this string, so both sides
         * must use the same value.
         */
        private static final String DESCRIPTOR = "com.garrobex.hybridagentclient.IHybridContentObserverProxy";

        /**
         * The caller must use the same numbers. The value 1 equals FIRST_CALL_TRANSACTION, so
         * every code here falls in the checked range.
         */
        static final int TRANSACTION_deliverSelfNotifications = 1;
        static final int TRANSACTION_onObserverChange = 2;
        static final int TRANSACTION_onObserverChangeWithUri = 3;

        public HybridContentObserverProxyStub()
        {
            // attachInterface lets queryLocalInterface return this object directly to callers in
            // the same process.
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws RemoteException
        {

            // Only user call codes carry the interface token. System codes such as
            // INTERFACE_TRANSACTION are sent without one.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION)
            {
                data.enforceInterface(DESCRIPTOR);
            }

            switch (code)
            {
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }

                case TRANSACTION_deliverSelfNotifications:
                {
                    boolean _result = this.deliverSelfNotifications();

                    reply.writeNoException();
                    // The boolean goes out as an int: 1 for true, 0 for false.
                    reply.writeInt((_result ? 1 : 0));
                    return true;
                }

                case TRANSACTION_onObserverChange:
                {
                    boolean _arg0;
                    // Any non-zero int reads as true.
                    _arg0 = data.readInt() != 0;

                    onObserverChange(_arg0);

                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_onObserverChangeWithUri:
                {
                    boolean _arg0;
                    _arg0 = data.readInt() != 0;
                    Uri _arg1;
                    // The Uri is null when the caller wrote a zero presence flag in front of it.
                    _arg1 = ParcelReader.readParcelable(data, Uri.CREATOR);

                    onObserverChangeWithUri(_arg0, _arg1);

                    reply.writeNoException();
                    return true;
                }

            }
            // Codes this switch does not handle go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }
    }

    boolean deliverSelfNotifications() throws RemoteException;

    void onObserverChange(boolean selfChange) throws RemoteException;

    void onObserverChangeWithUri(boolean selfChange, Uri uri) throws RemoteException;

    class ParcelReader
    {
        private static <T> T readParcelable(Parcel in, Parcelable.Creator<T> creator)
        {
            // Reads a presence int first, so the writer must put a non-zero flag before each
            // parcelable and 0 for null.
            if (in.readInt() != 0)
            {
                return creator.createFromParcel(in);
            }
            return null;
        }
    }
}
