/*
 * Receives activity-result callbacks from another process over Binder. onTransact checks the
 * interface token on call codes and dispatches the three codes to the abstract methods. The two
 * getters return an int in the reply. onActivityResult reads the request code, the result code and
 * an optional Intent, in that order, and returns nothing but the no-exception header.
 */
package app.hybrid.client;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface OnActivityResultCallback extends IInterface {

    abstract class OnActivityResultCallbackStub extends Binder implements OnActivityResultCallback
    {
        /**
         * Both sides must agree on this token, because enforceInterface rejects a parcel whose
         * token differs.
         */
        private static final String DESCRIPTOR = "com.garrobex.hybridagentclient.IHybridOnActivityResultCallback";

        /**
         * The codes count down from 3 to 1 against the declaration order, so callers must use
         * these exact numbers rather than the method order.
         */
        static final int TRANSACTION_getCallerUid = 3;
        static final int TRANSACTION_getResultCode = 2;
        static final int TRANSACTION_onActivityResult = 1;

        public OnActivityResultCallbackStub()
        {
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

            // System codes like INTERFACE_TRANSACTION arrive without a token and skip this check.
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

                case TRANSACTION_getCallerUid:
                {
                    int _result = this.getCallerUid();

                    reply.writeNoException();
                    // The reply carries the no-exception header before the int, in the order the
                    // caller expects to read them.
                    reply.writeInt(_result);
                    return true;
                }

                case TRANSACTION_getResultCode:
                {
                    int _result = this.getResultCode();

                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }

                case TRANSACTION_onActivityResult:
                {
                    int _arg0;
                    // The argument order must match the writer: requestCode, then resultCode, then
                    // the Intent.
                    _arg0 = data.readInt();
                    int _arg1;
                    _arg1 = data.readInt();
                    Intent _arg2;
                    // The Intent is null when the presence flag before it is 0.
                    _arg2 = ParcelReader.readParcelable(data, Intent.CREATOR);

                    onActivityResult(_arg0, _arg1, _arg2);

                    reply.writeNoException();
                    return true;
                }

            }
            // Unknown codes go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }
    }

    int getCallerUid() throws RemoteException;

    int getResultCode() throws RemoteException;

    void onActivityResult(int requestCode, int resultCode, Intent data) throws RemoteException;

    class ParcelReader
    {
        private static <T> T readParcelable(Parcel in, Parcelable.Creator<T> creator)
        {
            // A zero flag means the writer sent null, and nothing more is read for this value.
            if (in.readInt() != 0)
            {
                return creator.createFromParcel(in);
            }
            return null;
        }
    }
}
