package compose;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.DialogFragment;
import android.net.Uri;
import android.os.Bundle;

import com.garrobex.emailviews.ui.compose.controllers.ComposeActivity;
import com.garrobex.emailviews.ui.compose.views.ComposeScreen;
import com.garrobex.message.service.MessageValue;

import app.attachment.AttachmentService;
import app.log.Logger;

/**
 * Sends and saves what the compose screen holds through the messaging service of the account.
 * The secure form ({@code messageview.SecureEmailComposeSendDelegate}) hooks in through the
 * on*, createMessage, isReadyToSend and createMessageService methods.
 */
public class ComposeSendDelegate {
    private static final String TAG = "ComposeSendDelegate";
    /** Read receipt flags of markMessageRead: send the receipt, or suppress it. */
    private static final long SEND_RECEIPT = 128L;
    private static final long SUPPRESS_RECEIPT = 18014398509482112L;

    protected final ComposeActivity activity;
    protected final ComposeScreen screen;
    protected long accountId;
    protected AttachmentService service;

    public ComposeSendDelegate(ComposeActivity activity, ComposeScreen screen) {
        this.activity = activity;
        this.screen = screen;
    }

    /**
     * @return the connection, or null when the service cannot be bound.
     */
    public AttachmentService openServiceConnection(long accountId) {
        this.accountId = accountId;
        try {
            service = createMessageService(accountId, activity);
        } catch (AttachmentService.ServiceException e) {
            Logger.error(TAG, e, "openServiceConnection: %s", e.getMessage());
            service = null;
        }
        return service;
    }

    protected AttachmentService createMessageService(long accountId, ComposeActivity activity) {
        return new AttachmentService(accountId, activity);
    }

    public void initialize() {
        onInitialize();
    }

    public void onInitialize() {
    }

    public MessageValue createMessage() {
        return new MessageValue();
    }

    /**
     * The encoding of the message being edited is known.
     */
    public void setEncoding(int encoding) {
        onEncodingLoaded(encoding);
    }

    public void onEncodingLoaded(int encoding) {
    }

    /**
     * The messaging service is bound.
     */
    public boolean isReady() {
        return service != null && service.isReady();
    }

    public boolean canSend() {
        return isReadyToSend();
    }

    public boolean isReadyToSend() {
        return true;
    }

    public void onRecipientsChanged() {
    }

    public void onResume() {
        onStart();
    }

    public void onStart() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void saveState(Bundle outState) {
        onSaveState(outState);
    }

    public void onSaveState(Bundle outState) {
    }

    /**
     * Closes the send dialog (the "dialog" fragment) if one shows.
     */
    public void hideSendDialog() {
        FragmentManager fm = activity.getFragmentManager();
        Fragment dialog = fm.findFragmentByTag("dialog");
        if (dialog instanceof DialogFragment) {
            ((DialogFragment) dialog).dismissAllowingStateLoss();
        }
    }

    public void release() {
        onStop();
        onDestroy();
        if (service != null) {
            service.release();
            service = null;
        }
    }

    /**
     * The screen readies its attachments for sending. Runs on the send task's thread (the secure
     * sendMessage), after the screen has handed over its body: the list is refreshed on the main thread.
     */
    protected void prepareSend() {
        screen.onAttachmentsReady();
    }

    /**
     * @return the saved draft's URI, or null when it was not saved.
     */
    public String saveDraft(MessageValue message) {
        return service.saveMessage(accountId, message);
    }

    public String send(MessageValue message, Uri attachTo) {
        return sendMessage(message, attachTo);
    }

    /**
     * @param attachTo the message replied to or forwarded (screen type 2), or null for a new one.
     * @return the sent message's URI, or null when it was not sent.
     */
    public String sendMessage(MessageValue message, Uri attachTo) {
        if (attachTo == null) {
            return service.sendMessage(accountId, message);
        }
        return screen.screenType == 2
                ? service.forwardMessage(accountId, attachTo.toString(), message)
                : service.replyMessage(accountId, attachTo.toString(), message);
    }

    /**
     * The message replied to needs no read receipt confirmation: it is marked read without one.
     */
    public void processReadReceipt(MessageValue message) {
        service.markMessageRead(accountId, message.entityUri.toString(), SUPPRESS_RECEIPT);
    }

    /**
     * The user answered the read receipt confirmation for the message.
     */
    public void updateText(String messageUri, boolean sendReceipt) {
        service.markMessageRead(accountId, messageUri, sendReceipt ? SEND_RECEIPT : SUPPRESS_RECEIPT);
    }
}
