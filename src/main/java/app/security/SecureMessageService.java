/*
 * Sends, saves, replies to and forwards secure messages by calling a messaging service in another
 * package over Binder. The constructor starts an asynchronous bind through ProfileManager, and the
 * connection callback later stores the remote interface in service. Every operation goes through
 * connectedService, which throws IllegalStateException until that has happened. Before each remote
 * call, read access to the message's attachment URIs is granted to the remote package, and the
 * ServiceResult filled by the remote side is passed to checkResult. release unbinds only when the
 * bind request was accepted.
 */
package app.security;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.garrobex.message.service.MessageAttachmentValue;
import com.garrobex.message.service.MessageValue;
import com.garrobex.message.service.ServiceResult;
import com.garrobex.profile.ProfileManager;
import com.garrobex.security.secureemail.client.message.service.SecureMessageValue;

import java.util.List;

import app.attachment.AttachmentService;
import app.attachment.AttachmentValue;
import app.attachment3.AccountUtilities;

public class SecureMessageService extends AttachmentService {
    /**
     * True only when bindService accepted the request; the service itself may still be
     * unconnected.
     */
    private boolean bound = false;
    private ServiceConnection connection = new MessagingServiceConnection();
    /**
     * Written only by the connection callbacks and read under the same monitor; null means not
     * connected.
     */
    private SecureMessagingService service = null;

    public SecureMessageService(long accountId, Context context) {
        super(accountId, context);
        Intent serviceIntent = new Intent();
        serviceIntent.setComponent(getServiceComponent(accountId));
        serviceIntent.putExtra("account_id", accountId);
        // Without a profile value no bind is attempted, so bound stays false and every operation
        // fails in connectedService.
        profileValue = AccountUtilities.getProfileValue(context, accountId);
        if (profileValue != null) {
            bound = ProfileManager.bindService(
                    context, profileValue, serviceIntent, connection, Context.BIND_AUTO_CREATE);
        }
        if (this.bound) {
            Log.i("SEmail#SMsgService", "Connected to secure messaging service successfully");
        } else {
            Log.w("SEmail#SMsgService", "Failed to connect to secure messaging service");
        }
    }

    private void ensureConnected() {
        if (!isConnected()) {
            throw new IllegalStateException("Messaging service is not yet connected");
        }
    }

    /**
     * Synchronized so the check and the read see the value written by the callbacks; the returned
     * reference is then used outside the lock.
     */
    private synchronized SecureMessagingService connectedService() {
        ensureConnected();
        return service;
    }

