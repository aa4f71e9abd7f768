package com.garrobex.emailviews.ui;

import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.ComponentName;
import android.content.Context;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import app.attachment.AttachmentService;
import app.attachment.AttachmentValue;
import app.attachment3.AttachmentUtils;
import com.garrobex.emailviews.activity.EmlViewerActivity;
import com.garrobex.emailviews.utils.print.PrintHelper;
import com.garrobex.message.service.ConversationValue;
import com.garrobex.message.service.MessageBodyValue;
import com.garrobex.message.service.MessageAttachmentValue;
import com.garrobex.message.service.MessageValue;
import app.log.DeviceUtils;
import app.log.Logger;
import app.compose.MessageBodyReader;
import app.conversation.ConversationMessage;
import app.html.HtmlOptimizer;
import app.messageutil.MessageCryptoHelper;
import messageview.BaseMessageFragment;
import messageview.MessageLoaderController;
import provider.AttachmentContract;
import app.resources.StringIds;
import com.google.common.io.ByteStreams;
import com.google.common.io.Closeables;
import app.viewmodel.SecureConversationMessage;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Shows a message opened from the data URI of the launching activity's intent. refresh() loads it
 * with loader 4, and secure messages also start loader 10 through MessageLoaderController.
 */
public class EmlMessageViewFragment extends BaseMessageFragment {

    /**
     * Stays null until the activity is attached. While it is null, refresh() leaves out
     * "account_id" and the loader falls back to -1.
     */
    private Long accountId = null;

    /** The messaging service that converts the EML file (created once, in onActivityCreated). */
    private AttachmentService mAS;
    /** Renders the converted message; built in onCreate. */
    private PlainEmailViewHelper plainHelper;
    /** Set when refresh finds no conversation while the page is not visible. */
    private boolean mExitPending;

    public EmlMessageViewFragment() {
        // Required empty public constructor
    }

