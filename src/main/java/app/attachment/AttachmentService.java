package app.attachment;

import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;

import com.garrobex.message.service.MessageFilter;
import com.garrobex.message.service.MessageValue;
import com.garrobex.message.service.ServiceResult;
import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;

import app.attachment3.AccountUtilities;
import app.log.Logger;
import provider.AttachmentContract2;

/**
 * Client of the companion's messaging service: binds it in the profile of the account and passes
 * the app's message calls to it through the {@link MessagingService} proxy.
 */
public class AttachmentService {
    private static final String TAG = "AttachmentService";
    private static final ComponentName MESSAGING_SERVICE =
            new ComponentName("com.garrobex.infrastructure", "com.garrobex.message.service.MessagingService");

    /**
     * The service could not be reached, or it reported a failure.
     */
    public static class ServiceException extends RuntimeException {
        public ServiceException(String message) {
            super(message);
        }
    }

    protected final Context context;
    protected ProfileValue profileValue;
    private final boolean waitOnCall;
    private long timeout = 5000L;
    private boolean bound;
    private MessagingService service;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            synchronized (AttachmentService.this) {
                service = binder == null ? null : MessagingService.MessagingServiceStub.asInterface(binder);
                AttachmentService.this.notifyAll();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            synchronized (AttachmentService.this) {
                service = null;
            }
        }
    };

    public AttachmentService(long accountId, Context context) {
        this(accountId, context, true);
    }

    /**
     * @param waitOnCall whether each call waits (up to the timeout) for the connection; a caller
     *                   that polls {@link #isConnected()} itself passes false.
     */
    public AttachmentService(long accountId, Context context, boolean waitOnCall) {
        this.context = context;
        this.waitOnCall = waitOnCall;
        this.profileValue = AccountUtilities.getProfileValue(context, accountId);
        bind(MESSAGING_SERVICE);
    }

    public AttachmentService(Context context, ComponentName component) {
        this.context = context;
        this.waitOnCall = true;
        this.profileValue = ProfileManager.getCurrentProfile(context);
        bind(component);
    }

    private void bind(ComponentName component) {
        Intent intent = new Intent().setComponent(component);
        if (profileValue != null) {
            bound = ProfileManager.bindService(context, profileValue, intent, connection, Context.BIND_AUTO_CREATE);
        } else {
            bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        }
        if (!bound) {
            throw new ServiceException("Cannot bind " + component.flattenToShortString());
        }
    }

    public synchronized boolean isConnected() {
        return service != null;
    }

    public synchronized boolean isReady() {
        return isConnected();
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    /**
     * Waits at most {@code millis} for the binding to complete.
     */
    public synchronized void waitForConnection(long millis) {
        long end = SystemClock.uptimeMillis() + millis;
        while (!isConnected()) {
            long left = end - SystemClock.uptimeMillis();
            if (left <= 0) {
                return;
            }
            try {
                wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private synchronized MessagingService connected() {
        if (waitOnCall) {
            waitForConnection(timeout);
        }
        if (service == null) {
            throw new ServiceException("Messaging service is not connected");
        }
        return service;
    }

    /**
     * A failure the service reports in its result becomes a {@link ServiceException}.
     */
    protected void checkResult(ServiceResult result) {
        if (result != null && result.getCode() != 0) {
            throw new ServiceException(result.getDescription());
        }
    }

    public String sendMessage(long accountId, MessageValue message) {
        ServiceResult result = new ServiceResult();
        String uri = connected().sendMessage(accountId, null, message, result);
        checkResult(result);
        return uri;
    }

    public String send(long accountId, MessageValue message) {
        return sendMessage(accountId, message);
    }

    /**
     * The messaging service has no call of its own for replies and forwards: the message carries
     * its reference to the original, and goes out as any other.
     */
    public String replyMessage(long accountId, String originalUri, MessageValue message) {
        return sendMessage(accountId, message);
    }

    public String forwardMessage(long accountId, String originalUri, MessageValue message) {
        return sendMessage(accountId, message);
    }

    public String saveMessage(long accountId, MessageValue message) {
        ServiceResult result = new ServiceResult();
        String uri = connected().saveDraft(accountId, null, message, result);
        checkResult(result);
        return uri;
    }

    public void deleteMessage(long accountId, String messageUri, boolean remote) {
        ServiceResult result = new ServiceResult();
        connected().deleteMessage(accountId, messageUri, remote ? 1L : 0L, result);
        checkResult(result);
    }

    public void updateFlags(long accountId, String messageUri, int flags) {
        ServiceResult result = new ServiceResult();
        connected().updateFlags(accountId, messageUri, flags, result);
        checkResult(result);
    }

    /**
     * Asks for the download of an attachment (or a body): flags of its row, bit 2 = asked by the
     * user.
     */
    public void download(long accountId, String uri, int flags) {
        updateFlags(accountId, uri, flags);
    }

    /**
     * Marks the message read. statusFlags are the state bits the read clears: 128 the unread bit
     * (the read receipt the sender asks for is sent), 18014398509482112 that and bit 54, the
     * sender's receipt request, which is withdrawn first so that no receipt goes out.
     */
    public void markMessageRead(long accountId, String messageUri, long statusFlags) {
        long withdrawn = statusFlags & ~128L;
        if (withdrawn != 0) {
            MessageValue.updateStateFlags(context, Uri.parse(messageUri), 0, withdrawn, null, null);
        }
        ServiceResult result = new ServiceResult();
        connected().setMessageRead(accountId, messageUri, true, result);
        checkResult(result);
    }

    public boolean hasAttachments(long messageId) {
        ServiceResult result = new ServiceResult();
        MessageValue message = connected().getMessage(
                ContentUris.withAppendedId(AttachmentContract2.MessageUris.CONTENT_URI, messageId).toString(), result);
        checkResult(result);
        return message != null && !message.getAttachments().isEmpty();
    }

    /** Starts a remote search: the messaging service queries the account's server with the filter. */
    public String startSearch(long accountId, MessageFilter filter) {
        ServiceResult result = new ServiceResult();
        String searchUri = connected().queryMessages(accountId, filter, result);
        checkResult(result);
        return searchUri;
    }

    /** Ends a remote search: the messaging service drops the search folder and its results. */
    public void endSearch(long accountId, String folderId) {
        ServiceResult result = new ServiceResult();
        connected().endSearch(accountId, folderId, result);
        checkResult(result);
    }

    public Bundle fetchMessageBundle(Bundle params) {
        ServiceResult result = new ServiceResult();
        Bundle bundle = connected().sendCommand(params, result);
        checkResult(result);
        return bundle;
    }

    public MessageValue fetchMessageByUri(String uri) {
        ServiceResult result = new ServiceResult();
        MessageValue message = connected().getMessage(uri, result);
        checkResult(result);
        return message;
    }

    public void release() {
        disconnect();
    }

    public void disconnect() {
        if (bound) {
            bound = false;
            try {
                if (profileValue != null) {
                    ProfileManager.unbindService(context, profileValue, connection);
                } else {
                    context.unbindService(connection);
                }
            } catch (IllegalArgumentException e) {
                Logger.warn(TAG, "disconnect: %s", e.getMessage());
            }
        }
        synchronized (this) {
            service = null;
        }
    }
}