    private void grantAttachmentPermissions(SecureMessageValue message) {
        if (message != null) {
            List<MessageAttachmentValue> attachments = message.getAttachments();
            // Attachments with a null or empty uri are skipped; a SecurityException on one URI is
            // logged and the loop continues, so the remote call still happens.
            for (AttachmentValue attValue : attachments) {
                if (attValue.uri != null && !attValue.uri.isEmpty()) {
                    try {
                        context.grantUriPermission("com.garrobex.infrastructure",
                                Uri.parse(attValue.uri),
                                Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } catch (SecurityException se) {
                        Log.e("SEmail#SMsgService", "Cannot grant permissions for attachment "
                                + attValue.uri, se);
                    }
                }
            }
        }
    }

    public synchronized boolean isConnected() {
        return service != null;
    }

    @Override
    public void release() {
        super.release();
        // Unbinding is skipped when the bind was never accepted; any exception from it is only
        // logged so release does not fail.
        if (bound) {
            try {
                ProfileManager.unbindService(context, profileValue, connection);
            } catch (Exception e) {
                Log.w("SEmail#SMsgService", e.getMessage());
            }
        }
    }

    @Override
    public String forwardMessage(long accountId, String uri, MessageValue message) {
        if (message instanceof SecureMessageValue) {
            SecureMessageValue secureMessageValue = (SecureMessageValue) message;
            SecureMessagingService connected = connectedService();
            ServiceResult serviceResult = new ServiceResult();
            // Permissions are granted before the transaction so the remote side can open the
            // attachments while handling it.
            grantAttachmentPermissions(secureMessageValue);
            try {
                uri = connected.forwardMessage(accountId, uri, secureMessageValue, serviceResult);
                checkResult(serviceResult);
                return uri;
            } catch (RemoteException e) {
                Log.i("SEmail#SMsgService", "Failed to forwardMessage message", e);
                throw new ServiceException("Can't communicate with remote service");
            }
        }
        throw new IllegalArgumentException("message is not instant of SecureMessageValue");
    }

    @Override
    public synchronized boolean isReady() {
        return isConnected();
    }

    @Override
    public String replyMessage(long accountId, String uri, MessageValue message) {
        if (message instanceof SecureMessageValue) {
            SecureMessageValue secureMessageValue = (SecureMessageValue) message;
            SecureMessagingService connected = connectedService();
            ServiceResult serviceResult = new ServiceResult();
            grantAttachmentPermissions(secureMessageValue);
            try {
                uri = connected.replyMessage(accountId, uri, secureMessageValue, serviceResult);
                checkResult(serviceResult);
                return uri;
            } catch (RemoteException e) {
                Log.i("SEmail#SMsgService", "Failed to replyMessage message", e);
                throw new ServiceException("Can't communicate with remote service");
            }
        }
        throw new IllegalArgumentException("message is not instant of SecureMessageValue");
    }

    @Override
    public String saveMessage(long accountId, MessageValue message) {
        SecureMessageValue secureMessageValue;
        if (message instanceof SecureMessageValue) {
            secureMessageValue = (SecureMessageValue) message;
            SecureMessagingService connected = connectedService();
            ServiceResult serviceResult = new ServiceResult();
            String uri = null;
            grantAttachmentPermissions(secureMessageValue);
            try {
                uri = connected.saveMessage(accountId, secureMessageValue, serviceResult);
                checkResult(serviceResult);
            } catch (RemoteException e) {
                // Unlike the other operations, a RemoteException here is logged and null is
                // returned instead of throwing.
                Log.i("SEmail#SMsgService", "Failed to save message", e);
                return uri;
            }
            return uri;
        }
        throw new IllegalArgumentException("message is not instant of SecureMessageValue");
    }

    @Override
    public String sendMessage(long accountId, MessageValue message) {
        if (message instanceof SecureMessageValue) {
            SecureMessageValue secureMessageValue = (SecureMessageValue) message;
            SecureMessagingService connected = connectedService();
            ServiceResult serviceResult = new ServiceResult();
            grantAttachmentPermissions(secureMessageValue);
            try {
                String uri = connected.sendMessage(accountId, secureMessageValue, serviceResult);
                checkResult(serviceResult);
                return uri;
            } catch (RemoteException e) {
                Log.i("SEmail#SMsgService", "Failed to send message", e);
                throw new ServiceException("Can't communicate with remote service");
            }
        }
        throw new IllegalArgumentException("message is not instant of SecureMessageValue");
    }

    /**
     * The account id is not used, so every account binds to the same fixed component.
     */
    protected ComponentName getServiceComponent(long accountId) {
        return new ComponentName("com.garrobex.infrastructure", "com.garrobex.security.secureemail.service.SecureEmailMessagingService");
    }

    private class MessagingServiceConnection implements ServiceConnection {
        private MessagingServiceConnection() {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Locks the same monitor as the synchronized methods, and notifyAll wakes any thread
            // waiting on this object for the connection; a null binder is stored as null, leaving
            // the instance disconnected.
            synchronized (SecureMessageService.this) {
                SecureMessageService.this.service = service == null ? null : SecureMessagingService.Stub.asInterface(service);
                SecureMessageService.this.notifyAll();
            }
            Log.d("SEmail#SMsgService", "OnSecureServiceConnected");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Later calls throw IllegalStateException until the service reconnects; bound stays
            // true, so release still unbinds.
            synchronized (SecureMessageService.this) {
                SecureMessageService.this.service = null;
            }
            Log.d("SEmail#SMsgService", "onSecureServiceDisconnected");
        }
    }
}
