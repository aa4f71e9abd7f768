package app.hybrid.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.os.RemoteException;
import android.util.Log;

import app.log.DeviceUtils;
import quatevik.QuateVikService;

/**
 * Client for the hybrid agent service in another package. The binding starts in the constructor.
 * service stays null until onServiceConnected runs, so callers must wait for listener.onConnected
 * before calling any other method.
 */
public class QuateVikProxy {

    private Context context;
    private QuateVikService service;
    private HybridServiceConnection connection;
    private ProxyConnectionListener listener;

    private class HybridServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // service is stored before the listener is told, so the listener can call straight
            // back into this proxy.
            QuateVikProxy.this.service = QuateVikService.Stub.asInterface(iBinder);
            listener.onConnectionEstablished();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // service is not cleared here. Later calls reach a dead binder, fail with
            // RemoteException, and that exception is only logged.
            Log.e("QuateVikProxy", "Hybrid Agent is dead.");
            listener.onConnectionLost();
        }
    }

    public QuateVikProxy(Context context, ProxyConnectionListener listener) throws RemoteException {
        // The application context is kept, so the binding is not tied to the lifetime of a
        // caller's activity.
        this.context = context.getApplicationContext();
        this.listener = listener;

        Intent serviceIntent = new Intent("com.garrobex.hybridagent.client.service");
        // Setting the package makes the intent explicit. From API 21, bindService rejects implicit
        // service intents with IllegalArgumentException.
        serviceIntent.setPackage("com.garrobex.infrastructure");


        this.connection = new HybridServiceConnection();

        try {
            if (!this.context.bindService(serviceIntent, this.connection, Context.BIND_AUTO_CREATE)) {
                Log.i("QuateVikProxy", "Failed to connect to service.");
                // A false result becomes an undeclared RemoteException thrown from the
                // constructor, through rethrowUnchecked.
                throw new RemoteException("Failed to connect to Hybrid Service.");
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (RemoteException e) {
            throw QuateVikProxy.<RuntimeException>rethrowUnchecked(e);
        }
    }

    private void startActivityFallback(Intent intent, int userId, int options) {
        try {
            service.stopClientAction(intent, userId, options);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void startActivityWithPermissionFallback(Intent intent, int userId, int options, String permission) {
        try {
            service.sendIntentWithTag(intent, userId, options, permission);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void startServiceFallback(Intent intent, int userId, int options) {
        try {
            service.startClientAction(intent, userId, options);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void startActivityForResultFallback(Intent intent, int userId, int options) {
        try {
            service.cancelClientAction(intent, userId, options);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void unbind() {
        // Throws IllegalArgumentException if the connection is not registered, so call it once,
        // and only after a successful bind.
        this.context.unbindService(this.connection);
    }

    /**
     * Hands the service a new local Binder. Returns null when the service gives back no binder or
     * the call fails.
     */
    public BinderPair openRemoteChannel(Intent intent, int userId, int options) {
        BinderPair response = null;
        Binder clientBinder = new Binder();

        try {
            IBinder binder = service.attachCallbackBinder(intent, userId, clientBinder, options);
            if (binder != null) {
                response = new BinderPair(binder, clientBinder);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            response = null;
        }

        return response;
    }

    /**
     * Returns null when the call fails. The caller owns any returned descriptor and must close it.
     */
    public ParcelFileDescriptor openRemoteFile(Intent intent, int userId, int options) {
        ParcelFileDescriptor pfd = null;

        try {
            pfd = service.openFileDescriptor(intent, userId, options);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return pfd;
    }

    /**
     * When IntentSender is supported, the service supplies a sender and the intent is sent from
     * this process's context. Otherwise the service is asked directly. A null sender or a failure
     * drops the intent, leaving at most a log line.
     */
    public void sendRemoteIntent(Intent intent, int userId, int options) {
        if (DeviceUtils.supportsIntentSender(this.context)) {
            try {
                IntentSender sender = service.obtainIntentSender(0, intent, 0, userId, options);
                if (sender != null) {
                    sender.sendIntent(context, 0, intent, null, null);
                }
            } catch (IntentSender.SendIntentException | RemoteException e) {
                e.printStackTrace();
            }
        } else {
            startActivityFallback(intent, userId, options);
        }
    }

    /**
     * Same as sendRemoteIntent, except that the receiver must hold permission.
     */
    public void sendRemoteIntentWithPermission(Intent intent, int userId, int options, String permission) {

        if (DeviceUtils.supportsIntentSender(this.context)) {
            try {
                IntentSender sender = service.obtainIntentSender(0, intent, 0, userId, options);
                if (sender != null) {
                    sender.sendIntent(context, 0, intent, null, null, permission);
                }
            } catch (IntentSender.SendIntentException | RemoteException e) {
                e.printStackTrace();
            }
        } else {
            startActivityWithPermissionFallback(intent, userId, options, permission);
        }
    }

    public ComponentName resolveRemoteComponent(Intent serviceIntent, int userId1, int userId2) {
        ComponentName componentName = null;
        try {
            componentName = service.resolveActivity(serviceIntent, userId1, userId2);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return componentName;
    }

    /**
     * Takes both a source and a target user id, plus a request code for the sender. Failures are
     * only logged.
     */
    public void sendRemotePendingIntent(Intent intent, int userIdFrom, int userIdTo, int requestCode) {

        if (DeviceUtils.supportsIntentSender(this.context)) {
            try {
                IntentSender sender = service.obtainIntentSenderWithOptions(0, intent, requestCode, null, userIdFrom, userIdTo);
                if (sender != null) {
                    sender.sendIntent(context, 0, intent, null, null);
                }
            } catch (IntentSender.SendIntentException | RemoteException e) {
                e.printStackTrace();
            }
        } else {
            startServiceFallback(intent, userIdFrom, userIdTo);
        }
    }

    public void startRemoteActivityForResult(OnActivityResultListener listener, Intent intent, int requestCode,
                                             Bundle options, int userIdFrom) {
        // The target is the first other profile, or this user when there is none.
        this.startRemoteActivityForResultAsUser(listener, intent, requestCode, options, HybridUriHelper.getSecondaryUserId(context), userIdFrom);
    }

    /**
     * The result returns through a callback binder carried in the intent. listener is called from
     * that callback, not from an Activity's onActivityResult.
     */
    public void startRemoteActivityForResultAsUser(OnActivityResultListener listener, Intent intent, int requestCode,
                                                   Bundle options, int userIdTo, int userIdFrom) {

        // The binder goes inside a Bundle because Intent has no public extra for an IBinder.
        Bundle bundle = new Bundle(1);
        // These extra names are the contract with the receiving side. Changing them breaks result
        // delivery.
        bundle.putBinder("com.garrobex.HybridAgent.startRemoteActivityForResult.callbackBinder", new ActivityResultCallback(listener));
        intent.putExtra("com.garrobex.HybridAgent.startRemoteActivityForResult.callbackBinder", bundle);
        intent.putExtra("com.garrobex.HybridAgent.startRemoteActivityForResult.requestCode", requestCode);
        // options are added only when given, and the sender call below also receives them.
        if (null != options) {
            intent.putExtra("com.garrobex.HybridAgent.startRemoteActivityForResult.options", options);
        }

        if (DeviceUtils.supportsIntentSender(this.context)) {
            try {
                // Here userIdTo goes before userIdFrom, the reverse of this method's parameter
                // order.
                IntentSender sender = service.obtainIntentSenderWithOptions(requestCode, intent, 0, options, userIdTo, userIdFrom);
                if (sender != null) {
                    sender.sendIntent(context, requestCode, intent, null, null);
                }
            } catch (IntentSender.SendIntentException | RemoteException e) {
                e.printStackTrace();
            }
        } else {
            startActivityForResultFallback(intent, userIdTo, userIdFrom);
        }
    }

    @Deprecated
    public ComponentName resolveRemoteComponentLegacy(Intent intent, int userId1, int userId2) {
        ComponentName componentName = null;
        try {
            componentName = service.resolveComponent(intent, userId1, userId2);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return componentName;
    }

    /**
     * Always false, so callers always take the remote path.
     */
    public boolean canStartLocally(Intent intent, int userId1, int userId2) {
        return false;
    }

    /**
     * Returns false both when the service refuses and when the call fails.
     */
    public boolean canHandleRemoteIntent(Intent intent, int userId1, int userId2) {
        boolean canHandle = false;
        try {
            canHandle = service.checkIntentAllowed(intent, userId1, userId2);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return canHandle;
    }

    /**
     * Does nothing for null. Otherwise passes both binders and userId to the service.
     */
    public void releaseRemoteBinding(BinderPair binderPair, int userId) {
        if (binderPair != null) {
            try {
                service.linkBinders(binderPair.getLocalBinder(), binderPair.getRemoteBinder(), userId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // At the call site T is inferred as RuntimeException, and the cast is erased. The original
        // checked exception is thrown unchanged, and the return type only lets callers write
        // throw.
        throw (T) thrown;
    }

    /**
     * Binder sent inside the intent so the remote side can deliver the result. It reports this
     * process's pid as getResultCode and its uid as getCallerUid.
     */
    private class ActivityResultCallback extends OnActivityResultCallback.OnActivityResultCallbackStub {
        private final OnActivityResultListener listener;

        @Override
        public int getResultCode() {
            return Process.myPid();
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            this.listener.onActivityResult(requestCode, resultCode, data);
        }

        @Override
        public int getCallerUid() {
            return Process.myUid();
        }

        private ActivityResultCallback(OnActivityResultListener listener) {
            this.listener = listener;
        }
    }
}
