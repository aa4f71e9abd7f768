/*
 * Binder interface for the folder service. Stub.asInterface returns either an in-process
 * implementation or a Proxy that marshals syncFolders calls into parcels.
 */
package app.folder2;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.garrobex.message.service.ServiceResult;

import java.util.List;

public interface FolderServiceInterface extends IInterface {
    /**
     * Sync the given folders of the account.
     * @param folderIds specifies which folders need to be synced
     * @param result out holder for any issues encountered
     */
    void syncFolders(List<String> folderIds, ServiceResult result) throws RemoteException;

    static abstract class Stub extends Binder implements FolderServiceInterface {
        /**
         * Returns null for a null binder. If the binder's local interface for the descriptor
         * implements this interface, it is returned directly with no marshalling; otherwise the
         * binder is wrapped in a Proxy.
         */
        public static FolderServiceInterface asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // This descriptor must match the interface token that Proxy.syncFolders writes.
            android.os.IInterface iin = obj
                    .queryLocalInterface("com.garrobex.folder.service.IFolderService");
            if (((iin != null) && (iin instanceof FolderServiceInterface))) {
                return ((FolderServiceInterface) iin);
            }
            return new Proxy(obj);
        }

        private static class Proxy implements FolderServiceInterface {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public void syncFolders(List<String> folderIds, ServiceResult result) throws RemoteException {
                // Parcels come from a pool; both are recycled in finally even when transact or
                // readException throws.
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.garrobex.folder.service.IFolderService");
                    data.writeStringList(folderIds);
                    // A blocking call (flags 0, not one-way) using a fixed transaction code that
                    // the service side must dispatch to this method.
                    this.remote.transact(6, data, reply, 0);
                    // Rethrows any exception the remote side wrote into the reply before any
                    // result is read.
                    reply.readException();
                    // The reply carries an int flag first: nonzero means a ServiceResult follows
                    // and is read into the caller's object, while zero leaves result untouched.
                    if ((0 != reply.readInt())) {
                        result.readFromParcel(reply);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }
        }
    }
}
