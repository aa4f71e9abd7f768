/*
 * Declares the Binder interface of the remote secure messaging service and a client-side proxy
 * that packs each call into a Parcel by hand. asInterface chooses between a same-process
 * implementation and the proxy. Each proxy method writes the interface token, the account id, an
 * optional original URI and the message behind a presence marker. It then transacts with a fixed
 * code and reads back any remote exception, the returned string and, when flagged, the
 * ServiceResult fields into the caller's object.
 */
package app.security;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.garrobex.message.service.ServiceResult;
import com.garrobex.security.secureemail.client.message.service.SecureMessageValue;

public interface SecureMessagingService extends IInterface {
    public abstract static class Stub extends Binder implements SecureMessagingService {
        /**
         * Written as the interface token on every call, so it must match the descriptor the remote
         * stub expects.
         */
        private static final String DESCRIPTOR = "com.garrobex.security.secureemail.client.message.service.ISecureMessagingService";

        /**
         * A null binder gives null; a binder in this process that already implements the interface
         * is returned as is, with no parceling; anything else is wrapped in a Proxy.
         */
        public static SecureMessagingService asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            final IInterface iin = iBinder.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof SecureMessagingService) {
                return (SecureMessagingService) iin;
            }
            return new Proxy(iBinder);
        }

        private static class Proxy implements SecureMessagingService {
            private IBinder remote;

            Proxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public String forwardMessage(long id, String originalUri, SecureMessageValue value, ServiceResult result)
                    throws RemoteException {
                // Data is written as id, then originalUri, then the value behind a presence marker.
                // The remote reader must use the same order.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(id);
                    data.writeString(originalUri);
                    ParcelUtil.writeParcelable(data, value, 0);
                    // Transaction codes are 2 for send, 3 for save, 4 for reply and 5 for forward;
                    // they and the argument order must match the remote dispatcher. Flags 0 make
                    // the call block until the reply arrives.
                    remote.transact(5, data, reply, 0);
                    // Rethrows an exception the remote side wrote into the reply, before any
                    // result is read.
                    reply.readException();
                    String replyMessage = reply.readString();
                    // A nonzero int means a ServiceResult follows; its fields are read into the
                    // caller's object, which is otherwise left unchanged.
                    if (reply.readInt() != 0) {
                        result.readFromParcel(reply);
                    }
                    return replyMessage;
                } finally {
                    // Recycling in finally returns both parcels to the pool even when the
                    // transaction or the reads throw.
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public String saveMessage(long id, SecureMessageValue value, ServiceResult result)
                    throws RemoteException {
                // Same layout as forwardMessage but without the original URI, sent as transaction
                // 3.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(id);
                    ParcelUtil.writeParcelable(data, value, 0);
                    remote.transact(3, data, reply, 0);
                    reply.readException();
                    String replyMessage = reply.readString();
                    if (reply.readInt() != 0) {
                        result.readFromParcel(reply);
                    }
                    return replyMessage;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String sendMessage(long id, SecureMessageValue value, ServiceResult result)
                    throws RemoteException {
                // Same layout as saveMessage, sent as transaction 2.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(id);
                    ParcelUtil.writeParcelable(data, value, 0);
                    remote.transact(2, data, reply, 0);
                    reply.readException();
                    String replyMessage = reply.readString();
                    if (reply.readInt() != 0) {
                        result.readFromParcel(reply);
                    }
                    return replyMessage;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String replyMessage(long id, String originalUri, SecureMessageValue value, ServiceResult result)
                    throws RemoteException {
                // Same layout as forwardMessage, sent as transaction 4.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(id);
                    data.writeString(originalUri);
                    ParcelUtil.writeParcelable(data, value, 0);
                    remote.transact(4, data, reply, 0);
                    reply.readException();
                    String replyMessage = reply.readString();
                    if (reply.readInt() != 0) {
                        result.readFromParcel(reply);
                    }
                    return replyMessage;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    class ParcelUtil {
        /**
         * Writes 1 and then the object's own fields, or just 0 for null, so the reader knows
         * whether an object follows; e.g. a null message adds only the int 0 after the id.
         */
        private static <T extends Parcelable> void writeParcelable(Parcel dest, T in, int flags) {
            if (in != null) {
                dest.writeInt(1);
                in.writeToParcel(dest, flags);
                return;
            }
            dest.writeInt(0);
        }
    }

    /**
     * Each method returns the string read from the reply and fills result when the remote side
     * supplies one.
     */
    String forwardMessage(long accountId, String originalUri, SecureMessageValue message,
                          ServiceResult result) throws RemoteException;

    String replyMessage(long accountId, String originalUri, SecureMessageValue message, ServiceResult result)
            throws RemoteException;

    String saveMessage(long accountId, SecureMessageValue message, ServiceResult result) throws RemoteException;

    String sendMessage(long accountId, SecureMessageValue message, ServiceResult result) throws RemoteException;

}
