/*
 * Shows one conversation's message in a WebView and connects it to menus, attachment prefetch,
 * timezone updates and keyboard shortcuts. A loader delivers the message cursor to
 * onMessageCursorChanged, which reads the first row, reloads its attachments, categories and body,
 * updates the top header and binds the message to the MessageBodyController renderer.
 * EmailWebViewClient then reacts when the page finishes: it may ask about a read receipt or
 * prefetch attachments, and it serves cid: image requests. MenuLoadTask builds menu items off the
 * UI thread, publishing the visible set to the options menu first and the rest to the action
 * drawer. onCreate must run before onCreateView and onActivityCreated, because it builds the
 * renderer and controller they use.
 */
package com.garrobex.emailviews.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.database.CursorJoiner;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import app.attachment.AttachmentService;
import app.compose.ReadReceiptHelper;
import app.conversation.AccountHolder;
import app.conversation.ConversationMessage;
import app.conversation.ConversationMessageCursor;
import app.cursor.CursorResult;
import app.log.DeviceUtils;
import app.log.Logger;
import menu.MenuService;
import app.messageutil.MessageCryptoHelper;
import messageview.MessageDetailFragment;
import provider.AttachmentContract2.MessageUris;
import app.resources.StringIds;

import com.garrobex.emailviews.Address;
import com.garrobex.emailviews.activity.SwipeableEmailActivity;
import com.garrobex.emailviews.ui.browse.MessageHeaderView;
import com.garrobex.emailviews.ui.browse.TopMessageHeader;
import com.garrobex.menu.MenuItemDetails;
import com.garrobex.menu.RequestedItem;
import com.garrobex.message.service.AccountValue;
import com.garrobex.message.service.ConversationValue;
import com.garrobex.message.service.MessageAttachmentValue;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Fragment that displays an email rendered in a WebView.
 */