    /**
     * The extras are copied into a new Bundle, so the caller's bundle does not receive
     * "conversation" or "system_state".
     */
    public static EmlMessageViewFragment newInstance(Bundle extras, ConversationValue conv, long sysState) {
        EmlMessageViewFragment fragment = new EmlMessageViewFragment();
        Bundle extrasWithConv = new Bundle(extras);
        extrasWithConv.putParcelable("conversation", conv);
        extrasWithConv.putLong("system_state", sysState);

        fragment.setArguments(extrasWithConv);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The service is created only once. A fragment that is created again keeps the one it
        // already has.
        if (mAS == null) {
            mAS = new AttachmentService(context,
                new ComponentName("com.garrobex.infrastructure", "com.garrobex.email.service.EmailMessagingServiceInternal"));
        }
        // The host activity must be an EmlViewerActivity, or this cast throws. The id is read here
        // and in onCreate.
        accountId = ((EmlViewerActivity) getActivity()).getAccountId();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // plainHelper is built in onCreate because updateConversation and onSchemeLinkClicked use
        // it. The pictures-banner flag comes from the launching intent.
        plainHelper = new PlainEmailViewHelper(this, controller, getActivity().getIntent().getBooleanExtra("showPicturesBannerClicked", false));
        // the EML view is drawn by its plain helper (no action drawer, no messaging service)
        renderer = plainHelper;
        accountId = ((EmlViewerActivity) getActivity()).getAccountId();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The print item is added only while message is null. message is set only for secure
        // messages, so a secure message gets no print item from here.
        menu.clear();

        if (message == null) {
            MenuItem item = menu.add(StringIds.print_message);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

            item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    // The message is read from the renderer at click time. The click is consumed
                    // even when there is nothing to print.
                    final ConversationMessage message = getRenderer().getMessage();
                    if (message != null) {
                        PrintHelper.printMessage(message, getActivity());
                    }

                    return true;
                }
            });
        }
    }

    @Override
    public String getDisplayName() {
        return null;
    }

    @Override
    protected void updateConversation(ConversationMessage msg) {
        if (msg == null) {
            return;
        }

        // update the conversation object based on the subject and perhaps other things
        conversation.subject = msg.subject;
        conversation.state = msg.getState();
        conversation.participants = msg.sender;

        // Update the BaseMessageFragment member variable
        onConversationUpdated(conversation);

        // The helper is bound after the conversation fields and onConversationUpdated have been
        // updated.
        plainHelper.bindMessage(msg);
    }

    @Override
    protected void onSchemeLinkClicked(String contentId, final String scheme) {
        AttachmentValue att = null;
        final List<MessageAttachmentValue> attList = plainHelper.getMessage().getAttachments();
        att = MessageBodyReader.findAttachmentByContentId(attList, contentId);

        // Nothing happens unless an attachment with this content id has a non-empty uri.
        if (att != null && !TextUtils.isEmpty(att.uri)) {
            inlineAttachmentUri = att.uri;
            startCreateDocument(att.mimeType, att.name);
        }
    }

    @Override
    protected void requestMenuItems(ConversationMessage msg) {
    }

    private void onMessageLoaded(final ConversationMessage msg) {
        updateActionBar();
        updateConversation(msg);

        // Secure messages also get the extra loader started
        if (MessageCryptoHelper.isSecure(msg.getState())) {
            // The menu is rebuilt so that, with message now set, the print item is left out.
            getActivity().invalidateOptionsMenu();
            message = msg;
            // loaderHelper is created once. Later secure messages do not restart loader 10.
            if (loaderHelper == null) {
                loaderHelper = new MessageLoaderController(msg, getLoaderManager(), this);
                loaderHelper.restartLoader(10);
            }
        }
    }

    /** An EML message has no entity to load: it is loaded from the intent's data URI (refresh). */
    @Override
    public void loadConversation() {
        refresh();
    }

    @Override
    public void refresh() {
        // if we no longer have a conversation then don't do a refresher, end the activity
        if (conversation == null) {
            // When the fragment is not visible, the exit is only flagged through mExitPending.
            mExitPending = true;
            // don't call finish() yet when we are not visible, just do it when we are visible
            if (getUserVisibleHint()) {
                exitConversationMode();
            }
        } else {
            Bundle args = new Bundle();

            plainHelper.showLoading(true);

            // Without a data string no loader is started, and the loading state shown above stays.
            if (getActivity() != null && getActivity().getIntent() != null && getActivity().getIntent().getDataString() != null) {
                // The key is the string form of ATTACHMENT_URI. MessageLoader.loadInBackground
                // reads the URI under the same key.
                args.putString(AttachmentContract.ATTACHMENT_URI.toString(), getActivity().getIntent().getDataString());

                if (accountId != null) {
                    args.putLong("account_id", accountId);
                }

                // initLoader reuses loader 4 if it already exists, keeping its args and result.
                // Repeated refreshes therefore do not reload.
                getLoaderManager().initLoader(4, args, new MessageLoaderCallbacks());
            }
        }
    }

    protected class MessageLoaderCallbacks implements LoaderManager.LoaderCallbacks<ConversationMessage> {

        @Override
        public Loader<ConversationMessage> onCreateLoader(int id, Bundle args) {
            return new MessageLoader(context, args);
        }

        @Override
        public void onLoaderReset(Loader<ConversationMessage> loader) {

        }

        @Override
        public void onLoadFinished(Loader<ConversationMessage> loader, ConversationMessage msg) {
            // msg won't be null if it's successful; it will be null if the Loader couldn't
            // get it
            if (msg == null && getUserVisibleHint()) {
                // we couldn't load the message for some reason, so we won't show the conversation view
                // or go into conversation mode, but we will finish() the activity
                exitConversationMode();
                activity.finish();
            } else if (msg != null) {
                onMessageLoaded(msg);
            }
        }
    }

    /**
     * Static, so it holds no reference to the fragment. The loaded result stays in message, and
     * onStartLoading only forces a load while message is null.
     */
    protected static class MessageLoader extends AsyncTaskLoader<ConversationMessage> {
        private Context context;
        private Bundle arguments;

        private ConversationMessage message;

        MessageLoader(Context context, Bundle args) {
            super(context);
            this.context = context;
            this.arguments = args;
        }

        /**
         * Fetches the message, through a bundle request on tablets and by URI otherwise.
         *
         * @param accountId The account id passed along with the request
         * @param uri The EML or attachment provider uri
         * @param attachmentService Performs the fetch
         */
        private void fetchMessage(long accountId, Uri uri, AttachmentService attachmentService) {
            // Tablets fetch through a bundle request and unpack the reply with extractMessage.
            // Other devices fetch directly by URI.
            if (DeviceUtils.isTablet(context)) {
                Bundle b = new Bundle();
                b.putString("uri", uri.toString());
                b.putLong("account_id", accountId);
                deliverMessage(extractMessage(attachmentService.fetchMessageBundle(b)));
            } else {
                deliverMessage(attachmentService.fetchMessageByUri(uri.toString()));
            }
        }

        /**
         * Copy attachment from input to output
         *
         * @param result The result passed back when called.
         * @param sourceDocument The URI to copy the file from
         * @param destinationDocument The URI to copy the file to.
         * @return false if the copy failed, else result
         */
        private boolean copyAttachment(boolean result, Uri sourceDocument, Uri destinationDocument) {
            // A failure to close the output also counts as a failed copy, because closing a stream
            // can write buffered data. The input is closed quietly.
            OutputStream output = null;
            InputStream input = null;
            try {
                input = context.getContentResolver().openInputStream(sourceDocument);
                output = context.getContentResolver().openOutputStream(destinationDocument);

                ByteStreams.copy(input, output);
            } catch (FileNotFoundException e) {
                Logger.error("EmlMessageViewFragment", e, "File not found");
                result = false;
            } catch (IOException e) {
                Logger.error("EmlMessageViewFragment", e, e.getMessage());
                result = false;
            } finally {
                Closeables.closeQuietly(input);
                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException e) {
                        Logger.error("EmlMessageViewFragment",  e, "Failed to close output attachment stream");
                        result = false;
                    }
                }

            }

            return result;
        }

        /**
         * Get the document display name.
         *
         * If it can't get the display name then it just uses the last portion of the URI.
         *
         * @param uri The URI to the document
         * @return The document display name or the last part of the path in the URI.
         */
        private String queryDisplayName(Uri uri) {
            String displayName = null;

            // Only content URIs are queried. Any other URI, or a query with no row, uses the last
            // path segment, e.g. "42" for ".../docs/42". That can still be null for a URI with no
            // path.
            if ("content".equals(uri.getScheme())) {
                try (Cursor cursor = context.getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME },
                                null, null, null)) {
                    if (cursor != null && cursor.moveToFirst()) {
                        displayName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                    }
                }
            }

            if (displayName == null) {
                displayName = uri.getLastPathSegment();
            }

            return displayName;
        }

        /**
         * Extract the message from the Bundle
         *
         * @param bundle The Bundle to extract the message from
         * @return The message as a MessageValue
         */
        private MessageValue extractMessage(Bundle bundle) {
            MessageValue msg;

            // This ensures the converted message (MessageValue) will unparcel properly.
            bundle.setClassLoader(MessageValue.class.getClassLoader());

            // A converted message in the bundle is used as is. Otherwise the message is loaded by
            // "message_id" (0 if the key is absent) and its contacts are reloaded.
            if (bundle.containsKey("com.garrobex.bundle.extra.PIM_EXTRA_CONVERTED_MESSAGE")) {
                msg = bundle.getParcelable("com.garrobex.bundle.extra.PIM_EXTRA_CONVERTED_MESSAGE");
            } else {
                // load the message by its id
                final int messageId = bundle.getInt("message_id");
                msg = MessageValue.getMessageById(context, messageId, false);
                msg.reloadContacts(context);
            }

            return msg;
        }

        /**
         * Load the message body
         *
         * @param msg The message to load the body for
         */
        private void loadBody(final MessageValue msg) {

            // Attachments are reloaded first so that addAttachments below receives them: a stored
            // message's, by its id; a converted file's (no id, nothing stored) come with it.
            if (!msg.hasId()) {
                msg.reloadAttachments(context);
            }

            // The body is reloaded only when none is held in memory.
            if (msg.getBodies().size() == 0) {
                msg.reloadBody(context);
            }

            // Only the first body is read. If reading it fails, that body is not added, but the
            // header fields below are still copied.
            if ((msg.getBodies().size() > 0) && (msg.getBodies().get(0).bodyUri != null)) {
                final MessageBodyValue body = msg.getBodies().get(0);
                try (final InputStream bodyStream = getContext().getContentResolver().openInputStream(Uri.parse(body.bodyUri))) {

                    final String data = new String(ByteStreams.toByteArray(bodyStream), "UTF-8");
                    message.transientString2 = data;
                    message.addBody(body);
                } catch (IOException e) {
                    Logger.error("EmlMessageViewFragment", e, "Could not convert input stream to string");
                }
            }

            message.id = msg.id;
            message.accountId = msg.accountId;
            message.setStateBits(msg.getState());

            message.addContacts(msg.getContacts());

            message.addAttachments(msg.getAttachments());

            message.subject = msg.subject;
            message.sender = msg.sender;
            message.senderAddress = msg.senderAddress;
            message.timestamp = msg.timestamp;
            // An EML message is always shown as message/rfc822, with images downloaded.
            message.mimeType = "message/rfc822";
            message.downloadImages = true;
            String body = message.transientString2;

            if(body != null) {
                // Runs only when a body was read; transientString2 stays null otherwise.
                body = HtmlOptimizer.optimize(body);
                message.transientString2 = body;
            }
        }

        /**
         * Set a secure message
         *
         * @param secureMsg This MessageValue has to be a secure (signed or encrypted) message
         */
        private void setMessage(MessageValue secureMsg) {
            // Secure messages skip loadBody. The loader's message is replaced by a
            // SecureConversationMessage that reloads its own body and attachments.
            message = SecureConversationMessage.fromMessageValue(secureMsg);

            message.reloadBody(context);
            message.reloadAttachments(context);
        }

        /**
         * Deliver the message
         * @param secureMsg The message to deliver
         *
         */
        private void deliverMessage(MessageValue secureMsg) {
            // A null secureMsg leaves message as the empty ConversationMessage from
            // loadInBackground. The callback then gets a non-null message with no content.
            if (secureMsg != null) {
                if (MessageCryptoHelper.isSecure(secureMsg.getState())) {
                    setMessage(secureMsg);
                } else {
                    loadBody(secureMsg);
                }
            }
        }

        @Override
        public ConversationMessage loadInBackground() {
            // A fresh message for each load. A null return is how failure reaches onLoadFinished.
            message = new ConversationMessage();

            Uri uri = Uri.parse(arguments.getString(AttachmentContract.ATTACHMENT_URI.toString()));

            long accountId = arguments.getLong("account_id", -1L);

            // URIs outside the attachment provider are first copied to a unique temp URI, named
            // after the document's display name. The service is then given the temp URI. If the
            // copy fails, the service is not contacted.
            if (!uri.toString().contains("com.garrobex.attachment.provider")) {
                final Uri tmp = AttachmentUtils.buildUniqueTmpUri(queryDisplayName(uri), accountId);
                if (copyAttachment(true, uri, tmp)) {
                    uri = tmp;
                } else {
                    message = null;
                }
            }

            if (message != null) {
                final AttachmentService attachmentService = new AttachmentService(this.context,
                        new ComponentName("com.garrobex.infrastructure", "com.garrobex.email.service.EmailMessagingServiceInternal"));
                // Service calls time out after 5000 ms.
                attachmentService.setTimeout(5000L);

                try {
                    fetchMessage(accountId, uri, attachmentService);

                } catch(IllegalArgumentException | AttachmentService.ServiceException e) {
                    Logger.error("EmlMessageViewFragment", e, e.getMessage());
                    message = null;
                } finally {
                    attachmentService.release();
                }

            }

            return message;
        }

        @Override
        protected void onStartLoading() {
            // message is null before the first load and after a failed one, so starting again
            // retries only in those cases.
            if(message == null) {
                // force a load
                onForceLoad();
            }
        }
    }

}
