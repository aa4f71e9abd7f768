/*
 * Base fragment for showing one email conversation. onCreate reads the account, conversation and
 * flags from the arguments and builds the thread key. onActivityCreated then stores the activity
 * and the application context, wires the web view client and opens an AttachmentService for the
 * account. Nested LoaderManager callbacks do three jobs: load the conversation's messages as a
 * ConversationMessageCursor, refresh the conversation's state row, and restart message loader 0
 * after a delay. Each new message cursor rebuilds relatedUris before it is passed to
 * onMessageCursorChanged; an empty or null result while visible exits conversation mode. Inline
 * images are saved by asking the user for a document, then copying bytes on a background
 * AsyncTask.
 */
package com.garrobex.emailviews.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.ContentResolver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.garrobex.attachmentviews.ui.attachment.AttachmentController;
import com.garrobex.emailviews.Address;
import com.garrobex.emailviews.activity.SwipeableEmailActivity;
import com.garrobex.emailviews.ui.browse.ConversationViewHeader;
import com.garrobex.menu.MenuItemDetails;
import com.garrobex.menu.RequestedItem;
import com.garrobex.message.service.AccountAttributeValue;
import com.garrobex.message.service.AccountValue;
import com.garrobex.message.service.ConversationValue;
import app.attachment.AttachmentService;
import app.attributes.AccountAttributeStore;
import app.conversation.AccountHolder;
import app.conversation.ConversationMessage;
import app.conversation.ConversationMessageCursor;
import app.log.DeviceUtils;
import app.log.LogTag;
import app.log.Logger;
import resources.ColorIds;
import app.resources.StatusIcons;
import app.resources.StringIds;
import status.StatusReporter;
import app.usage.TrackerHolder;
import provider.AttachmentContract2;
import com.google.common.io.ByteStreams;
import app.cursor.CursorCreator;
import app.cursor.CursorLoaderBase;
import app.cursor.CursorResult;
import ui.webview.LongClickWebView;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AbstractConversationViewFragment
        extends Fragment
        implements ConversationMessageCursor.ConversationSource, AccountHolder, ConversationViewHeader.HeaderListener, LongClickWebView.LinkMenuCallback {
    /**
     * Built lazily by getEntity from the activity's base context, so it stays null until first
     * requested after onActivityCreated has set activity.
     */
    private ProviderLoaderCallbacks loaderCallbacks;
    /**
     * Runs during field initialization, before any subclass constructor body, so an overriding
     * createMessageLoaderCallbacks must not rely on subclass fields being set yet.
     */
    protected final MessageLoaderCallbacks messageLoaderCallbacks = createMessageLoaderCallbacks();
    /**
     * When true, an empty message cursor no longer triggers exitConversationMode; this class only
     * reads it.
     */
    protected boolean noMessagesHandled = false;
    private static final String logTag = LogTag.getTag();
    protected Activity activity;

    protected Context context;
    /**
     * Maps each non-draft message URI to the URIs of every message sharing its remote id (or row
     * id), itself included; entries are only added, never removed, across cursor reloads.
     */
    protected HashMap<Uri, HashSet<Uri>> relatedUris;
    protected ConversationViewState viewState;
    /**
     * Round-tripped through the "system_state" argument and saved state.
     */
    protected long systemState;
    private ConversationStateCallbacks conversationStateCallbacks;
    protected String threadKey;

    protected AccountValue account;
    protected ConversationValue conversation;

    /**
     * Current cursor from message loader 0; cleared on loader reset and when a delivered cursor
     * cannot requery.
     */
    private ConversationMessageCursor messageCursor;
    String indexTag;
    /**
     * True if this conversation has more than one message.
     */
    private boolean multiMessageConversation = false;
    /**
     * Set when onActivityCreated finds no activity or a finishing one; message loaders then are
     * not created, and becoming visible finishes the activity.
     */
    protected boolean activityFinishing;

    /**
     * Falls back to the conversation entity URI in finishWithResult when null; saved only when
     * non-null.
     */
    public String origMsgUri = null;

    /**
     * Reflects the account's "MultiFolderMessages" attribute and is what isValid reports to the
     * cursor.
     */
    private boolean multiFolderMessages = false;
    protected boolean suppressMarkRead;

    /**
     * Map of message ID to the message's sender.
     */
    protected final Map<String, Address> addressCache =
            Collections.synchronizedMap(new HashMap<String, Address>());
    /**
     * Bundle key for viewState: this class's fully qualified name followed by "viewstate".
     */
    private final static String viewStateKey = AbstractConversationViewFragment.class.getName() + "viewstate";
    /**
     * Bound to the looper of the thread that constructs the fragment; DelayedRestartLoader posts
     * the loader restart to it from its background thread.
     */
    private final Handler handler = new Handler();

    /**
     * Request code used when launching the create-document picker for saving an inline image.
     */
    private static final int RETRY_REQUEST_CODE_CREATE_DOCUMENT = 1003;

    private static final String KEY_INLINE_ATTACHMENT_URI = "inline_attachment_uri";

    /**
     * Source URL of the inline image being saved; set in onLinkSelected, kept across recreation,
     * and cleared once a save attempt ends or the picker returns without a document.
     */
    protected String inlineAttachmentUri;
    protected AttachmentController attachmentController;
    protected AttachmentService messagingService;
    protected LinkWebViewClient webViewClient;

    protected Menu optionsMenu;
    protected List<MenuItemDetails> optionsMenuItems;
    protected List<MenuItemDetails> optionsShortcuts;

    /**
     * At most one menu task is tracked; executeTask cancels the previous one before starting
     * another.
     */
    private AsyncTask<RequestedItem, ?, List<MenuItemDetails>> pendingTask;
    /**
     * Groups messages in two passes. First, each non-draft row is keyed by remoteId (or row id),
     * collecting entity URIs per key. Then every URI in a group maps to the whole group. Example:
     * A and B with remoteId "r1" and C with null remoteId and id 7 give A→{A,B}, B→{A,B}, C→{C}. A
     * null or empty cursor leaves the map unchanged apart from creating it.
     */
    private void populateRelatedUris() {
        if (relatedUris == null) {
            relatedUris = new HashMap<Uri, HashSet<Uri>>();
        }

        if (messageCursor != null && messageCursor.moveToFirst()) {
            // First, group the message URIs by ID
            Map<String, Set<Uri>> inreplyTosById = new HashMap<String, Set<Uri>>();

            do {
                ConversationMessage message = messageCursor.createMessage();

                // Ignore drafts.
                if (!message.isStateBit0()) {
                    String idKey = message.remoteId;
                    if (idKey == null) {
                        // Messages without a remote id are grouped by their local row id instead.
                        idKey = String.valueOf(message.getId());
                    }

                    if (!inreplyTosById.containsKey(idKey)) {
                        inreplyTosById.put(idKey, new HashSet<Uri>());
                    }

                    Set<Uri> inreplyTos = inreplyTosById.get(idKey);
                    inreplyTos.add(message.entityUri);
                }

            } while (messageCursor.moveToNext());

            // Rewinds the cursor so later readers start again at the first row.
            messageCursor.moveToFirst();
            for (Map.Entry<String, Set<Uri>> mapEntry : inreplyTosById.entrySet()) {
                Set<Uri> inreplyTos = mapEntry.getValue();
                for (Uri key : inreplyTos) {
                    if (!relatedUris.containsKey(key)) {
                        relatedUris.put(key, new HashSet<Uri>());
                    }

                    Set<Uri> relatedUriSet = relatedUris.get(key);
                    // Merges rather than replaces, so a URI keeps partners gathered from earlier
                    // cursors too.
                    relatedUriSet.addAll(inreplyTos);
                    relatedUris.put(key, (HashSet<Uri>) relatedUriSet);
                }
            }
        }
    }

    /**
     * mutate() gives this drawable its own state, so the tint does not spread to other uses of the
     * same resource. A color of 0 means the account has no color, and the default account color is
     * multiplied in instead.
     */
    private Drawable getAccountIcon(Context context, int color) {
        Drawable drawable = context.getDrawable(StatusIcons.account_icon);
        drawable.mutate();
        if (color != 0) {
            drawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        } else {
            drawable.setColorFilter(ContextCompat.getColor(context, ColorIds.default_account_color),
                    PorterDuff.Mode.MULTIPLY);
        }
        return drawable;
    }

    /**
     * Only the account and suppress flag are stored; parseArguments also reads "conversation" and
     * others, and createThreadKey dereferences the conversation, so the caller must add it before
     * onCreate.
     */
    public static Bundle createArguments(AccountValue account, boolean suppressMarkRead) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("account", account);
        bundle.putBoolean("suppress_mark_read", suppressMarkRead);
        return bundle;
    }

    protected void createThreadKey() {
        threadKey = "x-thread://" + (account != null ? account.name.hashCode() : "") + "/" +
                conversation.rowId;
    }

    /**
     * Only a fragment currently marked visible to the user reports, so hidden instances stay
     * silent.
     */
    protected void reportStatus(String status) {
        if (getUserVisibleHint()) {
            StatusReporter.INSTANCE.report(status);
        }
    }

    /**
     * Shows the account name and the account colored icon in the action bar.
     */
    protected void updateActionBar() {
        // The activity must be an AppCompatActivity. The title prefers displayName over name and
        // is left untouched when there is no account; the icon is always set when an action bar
        // exists.
        Activity activity = getActivity();
        if (activity != null) {
            ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
            Drawable icon;
            if (account != null) {
                if (actionBar != null) {
                    actionBar.setTitle(TextUtils.isEmpty(account.displayName) ? account.name : account.displayName);
                }
                icon = getAccountIcon(activity, account.color);
            } else {
                icon = getAccountIcon(activity, 0);
            }
            if (actionBar != null) {
                actionBar.setIcon(icon);
            }
        }
    }

    /**
     * Requires onActivityCreated to have stored activity, since its base context is read on first
     * call.
     */
    public ProviderLoaderCallbacks getEntity() {
        if (loaderCallbacks == null) {
            loaderCallbacks = new ProviderLoaderCallbacks(activity.getBaseContext());
        }
        return loaderCallbacks;
    }

    public Handler getHandler() {
        return handler;
    }

    public ConversationStateCallbacks getConversationStateCallbacks() {
        if (conversationStateCallbacks == null) {
            conversationStateCallbacks = new ConversationStateCallbacks();
        }

        return conversationStateCallbacks;
    }

    public String getIndexTag() {
        return this.indexTag;
    }

    public void setIndexTag(String indexTag) {
        this.indexTag = indexTag;
    }

    /**
     * This is a wrapper around Loader that will introduce a delay before triggering the onForceLoad.
     * It restarts the message loader after the delay.
     */
    private class DelayedRestartLoader extends AsyncTaskLoader<Integer> {

        DelayedRestartLoader(Context context) {
            super(context);
        }

        @Override
        protected void onStartLoading() {
            // Forces a load on every start, because no earlier result is cached for redelivery.
            onForceLoad();
        }

        @Override
        public Integer loadInBackground() {
            try {
                // Waits 15 s (1000 * 15 ms) on the loader's background thread, then posts the
                // replacement of message loader 0 to the main thread. The empty Bundle carries no
                // "desc_order", so the new loader
                // sorts descending. An interrupt or IllegalStateException skips the restart, and
                // the result is always 0.
                Thread.sleep(1000 * 15);
                Logger.info(logTag, "restart message loader");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Destroying loader 0 first resets it (onLoaderReset clears
                            // messageCursor if data was delivered) before restartLoader builds a
                            // new one through onCreateLoader.
                            destroyLoader(0);
                            getLoaderManager().restartLoader(0, new Bundle(), getMessageLoaderCallbacks());
                        } catch (IllegalStateException e) {
                            // Ignored.
                        }
                    }
                });
            } catch (InterruptedException e) {
                // Ignored.
            } catch (IllegalStateException e) {
                // Ignored.
            }
            return 0;
        }
    }
    /**
     * Callbacks to restart the message loader after a delay.
     */
    protected RestartLoaderCallbacks createRestartLoaderCallbacks() {
        return new RestartLoaderCallbacks();
    }

    /**
     * Callbacks to restart the message loader after a delay.
     */
    public class RestartLoaderCallbacks implements LoaderManager.LoaderCallbacks<Integer> {

        protected RestartLoaderCallbacks() {

        }

        @Override
        public Loader<Integer> onCreateLoader(int id, Bundle args) {

            // Only id 3 is served; any other id yields a null loader.
            if(id == 3) {
                return new DelayedRestartLoader(activity.getBaseContext());
            }
            return null;
        }

        @Override
        public void onLoadFinished(Loader<Integer> loader, Integer data) {
            if(loader.getId() == 3) {
                // Dropping the finished loader lets a later init of id 3 start a fresh delay
                // instead of redelivering the stored result.
                destroyLoader(3);
            }
        }

        @Override
        public void onLoaderReset(Loader<Integer> loader) {

        }
    }

    /**
     * Queries the conversation's non-deleted messages ordered by timestamp and wraps the result so
     * callbacks can treat it as a ConversationMessageCursor.
     */
    public static class MessageCursorLoader extends CursorLoaderBase<ConversationMessage> {

        private CursorCreator<ConversationMessage> converter;

        public MessageCursorLoader(Context context, Uri conversationBaseUri, Bundle args) {
            this(context, conversationBaseUri, ConversationMessage.CREATOR, args);
        }

        public MessageCursorLoader(Context context, Uri conversationBaseMessagesUri,
                CursorCreator<ConversationMessage> converter, boolean descOrder) {

            // The projection is chosen per device by DeviceUtils; the selection keeps only rows
            // whose deleted column is "0".
            super(context, conversationBaseMessagesUri,
                    DeviceUtils.useExtendedProjection(context) ? AttachmentContract2.MessageUris.EXTENDED_PROJECTION
                            : AttachmentContract2.MessageUris.DEFAULT_PROJECTION,
                    "deleted=?",
                    new String[] {"0"},
                    "timestamp" + (descOrder ? " DESC" : " ASC"),
                    converter);
            this.converter = converter;
        }

        public MessageCursorLoader(Context context, Uri conversationBaseMessagesUri,
                CursorCreator<ConversationMessage> converter, Bundle args) {
            // Descending is the default: null args or a Bundle without "desc_order" sort newest
            // first, and only an explicit false sorts oldest first.
            this(context, conversationBaseMessagesUri, converter, (args == null) || args.getBoolean("desc_order", true));
        }

        @Override
        protected CursorResult<ConversationMessage> createResult(Cursor c) {
            // This wrapping is what lets onLoadFinished cast the result to
            // ConversationMessageCursor.
            return new ConversationMessageCursor(c, converter);
        }
    }

    private void destroyLoader(int id) {
        getLoaderManager().destroyLoader(id);
    }

    /**
     * Invoked from the field initializer, so overrides run before the subclass is fully
     * constructed.
     */
    protected MessageLoaderCallbacks createMessageLoaderCallbacks() {
        return new MessageLoaderCallbacks();
    }
    public class MessageLoaderCallbacks implements LoaderManager.LoaderCallbacks<CursorResult<ConversationMessage>> {

        protected MessageLoaderCallbacks() {

        }

        @Override
        public Loader<CursorResult<ConversationMessage>> onCreateLoader(int id, Bundle args) {
            // Returning null here is how a destroyed or finishing parent suppresses the message
            // load.
            if (activityFinishing || activity == null) {
                Logger.warn(logTag, "Parent activity was destroyed before loader is created");
                return null;
            }

            Uri uri = conversation.entityUri;
            String path = uri.getPath();
            // Example: a path "/conversations/5" becomes "/conversations/5?message=true"; other
            // paths are queried unchanged.
            if (path != null && path.startsWith("/conversations")) {
                // We want to actually query for the message URIs.
                uri = uri.buildUpon().appendQueryParameter("message", "true").build();
            }

            return createMessageLoader(uri, args);
        }

        protected Loader<CursorResult<ConversationMessage>> createMessageLoader(Uri uri,
                Bundle args) {
            return new MessageCursorLoader(activity.getBaseContext(), uri, args);
        }

        @Override
        public void onLoadFinished(Loader<CursorResult<ConversationMessage>> loader,
                CursorResult<ConversationMessage> data) {
            // A null result while hidden is ignored and the previous cursor is kept.
            if (data == null && getUserVisibleHint()) {
                // Exit conversation mode now.
                exitConversationMode();
                return;
            }

            // A redelivered identical cursor is skipped, so relatedUris is not rebuilt and
            // subclasses are not notified twice.
            if (data != null && messageCursor != data) {
                final ConversationMessageCursor oldCursor = messageCursor;
                final ConversationMessageCursor cursor = (ConversationMessageCursor) data;
                // The fragment becomes the cursor's ConversationSource, answering isValid and
                // onContentChanged for it.
                cursor.setSource(AbstractConversationViewFragment.this);
                // A cursor that cannot requery clears messageCursor and returns without rebuilding
                // related URIs or notifying the subclass.
                if (!cursor.canRequery()) {
                    messageCursor = null;
                    return;
                }
                messageCursor = cursor;
                // Related URIs are rebuilt before the subclass hook so onMessageCursorChanged sees
                // them current.
                populateRelatedUris();

                onMessageCursorChanged(loader, messageCursor, oldCursor);

                // No messages left: leave the conversation.
                if (cursor.getCount() == 0 && !noMessagesHandled && getUserVisibleHint()) {
                    exitConversationMode();
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<CursorResult<ConversationMessage>> loader) {
            // Drops the reference so the reset cursor is no longer read.
            messageCursor = null;
        }

    };

    @Override
    public boolean isValid() {
        // Reports the per-account multi-folder flag computed in onActivityCreated; false until
        // then.
        return multiFolderMessages;
    }

    @Override
    public void onContentChanged() {
        // Nothing to do here.
    }
    private class ConversationStateCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // Loads the state, unread count and subject of the one conversation whose entity_uri
            // matches this one.
            final String[] projection = {"state", "unread_count", "subject" };
            final String selection = "entity_uri=?";
            final String[] selectionArgs = {conversation.entityUri.toString()};
            return new CursorLoader(getActivity(), AttachmentContract2.ConversationContract.CONTENT_URI,
                    projection, selection, selectionArgs, null);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // Only the first row is read; the shared conversation object is updated in place, then
            // handed to the subclass.
            if (data != null && data.moveToFirst()) {
                conversation.state = data.getLong(data.getColumnIndex("state"));
                conversation.unreadCount = data.getInt(data.getColumnIndex("unread_count"));
                String subject = data.getString(data.getColumnIndex("subject"));
                conversation.subject = subject;
                onConversationUpdated(conversation);
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // We don't have to do anything here.
        }
    }

    public abstract void onConversationUpdated(ConversationValue conversation);

    @Override
    public ConversationValue getConversation() {
        // Before parseArguments has run, the conversation is read straight from the arguments.
        if (conversation != null) {
            return conversation;
        }
        return (ConversationValue) getArguments().getParcelable("conversation");
    }

    @Override
    public AccountValue getAccount() {
        return account;
    }

    /**
     * Needs a non-null account. The feature is on only when the attribute exists and its value is
     * the Integer 1; a missing attribute or any other value gives false.
     */
    private boolean isMultiFolderEnabled() {
        Map<String, AccountAttributeValue> accountAttributes =
                AccountAttributeStore.getInstance(getContext()).getAttributes("Message", getAccount().id);
        final String MULTI_FOLDER_MESSAGES_KEY = "MultiFolderMessages";
        boolean featureEnabled = false;
        AccountAttributeValue attributeObj = accountAttributes.get(MULTI_FOLDER_MESSAGES_KEY);
        if (attributeObj != null) {
            Integer featureFlagVal = (Integer) attributeObj.getValue();
            if (featureFlagVal != null && featureFlagVal == 1) {
                featureEnabled = true;
            }
        }
        return featureEnabled;
    }

    /**
     * Called from onCreate before createThreadKey; absent keys give null, 0 or false through
     * Bundle defaults.
     */
    protected void parseArguments() {
        Bundle args = getArguments();
        account = (AccountValue) args.getParcelable("account");
        conversation = (ConversationValue) args.getParcelable("conversation");
        systemState = args.getLong("system_state");
        origMsgUri = args.getString("orig_msg_uri");
        indexTag = args.getString("index_tag");
        suppressMarkRead = args.getBoolean("suppress_mark_read");
        Logger.info(logTag, "parseArguments orignalMsgUri %s", origMsgUri);
    }

    /**
     * Parse out the message id from the uri.
     *
     * @return message id
     */
    protected long parseMessageId(String msgUri) {
        long msgIndex = 0;
        try {
            int index = msgUri.lastIndexOf("msgid=") + 6;
            String msgIdStr = msgUri.substring(index);
            msgIndex = Long.parseLong(msgIdStr);
        } catch (NumberFormatException e) {
            Logger.debug(logTag, e, "NumberFormatException while trying to find a msgID in - %s",
                    msgUri);
        }
        return msgIndex;
    }

    @Override
    public Context getContext() {
        // Returns the application context saved in onActivityCreated, not the activity; null
        // before that call.
        return context;
    }

    protected ConversationViewState createViewState() {
        return new ConversationViewState();
    }

    public boolean isMultiMessageConversation() {
        return multiMessageConversation;
    }

    public void onChildFragmentAttached(Fragment fragment) {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final Activity activity = getActivity();
        // Leaves activity, context, webViewClient setup and messagingService unset.
        // activityFinishing also makes onCreateLoader return null.
        if (activity == null || activity.isFinishing()) {
            // Activity is finishing, just bail.
            activityFinishing = true;
            return;
        }

        if (savedInstanceState != null) {
            inlineAttachmentUri = savedInstanceState.getString(KEY_INLINE_ATTACHMENT_URI);
        }

        this.activity = activity;
        // True only for the conversation MIME type with more than one message; a single-message
        // conversation or any other type gives false.
        this.multiMessageConversation = "vnd.android.cursor.item/vnd.bb.email-conversation".equals(
                this.conversation.mimeType) && this.conversation.totalMessageCount > 1;

        // The application context, not the activity, is what later toasts, attribute lookups and
        // the service receive.
        Context context = activity.getApplicationContext();
        this.context = context;

        // webViewClient is dereferenced here, so a subclass must assign it before
        // onActivityCreated runs.
        this.webViewClient.setActivity(activity);
        this.webViewClient.setAccount(this.account);
        // Without an account the messagingService stays null.
        if (account != null) {
            try {
                // On failure the service stays null, and performMessageAction then does nothing.
                this.messagingService = new AttachmentService(this.account.id, getContext());
            } catch (AttachmentService.ServiceException e) {
                Logger.error(logTag, e, "onActivityCreated: Failed to create MessageService!");
            }
            // Inside the account check because isMultiFolderEnabled reads the account id.
            this.multiFolderMessages = isMultiFolderEnabled();
        }
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        parseArguments();
        createThreadKey();

        Logger.debug(logTag, "onCreate in ConversationViewFragment (this=%s)", this);

        setHasOptionsMenu(true);
        if (savedState != null) {
            viewState = savedState.getParcelable(viewStateKey);
            optionsMenuItems = savedState.getParcelableArrayList("options_menu");
            optionsShortcuts = savedState.getParcelableArrayList("options_shortcuts");
        } else {
            viewState = createViewState();
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Keeps the menu for later updates; a SwipeableEmailActivity host is told to enable its
        // menu.
        optionsMenu = menu;
        final Activity activity = getActivity();
        if (activity instanceof SwipeableEmailActivity) {
            ((SwipeableEmailActivity)activity).setMenuEnabled(true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // cancel(false) stops the pending task's onPostExecute from running once this fragment is
        // destroyed.
        cancelPendingTask();
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Pairs with the service created in onActivityCreated; a null service means it was never
        // opened.
        if (messagingService != null) {
            Logger.debug(logTag, "onDestroyView: Closing MessagingService connection");
            messagingService.disconnect();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Nothing is saved when viewState is null, so restoring from such a bundle yields a null
        // viewState in onCreate.
        if (viewState != null) {
            outState.putParcelable(viewStateKey, viewState);
            outState.putLong("system_state", systemState);
            outState.putString("index_tag", indexTag);
            outState.putString(KEY_INLINE_ATTACHMENT_URI, inlineAttachmentUri);
            if (origMsgUri != null) {
                outState.putString("orig_msg_uri", origMsgUri);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Tracks the concrete subclass name, so each subclass reports as its own screen.
        TrackerHolder.getInstance().trackScreen(getClass().getName());
    }

    @Override
    public void onViewStateRestored(Bundle savedState) {
        super.onViewStateRestored(savedState);
        // A saved bundle without "orig_msg_uri" resets the field to null here.
        if (savedState != null) {
            origMsgUri = savedState.getString("orig_msg_uri");
        }
    }

    /**
     * The account id is read on the calling thread, so an account must exist. Work runs on a new
     * thread that waits up to 5000 ms for a connection and silently gives up without a service or
     * connection. enable picks 128L, otherwise the other fixed flag value is sent.
     */
    public void performMessageAction(String action, boolean enable) {
        final long accId = getAccount().id;
        final long flag = enable ? 128L : 18014398509482112L;
        Thread t = new Thread (new Runnable() {
            @Override
            public void run() {
                if (messagingService == null) {
                    return;
                }

                messagingService.waitForConnection(5000L);

                if (!messagingService.isConnected()) {
                    Logger.error(logTag, "Could not establish MessagingService connection");
                    return;
                }

                messagingService.markMessageRead(accId, action, flag);
            }
        });
        t.start();
    }

    /**
     * cancel(false) lets a running doInBackground finish but skips its onPostExecute.
     */
    void cancelPendingTask() {
        if (pendingTask != null) {
            pendingTask.cancel(false);
        }
        pendingTask = null;
    }

    /**
     * Guarantees one menu task at a time by cancelling the last before creating the next through
     * the subclass's createTask.
     */
    void executeTask(RequestedItem...items) {
        cancelPendingTask();
        pendingTask = createTask();
        pendingTask.execute(items);
    }

    /**
     * Exit the current conversation: shows a toast and removes the stale conversation entity.
     */
    protected void exitConversationMode() {
        Logger.info(logTag, "CVF: visible conv has no messages, exiting conv mode");
        // Shows the empty-conversation toast first, then removes the stale entity only when the
        // conversation and its entity URI exist.
        showToast();
        if (conversation != null && conversation.entityUri != null) {
            EmailViewUtils.removeStaleEntity(context, conversation.entityUri.toString());
        }
    }
    /**
     * Show the toast for an empty conversation.
     */
    private void showToast() {
        final Toast toast = Toast.makeText(context, StringIds.conversation_empty, Toast.LENGTH_LONG);
        // Places the toast at the top centre, offset 200 pixels downward.
        toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 200);
        toast.show();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Lets a fragment whose activity was finishing at creation close that activity once it
        // becomes visible, provided activity was stored.
        if (isVisibleToUser && activityFinishing) {
            if (activity != null) {
                activity.finish();
            }
        }
    }

    /**
     * Finish the activity with a result for the given item, if the caller expects one.
     */
    protected boolean finishWithResult(MenuItemDetails item) {
        final Activity activity = getActivity();
        if (activity != null && EmailViewUtils.isDeleteConfirmSkipped(activity) && EmailViewUtils.isKnownComponent(activity.getCallingActivity())) {
            String origMsgUri;
            if (this.origMsgUri == null) {
                // Use the conversation entity as result
                origMsgUri = this.conversation.entityUri.toString();
            } else {
                origMsgUri = this.origMsgUri;
            }
            Intent intent = EmailViewUtils.buildItemIntent(item, origMsgUri, conversation.mimeType, conversation.participants, conversation.subject);
            activity.setResult(Activity.RESULT_OK, intent);
            activity.finish();
            return true;
        }
        return false;
    }

    @Override
    public void onLinkSelected(String url) {
        if (url == null) {
            return;
        }

        Uri uri = Uri.parse(url);
        String query = uri.getQuery();
        String scheme = uri.getScheme();

        if (scheme.equals("cid")) {
            // The whole URL, not just its scheme, is passed as the first argument.
            onSchemeLinkClicked(url, query);

        } else if (scheme.startsWith("http")) {
            String lastPathSegment = uri.getLastPathSegment();
            if (lastPathSegment == null) {
                lastPathSegment = "noname";
            }

            // Stored before the picker opens so the result handler knows what to copy, even after
            // recreation.
            inlineAttachmentUri = url;

            startCreateDocument("image/*", lastPathSegment);

        } else {
            Logger.error(logTag, "The image can't be saved.");
            Toast.makeText(getActivity(), StringIds.image_not_saveable,
                    Toast.LENGTH_LONG).show();
        }
    }

    protected void startCreateDocument(String mimeType, String filename) {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);

        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_TITLE, filename);

        startActivityForResult(intent, RETRY_REQUEST_CODE_CREATE_DOCUMENT);
    }


    protected void handleCreateDocumentResult(int resultCode, Intent data) {
        // Cancelled or empty results only clear the pending source URL. Otherwise the copy runs
        // off the main thread; a null result means success, while a message means failure and is
        // shown as a long toast.
        if (resultCode == Activity.RESULT_OK && data != null) {
            new AsyncTask<Uri, Void, CharSequence>() {

                // The activity is captured once, so background and result steps use the same
                // reference.
                private Activity activity = getActivity();

                @Override
                protected CharSequence doInBackground(Uri... uris) {
                    Uri documentUri = uris[0];
                    try {
                        saveInlineAttachment(activity.getContentResolver(), documentUri);
                        return null;
                    } catch (IOException e) {
                        Logger.error(logTag, e, "failed to save inline image");
                        CharSequence msg = activity.getText(StringIds.image_save_failed);
                        try {
                            if (documentUri != null) {
                                // A failed copy deletes the document the picker created, so no
                                // partial or empty file remains.
                                DocumentsContract.deleteDocument(activity.getContentResolver(), documentUri);
                            }
                        } catch (FileNotFoundException fe) {
                            Logger.warn(logTag, "unable to delete document. File not found");
                        }
                        return msg;
                    } finally {
                        // Cleared on success and failure alike, so every save needs a fresh link
                        // selection.
                        inlineAttachmentUri = null;
                    }

                }

                @Override
                protected void onPostExecute(CharSequence errorMsg) {
                    if (errorMsg != null) {
                        Toast.makeText(
                                activity,
                                errorMsg,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(
                                activity,
                                StringIds.image_saved,
                                Toast.LENGTH_SHORT).show();
                    }
                }

            }.execute(data.getData());
        } else {
            inlineAttachmentUri =  null;
        }
    }

    private void saveInlineAttachment(ContentResolver cr, Uri saveLocation) throws FileNotFoundException, IOException {
        if (saveLocation == null) {
            throw new FileNotFoundException("save location uri is null");
        }
        if (inlineAttachmentUri == null) {
            throw new FileNotFoundException("attachment uri is null");
        }
        try (
                InputStream in = inlineAttachmentUri.startsWith("content://") ?
                        cr.openInputStream(Uri.parse(inlineAttachmentUri)) :
                        (InputStream) (new URL(inlineAttachmentUri)).getContent();
                OutputStream fout = cr.openOutputStream(saveLocation, "w");
        ) {
            ByteStreams.copy(in,fout);
            fout.flush();
        }
    }

    /**
     * Builds the menu task that executeTask runs with the requested items.
     */
    abstract AsyncTask<RequestedItem, ?, List<MenuItemDetails>> createTask();

    protected abstract void onMessageCursorChanged(Loader<CursorResult<ConversationMessage>> loader, ConversationMessageCursor cursor, ConversationMessageCursor oldCursor);

    protected abstract void onSchemeLinkClicked(String scheme, String query);

    public void onMessageLoaded(long msgId, int index) {

    }

    public void onMessageSelected(long msgId) {

    }

    /**
     * -1 means the message has no position here; subclasses override.
     */
    public int getPositionForMessage(long msgId) {
        return -1;
    }

    public Fragment getChildFragment() {
        return null;
    }

    public RestartLoaderCallbacks getMessageListHelper() {
        return null;
    }

    public String getTitle() {
        return "";
    }

    public Fragment getSecondaryFragment() {
        return null;
    }

    public MessageLoaderCallbacks getMessageLoaderCallbacks() {
        return messageLoaderCallbacks;
    }

    @Override
    public String toString() {
        final String rv = super.toString();
        // The conversation is added only when debug logging is on for this tag.
        if (Logger.isLoggable(logTag, Log.DEBUG) && conversation != null) {
            return "(" + rv + " conv=" + conversation + ")";
        }
        return rv;
    }

    public boolean isInlineImageMode() {
        return false;
    }
    public AttachmentService getMessagingService() {
        return messagingService;
    }
}