public class EmailViewFragment extends AbstractConversationViewFragment implements EmailItem,
        ExternalImageCache.CacheListener {

    private static final String TAG = "EmailViewFragment";

    /**
     * Built in onCreate and used by nearly every lifecycle method after that; it holds the bound
     * message, the header views and the WebView content.
     */
    protected MessageBodyController renderer;
    /**
     * Presents external images. The renderer receives the same instance, and images reported by
     * the ExternalImageCache are handed to it.
     */
    protected ExternalImageAttachmentPresenter controller;
    /**
     * The ExternalImageCache child fragment, set once it attaches; while it is null, refresh() may
     * add a new one.
     */
    private ExternalImageCache attachedFragment;

    /**
     * Registered in onResume and unregistered and cleared in onPause, so a receiver exists only
     * while the fragment is resumed.
     */
    private TimezoneChangeReceiver timezoneReceiver;
    /**
     * Default zone captured at onPause or restored from saved state; onResume compares its raw
     * offset with the current default once and then clears it.
     */
    private TimeZone timeZone;
    private ConversationShortcutController shortcutController;
    /**
     * Created by the EmailWebViewClient constructor in onCreate, so it posts to the thread that
     * ran onCreate.
     */
    private Handler uiHandler;
    /**
     * Pending find-in-page for the conversation's reserved text; each page finish removes the
     * previous one before posting, so only the latest runs.
     */
    private Runnable searchRunnable;

    @Override
    public LinkWebViewClient getMailbox() {
        return webViewClient;
    }

    /**
     * Reads the first message from the cursor, or returns null if it can't be read.
     */
    private ConversationMessage readConversationFromCursor(final ConversationMessageCursor cursor) {
        // A null or non-requeryable cursor, a finishing activity and an empty cursor all yield
        // null, which updateConversation treats as nothing to do.
        if ((cursor == null) || !cursor.canRequery()) {
            Logger.info(TAG, "CONV RENDER: existing cursor is null, rendering from scratch");
            return null;
        }

        if ((activity == null) || activity.isFinishing()) {
            return null;
        }

        // Only the first row is read, so a cursor with several rows still yields one message.
        if (!cursor.moveToFirst()) {
            Logger.error(TAG, "unable to open message cursor");
            return null;
        }
        return cursor.createMessage();
    }

    /**
     * Prefetches the attachments of the current message on a worker thread.
     */
    private void prefetchAttachments() {
        // Only reading the message happens on the caller's thread; each call starts its own worker
        // thread, and each worker opens its own service.
        final ConversationMessage message = renderer.getMessage();

        // Nothing is fetched without a bound message, or when the message has no non-inline
        // attachment.
        if ((message == null) || !message.hasNonInlineAttachments()) {
            return;
        }

        // Taken from this message before the thread starts, so the worker downloads for this Uri
        // even if the renderer binds another message meanwhile.
        final Uri entityUri = message.entityUri;
        new Thread (new Runnable() {
            @Override
            public void run () {
                if (account != null) {
                    AttachmentService service;
                    try {
                        // A new AttachmentService for each run; the finally block releases it
                        // whether the downloads finish or throw.
                        service = new AttachmentService(account.id, getContext());
                        try {
                            // Blocks the worker for up to 5000 ms; a timeout shows up as the
                            // isConnected check failing.
                            service.waitForConnection(5000L);
                            // Check if the service is connected
                            if (service.isConnected()) {
                                // relatedUris can map a message Uri to a set of Uris that are
                                // downloaded in its place. With no entry, the message's own Uri is
                                // downloaded. Every download passes 128 as the last argument.
                                HashSet<Uri> uris = relatedUris.get(entityUri);
                                if (uris == null) {
                                    service.download(message.accountId, entityUri.toString(), 128);
                                } else {
                                    for (Uri uri : uris) {
                                        service.download(message.accountId, uri.toString(),
                                                128);
                                    }
                                }
                            } else {
                                Logger.error(TAG, "Could not establish MessagingService connection");
                            }
                        } finally {
                            Logger.debug(TAG, "Closing MessagingService in worker thread");
                            service.release();
                        }
                    } catch (AttachmentService.ServiceException e) {
                        Logger.error(TAG, e, "Failed to create MessageService!");
                    }
                }
            }
        }).start();
    }

    /**
     * Create and return a new instance of this fragment.
     *
     * @param extras Arguments to copy into the fragment's arguments.
     * @param thread The conversation to create a view for.
     * @param systemState The system state to pass along.
     * @param origMsgUri Uri of the original message, may be null.
     * @return The new fragment.
     */
    public static EmailViewFragment newInstance(Bundle extras, ConversationValue thread,
            long systemState, Uri origMsgUri) {

        // Instantiate a new EmailViewFragment
        EmailViewFragment fragment;

        // Conversations that MessageCryptoHelper judges secure from their state get a
        // MessageDetailFragment. The assignment to an EmailViewFragment variable means that class
        // is a subclass.
        if (MessageCryptoHelper.isSecure(thread.state)) {
            fragment = new MessageDetailFragment();
        } else {
            fragment = new EmailViewFragment();
        }

        // The extras are copied, and then the conversation, the state and the optional original
        // Uri are added under fixed keys. orig_msg_uri is left out entirely, rather than stored as
        // null, when no Uri is given.
        Bundle args = new Bundle(extras);
        args.putParcelable("conversation", thread);
        args.putLong("system_state", systemState);
        if (origMsgUri != null) {
            args.putString("orig_msg_uri", origMsgUri.toString());
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onChildFragmentAttached(Fragment fragment) {
        // Only an ExternalImageCache child is kept; any other child fragment is ignored.
        if (fragment instanceof ExternalImageCache) {
            setAttachedFragment(fragment);
        }
    }

    @Override
    public void onImageCached(long cachedAt, String imageUrl, ExternalImageCache.CachedImage image) {
        if (renderer != null) {
            controller.renderImageAttachment(image);
        }
    }

    @Override
    public String getDisplayName() {
        return threadKey;
    }

    @Override
    public ExternalImageCache getCache() {
        return this.attachedFragment;
    }

    @Override
    public Map<String, Address> getAddresses() {
        return this.addressCache;
    }

    @Override
    public Fragment getFragment() {
        return this;
    }

    public MessageBodyController getRenderer() {
        return renderer;
    }

    /**
     * Reads the conversation mode preference.
     */
    protected boolean isConversationMode() {
        // Defaults to true when the pk_conv_mode preference has never been written.
        return PreferenceManager.getDefaultSharedPreferences(
                getContext()).getBoolean("pk_conv_mode", true);
    }

    /**
     * A null message is ignored. Otherwise attachments, categories and body are reloaded first, so
     * the conversation fields and the header take fresh values before the renderer rebinds.
     */
    protected void updateConversation(ConversationMessage message) {
        if (message == null) {
            return;
        }

        message.reloadAttachments(getContext());
        message.loadCategories(getContext());
        // the stored body (for a secure message, the decoded one of the secure store)
        message.reloadBody(getContext());

        // Now update our conversation data.
        conversation.subject = message.subject;
        // Subject and state are copied into the shared conversation, so a menu request that falls
        // back to the conversation sees the same values as the message.
        conversation.state = message.getState();

        // Make sure the top header is up to date.
        onConversationUpdated (conversation);

        // Update the webview for the message
        renderer.bindMessage(message);
    }

    /**
     * Null clears the cache. Any other argument must be an ExternalImageCache, or the cast throws
     * ClassCastException. This fragment becomes the listener so that onImageCached receives
     * images, and the adapter is set up once a renderer exists.
     */
    public void setAttachedFragment(Fragment fragment) {
        ExternalImageCache cache = (ExternalImageCache) fragment;
        attachedFragment = cache;
        if (cache != null) {
            cache.setListener(this);
            if (renderer != null) {
                controller.setupAdapter();
            }
        }
    }

    @Override
    AsyncTask<RequestedItem, ?, List<MenuItemDetails>> createTask() {
        // A new task is created for each request, since an AsyncTask instance can run only once.
        return new MenuLoadTask();
    }

    @Override
    public void onConversationUpdated(final ConversationValue newThread) {
        // Nothing happens until the renderer has a top header. Muting is read from a single bit of
        // the state: a state of 0x200001 sets muted, and a state of 0x1 does not.
        TopMessageHeader header = renderer.getTopHeader();
        if (header != null) {
            header.setSubject(newThread.subject);
            header.setMutedState((newThread.state & 0x200000L) != 0L);
            header.setCategories(newThread.categoryValues);
        }
    }

    /**
     * Configure the option menu to select menu items
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // If MenuLoadTask has already delivered the visible items and this page is visible, the
        // menu is rebuilt from them at once. Otherwise a new request is started, and
        // onProgressUpdate fills the menu later.
        if (optionsMenuItems != null && getUserVisibleHint()) {
            optionsMenu.clear();
            MenuService.populateMenu(activity, optionsMenu, optionsMenuItems);
            if (shortcutController != null) {
                shortcutController.addMenuItems(optionsMenuItems);
            }
        } else {
            requestMenuItems(renderer.getMessage());
        }
    }

    protected void requestMenuItems(ConversationMessage selectedMessage) {
        // Skipped while finishing or before an account is set. The bound message is preferred;
        // with no message, the item is built from the conversation, so a request can go out before
        // the message cursor loads.
        if (!activityFinishing && (account != null)) {
            RequestedItem requestedItem = selectedMessage != null ?
                    new RequestedItem(selectedMessage.entityUri, selectedMessage.mimeType,
                            selectedMessage.getState(), selectedMessage.accountId, account.profile) :
                    new RequestedItem(conversation.entityUri, conversation.mimeType,
                            conversation.state, conversation.accountId, account.profile);
            executeTask(requestedItem);
        }
    }

    @Override
    public Fragment getChildFragment() {
        // Returns a new ExternalImageCache only when a controller exists and the bound message has
        // external images; a null return makes refresh() add nothing.
        return this.controller != null
                && controller.hasExternalImages(this.renderer.getMessage()) ? ExternalImageCache
                .newInstance() : null;
    }

    @Override
    protected void onSchemeLinkClicked(final String clickedUrl, final String linkUrl) {
        // Strips the cid: prefix to get the content id, so cid:logo01 becomes logo01. It then
        // scans the attachments for the first one whose syncData2 equals that id, stores its Uri
        // and starts creating a document with its type and name.
        final String contentId = clickedUrl.replace("cid:", "");
        List<MessageAttachmentValue> allAttachment = renderer.getMessage()
                .getAttachments();
        Iterator<MessageAttachmentValue> iter = allAttachment.iterator();
        while (iter.hasNext()) {
            MessageAttachmentValue att = iter.next();
            // Only the first match is used; if no attachment matches, nothing happens.
            if (att.syncData2.equals(contentId)) {
                inlineAttachmentUri = att.uri;
                startCreateDocument(att.mimeType, att.name);
                break;
            }
        }
    }

    public void loadConversation() {
        // Without a conversation Uri there is nothing to load. The fragment is marked as
        // finishing, which onActivityCreated, onDestroy and requestMenuItems check, and the
        // activity is finished only if this page is the visible one.
        if ((conversation == null) || (conversation.entityUri == null)) {
            activityFinishing = true;
            if (getUserVisibleHint()) {
                activity.finish();
            }
            return;
        }

        // Loader id 0 carries the message cursor, apart from loader id 1, which is restarted with
        // email addresses after the page finishes.
        getLoaderManager().initLoader(0,
                null /* args */, getMessageLoaderCallbacks());
    }

    @Override
    public Fragment getSecondaryFragment() {
        return this.attachedFragment;
    }

    /**
     * Fragment lifecycle override - called after onCreateView
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Renderer state is restored only when not finishing, but loadConversation is always
        // called, and it does its own check for a missing conversation Uri.
        super.onActivityCreated(savedInstanceState);
        if (!activityFinishing) {
            renderer.restoreState(savedInstanceState);
        }
        loadConversation();
    }

    /**
     * Activity lifecycle override
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // First, let the renderer handle the result, if possible
        if (renderer.onActivityResult(requestCode, resultCode, data)) {
            // The renderer gets the first chance at the result; a true return means it consumed
            // it.
            return;
        }

        // 1003 goes to the create-document handler. 1000 (reply, reply all or forward, started
        // from the menu filter) with result 2 finishes the activity, and so does 1001 (file) with
        // result 3. Any other combination is ignored.
        if (requestCode == 1003) {
            handleCreateDocumentResult(resultCode, data);
            // Handle activity results that should trigger the activity to finish
        } else if (((requestCode == 1000)
                && (resultCode == 2))
                || ((requestCode == 1001)
                        && (resultCode == 3))) {
            Activity activity = getActivity();
            activity.finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The client, controller and renderer are all built here, before onCreateView uses them.
        // The renderer receives this fragment, the controller and the intent's
        // showPicturesBannerClicked flag, which is false when absent.
        webViewClient = new EmailWebViewClient(account);
        controller = new ExternalImageAttachmentPresenter(this);
        renderer = new MessageBodyController(this , controller,
                getActivity().getIntent().getBooleanExtra(
                        "showPicturesBannerClicked", false));

        // A zone saved by onSaveInstanceState is restored, so onResume can still detect an offset
        // change across recreation.
        if (savedInstanceState != null) {
            String timeZoneId = savedInstanceState.getString("timezone");
            if (timeZoneId != null) {
                timeZone = TimeZone.getTimeZone(timeZoneId);
            }
        }

        // Check if our (now-parent) activity implements swipe interface.
        Activity act = getActivity();
        // Shortcuts only exist when hosted by a SwipeableEmailActivity. Elsewhere shortcutController
        // stays null, and every use checks for that.
        if (act instanceof SwipeableEmailActivity) {
            shortcutController = new ConversationShortcutController(
                    (SwipeableEmailActivity) act, this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = null;
        try {
            // Any exception while building the view shows a toast, marks the fragment as finishing
            // and finishes the activity, then returns a null view. The finishing flag makes
            // onActivityCreated skip restoreState and onDestroy skip cleanup.
            v = renderer.createView(inflater, container, savedInstanceState);
            renderer.setContextMenuCallback(this);
        } catch (Exception e) {
            Logger.warn(TAG, e, "Exception creating EmailViewFragment");
            activityFinishing = true;
            Activity activity = getActivity();
            Toast.makeText(activity, StringIds.email_view_error, Toast.LENGTH_LONG).show();
            activity.finish();
        }
        return v;
    }

    @Override
    public void onDestroy() {
        Logger.debug(TAG, "onDestroy() " + this);
        super.onDestroy();
        // Cleanup is skipped once the finishing flag is set, matching the restoreState skip in
        // onActivityCreated.
        if (!activityFinishing) {
            renderer.cleanup();
        }
    }

    @Override
    public void onPause() {
        Logger.info(TAG, "onPause(), this=" + this);
        super.onPause();
        // The zone is captured at pause time for onResume to compare against. The receiver is
        // dropped here because onResume registers a new one every time.
        renderer.refreshAttachments();
        timeZone = TimeZone.getDefault();

        if (timezoneReceiver != null) {
            getActivity().unregisterReceiver(timezoneReceiver);
            timezoneReceiver = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only raw offsets are compared, so switching between two zones that are both UTC+1 does
        // not rebind. While resumed, the receiver handles changes directly.
        if (timeZone != null) {
            TimeZone current = TimeZone.getDefault();
            if (timeZone.getRawOffset() != current.getRawOffset()) {
                // update dates displayed in list
                ConversationMessage message = renderer.getMessage();
                if (message != null) {
                    renderer.bindMessage(message);
                }
            }
            // Cleared after one comparison; onSaveInstanceState writes the zone only while it is
            // set.
            timeZone = null;
        }

        timezoneReceiver = new TimezoneChangeReceiver(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);

        // Registered on the hosting activity; onPause unregisters it from the same activity.
        getActivity().registerReceiver(timezoneReceiver, intentFilter, Context.RECEIVER_EXPORTED);

        // Request menu items for ActionDrawer
        requestMenuItems(renderer.getMessage());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // MessageBodyController is responsible for it's own state.
        renderer.save(outState);

        // The renderer saves its state before the superclass does; the zone and menu items are
        // added after both.
        super.onSaveInstanceState(outState);

        // timeZone is set only between onPause and the next onResume, which is when state is
        // normally saved.
        if (timeZone != null) {
            outState.putString("timezone", timeZone.getID());
        }

        // Stores the visible menu items last delivered by onProgressUpdate as a parcelable array.
        if (optionsMenuItems != null) {
            outState.putParcelableArray("options_menu",
                    optionsMenuItems.toArray(new MenuItemDetails[optionsMenuItems
                            .size()]));
        }
    }

    @Override
    protected void onMessageCursorChanged(Loader<CursorResult<ConversationMessage>> loader,
            final ConversationMessageCursor data, ConversationMessageCursor oldCursor) {

        // Read before the comparison. A null cursor gives a null message, which updateConversation
        // ignores, and then requestMenuItems falls back to the conversation.
        final ConversationMessage conv = readConversationFromCursor(data);

        // Only a reload, where both an old and a new cursor exist, is compared with the previous
        // result. The first load always updates.
        if (oldCursor != null && data != null) {
            // Check to see if our cursor contains the same items. If so, there is nothing
            // to update.
            if (data != null && data.getCount() == 0) {
                // We should stop rendering, the conversation has been torn down, and
                // we should finish.
                noMessagesHandled = true;
                // An empty reload means the conversation is gone, so the activity finishes without
                // updating anything.
                activity.finish();
                return;
            }

            String [] cols;
            // Tablets compare the extended column set and phones the default set. The same columns
            // are given for both cursors, as CursorJoiner requires.
            if (DeviceUtils.isTablet(activity)) {
                cols = MessageUris.COLUMNS_EXTENDED;
            } else {
                cols = MessageUris.COLUMNS_DEFAULT;
            }

            // CursorJoiner expects both cursors sorted ascending on these columns. Only the first
            // joined row is examined: if it is BOTH the reload is dropped, even when later rows
            // differ. LEFT or RIGHT means a row was added or removed, and the update goes ahead.
            CursorJoiner joiner = new CursorJoiner(
                    oldCursor, cols, data, cols);

            if (joiner.hasNext()) {
                CursorJoiner.Result joinerResult = joiner.next();
                switch (joinerResult) {
                    case BOTH :
                        // This cursor contains the same items, nothing to update.
                        return;
                    default :
                        // Something new is here or something was removed.
                        break;
                }
            }
        }

        // Update conversation parameters
        updateConversation(conv);

        // Re-request our menu items in case our mimetype changed.
        requestMenuItems(conv);
    }

    @Override
    public void setUserVisibleHint(boolean isVisible) {
        // Becoming the visible page registers keyboard shortcuts and prefetches attachments for a
        // bound message; losing visibility unregisters them, so a hidden page stops answering
        // them.
        super.setUserVisibleHint(isVisible);
        if (isVisible) {
            // Update ActionBar as we're selected
            updateActionBar();

            if (shortcutController != null) {
                shortcutController.registerShortcuts();
            }

            if ((renderer != null) && (renderer.getMessage() != null)) {
                prefetchAttachments();
            }
        } else {
            if (shortcutController != null) {
                shortcutController.unregisterShortcuts();
            }
        }
    }

    /**
     * Returns the header view of the displayed message.
     *
     * @param id Identifier of the message.
     *
     * @return The message header view
     */
    @Override
    public MessageHeaderView getMessageHeader(long id) {
        // The id is ignored; the renderer's one header view is returned for every id.
        return renderer.getHeaderView();
    }

    /**
     * Attaches the external image cache fragment if it is needed.
     */
    @Override
    public void refresh() {
        // The cache is added only while none is attached. onChildFragmentAttached stores it right
        // away, before the commit, so a second refresh finds the secondary fragment set.
        // Committing with state loss allowed means this may run after state is saved.
        FragmentTransaction transaction = getFragmentManager()
                .beginTransaction();
        if (this.getSecondaryFragment() == null && this.conversation != null) {
            Fragment fragment = getChildFragment();
            if (fragment != null) {
                transaction.add(fragment, getTitle());
                onChildFragmentAttached(fragment);
                transaction.commitAllowingStateLoss();
            }
        }
    }

    @Override
    public AccountHolder getAttachments() {
        return this;
    }

    @Override
    public boolean isSelected() {
        return false;
    }

    /** After a message is bound or the views restored: the menu follows the message. */
    @Override
    public void refreshMenu() {
        // A null activity means the fragment is detached, so there is no menu to invalidate.
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public String getTitle() {
        // Also the tag under which refresh() adds the image cache fragment.
        return "img_attach_cache";
    }

    public void onProgressChanged(int newProgress) {
    }

    /**
     * Watch for any timezone changes while we're showing.  This can happen if the user
     * opens the Settings app, and changes the timezone.  When the timezone changes, we
     * need to update header with the new dates
     */
    private static class TimezoneChangeReceiver extends BroadcastReceiver {

        /**
         * A weak reference, so a registered receiver does not keep a destroyed fragment reachable;
         * once the reference is cleared, onReceive does nothing.
         */
        WeakReference<EmailViewFragment> fragmentRef;

        public TimezoneChangeReceiver(EmailViewFragment fragment) {
             fragmentRef = new WeakReference<EmailViewFragment>(fragment);
        }

        /** Respond to TIMEZONE_CHANGE action */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Rebinding the current message redraws its dates in the new zone; with no bound
            // message, nothing happens.
            if (Intent.ACTION_TIMEZONE_CHANGED.equals(intent.getAction())) {
                EmailViewFragment fragment = fragmentRef.get();
                if (fragment != null) {
                    // update dates displayed in list
                    ConversationMessage message = fragment.renderer.getMessage();
                    if (message != null) {
                        fragment.renderer.bindMessage(message);
                    }
                }
            }
        }
    }

    /**
     * Background task to format the menu items for the message(s), so as not to block the UI
     * thread while doing so.
     */
    private class MenuLoadTask
            extends AsyncTask<RequestedItem, List<MenuItemDetails>, List<MenuItemDetails>> {

        @Override
        protected List<MenuItemDetails> doInBackground(RequestedItem... params) {

            // Only the first RequestedItem is used; with none, null is returned and onPostExecute
            // does nothing.
            if ((params != null) && (params.length > 0)) {
                final RequestedItem requestedItem = params[0];

                Bundle extras = requestedItem.getExtras();
                if (extras == null) {
                    extras = new Bundle();
                }
                // The extras are written back onto the item itself, so the second menu request
                // below reuses them.
                extras.putLong("system_state", systemState);
                extras.putString("component_to_handle",
                        SwipeableEmailActivity.class.getName());
                extras.putBoolean("is_conversation_mode_on", isConversationMode());
                // Single-message viewing is true only when no original Uri was given and the
                // item's mime type equals the email-message type. A null mime type makes equals
                // throw.
                extras.putBoolean("is_single_message_viewing", !(origMsgUri != null)
                        && requestedItem.getMimeType().equals(
                                "vnd.android.cursor.item/vnd.bb.email-message"));
                extras.putString("orig_msg_uri", origMsgUri);
                requestedItem.setExtras(extras);

                // Generate a list of menu items
                MenuService menuService = new MenuService();
                // Reply, reply all and forward are started with request 1000, and file with 1001,
                // so onActivityResult can finish on results 2 and 3. Delete returns true only when
                // finishWithResult does. Every other item, and any option without an intent,
                // returns false.
                menuService.setMenuFilter(new MenuItemDetails.MenuItemFilter() {
                    @Override
                    public boolean matches(MenuItemDetails opt) {
                        Intent intent = opt.getIntent();
                        if (intent != null) {

                            String action = intent.getAction();

                            // Handle important PIM Mail menu items ourselves so we can react
                            if ("com.garrobex.intent.action.PIM_MESSAGE_ACTION_REPLY"
                                    .equals(action)
                                    || "com.garrobex.intent.action.PIM_MESSAGE_ACTION_REPLY_ALL"
                                            .equals(action)
                                    || "com.garrobex.intent.action.PIM_MESSAGE_ACTION_FORWARD"
                                            .equals(action)) {
                                startActivityForResult(intent, 1000);
                                return true;
                            } else if ("com.garrobex.intent.action.PIM_MESSAGE_ACTION_FILE"
                                    .equals(action)) {
                                startActivityForResult(intent, 1001);
                                return true;
                            } else if ("com.garrobex.intent.action.PIM_ITEM_ACTION_DELETE"
                                    .equals(action)) {
                                // Here is where we capture a PIM delete emitted from the MenuItem.
                                // Propagate a delete result up to this fragment's parent
                                // and bail out.
                                if (finishWithResult(opt)) {
                                    return true;
                                }
                            }
                        }
                        return false;
                    }
                });

                // Add our single requested item.
                menuService.addRequestedItem(requestedItem);

                // publish the first set of menu items
                if (!isCancelled()) {
                    // Two passes over the same item. Flag 1 yields the items shown first: they get
                    // the read-receipt prompt marked and the priority-menu action moved to the
                    // front, and are published to the options menu. After clearAll, flag 4 yields
                    // the rest, which are returned for the action drawer. A cancel before either
                    // pass returns null.
                    List<MenuItemDetails> visibleResourceIds = menuService
                            .getMenuItemsWithFlags(activity, 1);

                    EmailViewUtils.markReadReceiptPrompt(visibleResourceIds);

                    EmailViewUtils.moveFirstWithAction(visibleResourceIds,
                            "com.garrobex.intent.action.PIM_MESSAGE_ACTION_LAUNCH_PRIORITY_MENU");
                    publishProgress(visibleResourceIds);

                    // make another request to get the rest of options menu items
                    menuService.clearAll();
                    menuService.addRequestedItem(requestedItem);

                    if (!isCancelled()) {
                        List<MenuItemDetails> nonVisibleResourceIds = menuService
                                .getMenuItemsWithFlags(activity, 4);
                        return nonVisibleResourceIds;
                    }
                }
            }
            return null;
        }

        /**
         * Update the ActionDrawer with the found menu items from the calls to doInBackground
         */
        @Override
        protected void onPostExecute(List<MenuItemDetails> list) {
            // Null means no item, no params or a cancel between passes. The second-pass items go
            // to the action drawer and to the shortcut controller when one exists.
            if (list == null || isCancelled()) {
                return;
            }

            renderer.setupActionDrawer(activity, list);
            if (shortcutController != null)
                shortcutController.addMenuItems(list);
        }

        /**
         * Add new items to the option menu as they come in
         */
        @Override
        protected void onProgressUpdate(List<MenuItemDetails>... percent) {
            // Only the first list of each publish is used. The menu is rebuilt only while the page
            // is visible, but optionsMenuItems is stored either way, so onCreateOptionsMenu can
            // use it later.
            if (percent == null || percent.length <= 0 ||
                    isCancelled()) {
                return;
            }

            // Update the actual options menu with the items passed in.
            if ((optionsMenu != null) && getUserVisibleHint()) {
                List<MenuItemDetails> visible = percent[0];
                if (visible != null) {
                    optionsMenu.clear();
                    MenuService.populateMenu(activity, optionsMenu, visible);
                    if (shortcutController != null) {
                        shortcutController.addMenuItems(visible);
                    }
                }
            }
            optionsMenuItems = percent[0];
        }
    }

    private class EmailWebViewClient extends LinkWebViewClient {
        public EmailWebViewClient(AccountValue fromAccount) {
            super(fromAccount);
            // Constructing the client also creates uiHandler, so the handler exists before any
            // page can finish.
            uiHandler = new Handler();
        }

        @Override
        public void onPageFinished(final WebView view, final String url) {
            // Pages that finish after the fragment is detached are ignored.
            if (!EmailViewFragment.this.isAdded()) {
                Logger.debug(TAG,
                        "ignoring SCVF.onPageFinished, url=%s fragment=%s", url,
                        EmailViewFragment.this);
                return;
            }

            Logger.debug(TAG, "onPageFinished(), url=%s fragment=%s", url,
                    EmailViewFragment.this);

            renderer.restoreScrollPosition();

            // Prefetching sets suppressMarkRead, so it runs once. The read-receipt branch leaves
            // the flag clear, so each later page finish checks again; the tag lookup keeps a
            // second dialog from appearing.
            if (!suppressMarkRead && getUserVisibleHint()) {
                ConversationMessage message = renderer.getMessage();
                if (ReadReceiptHelper.shouldSendReadReceipt(context,
                        account, message)) {
                    // Ask the user whether to respond to the read receipt request.
                    FragmentManager fm = ((AppCompatActivity) activity).getSupportFragmentManager();
                    // activity must be an AppCompatActivity or the cast throws. The dialog is
                    // found by tag, so one that is already showing, for example after recreation,
                    // is reused rather than shown twice.
                    ReadReceiptsConfirmationDialog read_receipts_dialog = (ReadReceiptsConfirmationDialog) fm
                            .findFragmentByTag("ReadReceiptsConfirmation");

                    if (read_receipts_dialog == null) {
                        read_receipts_dialog = ReadReceiptsConfirmationDialog.fromMessage(message);
                        read_receipts_dialog.show(fm, "ReadReceiptsConfirmation");
                    }

                } else {
                    // Prefetch any attachments so we can see them quickly.
                    prefetchAttachments();
                    // prevent reentrant execution
                    suppressMarkRead = true;
                }
            }

            // We can begin to show our content now..
            renderer.showContent();

            Logger.info(TAG, "Email render complete " + this);

            // iterate while holding the lock
            Set<String> emails = Sets.newHashSet();
            // The cache values are copied under its lock and iterated outside it. The Set drops
            // duplicate addresses before they become keys for loader 1, which is then restarted.
            List<Address> addressList;
            synchronized (addressCache) {
                addressList = ImmutableList.copyOf(addressCache
                        .values());
            }

            // iterate while not holding lock
            for (Address a : addressList) {
                emails.add(a.getAddress());
            }

            ProviderLoaderCallbacks cb = getEntity();
            cb.addKeys(emails);
            getLoaderManager().restartLoader(1, Bundle.EMPTY, cb);
            // Automatic image loading is turned on only after the content is shown.
            view.getSettings().setLoadsImagesAutomatically(true);

            controller.showExternalAttachments(renderer.getMessage());

            // If necessary, search for keywords
            String reservedText = conversation.reservedText;
            // A null or empty reserved text skips the search. Otherwise any pending search is
            // removed, and a new one runs after 300 ms, reading conversation.reservedText again at
            // that point.
            if ((reservedText != null) && !reservedText.isEmpty()) {
                uiHandler.removeCallbacks(searchRunnable);
                searchRunnable = new Runnable() {
                    @Override
                    public void run() {
                        view.findAllAsync(conversation.reservedText);
                    }
                };
                uiHandler.postDelayed(searchRunnable, 300L);
            }

            renderer.installCopyHandler();
        }

        @Override
        public void onScaleChanged(WebView view, float oldScale, float newScale) {
            // Forward the call to the body controller.
            renderer.onWebViewScroll(view, oldScale, newScale);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(final WebView view, WebResourceRequest request) {
            // Serve cid image requests from the message's resources
            if (request.getUrl().getScheme().equals("cid")) {

                // For cid requests, a missing or unconnected messaging service returns null so the
                // WebView loads the request itself. The wait blocks the calling thread for up to
                // 5000 ms.
                if ((messagingService == null)) {
                    return null;
                }
                messagingService.waitForConnection(5000L);

                // Check if the service is connected
                if (!messagingService.isConnected()) {
                    return null;
                }

                Logger.debug(TAG, "intercept a cid image tag, cid is " + request.getUrl().toString());

                // Without a query, the full Url is the resource name and messageId stays -1. With
                // one, the query and the ? are removed: cid:img1?x becomes cid:img1. In a
                // multi-message conversation, the id from parseMessageId is then appended.
                String name = request.getUrl().toString();
                long messageId = -1;
                String responseMimeType = "image/*";
                String query = request.getUrl().getQuery();
                if (query != null) {
                    messageId = parseMessageId(query);
                    String [] path = {
                            name.replace("?", "")
                                    .replace(query, "")
                    };
                    name = path[0];
                    if (isMultiMessageConversation()) {
                        name+= messageId;
                    }
                }

                InputStream is = renderer.openResource(name);
                if (is != null) {
                    return new WebResourceResponse(responseMimeType, "utf-8", is);
                }
            } else {
                // For other schemes, while renderer.autoScroll is set, anything except content: is
                // answered with the literal text [blocked]. Otherwise null lets the WebView load
                // the request.
                if (renderer.autoScroll && !request.getUrl().getScheme().equals("content")) {
                    return new WebResourceResponse("text/plain", "utf-8",
                            new ByteArrayInputStream("[blocked]".getBytes()));
                }
            }
            return null;
        }
    }
}
