/*
 * Binds to a remote folder service for one account and forwards folder sync requests to it. The
 * constructor first requires the account settings provider to return at least one row with name
 * and value columns, then looks up the account's profile and binds through ProfileManager. The
 * binding callbacks set or clear the service interface under the client's monitor, and
 * onServiceConnected also wakes waiting threads. syncFolders reads that interface under the same
 * lock, calls it outside the lock, and turns the returned ServiceResult into exceptions.
 */
package app.folder2;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import app.attachment3.AccountUtilities;
import app.device.LogConfig;
import app.log.Logger;

import com.garrobex.message.service.ServiceResult;
import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;

import java.util.List;

import provider.AccountContract;
import provider.AccountUris;

/**
 * Client bound to the folder service of one account.
 */
public class FolderServiceClient {

    /**
     * Unchecked exception for failures that are not mapped to a standard exception type: missing
     * or malformed account attributes, remote communication failure, and unrecognized result
     * codes.
     */
    static public class FolderServiceException extends RuntimeException {
        private static final long serialVersionUID = 7156250928706026901L;

        public FolderServiceException(String string) {
            super(string);
        }
    }

    private Context context;
    private ServiceConnection connection;

    /**
     * Set and cleared only by the connection callbacks and read under the client's monitor; null
     * means no usable service, which is exactly what isConnected reports.
     */
    private FolderServiceInterface folderService = null;
    /**
     * Records only whether bindService reported success; it gates disconnect, while the calls
     * themselves test folderService instead.
     */
    private boolean connected = false;
    private long accountId = -1;
    /**
     * Kept from construction so disconnect unbinds through the same profile that was used to bind.
     */
    private ProfileValue profileValue;

    /**
     * Both callbacks lock the outer client, so changes to folderService are seen consistently by
     * isConnected and syncFolders.
     */
    private class ServiceConnectionImpl implements ServiceConnection {
        private long accountId;

        public ServiceConnectionImpl(long accountId) {
            this.accountId = accountId;
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            synchronized (FolderServiceClient.this) {
                // asInterface returns the service object itself when it lives in this process,
                // otherwise a Proxy that marshals calls over the binder.
                folderService = FolderServiceInterface.Stub.asInterface(service);
                // notifyAll wakes any thread waiting on the client's monitor for the service; it
                // must run while holding that monitor, or Java throws
                // IllegalMonitorStateException.
                FolderServiceClient.this.notifyAll();
                Log.d("FolderService", "OnServiceConnected");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            synchronized (FolderServiceClient.this) {
                // From here until the next onServiceConnected, isConnected is false and
                // syncFolders throws IllegalStateException.
                folderService = null;
            }
            Log.d("FolderService", "onServiceDisconnected");
        }
    }

    public FolderServiceClient(long accountId, Context ctx) {
        context = ctx;
        connection = new ServiceConnectionImpl(accountId);
        this.accountId = accountId;

        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.garrobex.infrastructure",
                "com.garrobex.pim.service.PIMFolderService"));
        // The service learns which account it serves from this intent extra.
        intent.putExtra("account_id", accountId);

        // The account must have attribute records before the service is bound
        Cursor ac = ctx.getContentResolver()
                .query(AccountUris
                                .withAccountAuthority(AccountContract.AccountSettingsUris.CONTENT_URI),
                        new String[] {
                                "name",
                                "value" },
                        "account_key=?",
                        new String[] { String.valueOf(accountId) }, null);
        // A null cursor fails construction before any binding is attempted.
        if (ac == null) {
            Logger.error(LogConfig.logTag, "%s - null database cursor",
                    Logger.getCallerInfo());
            throw new FolderServiceException(
                    "Null database cursor while getting account attributes");
        }
        try {
            // An empty result means the account has no settings rows, so construction fails and
            // the service is never bound.
            if (!ac.moveToFirst()) {
                Log.w("FolderService", "empty account attributes cursor");
                throw new FolderServiceException(
                        "no account attribute record found ");
            }
            int nameIdx = ac.getColumnIndex("name");
            int valIdx = ac.getColumnIndex("value");
            // getColumnIndex returns -1 for an absent column, so a missing value column gives a
            // message ending in "0, -1" or similar.
            if (nameIdx < 0 || valIdx < 0) {
                throw new FolderServiceException(
                        "Can't discover account properties, field indexes wrong: "
                                + nameIdx + ", " + valIdx);
            }

            // With no profile value, binding is skipped, connected stays false and the constructor
            // returns after only a logged warning.
            profileValue = AccountUtilities.getProfileValue(ctx, accountId);
            if (profileValue != null) {
                connected = ProfileManager.bindService(ctx, profileValue, intent, connection,
                        Context.BIND_AUTO_CREATE);
            }

            if (connected) {
                Log.i("FolderService", "Connected to folder service successfully");
            } else {
                Log.w("FolderService", "Failed to connect to folder service");
            }
        } finally {
            // Runs on every path, including the exceptions thrown above, so the cursor never
            // leaks.
            ac.close();
        }
    }

    /**
     * Called inside syncFolders' synchronized block; isConnected re-enters the same monitor, which
     * Java allows.
     */
    private void ensureConnected() {
        if (!isConnected()) {
            throw new IllegalStateException(
                    "Folder service is not yet connected");
        }
    }

    /**
     * Code 0 returns normally, 1 becomes IllegalArgumentException, 3 becomes
     * UnsupportedOperationException, and any other value, for example 2, becomes
     * FolderServiceException; the service's description is the message in each case.
     */
    private static void checkResult(ServiceResult result) {
        switch (result.getCode()) {
            case 0:
                return; // no error
            case 1:
                throw new IllegalArgumentException(result.getDescription());
            case 3:
                throw new UnsupportedOperationException(
                        result.getDescription());
            default:
                throw new FolderServiceException(result.getDescription());
        }
    }

    /**
     * Acts only when the bind call reported success; any failure while unbinding is logged as a
     * warning rather than rethrown.
     */
    public void disconnect() {
        if (connected) {
            try {
                ProfileManager.unbindService(context, profileValue,
                        connection);
            } catch (Exception e) {
                Log.w("FolderService", e.getMessage());
            }
        }
    }

    /**
     * Whether the folder service interface is currently available.
     */
    public synchronized boolean isConnected() {
        return folderService != null;
    }

    public void syncFolders(List<String> folders) {
        FolderServiceInterface service;
        // The reference is copied under the lock so a concurrent disconnect cannot null it
        // mid-call, and the remote call then runs unlocked so connection callbacks are not blocked
        // while it waits.
        synchronized (this) {
            ensureConnected();
            service = folderService;
        }

        ServiceResult result = new ServiceResult();
        try {
            // The service fills result in place; a RemoteException is logged with its cause and
            // rethrown as FolderServiceException.
            service.syncFolders(folders, result);
        } catch (RemoteException e) {
            Log.i("FolderService", "Failed to sync all folders for account", e);
            throw new FolderServiceException(
                    "Can't communicate with remote service");
        }
        // Reached only after a successful transaction, so the result reflects the remote reply.
        checkResult(result);
    }

}
