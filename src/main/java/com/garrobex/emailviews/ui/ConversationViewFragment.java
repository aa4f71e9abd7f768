/*
 * Shows one email conversation as a single HTML page in a WebView, with native header, footer and
 * superblock views laid over blank spacer elements whose heights the Java side keeps equal to the
 * measured views. Loader callbacks deliver message cursors: the first cursor is laid out in full
 * by buildConversationHtml and layoutMessages, which expand the first message when it has no saved
 * state, fold runs of read messages into superblocks and load the page. Later cursors are diffed
 * by computeCursorDiff and applied as JavaScript inserts, removals and body replacements. A child
 * ConversationCacheManager holds bodies, contacts, attachments and images and calls back into this
 * fragment as they arrive. The MailJsBridge object lets the page report content-ready, clipping
 * and geometry changes, which drive remeasuring and spacer updates, while linkifying runs on a
 * worker thread and menus are built by an AsyncTask.
 */
package com.garrobex.emailviews.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.LongSparseArray;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.garrobex.attachmentviews.ui.attachment.AttachmentController;
import com.garrobex.common.ui.categories.CategoryPickerDialog;
import com.garrobex.emailviews.activity.SwipeableEmailActivity;
import com.garrobex.emailviews.ui.browse.ConversationContainer;
import com.garrobex.emailviews.ui.browse.ConversationViewAdapter;
import com.garrobex.emailviews.ui.browse.ConversationViewHeader;
import com.garrobex.emailviews.ui.browse.ConversationWebView;
import com.garrobex.emailviews.ui.browse.MessageFooterView;
import com.garrobex.emailviews.ui.browse.MessageHeaderView;
import com.garrobex.emailviews.ui.browse.MessageSuperBlockView;
import com.garrobex.emailviews.ui.browse.ScrollIndicatorsView;
import com.garrobex.menu.MenuItemDetails;
import com.garrobex.menu.RequestedItem;
import com.garrobex.message.service.AccountValue;
import com.garrobex.message.service.CategoryValue;
import com.garrobex.message.service.ConversationValue;
import com.garrobex.message.service.MessageAttachmentValue;
import com.garrobex.message.service.MessageContactValue;
import com.garrobex.message.service.MessageValue;
import com.garrobex.profile.ProfileManager;
import com.garrobex.widget.actiondrawer.DrawerLayout;
import com.garrobex.widget.alertview.SnackBarView;
import com.google.common.collect.Sets;

import app.attachment2.AttachmentSaver;
import app.compose.HideController;
import app.compose.ReadReceiptHelper;
import app.snackbar.SnackBarHost;
import app.conversation.ConversationMessage;
import app.conversation.ConversationMessageCursor;
import app.conversation.MessageListItem;
import app.cursor.CursorResult;
import app.log.EmailLinkifier;
import app.log.Linkifier;
import app.log.LocaleSpanProcessor;
import app.log.Logger;
import app.log.PhoneLinkifier;
import menu.MenuService;
import app.messageutil.MessageCryptoHelper;
import app.attachment.AttachmentService;
import provider.MessageContract;
import resources.DimenIds;
import app.resources.IdsMain;
import app.resources.LayoutIds;
import app.resources.StringIds;
import app.resources.DateFormatter;
import app.theme.ThemeManager;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;

/**
 * Fields such as conversation, viewState, account, activity, context, messagingService, threadKey,
 * relatedUris, suppressMarkRead and the option menu lists are not declared here and come from the
 * superclass chain. The interfaces make this fragment the single callback target for header,
 * footer, superblock, cache, image, selection and category events.
 */
public class ConversationViewFragment extends AbstractConversationViewFragment
        implements MessageHeaderView.HeaderCallbacks,
        ConversationCacheManager.ConversationListener,
        MessageFooterView.FooterCallbacks, MessageSuperBlockView.SuperBlockCallback,
        ExternalImageHost, ExternalImageCache.CacheListener, ConversationViewHeader.ConversationHeaderCallbacks,
        ConversationWebView.OnSelectAllListener,
        CategoryPickerDialog.OnCategoriesSelectedListener {

    private static final String TAG = "InlineConversations";

    /**
     * Loader ids used by this fragment: 0 loads messages, 1 is the contact loader restarted in
     * onContactsUpdated, 2 tracks conversation state and 3 feeds the message list helper, so the
     * four ids must stay distinct.
     */
    private static final int POPULATE_MENU_LOADER_ID = 3;

    /**
     * Shared by every instance of the fragment; only createRandomToken draws from it.
     */
    private static final Random sRandom = new SecureRandom();

    /**
     * Holds the WebView and the native overlay views; it is found in onCreateView, so every use
     * assumes view creation succeeded.
     */
    private ConversationContainer conversationContainer;

    /**
     * WebView scale, restored from saved state or updated on scale changes.
     */
    private float scale;

    /**
     * Found inside conversationContainer by setupWebView; every page change below goes through its
     * evaluateJavascript, and most of those calls only make sense after the page has loaded.
     */
    private ConversationWebView webView;
    /**
     * Ordered overlay items: index 0 is the conversation header, then a header and a footer item
     * per rendered message, one item per superblock and a closing spacer. Created in
     * onActivityCreated and set to null in onDestroyView.
     */
    private ConversationViewAdapter itemAdapter;
    /**
     * Random token made in onCreate and passed to the renderer at both the start and the end of
     * every page build.
     */
    private String requestToken;
    /**
     * Created in onActivityCreated; builds the page HTML and maps message ids to the DOM ids the
     * page scripts use.
     */
    private ConversationRenderer htmlRenderer;
    /**
     * Bitmaps handed out through getCachedImages; created on first request with an initial
     * capacity of 5.
     */
    private HashMap<Integer, Bitmap> inlineImageCache;
    /**
     * The bundle passed to onCreate. The first full build restores the iterator from it and clears
     * it, applyMessageChanges clears it too, and until then renderMessageHtml reads the banner
     * flag from it.
     */
    private Bundle savedState;

    /**
     * Header spacer offset, in pixels.
     */
    private int headerOffset;

    /* Scroll position, as a fraction of the content height. */
    private float scrollYPercent;
    /**
     * Draws scroll indicators for the WebView, which onCreateView sets as its source.
     */
    private ScrollIndicatorsView scrollIndicators;

    /**
     * The child cache fragment, installed through setCacheFragment when onChildFragmentAttached
     * sees it; several paths test it for null before use.
     */
    private ConversationCacheManager cacheManager;

    /**
     * Created on demand by getHideController and stays null when the activity is not a
     * SnackBarHost.
     */
    private HideController hideController;

    /**
     * Decides in shouldInterceptRequest whether cid and remote resources may load; set from
     * preferences in onCreateView, from message flags in layoutMessages and by loadExternalImages.
     */
    private boolean showExternalImages = false;
    /**
     * Whether the user asked for pictures; saved under showPicturesBannerClicked and read back on
     * restore.
     */
    private boolean picturesBannerClicked = false;
    /**
     * Makes showPicturesBanner finish its scan at most once per fragment instance.
     */
    private boolean picturesBannerShown = false;
    /**
     * Cleared on restore and by hideBannerView(false); once false, hideBannerView never sets it
     * back, so the banner stays hidden for the rest of this instance.
     */
    private boolean picturesBannerEnabled = true;
    /**
     * Created after each full page build and restored from the saved bundle the first time.
     */
    private ConversationIterator conversationIterator;
    private RelativeLayout picturesBanner;

    /**
     * One external-image presenter per message id, created in ensureMessageState and dropped in
     * removeMessageFromView; a lookup returns null for messages that never got one.
     */
    private LongSparseArray<ExternalImageAttachmentPresenter> messageViews = new LongSparseArray<>();

    /**
     * Message ids, kept as decimal strings, whose overlays must be measured again;
     * remeasureDirtyMessages drains the set, and entries added before the page is ready wait for
     * onContentReady.
     */
    private final Set<String> pendingRemeasureIds = new HashSet<>();

    /**
     * The conversation header overlay item, replaced on each full build and read by the category
     * and banner code.
     */
    private ConversationViewAdapter.ConversationHeaderItem headerItem;

    /**
     * True means newest first. Read from the intent or saved state, toggled by the sort-order menu
     * item, passed to the loader as desc_order and to the page through setDescendingOrder.
     */
    protected boolean descendingOrder = true;
    /**
     * Expanded ids restored from the saved bundle and used as a set, key and value being the same
     * id; null means nothing was restored.
     */
    private HashMap<Long, Long> expandedMsgIds;

    /**
     * DOM ids wrapped in double quotes, ready to be joined into the JavaScript array passed to
     * replaceMessageBodies; being a set, a message queued twice is replaced once.
     */
    private final Set<String> pendingBodyHtml = new HashSet<>();

    /**
     * Ids whose download request has been issued; synchronized because the download thread adds to
     * it while loadMessageBody reads it on the UI thread.
     */
    private final Set<Long> pendingDownloadIds = Collections.synchronizedSet(
            new HashSet<Long>());

    /**
     * Exposed to page scripts under the name mail by setupWebView.
     */
    private final MailJsBridge mailJsBridge = new MailJsBridge();

    /**
     * The message whose menu action result is awaited under request code 1002;
     * handleMenuItemResult clears it whatever the result.
     */
    private ConversationMessage pendingMenuMessage;

    /**
     * Last visibility asked of the progress view, kept even while the view does not exist and
     * saved across recreation.
     */
    private int loadProgressVisibility = View.INVISIBLE;
    /**
     * Holds the start time of the last restartLoaders call; hideProgressRunnable overwrites it
     * with the elapsed milliseconds.
     */
    private long loadStartTime = 0;
    private View progressView;
    /**
     * DOM id made of m plus the message id, sent to the page by set1stMsgId; empty until
     * layoutMessages runs.
     */
    private String firstMsgDomId = "";
    /**
     * Set in onDestroy; posted runnables and bridge calls test it because they can run after
     * destruction.
     */
    private boolean destroyed = false;

    /** Set when onCreateView failed; the later lifecycle steps then do nothing. */
    private boolean viewCreationFailed;

    /** Saves inline attachments and images; created in onActivityCreated. */
    private AttachmentSaver attachmentSaver;


    /**
     * Exists only when the host is SwipeableEmailActivity; every use checks it for null.
     */
    private ConversationShortcutController shortcutController;

    /**
     * Height in pixels of the header at the top of the conversation.
     */
    private float headerHeight = 0.f;
    /**
     * Height in pixels of the footer at the bottom of a conversation message.
     */
    private float footerHeight = 0.f;

    /**
     * When laying out spacers in the HTML, discrepancies are introduced when the actual display
     * density (in DIPs) doesn't evenly divide the CSS pixel size. This error compounds for every
     * spacer we set, so account for it here.
     */
    private float overlayErrorHeight = 0.f;

    /**
     * Fractional pixel error carried over between spacers.
     */
    private float pendingSpacerOffset;

    /**
     * Superblocks of the current page keyed by id; emptied on every full build and refilled from
     * the list layoutMessages produces.
     */
    private HashMap<Long, SuperBlock> superBlocks;
    /**
     * Messages rendered outside of superblocks.
     */
    private List<MessageEntry> expandedEntries;

    /**
     * Keep a reference to the currently running Linkify task, so that we can stop it in onDestroy.
     */
    private LinkifyThread linkifyThread;

    /**
     * Created on demand for single-message conversations once the page is ready; see
     * onWebContentGeometryChange.
     */
    FooterSpacerListener footerSpacerListener;

    /**
     * Ids the last full build left collapsed and unread, stored as that build produced them.
     */
    private List<Long> unreadMsgIds;
    /**
     * Ids the last full build prefetched because they were expanded or dirty.
     */
    private List<Long> expandedIdList;

    /**
     * True from onCreateView until onDestroyView; geometry updates and link handling are skipped
     * while it is false.
     */
    private boolean viewsAttached;
    private View snackBarView;
    /**
     * Label of the sort-order menu item, read from resources in onCreateView.
     */
    private String noneLabel = "";

    /**
     * Read from the text-scale preference with default true and passed to the renderer at the
     * start and end of each build.
     */
    private boolean useTextScale = false;

    public ConversationViewFragment() {
    }

    /**
     * Hide our progress bar.
     */
    private final Runnable hideProgressRunnable = new Runnable() {
        @Override
        public void run() {
            setLoadProgressVisibility(View.INVISIBLE);
            // Turns the stored start time into elapsed milliseconds; restartLoaders compares this
            // value with 1000.
            loadStartTime = System.currentTimeMillis() - loadStartTime;
        }
    };

    /**
     * Show the conversation container.
     */
    private final Runnable showContainerRunnable = new Runnable() {
        @Override
        public void run() {
            // The container is made invisible in onCreateView; this runs once the page calls
            // showConversationContainer.
            conversationContainer.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Handles the sort-order item added by createMenuItemDetails: flips the order, empties the
     * cache so bodies are fetched again, and reloads so restartLoaders passes the new desc_order
     * to the loader. Returning true reports the selection as handled.
     */
    private final MenuItemDetails.MenuItemFilter menuItemListener =
            new MenuItemDetails.MenuItemFilter() {

                @Override
                public boolean matches(MenuItemDetails mid) {
                    descendingOrder = !descendingOrder;
                    cacheManager.clearCache();
                    reloadConversation();
                    return true;
                }
            };

    /**
     * Empty intent carried by the sort-order menu item; the replaced listener, not the intent,
     * acts on selection.
     */
    private final Intent menuIntent = new Intent();

    /**
     * Creates a fragment for the given conversation.
     */
    public static ConversationViewFragment newInstance(Bundle initArguments,
                                                       ConversationValue conversation, long opts, Uri msgUri) {
        ConversationViewFragment fragment = new ConversationViewFragment();
        // The Bundle copy constructor takes the caller's mappings, so the keys added below never
        // appear in initArguments.
        Bundle bundle = new Bundle(initArguments);
        bundle.putParcelable("conversation", conversation);
        bundle.putLong("system_state", opts);
        // The message URI is optional; orig_msg_uri is simply absent when none is given.
        if (msgUri != null) {
            bundle.putString("orig_msg_uri", msgUri.toString());
        }
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Sixteen random bytes become a 24-character Base64 string: 16 bytes make 6 groups of 4
     * characters, the last one padded, and NO_WRAP keeps the result on one line.
     */
    private String createRandomToken() {
        byte[] b = new byte[16];
        sRandom.nextBytes(b);
        return Base64.encodeToString(b, Base64.NO_WRAP);
    }

    /**
     * The cache fragment doubles as the external image cache.
     */
    @Override
    public ExternalImageCache getCache() {
        return cacheManager;
    }

    /**
     * Requests a body download unless one is already recorded for msgId, then marks the message's
     * adapter items and redraws only the overlay positions the adapter reports.
     */
    private void loadMessageBody(long msgId, long accountId) {
        // if we're already fetching it, don't request it again
        if (!pendingDownloadIds.contains(msgId)) {
            // The id joins pendingDownloadIds only after the background thread has issued the
            // request, so this check sees issued downloads only.
            downloadMessage(msgId, accountId, ContentUris.withAppendedId(MessageContract.Message.CONTENT_URI, msgId).toString());
        }
        Set<Integer> messageDomIds =  Sets.newHashSet();

        // updateMessageState fills messageDomIds with overlay positions to redraw; an empty set
        // skips updateOverlays entirely.
        itemAdapter.updateMessageState(msgId, messageDomIds, true);
        if (!messageDomIds.isEmpty()) {
            conversationContainer.updateOverlays(messageDomIds);
        }
    }



    /**
     * Overlay index of the msgIndex-th message: two items per message plus one per superblock
     * placed before it. For msgIndex 3 with one superblock at position 1, the index is 3 * 2 + 1 =
     * 7.
     */
    private int getOverlayIndex(int msgIndex) {
        return msgIndex * 2 + countSuperBlocksBefore(msgIndex);
    }

    /**
     * Called after superblock superBlockId has been opened into its messages, so every block after
     * it moves down by the messages it revealed. For a block of 3 entries, later blocks gain 2 in
     * position and 5 in overlay position, because 3 messages of two overlay items each replace a
     * single superblock item.
     */
    private void shiftSuperBlockOverlays(long superBlockId) {
        final SuperBlock sb = superBlocks.get(superBlockId);
        final int blockSize = sb.entries.size();
        final int anchor = sb.position;
        Iterator<Map.Entry<Long, SuperBlock>> iter = superBlocks.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<Long, SuperBlock> entry = iter.next();
            SuperBlock superblock = entry.getValue();
            // Only blocks placed after the opened one move; the opened block and the ones before
            // it keep their numbers.
            if (superblock.position > anchor) {
                // 1. blocksize expands position by blockSize - 1;
                // 2. expand superblock itself is +1
                superblock.position += blockSize - 1;
                // subtract 1 for the superblock:
                superblock.overlayPosition += 2 * blockSize - 1;
                Logger.info(TAG, "superblock:%d overlay pos updated to %d, a superblock:%d expanded",
                        superblock.id, superblock.overlayPosition, superBlockId);
            } else {
                continue;
            }
        }
    }

    /**
     * Message index at which the next superblock is inserted, derived from the overlay count
     * and the superblocks created so far.
     */
    private int computeSuperBlockPosition(List<SuperBlock> superBlocks) {
        int size = superBlocks.size();
        // Item count minus the header item and the superblock items already added, halved, gives
        // the messages rendered so far; adding 1 and the superblock count gives the next slot.
        // With a header, two rendered messages and one superblock (6 items), (6 - 1 - 1) / 2 + 1 +
        // 1 = 4.
        return (itemAdapter.getCount() - 1 - size) / 2 + 1 + size;
    }

    /**
     * Reads only the first row: its state, subject and sender become the conversation's, then
     * onConversationUpdated refreshes the header and reloads the menu. A null or empty cursor
     * changes nothing.
     */
    private void updateConversationState(ConversationMessageCursor messageCursor) {
        if (messageCursor != null && messageCursor.moveToFirst()) {
            final MessageValue msg = messageCursor.createMessage();
            if (msg != null) {
                conversation.state = msg.getState();
                conversation.subject = msg.subject;
                conversation.participants = msg.sender;
                onConversationUpdated(conversation);
            }
        }
    }

    /**
     * Drops the first 22 characters of uri and parses the rest as a number; null or empty input,
     * or a remainder with a non-digit, yields -1, which getTitle treats as having no id.
     */
    public static long parseConversationIdFromUri(String uri) {

        final String idString;
        long conversationId = -1;

        if (uri != null && (!uri.isEmpty())) {
            idString = uri.substring(22);

            if (TextUtils.isDigitsOnly(idString)) {
                conversationId = Long.valueOf(idString);
            }
        }
        return conversationId;

    }

    private void loadMenuForConversation(ConversationValue conversationValue) {
        // Nothing to load once view creation failed or while the fragment has no context.
        if (viewCreationFailed || getContext() == null) {
            return;
        }

        if (conversationValue == null || conversationValue.entityUri == null) {
            return;
        }
        // Bundles the conversation's uri, mime type, state, account and the current profile for
        // the menu query.
        final RequestedItem item = new RequestedItem(conversationValue.entityUri,
                conversationValue.mimeType, conversationValue.state,
                conversationValue.accountId, ProfileManager.getCurrentProfile(getContext()));

        // Extras travel with the item into the menu query; the fullscreen flag is copied from the
        // launching intent and the priority state from the conversation.
        Bundle sharedPreferenceData = new Bundle();
        sharedPreferenceData.putLong("system_state", systemState);
        sharedPreferenceData.putString("component_to_handle", SwipeableEmailActivity.class.getName());
        Activity activity = getActivity();
        boolean finishActivity = activity.getIntent().getBooleanExtra("fullscreen_opened_msg", false);
        sharedPreferenceData.putBoolean("fullscreen_opened_msg", finishActivity);
        sharedPreferenceData.putLong("com.garrobex.intent.extra.PRIORITY_STATE", conversationValue.priorityState);
        item.setExtras(sharedPreferenceData);
        // Hands the item to the inherited executeTask; this class's createTask override returns a
        // MenuLoadTask.
        executeTask(item);
    }

    /**
     * A non-null bundle wins over the activity intent, and initValue is the fallback when the
     * chosen source lacks showPicturesBannerClicked; renderMessageHtml passes the multi-message
     * flag as that fallback.
     */
    private boolean getPicturesBannerClicked(boolean initValue, final Bundle argumentBundle) {
        if (argumentBundle != null) {
            initValue = argumentBundle.getBoolean("showPicturesBannerClicked", initValue);
        } else {
            final Intent intent = getActivity().getIntent();
            if (intent != null) {
                initValue = intent.getBooleanExtra("showPicturesBannerClicked", initValue);
            }
        }
        return initValue;
    }

    /**
     * Applies a cursor diff in a fixed order: closing the view when every message went away,
     * refreshing changed headers, replacing changed bodies, then, for multi-message views,
     * removing and inserting messages. A single-message view only copies the first row into the
     * conversation.
     */
    private void applyMessageChanges(ConversationMessageCursor newMessages, MessageCollections newMessagesCollections) {
        // every message was removed: close the conversation
        final boolean deleteExited = newMessages != null && newMessages.getCount() == 0 &&
                newMessagesCollections.uniqueIds.size() > 0;

        // Inside SwipeableEmailActivity only the primary fragment exits the activity; any other
        // host is finished and its task removed from recents.
        if (deleteExited) {
            activityFinishing = true;
            Activity current = this.activity;
            if (current instanceof SwipeableEmailActivity) {
                if (((SwipeableEmailActivity) current).isPrimaryFragment(this)) {
                    ((SwipeableEmailActivity) current).exitActivity();
                }
            } else {
                current.finishAndRemoveTask();
            }
            return;
        }

        // Changed headers are merged into the cache and their overlays redrawn, using the new
        // cursor's rows.
        if (!newMessagesCollections.messageIds.isEmpty()) {
            applyChangedMessages(newMessagesCollections.messageIds,
                    newMessagesCollections.selectedIds, newMessages);
        }

        if (!newMessagesCollections.selectedIds.isEmpty()) {
            // Each changed body is announced to the page through removeMessageProcessed with its
            // DOM id, then fetched again with force set and the same 50000 limit used elsewhere.
            for (long messageId : newMessagesCollections.selectedIds) {
                webView.evaluateJavascript(String.format("removeMessageProcessed('%s');", htmlRenderer.idToDomId(messageId)), null);
            }
            // flush the cache of the updated messages
            cacheManager.fetchMessagesForced(newMessagesCollections.selectedIds, null, 50000, true);
        }

        // Removals run before insertions, so the positions used for insertion are those of the new
        // cursor.
        if (isMultiMessageConversation()) {
            for (long uniqueId : newMessagesCollections.uniqueIds) {
                activityFinishing = true;
                removeMessageFromView(uniqueId);
            }

            // Keys are 1-based positions in the new cursor from computeCursorDiff. Dropping the
            // stored view state and the cached copy makes addMessageToView treat the message as
            // new and fetch it again.
            for (Map.Entry<Integer, ConversationMessage> entry : newMessagesCollections.messagesByPosition.entrySet()) {
                final ConversationMessage msg = entry.getValue();
                if (!viewState.isEmpty() && viewState.hasState(msg)) {
                    viewState.removeState(msg);
                }

                // The cache may still be absent here, so removal is skipped rather than failing.
                if (cacheManager != null) {
                    cacheManager.removeMessage(msg.getId());
                }

                addMessageToView(msg, entry.getKey(), false);
            }
        } else {
            updateConversationState(newMessages);
        }
        // After a diff the saved bundle no longer applies, so later renders read the banner flag
        // from the intent instead.
        savedState = null;
    }

    /**
     * Adapter item index for a message position, used where new header and footer items are
     * inserted.
     */
    private int getOverlayMetric(int messagePosition) {
        return itemAdapter.toItemIndex(messagePosition);
    }

    /**
     * Registers msg in the cache and creates its presenter the first time, then copies receipt
     * counts, contacts and attachments the cache already holds. Null or empty cache lists leave
     * the message's own values untouched.
     */
    private void populateMessageExtras(final ConversationMessage msg) {
        if (!cacheManager.isMessageCached(msg.getId())) {
            cacheManager.addMessage(msg);
            ensureMessageState(msg);
        }

        if (cacheManager.getReceiptCounts(msg.getId()) != null) {
            msg.receiptCounts = cacheManager.getReceiptCounts(msg.getId());
        }

        final List<MessageContactValue> contacts = cacheManager.getContacts(msg.getId());
        if (contacts != null && contacts.size() != 0) {
            msg.replaceContacts(cacheManager.getContacts(msg.getId()));
        }

        final List<MessageAttachmentValue> attachments = cacheManager.getAttachments(msg.getId());
        if (attachments != null && attachments.size() != 0) {
            msg.replaceAttachments(cacheManager.getAttachments(msg.getId()));
        }
    }

    /**
     * Posts to the main looper so the banner changes on the UI thread; the checks repeat inside
     * because destruction or hideBannerView can happen before the post runs.
     */
    @Override
    public void showBannerView() {
        if (!destroyed && picturesBanner != null) {
            new Handler(getContext().getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (!destroyed && picturesBanner != null && picturesBannerEnabled) {
                        picturesBanner.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * Removes duplicates from the cursor while keeping cursor order; the surviving message of a
     * duplicate group keeps the slot of the first one seen, because LinkedHashMap.put on an
     * existing key keeps its place. A null or empty cursor gives an empty set.
     */
    private Collection<ConversationMessage> collectUniqueMessages(ConversationMessageCursor messageCursor,
                                                                  Long preferredMessage) {
        if (messageCursor == null || !messageCursor.moveToFirst()) {
            return Collections.emptySet();
        }
        // Return messages in the order they were put in so that the nth view is
        // non-conflicting.
        final LinkedHashMap<String, ConversationMessage> messagesById = new LinkedHashMap<>();

        do {
            final ConversationMessage message = messageCursor.createMessage();
            String messageId = null;

            // Use the server id when available, otherwise the primary key.
            if (isValid()) {
                messageId = message.remoteId;
            }
            if (messageId == null) {
                messageId = String.valueOf(message.getId());
            }

            // The key is the id plus a direction suffix taken from state bit 4, so a sent and a
            // received copy with the same id both survive: id A1 with bit 4 set becomes A1SENT,
            // with it clear A1RECEIVED.
            boolean shouldOverwrite;
            if (isValid()) {
                final Long conversationId = message.getId();
                final boolean preferred =
                        preferredMessage != null && preferredMessage.equals(conversationId);

                // make sure >1 msg per send/received type can have same msg
                // id; legacy reuse of msg id indicates reply/fw
                messageId += message.isStateBit4() ? "SENT" : "RECEIVED";
                // if it's in the preferred conversation, or it's not an inbound message, put it "over
                // top"
                shouldOverwrite = preferred || !!message.isStateBit4();
            } else {
                // make sure >1 msg per send/received type can have same msg
                // id; inbound indicates reply/fw
                messageId += !message.isStateBit4() ? "INBOUND" : "OUTBOUND";
                // Without isValid() the suffix is INBOUND or OUTBOUND and the last duplicate wins.
                shouldOverwrite = true;
            }
            if (!messagesById.containsKey(messageId) || shouldOverwrite) {
                // unique ids for each message
                messagesById.put(messageId, message);
            }
        } while (messageCursor.moveToNext());
        return messagesById.values();
    }

    public ConversationIterator getConversationIterator() {
        return conversationIterator;
    }

    /**
     * Any other child type is rejected with an exception; the accepted child becomes the cache.
     */
    @Override
    public void onChildFragmentAttached(Fragment childFragment) {
        if (!(childFragment instanceof ConversationCacheManager)) {
            throw new IllegalArgumentException(
                    "Sibling fragment expected to be of type ConversationCacheManager");
        }

        setCacheFragment((ConversationCacheManager) childFragment);
    }

    /**
     * setListener is overloaded for the two listener types, so the casts pick which overload
     * registers this fragment; onDestroyView clears both again with null.
     */
    public void setCacheFragment(ConversationCacheManager cacheManager) {
        this.cacheManager = cacheManager;

        if (cacheManager != null) {
            // register for message and attachment updates
            cacheManager.setListener((ConversationCacheManager.ConversationListener) this);
            this.cacheManager.setListener((ExternalImageCache.CacheListener) this);
        }
    }

    /**
     * Stores the linkified body as the cache override, queues its DOM id for replaceMessageBodies
     * and marks the message linkified. A null message or empty body is ignored, and if the page is
     * not ready the queued id is sent by the content-ready script that onContentReady runs.
     */
    private void onLinkifyComplete(long messageId, String optimizedBody) {
        final ConversationMessage msg = cacheManager.getMessage(messageId);
        if (msg == null || TextUtils.isEmpty(optimizedBody)) {
            return;
        }

        cacheManager.overrideText(messageId, optimizedBody);
        String domId = htmlRenderer.idToDomId(messageId);
        pendingBodyHtml.add("\"" + domId + "\"");
        msg.linkifyPending = false;
        msg.linkified = true;

        Logger.log(TAG, "Requesting - Linkify COMPLETE, marking msg post processed " + messageId);

        cacheManager.markFlagged(messageId);

        // Passing false keeps restoreScrollPosition from running again for a single body;
        // single-message views also remeasure the header overlay of this message.
        if (isWebViewReady()) {
            runContentReadyScript(false);

            if (!isMultiMessageConversation()) {
                remeasureHeaderOverlay(messageId);
            }
        }

    }


    /**
     * Shifts every superblock at or after msgIndex by one message and two overlay items. Inserting
     * at 2 with a block at position 3 and overlay 7 moves it to 4 and 9, and a removal at 2 moves
     * it back to 3 and 7.
     */
    private void adjustSuperBlockOverlays(int msgIndex, int action) {
        Iterator<Map.Entry<Long, SuperBlock>> iter = superBlocks.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<Long, SuperBlock> entry = iter.next();
            SuperBlock superblock = entry.getValue();
            if (superblock.position >= msgIndex) {
                // action 1 inserts a message, any other value removes one
                superblock.position += action == 1 ? 1 : -1;
                superblock.overlayPosition += action == 1 ? 2 : -2;
                Logger.info(TAG, "superblock:%d overlay pos updated to %d, action type:%d",
                        superblock.id, superblock.overlayPosition, action);

            }
        }
    }

    /**
     * Find the number of super blocks before the msgIndex'th message.
     * In an alternating pattern, every msgIndex adds 2 overlay spacers for msg & footer.
     * To map msgIndex to pos:
     * index * 2 + |SuperBlock|(i < index)
     */

    private int countSuperBlocksBefore(int msgIndex) {
        // Counts blocks with position strictly below msgIndex; a block sitting at msgIndex itself
        // is not counted.
        int count = 0;
        for (Map.Entry<Long, SuperBlock> entry : superBlocks.entrySet()) {
            SuperBlock superBlock = entry.getValue();
            if (superBlock.position < msgIndex) {
                ++count;
            }
        }
        return count;
    }

    /**
     * Builds the sort-order item MenuLoadTask appends for multi-message views: empty intent, -1,
     * the noneLabel text and 0, with menuItemListener replacing its listener so selection toggles
     * the order.
     */
    private MenuItemDetails createMenuItemDetails() {
        MenuItemDetails descOrderMenu = new MenuItemDetails(menuIntent, -1,
                null, noneLabel, 0);
        descOrderMenu.replaceListener(menuItemListener);
        return descOrderMenu;
    }

    /**
     * Result of request 1002: a null intent just forgets the pending message; otherwise a
     * MenuItemDetails found in the extras hides that message through the hide controller.
     */
    private void handleMenuItemResult(Intent data) {
        if (data == null) {
            pendingMenuMessage = null;
            return;
        }

        final Bundle extras = data.getBundleExtra("menu_item_details");
        if (extras != null) {

            // The class loader must be set before reading a custom Parcelable out of the bundle,
            // or unmarshalling cannot find the MenuItemDetails class.
            extras.setClassLoader(MenuItemDetails.class.getClassLoader());
            final Parcelable resultDetails = extras.getParcelable("menu_item_details");
            if (resultDetails instanceof MenuItemDetails) {
                getHideController().hideItemWithPreview(pendingMenuMessage, (MenuItemDetails) resultDetails);
            }
        }

        pendingMenuMessage = null;
    }

    /**
     * Null means nothing was restored, so no message counts as expanded.
     */
    private boolean isMessageExpanded(long messageId) {
        if (expandedMsgIds == null) {
            return false;
        }
        return expandedMsgIds.containsKey(messageId);
    }

    /**
     * Check if the WebView content is loaded.
     * Note: there is not programmatic way to get this from the WebView.
     */
    private boolean isWebViewReady() {
        if (webView == null) {
            return false;
        }
        // Tag key -1 is set to false just before each page load in renderFullConversation and to
        // true in onContentReady; an unset tag reads as not ready.
        Boolean isLoaded = (Boolean) webView.getTag(-1);
        return isLoaded != null && isLoaded;
    }

    /**
     * Marks the message read through the messaging service from a new thread, skipping invitation
     * messages; the value 128 is passed unchanged to markMessageRead.
     */
    private void requestReadReceipt(final MessageValue msg) {
        if (MessageCryptoHelper.isInviteMessage(msg)) {
            return;
        }
        final long accountId = msg.accountId;
        final String fromUri = msg.entityUri.toString();

        new Thread(new Runnable() {

            @Override
            public void run() {
                AttachmentService service = messagingService;
                if (service == null) {
                    return;
                }

                // Waits up to 5000 ms for the service and returns quietly if it is still not
                // connected.
                service.waitForConnection(5000L);

                if (!messagingService.isConnected()) {
                    Logger.log(TAG, "Could not establish MessagingService connection");
                    return;
                }

                // Request a read receipt
                Set<Uri> uris = relatedUris.get(msg.entityUri);
                // With no related uris only the message's own uri is marked; otherwise each
                // related uri is marked instead of it.
                if (uris == null) {
                    messagingService.markMessageRead(accountId, fromUri, 128L);

                } else {

                    Iterator<Uri> iter = uris.iterator();

                    while (iter.hasNext()) {
                        String uri = iter.next().toString();
                        messagingService.markMessageRead(accountId, uri, 128L);
                    }

                }
            }
        }).start();
    }

    /**
     * When ReadReceiptHelper says a receipt is due, the user is asked first through a confirmation
     * dialog; otherwise the message is marked read at once. The host must be an AppCompatActivity
     * for the cast to succeed.
     */
    private void requestReadReceiptsIfNeeded(final ConversationMessage message) {
        // Generate read receipts if they are needed.
        if (ReadReceiptHelper.shouldSendReadReceipt(this.context, this.account, message)) {
            ReadReceiptsConfirmationDialog.fromMessage(message).show(
                    ((androidx.appcompat.app.AppCompatActivity) this.activity).getSupportFragmentManager(), "ReadReceiptsConfirmation");
        } else {
            requestReadReceipt(message);
        }
    }

    /**
     * Inlined content for each message is measured in this View and then again in content
     * measurement mode within the ConversationWebView. The heights of these spacers in both places
     * must be kept in sync.
     */
    private int measureItemHeight(MessageListItem runner) {
        // getItemView binds or creates the overlay view; the measured height is stored on the item
        // and the item marked clean, so the height comparisons in remeasureHeaderOverlay see this
        // value.
        View srcChild = getItemView(runner);
        int h = conversationContainer.measureOverlay(srcChild);
        runner.setHeight(h);
        runner.markClean();
        return h;
    }

    /**
     * Pairs the i-th id with the i-th height, both parsed as int: ids 3 and 5 with heights 120 and
     * 40 give (3, 120) and (5, 40). A non-number throws NumberFormatException, which the caller's
     * catch logs.
     */
    private static ConversationContainer.OverlayPosition[] parseSpacerPairs(String[] keys, String[] vals) {
        final int count = keys.length;
        final ConversationContainer.OverlayPosition[] spacers = new ConversationContainer.OverlayPosition[count];

        for (int i = 0; i < count; i++) {
            spacers[i] = new ConversationContainer.OverlayPosition(Integer.parseInt(keys[i]), Integer.parseInt(vals[i]));
        }
        return spacers;
    }

    /**
     * Walks the new cursor from row 0 until moveToPosition fails. Changed messages get contacts
     * and attachments requeued when dirty or not yet loaded and are merged into the cache;
     * messages in notifyIds only have their adapter state updated.
     */
    private void applyChangedMessages(List<Long> changedMessageIds, List<Long> notifyIds,
                                      ConversationMessageCursor newMessages) {
        Set<Integer> messageDomIds = Sets.newHashSet();
        for (int pos = 0; newMessages.moveToPosition(pos); pos++) {
            final ConversationMessage msg = newMessages.createMessage();

            if (changedMessageIds.contains(msg.id)) {
                if (msg.dirty || !cacheManager.isContactsLoaded(msg.getId())) {
                    cacheManager.queueContactsFetch(msg.getId());
                }
                if (msg.dirty || !cacheManager.isAttachmentsLoaded(msg.getId())) {
                    cacheManager.queueAttachmentsFetch(msg.getId());
                }
                cacheManager.mergeMessage(msg.getId(), msg);
                ConversationMessage oldMessage = cacheManager.getMessage(msg.getId());
                itemAdapter.updateMatchingItems(oldMessage, messageDomIds);
            }

            if (notifyIds.contains(msg.id)) {
                itemAdapter.updateMessageState(msg.id, messageDomIds, false);
            }
        }
        // Issued once after the loop rather than per message, with no explicit ids and the 50000
        // limit.
        cacheManager.fetchMessages(null, null, 50000);

        // Every collected position is redrawn in one updateOverlays call.
        if (!messageDomIds.isEmpty()) {
            conversationContainer.updateOverlays(messageDomIds);
        }
    }

    /**
     * Adds msg at message index position. A message without view state is fetched, allowed to load
     * images and starts collapsed with flags 0 stored through setPosition; a known one keeps the
     * flags it already has.
     */
    private void addMessageToView(final ConversationMessage msg, int position, boolean forceShow) {
        int viewStateCode = 0;
        if (!viewState.hasState(msg)) {
            List<Long> idsToLoad = new ArrayList<>();
            idsToLoad.add(msg.getId());

            cacheManager.queueContactsFetch(msg.getId());
            cacheManager.fetchMessages(null, idsToLoad, 50000);
            msg.downloadImages = true;

            viewState.setDeliveryRequested(msg, false);
            viewState.setPosition(msg, 0);
            // Bit 7 set marks the message unread in the view state.
            viewState.setUnread(msg, !msg.isStateBit7Clear());

            populateMessageExtras(msg);
        } else {
            viewStateCode = viewState.getPosition(msg);
        }
        renderMessage(msg, viewStateCode, true, position);

        // Redraws the overlay positions collectPositions reports for the message's overlay index.
        Set<Integer> messageDomIds =  Sets.newHashSet();
        itemAdapter.collectPositions(getOverlayIndex(position), messageDomIds);
        if (!messageDomIds.isEmpty()) {
            conversationContainer.updateOverlays(messageDomIds);
        }

        // forceShow is true only from onBlockSelected, which shifts the later superblocks once
        // through shiftSuperBlockOverlays instead of once per message.
        if (!forceShow) {
            adjustSuperBlockOverlays(position, 1);
        }
    }

    /**
     * A position of -1 means no overlay exists; the overlay and DOM removal is then skipped, but
     * superblock entries and the presenter are still dropped.
     */
    private void removeMessageFromView(long messageId) {
        int position = getPositionForMessage(messageId);
        if (position != -1) {
            String domId = htmlRenderer.idToDomId(messageId);

            itemAdapter.removeById(domId);

            Set<Integer> messageDomIds =  Sets.newHashSet();
            itemAdapter.collectPositions(getOverlayIndex(position), messageDomIds);
            if (!messageDomIds.isEmpty()) {
                conversationContainer.updateOverlays(messageDomIds);
            }
            webView.evaluateJavascript(String.format("removeMessageHtml('%s');", htmlRenderer.idToDomId(messageId)), null);

            // Action 2 is the removal case of adjustSuperBlockOverlays.
            adjustSuperBlockOverlays(position, 2);
        }
        removeMessageFromSuperBlock(messageId);
        messageViews.delete(messageId);
    }

    /**
     * Refreshes the adapter items for the message, redraws their overlays once the page is ready,
     * then measures each item again. A header gets its view refreshed and, like a footer, a new
     * spacer height only when its height changed.
     */
    private void remeasureHeaderOverlay(long messageId) {
        if (itemAdapter == null) {
            Logger.log(TAG, "ConversationViewAdapter is null when calling remeasureHeaderOverlayForMsg!!!");
            return;
        }
        Set<Integer> messageDomIds =  Sets.newHashSet();
        itemAdapter.updateMatchingItems(cacheManager.getMessage(messageId), messageDomIds);

        if (!messageDomIds.isEmpty() && isWebViewReady()) {
            conversationContainer.updateOverlays(messageDomIds);
        }

        for (int pos : messageDomIds) {
            MessageListItem item =  itemAdapter.getItem(pos);
            if (item == null) {
                continue;
            }

            final int oldHeight = item.getHeight();
            final int updatedHeight = measureItemAtPosition(pos);

            if (item instanceof ConversationViewAdapter.MessageItem) {
                View view = conversationContainer.getViewForItem(item);
                if (view != null) {
                    ((MessageHeaderView) view).refresh();
                }
                if (oldHeight != updatedHeight) {
                    setMessageHeaderSpacer((ConversationViewAdapter.MessageItem) item, updatedHeight, true);
                }
            }

            if (item instanceof ConversationViewAdapter.FooterItem && oldHeight != updatedHeight) {
                setMessageFooterSpacer((ConversationViewAdapter.FooterItem) item, updatedHeight, true);
            }
        }
    }


    /**
     * Remove the message with the given id from any superblocks present in conversation
     */

    private void removeMessageFromSuperBlock(long messageId) {
        // Stops at the first superblock holding messageId. A collapsed block left with one entry
        // is opened through onBlockSelected, as layoutMessages never shows a block of one; a
        // collapsed block with more entries only has its overlay redrawn, and opened blocks are
        // left alone.
        SuperBlock superBlock = null;
        boolean removed = false;
        for (Map.Entry<Long, SuperBlock> entry : superBlocks.entrySet()) {
            superBlock = entry.getValue();

            for (Iterator<MessageEntry> iter = superBlock.entries.iterator(); iter.hasNext(); ) {
                final MessageEntry me = iter.next();
                if (messageId == me.id) {
                    iter.remove();
                    removed = true;
                    break;
                }
            }
            if (removed) {
                break;
            }
        }

        if (removed && !superBlock.expanded && superBlock.entries.size() == 1) {
            onBlockSelected(superBlock.id);
        } else if (removed && !superBlock.expanded) {
            Set<Integer> messageDomIds = Sets.newHashSet();
            messageDomIds.add(superBlock.overlayPosition);
            conversationContainer.updateOverlays(messageDomIds);
        }

    }

    /**
     * Drops the block's overlay item at its overlay index and asks the page to remove its div by
     * block id.
     */
    private void removeSuperBlockFromWebView(SuperBlock superBlock) {
        itemAdapter.removeItem(superBlock.overlayPosition);

        webView.evaluateJavascript(String.format("removeSuperblock(%s)", Long.toString(superBlock.id)), null);
    }

    /**
     * An open previous cursor means an update, applied as a diff. Otherwise the cached messages
     * are emptied and the whole page rebuilt, after which a new iterator is made and restored from
     * the saved bundle once.
     */
    private void onCursorsLoaded(ConversationMessageCursor newMessages, ConversationMessageCursor oldMessages) {
        if (oldMessages != null && !oldMessages.isClosed()) {
            applyMessageChanges(newMessages, computeCursorDiff(oldMessages, newMessages));
        } else {
            if (cacheManager != null) {
                for (ConversationMessage message : cacheManager.getMessages()) {
                    cacheManager.removeMessage(message.getId());
                }
            }
            if (!isMultiMessageConversation()) {
                updateConversationState(newMessages);
            }
            if (cacheManager != null) {
                renderFullConversation(newMessages);
            }

            conversationIterator = new ConversationIterator(conversationContainer, this.activity);
            if (savedState != null)  {
                conversationIterator.restoreState(savedState);
                savedState = null;
            }
        }
    }



    /**
     * Builds the page, records the prefetch lists and superblocks, and loads the HTML; expanded
     * bodies are prefetched with limit 50000, or 100000 for a single-message view.
     */
    private void renderFullConversation(ConversationMessageCursor messageCursor) {

        final List<Long> expanded = new ArrayList<>();
        final List<Long> unread = new ArrayList<>();
        final List<SuperBlock> superBlocks = new ArrayList<>();
        final String convHtml = buildConversationHtml(messageCursor, true, expanded, unread, superBlocks);

        unreadMsgIds = unread;
        expandedIdList = expanded;
        // prefetch the expanded messages
        int PREFETCH_LIMIT = 50000;
        if (!isMultiMessageConversation()) {
            PREFETCH_LIMIT = 100000;
        }
        cacheManager.fetchMessages(expanded, null, PREFETCH_LIMIT);

        // The local superBlocks list shadows the field; the field is the map filled from it, keyed
        // by block id.
        if (this.superBlocks == null) {
            this.superBlocks = new HashMap<>();
        }
        this.superBlocks.clear();

        for (SuperBlock superBlock : superBlocks) {
            this.superBlocks.put(superBlock.id, superBlock);
        }

        // keep the current scroll position across a reload
        if (isWebViewReady()) {
            scrollYPercent = getScrollYPercent2();
        }
        Logger.info(TAG, "Start loading a fresh webpage for the entire conversation.");
        // Marks the page not ready until onContentReady; threadKey serves as the base URL.
        webView.setTag(-1, false);
        webView.loadDataWithBaseURL(threadKey, convHtml, "text/html", "utf-8", null);
    }

    /**
     * Passes the current multi-message mode on to renderMessageHtml.
     */
    private void renderMessage(ConversationMessage msg, int viewStateCode, boolean allowNetworkImages, int position) {

        // Append item
        renderMessageHtml(msg, viewStateCode, allowNetworkImages, position, isMultiMessageConversation());
    }

    private void renderMessageHtml(ConversationMessage msg, int viewStateCode, boolean allowNetworkImages,
                                   int position, final boolean isMultiMessage) {
        // position -1 appends the message, any other value inserts it at that message index
        boolean isNew = (position == -1);
        if (isNew) {
            // New items read the banner flag from the saved bundle or intent, defaulting to the
            // multi-message flag. Multi-message items get their presenter attached as a message
            // view, while a single message is attached to a drawer.
            boolean picturesBannerVisible = getPicturesBannerClicked(isMultiMessage, savedState);
            int index = itemAdapter.addMessageItem(msg, viewStateCode, picturesBannerVisible, isMultiMessage);
            final ConversationViewAdapter.MessageItem item = (ConversationViewAdapter.MessageItem) itemAdapter.getItem(index);
            if (isMultiMessage) {
                itemAdapter.addMessage(item, messageViews.get(msg.getId()));
            } else {
                itemAdapter.attachDrawer(this, item, conversationContainer, messageViews.get(msg.getId()));
            }
        } else {
            // Insertion converts the message index to an adapter index and places the footer item
            // right after the header item.
            int adjustedIndex = getOverlayMetric(position);
            int index = itemAdapter.insertMessageItem(msg, viewStateCode, true, true, adjustedIndex);
            final ConversationViewAdapter.MessageItem item = (ConversationViewAdapter.MessageItem)itemAdapter.getItem(index);
            itemAdapter.insertMessage(item, adjustedIndex + 1, messageViews.get(msg.getId()));
        }

        // Test for previous measurements
        boolean headerInit = true;
        // A zero sum means nothing was measured since buildConversationHtml reset the heights, so
        // the first message's items at positions 1 and 2 are measured now and headerInit goes to
        // the renderer as false for this message.
        if ((headerHeight + footerHeight) == 0.f) {
            addMessageOverlayMeasurements(null);
            headerInit = false;
        }

        Logger.debug(TAG, "renderMessage H.Height: %f F.Height: %f", headerHeight, footerHeight);

        // Bit 1 of the view-state flags is the expanded bit.
        final boolean isExpanded = (viewStateCode & 1) > 0;
        if (isNew) {
            // append to the document
            htmlRenderer.appendMessage(msg, isExpanded, allowNetworkImages,
                    (int) headerHeight + (int) pendingSpacerOffset,
                    (int) footerHeight, headerInit);

        } else {
            // insert the html in the correct place in the document

            String bodyHtml = cacheManager.getOverrideOrText(msg.getId());
            // Renders from getOverrideOrText, which onLinkifyComplete feeds through overrideText;
            // the HTML is linkified here on the calling thread and then placed by
            // insertMessageHtml at the message index.
            String msgHtml = htmlRenderer.renderMessage(msg, bodyHtml, isExpanded, allowNetworkImages,
                    (int) headerHeight + (int) pendingSpacerOffset,
                    (int) footerHeight,
                    true);

            msgHtml = linkifyThread.linkify(msgHtml);
            String updateIndex = Integer.valueOf(position).toString();
            String script = String.format("insertMessageHtml(\"%s\",%s);", msgHtml, updateIndex);
            webView.evaluateJavascript(script, null);
        }

        // Whole pixels of the carried error went into the header spacer above, so only the
        // fraction stays: 2.7 becomes 0.7, and -1.3 becomes -0.3.
        pendingSpacerOffset -= (int) pendingSpacerOffset;
        reportStatus("rendered message");
    }

    /**
     * Walks the de-duplicated messages once, setting each one's view state, sorting it into the
     * prefetch lists and rendering it either alone or inside a superblock; hidden messages are not
     * rendered but are still recorded.
     */
    private void layoutMessages(ConversationMessageCursor messageCursor, Long preferredMessage,
                                ConversationViewState oldState,
                                List<Long> expanded,
                                List<Long> unread,
                                HideController hideController,
                                List<SuperBlock> superBlocks,
                                Set<Long> processedHideIds) {
        int superBlockIndex = 0;
        int i = 0;
        final Collection<ConversationMessage> latestMessages =
                collectUniqueMessages(messageCursor, preferredMessage);

        ArrayList<MessageEntry> superBlock = new ArrayList<>();

        // lastIndex marks the final message, which always renders on its own when not hidden.
        int lastIndex = latestMessages.size() - 1;
        for (final ConversationMessage msg : latestMessages) {
            // Every message of a multi-message view may load images; a single-message view allows
            // external images as soon as any message does.
            if (isMultiMessageConversation()) {
                msg.downloadImages = true;
            } else if (!showExternalImages) {
                showExternalImages = msg.downloadImages;
            }

            // The message named by set1stMsgId is the last iterated one in descending order and
            // the first one otherwise.
            if ((descendingOrder && i == lastIndex) || (!descendingOrder && i == 0)) {
                String messageId = "m" + msg.getId();
                firstMsgDomId = messageId;
            }

            // the first message is expanded when it has no saved state
            Integer flags = oldState.getPosition(msg);
            // -1 means no earlier state. The first message then opens with flags 1 and asks for a
            // read receipt when it is unread, marking is not suppressed and the fragment is
            // visible; any other new message starts at 0.
            if (flags == -1 && i == 0) {
                Logger.info(TAG, "expanding top message %d, %s first, state=%d for conversation %s, state=%s",
                        msg.id, descendingOrder ? "newest" : "oldest",
                        msg.getState(),
                        conversation != null ? conversation.entityUri : "none",
                        conversation != null ? String.valueOf(conversation.state) : "none");
                if (!msg.isStateBit7Clear() && !suppressMarkRead && getUserVisibleHint()) {
                    requestReadReceiptsIfNeeded(msg);
                }
                flags = 1;
            } else if (flags == -1) {
                flags = 0;
            }

            viewState.setDeliveryRequested(msg, oldState.isDeliveryRequested(msg));
            viewState.setPosition(msg, flags);
            // Unread when bit 7 is set, or when an old state existed and recorded the message as
            // not read.
            viewState.setUnread(msg, !(msg.isStateBit7Clear() && !(oldState.hasState(msg) && !oldState.isRead(msg))));

            boolean messageExpanded = (flags & 1) > 0;

            // A cached body is queued for replacement once the page loads; otherwise expanded or
            // dirty messages go to the prefetch list and collapsed unread ones to the unread list.
            if (cacheManager.isBodyLoaded(msg.getId())) {
                pendingBodyHtml.add("\"" + htmlRenderer.idToDomId(msg.getId()) + "\"");
            } else if ((messageExpanded) || msg.dirty) {
                Logger.debug(TAG, "add %d to EXPANDED list", msg.getId());
                expanded.add(msg.getId());
            } else {
                if (!msg.isStateBit7Clear()) {
                    Logger.debug(TAG, "add %d to UNREAD list", msg.getId());
                    unread.add(msg.getId());
                }
            }

            populateMessageExtras(msg);

            // Messages restored as expanded stay out of superblocks.
            boolean expandedBySystem = isMessageExpanded(msg.getId());

            boolean hidden = false;
            if (hideController != null && hideController.isHidden(msg.getId())) {
                hidden = true;
            }
            // don't show superblocks for overridden items
            if (!hidden && i != 0) {
                // After the first message, read ones that are neither last nor restored as
                // expanded pile up in superBlock; any other message flushes the pile first. With
                // five messages where 1 and 2 are read and 3 is unread, 1 and 2 become superblock
                // 0 when 3 arrives, then 3 and 4 render normally.
                if (msg.isStateBit7Clear() && (i != lastIndex) && !expandedBySystem) {
                    MessageEntry me = new MessageEntry(msg.getId(), flags, true, msg);
                    superBlock.add(me);
                } else {

                    final int count = superBlock.size();
                    // A pile of one is rendered as a plain message and recorded in
                    // expandedEntries.
                    if (count == 1) {
                        MessageEntry me = superBlock.get(0);
                        renderMessage(me.message, me.state, me.expanded, -1);
                        superBlock.clear();

                        expandedEntries.add(me);
                    } else if (count >= 2) {
                        SuperBlock sb = new SuperBlock(superBlockIndex);
                        // clone copies the list, so clearing the pile below leaves the block's
                        // entries intact; the position is computed before addSuperBlock adds the
                        // block's own item.
                        sb.entries = (ArrayList<MessageEntry>) superBlock.clone();
                        sb.position = computeSuperBlockPosition(superBlocks);
                        superBlocks.add(sb);

                        // addSuperBlock assigns the overlay index and appends the block's div to
                        // the page being built.
                        addSuperBlock(sb);
                        superBlock.clear();
                        superBlockIndex++;
                    }

                    renderMessage(msg, flags, true, -1);
                    MessageEntry me = new MessageEntry(msg.getId(), flags, true, msg);
                    // The last message is rendered but left out of expandedEntries.
                    if (i != lastIndex) {
                        expandedEntries.add(me);
                    }
                }
            } else if (!hidden && (i == 0)) {
                // The first message always renders on its own unless hidden.
                renderMessage(msg, flags, true, -1);
            }
            // Every message, hidden or not, is recorded so retainHidden receives the whole set
            // after the loop.
            processedHideIds.add(msg.getId());
            cacheManager.queueContactsFetch(msg.getId());

            ++i;
        }
    }

    /**
     * Rebuilds the overlay items and the HTML from scratch: resets geometry, items, superblocks
     * and measured heights, adds the conversation header, lays out the messages and closes with a
     * spacer whose height ends the page.
     */
    private String buildConversationHtml(ConversationMessageCursor messageCursor, boolean allowNetworkImages,
                                         List<Long> expanded, List<Long> unread, List<SuperBlock> superBlocks) {
        final Activity a = this.activity;
        // Only SwipeableEmailActivity supplies a preferred message; collectUniqueMessages uses it
        // to pick which duplicate survives.
        final Long preferredMessage = (a instanceof SwipeableEmailActivity) ? ((SwipeableEmailActivity)a).getPreferredMessageId() : null;

        // reset these data so that each rendering is fresh
        conversationContainer.invalidateSpacerGeometry();

        itemAdapter.clearItems();

        if (expandedEntries == null) {
            expandedEntries = new ArrayList<>();
        }
        expandedEntries.clear();

        if (this.superBlocks == null) {
            this.superBlocks = new HashMap<>();
        }
        this.superBlocks.clear();


        // Zero heights make renderMessageHtml measure the first message's overlays again.
        overlayErrorHeight = 0.f;
        footerHeight = 0.f;
        headerHeight = 0.f;

        // the layout reads the previous state and writes each message's flags into the field's new one
        final ConversationViewState oldState = viewState;
        viewState = new ConversationViewState(oldState);

        // The conversation header becomes the first item, which onScaleChanged relies on when it
        // reads item 0.
        final int headerPos = itemAdapter.addConversationHeader(conversation);
        headerItem = (ConversationViewAdapter.ConversationHeaderItem) itemAdapter.getItem(headerPos);

        final int headerSpacerHeight = measureItemAtPosition(headerPos);

        // Heights reach the renderer in web pixels, and the header spacer's conversion error seeds
        // pendingSpacerOffset for the first message.
        htmlRenderer.startConversation(webView.screenPxToWebPx(headerOffset), webView.screenPxToWebPx(headerSpacerHeight), requestToken,
                ThemeManager.getInstance(context).isLightFlavourActive(context), useTextScale);
        pendingSpacerOffset = webView.screenPxToWebPxError(headerSpacerHeight);

        HideController hideController = getHideController();

        Set<Long> processedHideIds = new HashSet<>();
        Map<Integer, ConversationMessage> newMessagesByPosition = new LinkedHashMap<>();

        if (messageCursor != null) {
            layoutMessages(messageCursor, preferredMessage, oldState, expanded, unread, hideController,
                    superBlocks, processedHideIds);
        }

        // processedHideIds lists every message of this cursor, hidden ones included.
        if (hideController != null) {
            hideController.retainHidden(processedHideIds);
        }

        // end the conversation; add footers
        final int myAccountPos = measureItemAtPosition(itemAdapter.addSpacer());

        // threadKey is passed twice, and the closing spacer's measured height ends the page in web
        // pixels.
        return htmlRenderer.endConversation(threadKey, threadKey, webView.getViewportWidth(),
                webView.getWidth(), allowNetworkImages, true, true, true,
                useTextScale, requestToken, webView.screenPxToWebPx(myAccountPos));
    }

    /**
     * Adds the superblock's overlay item, records that item index as its overlayPosition, measures
     * it and appends its div. getHtml leaves a %s for the height, which is passed beside it in web
     * pixels.
     */
    private void addSuperBlock(SuperBlock superBlock) {
        int superBlockPos = itemAdapter.addSuperBlock(superBlock);
        Logger.info(TAG, "got initial superblock:%d overlay pos : %d", superBlock.id, superBlock.overlayPosition);
        superBlock.overlayPosition = superBlockPos;
        int spacerHeight = measureItemAtPosition(superBlockPos);

        final int scaledHeight = webView.screenPxToWebPx(spacerHeight);
        htmlRenderer.append(superBlock.getHtml(), Integer.toString(scaledHeight));
    }

    /**
     * Reads the saved expanded ids back; entries that fail to parse are logged and skipped, and a
     * bundle without the list leaves the map as it was.
     */
    private void restoreExpandedMessages(final Bundle savedState) {
        ArrayList<String> expandedMessageIds = null;
        expandedMessageIds = savedState.getStringArrayList("expanded_msg_ids");

        if (expandedMessageIds != null) {
            if (expandedMsgIds == null) {
                expandedMsgIds = new HashMap<>();
            }
            expandedMsgIds.clear();
            for (String messageId : expandedMessageIds) {
                try {
                    long id = Long.parseLong(messageId);
                    expandedMsgIds.put(id, id);
                } catch (Exception e) {
                    Logger.warn(TAG, "invalid msgid detected:" + messageId);
                }
            }
        }
    }

    /**
     * Saves the expanded message ids to the bundle
     */

    private void saveExpandedMessages(Bundle bundle) {
        // Every message in expandedEntries plus every entry of an opened superblock is saved; an
        // empty list is still written, so a restore always finds the key.
        ArrayList<String> expandedMessageIds = new ArrayList<>();
        if (expandedEntries != null) {
            for (MessageEntry me : expandedEntries) {
                expandedMessageIds.add(Long.toString(me.id));
            }
        }
        if (superBlocks != null) {


            for (SuperBlock block : superBlocks.values()) {
                if (block.expanded) {
                    for (MessageEntry me : block.entries) {
                        expandedMessageIds.add(Long.toString(me.id));
                    }
                }
            }
        }

        bundle.putStringArrayList("expanded_msg_ids", expandedMessageIds);
    }

    /**
     * Takes web pixels; callers convert before calling.
     */
    private void setConversationFooterSpacer(int newHeightPx) {
        webView.evaluateJavascript("setConversationFooterSpacerHeight(" + newHeightPx + ");", null);
    }

    private void setMessageFooterSpacer(ConversationViewAdapter.FooterItem item, int height, boolean force) {
        // Spacer geometry is invalidated before the page changes so the container reads positions
        // again; the height goes out in web pixels and force is written as true or false.
        conversationContainer.invalidateSpacerGeometry();
        height = webView.screenPxToWebPx(height);
        String script = String.format("setMessageFooterSpacerHeight('%s', %s, %s);",
                htmlRenderer.domId(item.getMessage()), height, force);
        webView.evaluateJavascript(script, null);
    }

    private void setMessageHeaderSpacer(ConversationViewAdapter.MessageItem item, int height, boolean force) {
        // Same steps as setMessageFooterSpacer, for the header spacer of the item's message.
        conversationContainer.invalidateSpacerGeometry();

        height = webView.screenPxToWebPx(height);

        String script = String.format("setMessageHeaderSpacerHeight('%s', %s, %s);",
                htmlRenderer.domId(item.getMessage()), height, force);
        webView.evaluateJavascript(script, null);
    }

    /** The cache's inline attachments are all downloaded: the progress view goes. */
    @Override
    public void onLoadingFinished() {
        setLoadProgressVisibility(View.INVISIBLE);
    }

    /** The cache reports whether its downloads are idle (ready): the progress view follows. */
    @Override
    public void onLoading(boolean ready) {
        setLoadProgressVisibility(ready ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Stores the value even without a view, so it can be saved and applied again later.
     */
    private void setLoadProgressVisibility(int visibility) {
        loadProgressVisibility = visibility;
        if (progressView != null) {
            progressView.setVisibility(visibility);
        }
    }


    private void setupWebView() {
        webView = (ConversationWebView) conversationContainer
                .findViewById(IdsMain.conversation_webview);
        // A restored scale goes in as a percentage, 1.5 becoming 150; without one, the WebView's
        // initial scale becomes the stored scale.
        if (scale > 0f) {
            webView.setInitialScale((int) (scale * 100.0F));
        } else {
            scale = webView.getInitialScale();
        }
        // Color 0 is fully transparent, letting the views behind the page show through.
        webView.setBackgroundColor(0);
        // Page scripts call the bridge as window.mail.
        webView.addJavascriptInterface(mailJsBridge, "mail");
        webView.setWebViewClient(webViewClient);
        webView.setOnSelectAllListener(this);
        webView.setContextMenuCallback(this);

        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return webView.handleLongClick(getFragmentManager());
            }
        });

        final WebSettings settings = webView.getSettings();
        // The page functions called through evaluateJavascript need JavaScript enabled; zoom works
        // by gesture, with the on-screen zoom buttons hidden.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
    }

    /**
     * Measures the header item at hdrPos and its footer at hdrPos + 1, keeps both in web pixels
     * for messages appended later and adds their conversion errors to pendingSpacerOffset. With a
     * null DOM id, position 1 is used, the first message after the conversation header, and
     * nothing is sent to the page.
     */
    private void addMessageOverlayMeasurements(final String messageDomId) {
        try {
            int hdrPos = 1;
            if (messageDomId != null) {
                hdrPos = itemAdapter.positionOf(messageDomId);
            }
            int headerHeightPx = measureItemAtPosition(hdrPos);
            headerHeight = webView.screenPxToWebPx(headerHeightPx);
            int footerHeightPx = measureItemAtPosition(hdrPos + 1);
            footerHeight = webView.screenPxToWebPx(footerHeightPx);

            overlayErrorHeight = webView.screenPxToWebPxError(headerHeightPx) + webView.screenPxToWebPxError(footerHeightPx);
            pendingSpacerOffset += overlayErrorHeight;
            Logger.debug(TAG, "addMessageOverlayMeasurements: msgDomId = %s, Hdr=%f Ftr=%f Err=%f", messageDomId,
                    headerHeight, footerHeight, overlayErrorHeight);
            if (messageDomId == null) {
                return;
            }

            // apply the global y offset to the spacer
            int globalYOffset = (int) pendingSpacerOffset;

            // Whole pixels of the carried error go into this header spacer and only the fraction
            // stays: a carry of 1.6 adds 1 pixel and leaves 0.6.
            pendingSpacerOffset -= globalYOffset;

            conversationContainer.invalidateSpacerGeometry();
            String script = String.format("setSpacerHeightsForMsg(%s, %s , %s);",
                    "\"" + messageDomId + "\"",
                    (int) headerHeight + globalYOffset, (int) footerHeight);


            webView.evaluateJavascript(script, null);
        } catch (IndexOutOfBoundsException e) {
            // overlay item not available
        } catch (NullPointerException e) {
            Logger.log(TAG, e.getMessage());
        }
    }


    /**
     * Acts only for messages with a presenter whose header item is expanded: external attachments
     * are shown, a remeasure is queued and the footer is hidden and shown again.
     */
    private void updateMessageBodyVisibility(long messageId) {
        ExternalImageAttachmentPresenter attachmentViewPresenter = messageViews.get(messageId);
        if (attachmentViewPresenter == null) {
            return;
        }

        final String messageDomId = itemAdapter.idKey(messageId);
        try {
            // positionOf may throw NullPointerException before the message has an item; that case
            // is skipped quietly.
            int hdrPos = itemAdapter.positionOf(messageDomId);

            MessageListItem conversationItemView = itemAdapter.getItem(hdrPos);
            if (conversationItemView != null && conversationItemView instanceof ConversationViewAdapter.MessageItem) {
                boolean expanded = false;
                expanded = !((ConversationViewAdapter.MessageItem) conversationItemView).isCollapsed();
                if (expanded) {
                    attachmentViewPresenter.showExternalAttachments(cacheManager.getMessage(messageId));

                    pendingRemeasureIds.add(Long.toString(messageId));

                    // hide and show the footer to force another layout pass
                    showMessageFooter(messageId, View.INVISIBLE);
                    showMessageFooter(messageId, View.VISIBLE);

                }
            }
        } catch (NullPointerException e) {
            // no position yet. Skip remeasuring here
        }
    }

    /**
     * The scroll percent of the html container, where the bottom of the
     * scrollbar of the screen is at 100%
     */
    private float getScrollYPercent2() {
        if (webView == null) {
            return 0f;
        }

        int scrollY = webView.getScrollY();
        int conversationHeight = webView.getHeight();
        // Content height is scaled to screen pixels first. With a 1000 px view over 3000 px of
        // content, scrollY 500 gives 500 / 3000, about 0.17, while scrollY 2000 reaches the bottom
        // and gives 1; content no taller than the view gives 0.
        int htmlHeight = (int) (webView.getContentHeight() * scale);
        if (0 == htmlHeight || htmlHeight <= conversationHeight) {
            return 0f;
        } else if (conversationHeight + scrollY >= htmlHeight) {
            return 1f;
        } else {
            return (float) scrollY / htmlHeight;
        }
    }

    /**
     * For id 42 the tag is hub_conv_view_fragment42.
     */
    public static String getFragmentTag(long id) {
        return "hub_conv_view_fragment" + id;
    }

    /**
     * Runs its scan once per fragment. When images already show and the banner was not clicked it
     * returns without marking, so a later call can still scan.
     */
    private void showPicturesBanner() {
        if (!picturesBannerShown && !destroyed) {
            if (showExternalImages && !picturesBannerClicked) {
                return;
            }

            // The first cached message needing an image download shows the banner, and the
            // conversation header is measured again and its spacer set in web pixels.
            for (final ConversationMessage runner : cacheManager.getMessages()) {
                if (runner.needsImageDownload()) {
                    showBannerView();
                    int spacerHeight = measureItemHeight(headerItem);
                    spacerHeight = webView.screenPxToWebPx(spacerHeight);
                    webView.evaluateJavascript(String.format("setConversationHeaderSpacerHeight(%s);", spacerHeight), null);
                    Logger.info(TAG, "Show pictures banner displayed");
                    break;
                }
            }
            // Marked shown even when no message needed images, so the scan never repeats.
            picturesBannerShown = true;
        }
    }

    /**
     * Skips messages that are gone, already linkified, already pending or with an empty body.
     */
    private void linkifyMessageIfNeeded(long messageId, String bodyText) {
        final ConversationMessage message = cacheManager.getMessage(messageId);

        if (message == null || message.linkified || message.linkifyPending ||
                TextUtils.isEmpty(bodyText)) {
            return;
        }

        // ignore already-optimized message
        if ((message.getState() & 0x20000000000000L) != 0) {
            Logger.debug(TAG, "Message (id:%d) already optimized", message.id);
            onLinkifyComplete(messageId, bodyText);
            return;
        }

        // will we need linkify? let's enqueue this
        Logger.debug(TAG, "Message (id:%d) needs links", message.id);
        // linkifyPending blocks a second enqueue until onLinkifyComplete clears it; enqueue
        // linkifies inline when the worker is not alive.
        message.linkifyPending = true;
        linkifyThread.enqueue(messageId, bodyText);
    }

    /**
     * Given the existing cursor over conversation messages and a new one,
     * returns a {@link MessageCollections} whose values reflect the
     * differences.
     */

    private MessageCollections computeCursorDiff(ConversationMessageCursor oldMessages, ConversationMessageCursor newMessages) {
        // Collects four results: messageIds for changed headers, selectedIds for changed bodies,
        // uniqueIds for removed messages, and messagesByPosition for added messages keyed by new
        // index plus 1.
        MessageCollections retMessages = new MessageCollections();

        final HashSet<Long> removed = new HashSet<>();
        final HashSet<Long> added = new HashSet<>();
        final HashMap<Long, ConversationMessage> addedData = new HashMap<>();
        final HashMap<Long, Integer> overlayPositions = new HashMap<>();

        // Each key pairs a row id with the message made from that row; both lists keep cursor
        // order.
        final int idColumnIndex = oldMessages.getColumnIndex("_id");
        final ArrayList<MessageIdKey> oldCursorKeys = new ArrayList<>();
        final ArrayList<MessageIdKey> newCursorKeys = new ArrayList<>();

        if (oldMessages.moveToFirst()) {
            do {
                oldCursorKeys.add(
                        new MessageIdKey(oldMessages.getLong(idColumnIndex), oldMessages.createMessage()));
            } while (oldMessages.moveToNext());
        }

        if (newMessages.moveToFirst()) {
            do {
                newCursorKeys.add(
                        new MessageIdKey(newMessages.getLong(idColumnIndex), newMessages.createMessage()));
            } while (newMessages.moveToNext());
        }


        // An empty new cursor removes every old message; an empty old cursor adds every new one at
        // its own index.
        if (newCursorKeys.isEmpty()) {
            for (MessageIdKey item : oldCursorKeys) {
                removed.add(item.messageId);
            }
        } else if (!oldCursorKeys.isEmpty()) {
            // single pass, in-order, linear/linear comparison.
            // If the subject, from list has changed, then mark header/footer for update
            int newCursorCount = 0;
            int oldCursorCount = 0;

            // Walks both lists together. With old 1, 3 and new 1, 2, 3, message 1 matches, 2 is
            // not in the old list and is added at index 1, then 3 matches; with old 1, 2, 3 and
            // new 1, 3, message 2 is absent from the new list and is removed while the new side
            // waits.
            MessageIdKey newKey = newCursorKeys.get(0);
            MessageIdKey oldKey = oldCursorKeys.get(0);

            boolean advanceOld = false;
            while (true) {
                boolean advanceNew;
                // Differing keys: an old key gone from the new list is removed; a key present in
                // both lists but out of place is taken out of the old list and reported as removed
                // and added at its new index, so it moves; a new key absent from the old list is
                // added.
                if (!(newKey.equals(oldKey))) {
                    if (oldCursorKeys.contains(newKey)) {
                        if (!newCursorKeys.contains(oldKey)) {
                            removed.add(oldKey.messageId);
                            advanceNew = false;
                            advanceOld = true;
                        } else {
                            oldCursorKeys.remove(newKey);
                            removed.add(newKey.messageId);

                            added.add(newKey.messageId);
                            addedData.put(newKey.messageId, newKey.item);
                            overlayPositions.put(newKey.messageId, newCursorCount);

                            advanceNew = true;
                        }
                    } else {
                        added.add(newKey.messageId);
                        addedData.put(newKey.messageId, newKey.item);
                        overlayPositions.put(newKey.messageId, newCursorCount);
                        advanceNew = true;
                    }
                } else {
                    // same message
                    final ConversationMessage oldMsg = oldKey.item;
                    final ConversationMessage newMsg = newKey.item;
                    // Matching keys count as a header change when state or sender differ, or when
                    // the old message is dirty.
                    if (!retMessages.messageIds.contains(oldMsg.id)
                            && (oldMsg.getState() != newMsg.getState()
                            || !Objects.equals(oldMsg.sender, newMsg.sender)
                            || oldMsg.getState() != newMsg.getState()
                            || oldMsg.getState() != newMsg.getState())
                            || oldMsg.dirty) {
                        retMessages.messageIds.add(oldMsg.id);
                    }

                    // A different bodyPreview, or a dirty old message, counts as a body change.
                    if (!retMessages.selectedIds.contains(oldMsg.id)
                            && (!Objects.equals(oldMsg.bodyPreview, newMsg.bodyPreview) || oldMsg.dirty)) {
                        retMessages.selectedIds.add(oldMsg.id);
                    }
                    advanceOld = true;
                    advanceNew = true;
                }

                // The walk ends once both sides sit on their last key; until then a side advances
                // only when asked and while it has keys left.
                if (oldCursorCount >= oldCursorKeys.size() - 1
                        && newCursorCount >= newCursorKeys.size() - 1) {
                    break;
                }
                if (advanceNew && newCursorCount < (newCursorKeys.size() - 1)) {
                    newCursorCount++;
                    newKey = newCursorKeys.get(newCursorCount);
                }
                if (advanceOld && oldCursorCount < (oldCursorKeys.size() - 1)) {
                    oldCursorCount++;
                    oldKey = oldCursorKeys.get(oldCursorCount);
                }

                // advanceOld is reset each round; advanceNew is set afresh in every branch.
                advanceOld = false;
            }
        } else {
            for (MessageIdKey item : newCursorKeys) {
                added.add(item.messageId);
                addedData.put(item.messageId, item.item);
                overlayPositions.put(item.messageId, newCursorKeys.indexOf(item));
            }
        }

        // Removed ids that are hidden are also unmarked as hidden; an
        // UnsupportedOperationException from that is logged and the loop goes on.
        if (removed.size() > 0)  {
            if (hideController.getHiddenCount() > 0) {
                // hidden messages are not reported as removed
                Set<Long> toRemove = new HashSet<>();
                for (long id : hideController.getHiddenIds()) {
                    if (removed.contains(id)) {
                        toRemove.add(id);
                    }
                }
                for (long id : toRemove) {
                    try {
                        removed.remove(id);
                        hideController.unmarkHidden(id);
                    } catch (UnsupportedOperationException ex) {
                        Logger.log(TAG, ex.getMessage());
                    }
                }
            }
            retMessages.uniqueIds.addAll(removed);
        }
        if (added.size() > 0) {
            // Adds are keyed by new-cursor index plus 1, so the message at index 1 lands under key
            // 2.
            for (long id : added) {
                retMessages.messagesByPosition.put(overlayPositions.get(id) + 1,
                        addedData.get(id));
            }
        }

        Logger.log(TAG, "nHeaders " + retMessages.messageIds.size() + " nBodies " + retMessages.selectedIds.size()
                + " nAdds " + retMessages.messagesByPosition.size() + " nDeletes "
                + retMessages.uniqueIds.size());

        return retMessages;
    }

    /**
     * Without a conversation uri there is nothing to load, so conversation mode exits.
     */
    private void restartLoaders() {
        if (conversation == null || conversation.entityUri == null) {
            exitConversationMode();
            Logger.log(TAG, "Unable to start loaders. mConversation or mConversation.mEntityUri is null!");
            return;
        }

        // loadStartTime is 0 before the first load and a timestamp or an elapsed time afterwards;
        // above 1000 the stored progress visibility is applied again.
        if (1000 < loadStartTime) {
            setLoadProgressVisibility(loadProgressVisibility);
        }

        Bundle loadArgs = new Bundle();
        loadStartTime = System.currentTimeMillis();
        // Loader 0 reads messages in the current order, loader 3 feeds the message list helper
        // when one exists, and loader 2 tracks conversation state for multi-message views only.
        loadArgs.putBoolean("desc_order", descendingOrder);
        if (getMessageListHelper() != null) {
            getLoaderManager().restartLoader(POPULATE_MENU_LOADER_ID, loadArgs,
                    getMessageListHelper());
        }
        getLoaderManager().restartLoader(0, loadArgs,
                getMessageLoaderCallbacks());
        if (isMultiMessageConversation()) {
            getLoaderManager().restartLoader(2, null,
                    getConversationStateCallbacks());
        }
    }

    /**
     * Asks the service from a new thread to download the message, passing 0 unchanged. The id is
     * recorded only when download returns without throwing; failures are logged.
     */
    private void downloadMessage(long messageId, long accountId, String messageUri) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                AttachmentService service = messagingService;
                if (service == null) {
                    return;
                }

                service.waitForConnection(5000L);

                if (!messagingService.isConnected()) {
                    Logger.log(TAG, "Could not establish MessagingService connection");
                    return;
                }

                try {
                    messagingService.download(accountId, messageUri, 0);
                    pendingDownloadIds.add(messageId);
                } catch(Exception e) {
                    Logger.error(TAG, e, "Failed to get download through message service");
                }
            }

        }).start();
    }



    private void runContentReadyScript(final boolean loadComplete) {
        if (cacheManager.isCacheEmpty() || destroyed) {
            // With an empty cache or a destroyed fragment only the progress bar is hidden.
            webView.post(hideProgressRunnable);
        } else {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    if (!isWebViewReady()) {
                        return;
                    }
                    // Inside the post the page readiness is checked again, then the first message
                    // id and the order go to the page.
                    webView.evaluateJavascript("set1stMsgId('" + firstMsgDomId + "');", null);
                    webView.evaluateJavascript("setDescendingOrder(" + descendingOrder + ");", null);

                    if (!pendingBodyHtml.isEmpty()) {
                        // Queued ids a and b become replaceMessageBodies(["a","b"]); their order
                        // follows the HashSet.
                        webView.evaluateJavascript(String.format("replaceMessageBodies([%s]);",
                                TextUtils.join(",", pendingBodyHtml)), null);
                        pendingBodyHtml.clear();
                    }

                    if (loadComplete) {
                        // Scroll is restored only on a full page load, not when a single body
                        // arrives.
                        webView.evaluateJavascript("restoreScrollPosition();", null);
                    }

                    // don't show the banner for any single message conversation.
                    if (isMultiMessageConversation()) {
                        showPicturesBanner();
                    }

                    // convert all elements with the wingding font to the unicode equivalent
                    webView.evaluateJavascript("convertWingdingsToUnicode();removeProgressIndicator();showConversationContainer();", null);
                    // postVisualStateCallback fires once the content committed so far is ready to
                    // draw, so measurePositions runs after the scripts above took effect.
                    webView.postVisualStateCallback(0L, new WebView.VisualStateCallback() {
                        @Override
                        public void onComplete(long requestId) {
                            webView.evaluateJavascript("measurePositions();", null);
                        }
                    });
                }
            });
        }
    }



    /**
     * The id is looked up as a message header; nothing happens when that header view does not
     * exist.
     */
    @Override
    public void onRecipientsUpdated(long convId) {
        Logger.debug(TAG, "onRecipientsDeltaUpdated[%d]", convId);
        final MessageHeaderView headerView = getMessageHeader(convId);
        if (headerView != null) {
            headerView.updateRecipients();
        }
    }

    @Override
    public void onAttachmentsUpdated(long convId) {
        Logger.debug(TAG, "onAttachmentsUpdated[%d]", convId);

        // Empty or absent attachment lists end early; if any attachment has syncData2, images in
        // that message are reloaded once.
        final List<MessageAttachmentValue> attachmentValueList = cacheManager.getAttachments(convId);
        if (attachmentValueList == null || attachmentValueList.isEmpty()) {
            return;
        }

        for (MessageAttachmentValue runner : attachmentValueList) {
            if (runner.syncData2 != null) {
                onAttachmentChanged(convId);
                break;
            }
        }

        // Remeasures now when the page is ready; otherwise the id waits for onContentReady. Body
        // visibility is checked either way.
        if (isWebViewReady()) {
            remeasureHeaderOverlay(convId);
        } else {
            pendingRemeasureIds.add(Long.toString(convId));
        }
        updateMessageBodyVisibility(convId);
    }

    @Override
    public void onConversationHeaderSpacerChanged(int newSpacerHeight) {
        // Geometry is invalidated before the page's header spacer changes; the height goes out in
        // web pixels.
        conversationContainer.invalidateSpacerGeometry();
        int height = webView.screenPxToWebPx(newSpacerHeight);
        webView.evaluateJavascript(String.format("setConversationHeaderSpacerHeight(%s);", height), null);
    }

    @Override
    public void onImageCached(long messageId, String name, ExternalImageCache.CachedImage result) {
        // Messages without a presenter and the id -1 are ignored; otherwise the image is drawn and
        // the message queued for remeasure, drained now when the page is ready and else by
        // onContentReady.
        final ExternalImageAttachmentPresenter presenter = messageViews.get(messageId);
        if (presenter == null) {
            return;
        }
        Logger.debug(TAG, "onImageProcessingFinished - %d %s", messageId, name);
        if (messageId != -1L) {
            presenter.renderImage(result, name);
            pendingRemeasureIds.add(Long.toString(messageId));
            if (isWebViewReady()) {
                remeasureDirtyMessages();
            }
        }
    }

    @Override
    public HashMap<Integer, Bitmap> getCachedImages() {
        if (inlineImageCache == null) {
            inlineImageCache = new HashMap<>(5);
        }
        return inlineImageCache;
    }

    @Override
    public void setMessageExpanded(ConversationViewAdapter.MessageItem item, MessageHeaderView view, int newSpacerHeight) {
        // Handles an expand or collapse from a header view: on expand, attachments are shown when
        // loaded or fetched when not; a body not yet cached is fetched in both cases; an unread
        // message opened while visible gets a read receipt.
        conversationContainer.invalidateSpacerGeometry();
        final ConversationMessage msg = item.getMessage();
        final long id = msg != null ? msg.getId() : -1L;
        if (!item.isCollapsed() && cacheManager.isAttachmentsLoaded(id)) {
            updateMessageBodyVisibility(id);
        } else if (!item.isCollapsed()) {
            cacheManager.queueAttachmentsFetch(id);
        }
        if (!cacheManager.isBodyLoaded(id)) {
            List<Long> idsToLoad = new ArrayList<>();
            idsToLoad.add(id);
            Logger.info(TAG, "setMessageExpanded - fetch body for %d", id);
            cacheManager.fetchMessages(idsToLoad, null, 50000);
        }
        if (!item.isCollapsed() && msg != null && !msg.isStateBit7Clear() && !suppressMarkRead && getUserVisibleHint()) {
            requestReadReceiptsIfNeeded(msg);
        }
        // Flag bit 1 mirrors the expanded state. The footer at position + 1 is measured, and both
        // spacer heights go to the page with the visibility, the two middle arguments being 0.
        setMessageStateFlag(item, 1, !item.isCollapsed());
        final int footerPx = measureItemHeight(itemAdapter.getItem(item.getPosition() + 1));
        final int headerPx = webView.screenPxToWebPx(newSpacerHeight);
        webView.evaluateJavascript(String.format("setMessageBodyVisible('%s', %s, %s, %s, %s, %s);",
                htmlRenderer.domId(item.getMessage()), !item.isCollapsed(), headerPx, 0, 0,
                webView.screenPxToWebPx(footerPx)), null);
        // The iterator follows the message the user touched.
        if (conversationIterator != null) {
            conversationIterator.setPosition(item.getPosition());
        }
    }

    @Override
    public HideController getHideController() {
        // Only a SnackBarHost activity can back the controller; otherwise every call returns null.
        if (hideController == null) {
            final Activity activity = getActivity();
            if (activity instanceof SnackBarHost) {
                hideController = new HideController((SnackBarHost) activity, this);
            }
        }
        return hideController;
    }

    @Override
    public void setMessageStateFlag(ConversationViewAdapter.MessageItem item, int flag, boolean set) {
        // A message without stored state is left alone. Setting flag 1 on 2 gives 3; clearing it
        // from 3 gives 2.
        final Integer current = viewState.getPosition(item.getMessage());
        if (current == null) {
            return;
        }
        final int state = current;
        final int newState = set ? flag | state : ~flag & state;
        viewState.setPosition(item.getMessage(), newState);
    }

    public SnackBarView getSnackBarView() {
        // Null when the snack_bar view is absent or of another type.
        if (snackBarView instanceof SnackBarView) {
            return (SnackBarView) snackBarView;
        }
        return null;
    }

    protected View getItemView(MessageListItem item) {
        // Prefers the view already bound to item, then a scrap view of its type; only when neither
        // exists is the bound view added to the container as a new overlay. Header views also get
        // the message's presenter as attachment callbacks.
        final int viewType = item.getViewType();
        View convertView = conversationContainer.getViewForItem(item);
        final View scrapView = conversationContainer.getScrapView(viewType, item);
        if (convertView == null) {
            convertView = scrapView;
        }
        final View itemView = itemAdapter.getItemView(item, convertView, conversationContainer, true);
        if (convertView == null) {
            conversationContainer.addOverlayView(viewType, itemView, item);
        }
        if (item instanceof ConversationViewAdapter.MessageItem) {
            final MessageHeaderView headerView = (MessageHeaderView) itemView;
            final long messageId = ((ConversationViewAdapter.MessageItem) item).getMessageId();
            headerView.setAttachmentListCallbacks(messageViews.get(messageId));
        }
        return itemView;
    }

    public boolean handleAttachmentActivityResult(int requestCode, int resultCode, Intent data) {
        // Delegates to the saver; false when none exists, which is before onActivityCreated or
        // after onDestroyView.
        final AttachmentController controller = attachmentSaver;
        if (controller != null) {
            return controller.onActivityResult(requestCode, resultCode, data);
        }
        Logger.warn(TAG, "attachment controller is not set at the time it is supposed to be used");
        return false;
    }

    public void remeasureDirtyMessages() {
        if (destroyed) {
            return;
        }
        // Posted to the WebView's queue; each queued id is remeasured and the set cleared, so
        // several posts in a row do the work once.
        webView.post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed && !pendingRemeasureIds.isEmpty()) {
                    for (String messageId : pendingRemeasureIds) {
                        remeasureHeaderOverlay(Long.parseLong(messageId));
                    }
                    pendingRemeasureIds.clear();
                }
            }
        });
    }

    public void onMessageAdded(long messageId, int position) {
        // Single-message views ignore additions; position is the message index.
        if (isMultiMessageConversation()) {
            addMessageToView(cacheManager.getMessage(messageId), position, false);
        }
    }

    protected int measureItemAtPosition(int position) {
        return measureItemHeight(itemAdapter.getItem(position));
    }

    @Override
    AsyncTask<RequestedItem, ?, List<MenuItemDetails>> createTask() {
        return new MenuLoadTask();
    }

    @Override
    public Fragment getChildFragment() {
        // A fresh ConversationCacheManager, the only child type onChildFragmentAttached accepts.
        return new ConversationCacheManager();
    }

    /** The host's refresh: the conversation is loaded and drawn again. */
    @Override
    public void refresh() {
        reloadConversation();
    }

    public void reloadConversation() {
        // Clears per-message states, tears down the message, state and, if present, contact
        // loaders, then starts loading again with the progress marked visible.
        loadProgressVisibility = View.VISIBLE;
        viewState.clearStates();
        getLoaderManager().destroyLoader(0);
        getLoaderManager().destroyLoader(2);
        if (getLoaderManager().getLoader(1) != null) {
            getLoaderManager().destroyLoader(1);
        }
        restartLoaders();
    }

    @Override
    public void hideBannerView(boolean enabled) {
        // The flag can only go from true to false here; the hide itself is posted to the main
        // looper and checked again there.
        if (this.picturesBannerEnabled) {
            this.picturesBannerEnabled = enabled;
        }
        if (getContext() != null && picturesBanner != null && !destroyed) {
            new Handler(getContext().getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (getContext() != null && picturesBanner != null && !destroyed) {
                        picturesBanner.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    @Override
    protected void onSchemeLinkClicked(String url, String query) {
        // The query carries the message id, and a parsed 0 shows a failure toast. With url cid:a?q
        // whose query q parses to 12, the attachment name is cid:a12; attachments not loaded yet
        // make the click do nothing.
        if (query == null) {
            return;
        }
        final long id = parseMessageId(query);
        if (id == 0L) {
            Logger.log(TAG, "Image can't be saved.");
            Toast.makeText(getActivity(), StringIds.image_save_failed, Toast.LENGTH_LONG).show();
            return;
        }
        if (cacheManager.isAttachmentsLoaded(id)) {
            final String fileName = url.replace("?", "").replace(query, "").concat(Long.toString(id));
            final MessageAttachmentValue info = cacheManager.getAttachment(fileName);
            inlineAttachmentUri = info.uri;
            // The attachment uri is kept for when the created document comes back.
            startCreateDocument(info.mimeType, info.name);
        }
    }

    /**
     * Remembers the message whose menu item result is pending.
     */
    @Override
    public void onMessageOpening(ConversationMessage message) {
        pendingMenuMessage = message;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Logger.debug(TAG, "onActivityCreated()");
        super.onActivityCreated(savedInstanceState);
        // After a failed onCreateView none of the setup below can run.
        if (viewCreationFailed) {
            return;
        }
        final Context fragmentContext = getContext();
        htmlRenderer = new ConversationRenderer(fragmentContext);
        final DateFormatter dateFormatter = new DateFormatter(fragmentContext);
        // The saver gets back the attachment uri saved before recreation.
        final AttachmentSaver controller = attachmentSaver = new AttachmentSaver(this);
        if (savedInstanceState != null) {
            controller.setAttachmentUri(savedInstanceState.getString("attachment_uri"));
        }
        final ConversationViewAdapter adapter = itemAdapter = new ConversationViewAdapter(activity, this,
                attachmentSaver, getLoaderManager(), this, this, this, getEntity(), this,
                addressCache, dateFormatter, getHideController());
        // The adapter feeds the container's overlays; onDestroyView detaches it again.
        conversationContainer.setOverlayAdapter(adapter);
        headerOffset = getResources().getDimensionPixelOffset(DimenIds.conversation_header_offset);
        if (cacheManager != null) {
            // The cache gets the messaging service for its own fetches when it already exists.
            cacheManager.attachView(messagingService);
        }
        linkifyThread = new LinkifyThread(this);
        // The worker starts unless this is the primary fragment of SwipeableEmailActivity; then
        // enqueue linkifies on the calling thread, since the thread never becomes alive.
        if (!(getActivity() instanceof SwipeableEmailActivity)
                || !((SwipeableEmailActivity) getActivity()).isPrimaryFragment(getFragment())) {
            linkifyThread.start();
        }
        // Loading starts last, once renderer, adapter and worker exist.
        restartLoaders();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Attachment results come first; the saver reports whether it consumed the request code.
        if (handleAttachmentActivityResult(requestCode, resultCode, data)) {
            return;
        }
        switch (requestCode) {
            case 1000:
            case 1001:
                // Result 2 in a single-message view or result 3 closes the view, the && binding
                // before ||; result 4 in a multi-message view recreates a SwipeableEmailActivity.
                if (resultCode == 2 && !isMultiMessageConversation() || resultCode == 3) {
                    final Activity activity = getActivity();
                    if (activity instanceof SwipeableEmailActivity) {
                        ((SwipeableEmailActivity) activity).exitActivity();
                        break;
                    }
                    activity.finishAndRemoveTask();
                    break;
                }
                if (resultCode == 4 && isMultiMessageConversation()) {
                    final Activity activity = getActivity();
                    if (activity instanceof SwipeableEmailActivity) {
                        activity.recreate();
                    }
                }
                break;
            // 1002 carries the chosen menu item and 1003 the created document.
            case 1002:
                handleMenuItemResult(data);
                break;
            case 1003:
                handleCreateDocumentResult(resultCode, data);
                break;
            default:
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Resources pick up the new configuration; each message whose presenter re-laid its grid
        // is queued and a remeasure posted.
        getResources().updateConfiguration(configuration, Resources.getSystem().getDisplayMetrics());
        for (ConversationMessage message : cacheManager.getMessages()) {
            final ExternalImageAttachmentPresenter presenter = messageViews.get(message.getId());
            if (presenter != null && presenter.updateGridLayout()) {
                pendingRemeasureIds.add(Long.toString(message.getId()));
                remeasureDirtyMessages();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.info(TAG, "onCreate()");

        super.onCreate(savedInstanceState);

        // The WebView client exists before onCreateView installs it through setupWebView.
        webViewClient = new ConversationWebViewClient(account);

        final Activity activity = getActivity();
        final Bundle intentExtras = activity.getIntent().getExtras();
        if (intentExtras != null) {
            // Order comes from the intent, default newest first, and a saved bundle overrides it
            // below.
            descendingOrder = intentExtras.getBoolean("desc_order", true);
        }

        if (savedInstanceState != null) {
            Logger.info(TAG, "restoring from saved state.");
            // A restored fragment never shows the pictures banner again; a saved scale of 0 means
            // none was saved, so setupWebView takes the WebView's own.
            picturesBannerEnabled = false;
            scrollYPercent = savedInstanceState.getFloat("bundle_scroll_pos");
            scale = savedInstanceState.getFloat("bundle_scale_value", 0f);
            // Kept for the first cursor, which restores the iterator from it and then drops it.
            savedState = savedInstanceState;
            descendingOrder = savedInstanceState.getBoolean("desc_order", descendingOrder);
            loadProgressVisibility = savedInstanceState.getInt("loadProgressVisibility", loadProgressVisibility);

            restoreExpandedMessages(savedInstanceState);
        }

        if (activity instanceof SwipeableEmailActivity) {
            shortcutController = new ConversationShortcutController((SwipeableEmailActivity) activity,
                    this);
        }

        // Each onCreate makes a new token.
        requestToken = createRandomToken();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (!isAdded()) {
            return;
        }

        super.onCreateOptionsMenu(menu, inflater);

        /** check if we are already showing the menu for this conversation */
        if (optionsMenuItems != null && getUserVisibleHint()) {
            // Items already loaded are reused while visible; otherwise loading runs in the
            // background and onPostExecute fills the menu.
            optionsMenu.clear();
            MenuService.populateMenu(activity, optionsMenu, optionsMenuItems);
            if (shortcutController != null && optionsShortcuts != null) {
                shortcutController.refreshShortcuts(optionsShortcuts);
            }
        } else {
            loadMenuForConversation(conversation);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.debug(TAG, "onCreateView()");
        // Static flags shared by all header views reset whenever a view is created.
        MessageHeaderView.detailsExpanded = false;
        MessageHeaderView.recipientsExpanded = false;

        final View rootView;
        // A failed inflation marks the fragment, tells the user and finishes the activity; later
        // lifecycle steps then return early.
        try {
            rootView = inflater.inflate(LayoutIds.conversation_view,
                    container, false);
        } catch (Exception e) {
            Logger.warn(TAG, e, "Exception creating InlineConversationViewFragment");
            viewCreationFailed = true;
            final Activity activity = getActivity();
            Toast.makeText(activity, StringIds.conversation_load_error, Toast.LENGTH_LONG).show();
            activity.finish();
            return null;
        }

        conversationContainer = (ConversationContainer) rootView.findViewById(IdsMain.conversation_container);
        picturesBanner = (RelativeLayout) rootView.findViewById(IdsMain.pictures_banner);

        setupWebView();
        scrollIndicators = (ScrollIndicatorsView) rootView.findViewById(IdsMain.scroll_indicators);
        scrollIndicators.setSourceView(webView);
        // A set state bit under mask 0x40000000 forces images on and ignores a saved banner click.
        final boolean overrideHide = conversation != null &&
                (conversation.state & 0x40000000L) != 0;
        picturesBannerClicked = !overrideHide && savedInstanceState != null &&
                savedInstanceState.getBoolean("showPicturesBannerClicked", false);
        Context applicationContext = getActivity().getApplicationContext();
        SharedPreferences sharedPrefs =
                PreferenceManager.getDefaultSharedPreferences(applicationContext);

        String key = applicationContext.getResources().getString(StringIds.pref_show_images_key);
        // External images load when the banner was clicked, the show-images preference is on, or
        // that state bit is set.
        showExternalImages = picturesBannerClicked ||
                sharedPrefs.getBoolean(key, false) || overrideHide;

        key = applicationContext.getResources().getString(StringIds.pref_text_scale_key);
        useTextScale = sharedPrefs.getBoolean(key, true);

        // viewsAttached goes true before onConversationUpdated sets the header and loads the menu.
        viewsAttached = true;
        onConversationUpdated(conversation);

        progressView = rootView.findViewById(IdsMain.loading_progress);

        // The content stays hidden with the progress shown until the page calls
        // showConversationContainer and removeProgressIndicator.
        conversationContainer.setVisibility(View.INVISIBLE);
        setLoadProgressVisibility(View.VISIBLE);

        noneLabel = applicationContext.getResources().getString(StringIds.sort_order_label);


        snackBarView = rootView.findViewById(IdsMain.snack_bar);

        Logger.info(TAG, "End of onCreateView()");
        return rootView;
    }

    @Override
    public void onDestroy() {
        Logger.debug(TAG, "onDestroy() " + this);
        // The flag follows super.onDestroy; runnables already posted see it and return.
        super.onDestroy();
        if (linkifyThread != null) {
            linkifyThread.shutdown();
            linkifyThread = null;
        }

        destroyed = true;

    }

    @Override
    public void onDestroyView() {
        Logger.debug(TAG, "onDestroyView()");

        super.onDestroyView();

        // Unregistering both listeners stops cache callbacks into a fragment without views.
        if (cacheManager != null) {
            cacheManager.setListener((ConversationCacheManager.ConversationListener) null);
            cacheManager.setListener((ExternalImageCache.CacheListener) null);
        }

        if (!viewCreationFailed) {
            // undo anything done in the onCreateView method
            final int messageCount = itemAdapter == null ? 0 : itemAdapter.getCount();
            MessageHeaderView convoitemView;
            for (int i = 0; i < messageCount; i++) {
                MessageListItem conversationItemView = itemAdapter.getItem(i);
                if (conversationItemView instanceof ConversationViewAdapter.MessageItem) {
                    convoitemView = (MessageHeaderView) conversationContainer.getViewForItem(conversationItemView);
                    if (convoitemView != null) {
                        convoitemView.unbind();
                    }
                }
            }
            itemAdapter = null;
            conversationContainer.setOverlayAdapter(null);

            attachmentSaver = null;
            viewsAttached = false;
            // The WebView client is detached together with the views.
            webViewClient.detach();
        }
    }

    @Override
    public void onPause() {
        Logger.debug(TAG, "onPause() " + this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (conversation != null) {
            // Menu items are loaded again on every resume.
            loadMenuForConversation(conversation);
        }
    }

    @Override
    public void onHeaderSpacerChanged(ConversationViewAdapter.MessageItem messageItem, int newSpacerHeight) {
        setMessageHeaderSpacer(messageItem, newSpacerHeight, true);
    }

    @Override
    public void onItemAction(ConversationViewAdapter.FooterItem footerItem, int newSpacerHeight) {
        setMessageFooterSpacer(footerItem, newSpacerHeight, true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The fraction from getScrollYPercent2 is saved, and reappears through getScrollYPercent
        // after restore.
        final float scrollYPercent2 = getScrollYPercent2();

        outState.putFloat("bundle_scroll_pos", scrollYPercent2);

        // Write out the scale only if it differs from the fit-to-width scale.
        if (Math.abs(scale - (float) webView.getWidth() / webView.getViewportWidth()) > 0.01) {
            // Saved only when scale differs from width over viewport width by more than 0.01: with
            // width 1080 and viewport 720 that ratio is 1.5, so a scale of 1.5 is not saved and
            // onCreate leaves scale at 0.
            outState.putFloat("bundle_scale_value", scale);
        }
        outState.putBoolean("showPicturesBannerClicked", picturesBannerClicked);

        outState.putString("index_tag", indexTag);
        if (conversationIterator != null) {
            conversationIterator.saveState(outState);
        }

        outState.putBoolean("desc_order", descendingOrder);
        outState.putInt("loadProgressVisibility", loadProgressVisibility);

        if ( attachmentSaver != null ) {
            outState.putString("attachment_uri", attachmentSaver.getAttachmentUri());
        }

        // Menu lists are saved as ArrayLists of Parcelables.
        if (optionsMenuItems != null) {
            outState.putParcelableArrayList("options_menu", new ArrayList<>(optionsMenuItems));
        }

        if (optionsShortcuts != null) {
            outState.putParcelableArrayList("options_shortcuts", new ArrayList<>(optionsShortcuts));
        }
        // Expanded ids come back through restoreExpandedMessages in onCreate.
        saveExpandedMessages(outState);
    }

    @Override
    public void onAttachmentChanged(long messageId) {
        Logger.debug(TAG, "onInlineAttachmentsDownloaded[%d]", messageId);
        // The script reassigns the src of each img inside the message's div, making the WebView
        // request it again.
        webView.evaluateJavascript(String.format("function refreshImage(mId) {    var selector = 'div[data-id=' + mId + '] img';    var images = document.querySelectorAll(selector);    if (images != null) {        for (var i = 0; i < images.length; i++) {            var oldSrc = images[i].src;            images[i].src = oldSrc;        }     }} refreshImage('%s');",
                htmlRenderer.idToDomId(messageId)), null);
    }

    /**
     * Returns the overlay position of the given message.
     */

    @Override
    public int getPositionForMessage(long messageId) {
        // Maps the id to its DOM id and asks the adapter for its row; removeMessageFromView treats
        // -1 as not shown.
        final String messageDomId = htmlRenderer.idToDomId(messageId);

        return itemAdapter.findRowFor(messageDomId);
    }

    @Override
    public MessageHeaderView getMessageHeader(long messageId) {
        return conversationContainer.getMessageHeaderView(messageId);
    }

    @Override
    public boolean getShowPicturesBanner() {
        // True after a banner click or when the conversation state has bit 0x40000000 set, the
        // same bit onCreateView checks.
        return picturesBannerClicked || (conversation != null &&
                ((conversation.state & 0x40000000L) != 0));
    }

    @Override
    public void onConversationUpdated(ConversationValue conversation) {

        final ConversationViewHeader convHeaderView =
                (ConversationViewHeader) conversationContainer.findViewById(IdsMain.conversation_header);
        if (convHeaderView != null) {
            // The header counts as loading until onContentReady marks it loaded.
            convHeaderView.setContentLoaded(false);

            convHeaderView.setSubject(conversation.subject);

            if (isMultiMessageConversation()) {
                // Hidden messages come off the unread count: 5 unread with 2 hidden shows 3.
                convHeaderView.setUnreadCount((int) conversation.unreadCount - hideController.getHiddenCount());
            }

            // Muted state follows the state bit under mask 0x200000.
            convHeaderView.setMutedState((conversation.state & 0x200000L) != 0);
        }
        // load the menu options for the updated conversation
        loadMenuForConversation(conversation);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Becoming visible refreshes the action bar, registers shortcuts and asks for read
        // receipts on open messages that are unread, not suppressed and have state bit 54 set; the
        // return keeps the shortcuts registered. Any call that reaches the end unregisters them.
        if (isVisibleToUser) {
            updateActionBar();
            if (shortcutController != null) {
                shortcutController.registerShortcuts();
            }
        }
        if (isVisibleToUser) {
            ConversationViewAdapter adapter = itemAdapter;
            if (adapter != null) {
                int pos = 0;
                int count = adapter.getCount();
                while (pos < count) {
                    MessageListItem item = adapter.getItem(pos);
                    if (item instanceof ConversationViewAdapter.MessageItem
                            && !((ConversationViewAdapter.MessageItem) item).isCollapsed()) {
                        final ConversationMessage message = ((ConversationViewAdapter.MessageItem) item).getMessage();
                        if (!message.isStateBit7Clear() && !suppressMarkRead && message.isStateBit54()) {
                            requestReadReceiptsIfNeeded(message);
                        }
                    }
                    pos++;
                }
                return;
            }
        }
        if (shortcutController != null) {
            shortcutController.unregisterShortcuts();
        }
    }

    @Override
    protected void onMessageCursorChanged(final Loader<CursorResult<ConversationMessage>> loader,
                                          final ConversationMessageCursor newMessages, final ConversationMessageCursor oldMessages) {
        // Every cursor change, first or later, goes through onCursorsLoaded.
        onCursorsLoaded(newMessages, oldMessages);
    }

    @Override
    public void onExternalImagesAllowed() {
        loadExternalImages();
    }

    /**
     * Acts only for messages with loaded attachments whose presenter reports external images. The
     * footer item sits just after the header item; lookup failures are logged rather than thrown.
     */
    void showMessageFooter(long messageId, int visibility) {
        final ExternalImageAttachmentPresenter presenter = messageViews.get(messageId);
        if (!cacheManager.isAttachmentsLoaded(messageId) || presenter == null
                || !presenter.hasExternalImages(cacheManager.getMessage(messageId))) {
            return;
        }
        int messageFooterPosition = -1;
        try {
            String elementId = itemAdapter.idKey(messageId);
            messageFooterPosition = itemAdapter.positionOf(elementId) + 1;
            MessageListItem footerItem = itemAdapter.getItem(messageFooterPosition);
            if (footerItem == null) {
                Logger.info(TAG, "showMessageFooter - null convItem for pos %d msgId %d",
                        messageFooterPosition, messageId);
                return;
            }
            final int viewType = footerItem.getViewType();
            View convertView = conversationContainer.getViewForItem(footerItem);
            final View scrapView = conversationContainer.getScrapView(viewType, footerItem);
            if (convertView == null) {
                convertView = scrapView;
            }
            if (convertView == null || destroyed) {
                return;
            }
            // show the footer with a delay, hide it immediately
            int waitTime = visibility == View.VISIBLE ? 500 : 0;
            // Showing waits 500 ms and hiding is immediate; FragmentSafeOp wraps the change, which
            // is also skipped after destruction.
            Handler handler = getHandler();
            final View footerView = convertView;
            handler.postDelayed(new FragmentSafeOp("setFooterVisible", this) {
                @Override
                public void execute() {
                    if (footerView != null && !destroyed) {
                        footerView.setVisibility(visibility);
                    }
                }

            }, waitTime);
        } catch (NullPointerException e) {
            Logger.error(TAG, e, "showMessageFooter - no position for msgId %d"
                    , messageId);
        } catch (IndexOutOfBoundsException e) {
            Logger.info(TAG, "showMessageFooter - pos %d out of bounds for msgId %d"
                    , messageFooterPosition, messageId);
        }
    }


    @Override
    public void selectAllMessages() {
        webView.evaluateJavascript("selectAllMessage();", null);
    }

    @Override
    public void onCategoriesSelected(List<CategoryValue> categories) {
        // Applies the chosen categories to the header item's conversation and to its header view,
        // when both exist.
        final ConversationViewAdapter.ConversationHeaderItem item = headerItem;
        if (item != null) {
            item.conversation.setCategories(categories);
            final ConversationViewHeader header = headerItem.getHeader();
            if (header != null) {
                header.setCategories(categories);
            }
        }
    }

    @Override
    public void onContactsUpdated(long convId) {

        // Addresses of the message's contacts go to the provider callbacks; when that adds new
        // keys, contact loader 1 restarts. The header's recipients refresh either way.
        Logger.debug(TAG, "onContactsUpdated[%d]", convId);
        final List<MessageContactValue> contactValues =
                cacheManager.getContacts(convId);
        if (contactValues != null) {
            Set<String> keys = Sets.newHashSet();
            for (MessageContactValue contactValue : contactValues) {
                Logger.debug(TAG, "onContactsUpdated[%d]add %s", convId, contactValue.address);
                keys.add(contactValue.address);
            }

            final ProviderLoaderCallbacks myLoaderCallbacks = getEntity();
            if (myLoaderCallbacks.addKeys(keys)) {
                Logger.debug(TAG, "onContactsUpdated...Restarting contact loader"
                        + "[%d]", convId);
                getLoaderManager().restartLoader(1,
                        Bundle.EMPTY, myLoaderCallbacks);
            }
        }

        // update header
        final MessageHeaderView headerView = getMessageHeader(convId);
        if (headerView != null) {
            headerView.updateRecipients();
        }
    }

    public void onMessageRemoved(long messageId) {
        // Single-message views ignore removals.
        if (isMultiMessageConversation()) {
            removeMessageFromView(messageId);
        }
    }

    public void ensureMessageState(ConversationMessage message) {
        final LongSparseArray<ExternalImageAttachmentPresenter> presenters = messageViews;
        // Creates a presenter once per id; its adapter is set up only when the message has
        // external images.
        if (presenters != null && message != null && presenters.get(message.getId()) == null) {
            messageViews.put(message.getId(), new ExternalImageAttachmentPresenter(this));
            final ExternalImageAttachmentPresenter presenter = messageViews.get(message.getId());
            if (presenter != null && presenter.hasExternalImages(message)) {
                presenter.setupAdapter();
            }
        }
    }

    /**
     * Fully shows the messages of the selected super block
     *
     * @param id the super block id
     */
    @Override
    public void onBlockSelected(long id) {
        // Removes the block's overlay and div, then on the UI thread marks it opened and inserts
        // its messages one after another from its position. A block at 4 with three entries puts
        // them at 4, 5 and 6, and later blocks then shift in one step.
        final SuperBlock superBlock = superBlocks.get(id);
        removeSuperBlockFromWebView(superBlock);
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                superBlock.expanded = true;
                int position = superBlock.position;
                for (MessageEntry entry : superBlock.entries) {
                    addMessageToView(entry.message, position, true);
                    position++;
                }

                shiftSuperBlockOverlays(id);

            }
        });
    }

    public void loadExternalImages() {
        // Both flags go on, so shouldInterceptRequest lets later requests through and the choice
        // is saved.
        showExternalImages = true;
        picturesBannerClicked = true;

        // Reload all image URIs in the body, which will cause them to be reloaded.
        webView.evaluateJavascript("function refreshExternalImages() {    var images = document.getElementsByTagName('img');     if (images != null) {        for (var i = 0; i < images.length; i++) {            var src = images[i].src;             if ( (src.indexOf('http://') == 0) || (src.indexOf('https://') == 0)                    || (src.indexOf('cid:') == 0) ) {                var oldSrc = src;                images[i].src = oldSrc;            }        }     }    var elementsWithHttpBackground = document.querySelectorAll(        \"[background*='https://'], [background*='http://'], [background*='cid:']\");    for (var i = 0; i < elementsWithHttpBackground.length; i++) {        var background = elementsWithHttpBackground[i].getAttribute('background');        elementsWithHttpBackground[i].setAttribute('background', background);    }    var elementsWithHttpUrlInStyle = document.querySelectorAll(        \"[style*='https://'], [style*='http://'], [style*='cid:']\");    for (var i = 0; i < elementsWithHttpUrlInStyle.length; i++) {        var eleStyle = elementsWithHttpUrlInStyle[i].getAttribute('style');        elementsWithHttpUrlInStyle[i].setAttribute('style', '');        elementsWithHttpUrlInStyle[i].setAttribute('style', eleStyle);    }    var sheets = document.styleSheets;    for (var i = 0;  i < sheets.length; i++) {        var sheet = document.styleSheets[i];        var cssRules = sheet.cssRules;        var ruleLength = cssRules.length;        for (var j = 0; j < ruleLength; j++) {            var cssRule = cssRules[j].cssText;            if (cssRule.indexOf('https://') == -1                && cssRule.indexOf('http://') == -1                && cssRule.indexOf('cid:') == -1) {                continue;            }            sheet.deleteRule(j);            sheet.insertRule(cssRule, j);        }    }} refreshExternalImages();", null);
    }

    @Override
    public Fragment getSecondaryFragment() {
        return cacheManager;
    }

    public void finishContainerLayout() {
        if (destroyed) {
            return;
        }
        // Posted so the layout finishes after pending container work; destruction is checked again
        // when it runs.
        conversationContainer.post(new Runnable() {

            @Override
            public void run() {
                if (destroyed) {
                    return;
                }
                conversationContainer.finishLayout();
            }
        });
    }

    @Override
    public void onBodyLoaded(final long messageId) {
        // A loaded body is linkified and its visibility updated; an uncached body is downloaded
        // when an account is known; the id -1 or no account is logged and dropped.
        if (messageId != -1 && cacheManager.isBodyLoaded(messageId)) {
            String msgBodyHtml = cacheManager.getBodyText(messageId);
            linkifyMessageIfNeeded(messageId, msgBodyHtml);
            updateMessageBodyVisibility(messageId);
        } else if (messageId != -1 && account != null) {
            loadMessageBody(messageId, account.id);
        } else {

            Logger.warn(TAG, "Ignoring body update. msgId=%d, account=%s", messageId,
                    (account == null ? "null" : Long.toString(account.id)));
        }
    }

    @Override
    public String getTitle() {
        // For an id of 12 the key is conv_messages_cache12; a tag without an id gives the empty
        // string.
        final long id = parseConversationIdFromUri(indexTag);

        if (id < 0) {
            return "";
        }

        return "conv_messages_cache" + id;
    }

    public boolean supportsInlineConversation() {
        return true;
    }

    @Override
    public Fragment getFragment() {
        return this;
    }

    /**
     * Javascript shim for inline conversations communicating w/ email apps
     */
    private class MailJsBridge {

        /**
         * Bridge methods run on the WebView's bridge thread, not the UI thread, so those touching
         * views or view state post their work to the handler or the WebView; these two just return
         * localized strings.
         */
        @JavascriptInterface
        public String getClippedIndicatorString() {

            return getString(StringIds.clipped_indicator);

        }

        @JavascriptInterface
        public String getEntireMessageString() {

            return getString(StringIds.view_entire_message);

        }

        @JavascriptInterface
        public String getMessageSender(String msgDomId) {

            // Returns the empty string for any id.
            return "";

        }

        @JavascriptInterface
        public void getFullMessageBody(String msgDomId) {
            // Ids the cache cannot parse are ignored.
            long msgId;
            try {
                msgId = cacheManager.parseMessageId(msgDomId);
            } catch (NumberFormatException e) {
                return;
            }
            getHandler().post(new FragmentSafeOp("getFullMessageBody", ConversationViewFragment.this) {
                @Override
                public void execute() {
                    final ConversationMessage msg = cacheManager.getMessage(msgId);
                    if (msg != null) {
                        // marking this message should allow full previews
                        msg.linkified = false;
                        msg.linkifyPending = false;
                        // Clearing both flags lets linkifyMessageIfNeeded run again on the
                        // override or body text.
                        linkifyMessageIfNeeded(msgId, cacheManager.getOverrideOrText(msgId));
                    }
                }
            });
        }

        @JavascriptInterface
        public String getMessageBody(String messageDomId) {
            // Reads the cache directly from the bridge thread; null becomes the empty string.
            final String bodyData = cacheManager.getTextById(messageDomId);
            return bodyData == null ? "" : bodyData;
        }

        @JavascriptInterface
        public float getScrollYPercent() {
            // Returns the stored fraction from saved state or the last rebuild, and schedules a
            // container redraw 200 ms later.
            if (!destroyed) {
                getHandler().postDelayed(new FragmentSafeOp("delayedRepaint", ConversationViewFragment.this) {
                    @Override
                    public void execute() {
                        if (destroyed) {
                            return;
                        }
                        conversationContainer.invalidate();
                    }

                }, 200L);
            }

            return scrollYPercent;
        }

        @JavascriptInterface
        public boolean isMessageTruncated(String messageId) {
            // Unparsable ids count as not truncated.
            long id = 0;
            try {
                id = cacheManager.parseMessageId(messageId);
            } catch (NumberFormatException e) {
                return false;
            }
            return cacheManager.isBodyOptimized(id);
        }

        @JavascriptInterface
        public void onBodyVisible() {
            // The iterator may not exist before the first cursor arrives.
            if (conversationIterator != null) {
                conversationIterator.flushPendingScan();
            }
        }

        @JavascriptInterface
        public void onContentReady() {
            Logger.info(TAG, "MailJsBridge.onContentReady()....");
            if (destroyed) {
                return;
            }
            // Called from the page and from onPageFinished; the ready tag is set first because
            // remeasuring and the content-ready script check it.
            webView.setTag(-1, true);

            final ConversationViewHeader convHeaderView =
                (ConversationViewHeader) conversationContainer.findViewById(IdsMain.conversation_header);
            if (convHeaderView != null) {
                convHeaderView.setContentLoaded(true);
            }

            remeasureDirtyMessages();
            finishContainerLayout();
            runContentReadyScript(true);
        }

        @JavascriptInterface
        public void onMessageClipped(String messageDomId, String bodyText) {
            long messageId;
            try {
                // Unparsable ids are ignored; linkifying is then started on the handler's thread.
                messageId = cacheManager.parseMessageId(messageDomId);
            } catch (NumberFormatException e) {
                return;
            }
            getHandler().post(new FragmentSafeOp("onMessageClipped", ConversationViewFragment.this) {
                @Override
                public void execute() {
                    linkifyMessageIfNeeded(messageId, bodyText);
                }
            });
        }

        /**
         * Called when web page elements change size.
         *
         * @param messageDomIds a list of IDs whose heights changed
         * @param newHeights    a corresponding list of these elements' new heights, in
         *                      CSS px units
         */
        @JavascriptInterface
        public void onWebContentGeometryChange(String[] messageDomIds, String[] newHeights) {
            if (destroyed) {
                return;
            }

            // Work moves to the handler and checks destruction again; the container repositions
            // overlays from the spacer heights, and a single-message view on a ready page attaches
            // the footer listener unless it is already watching. Any error is logged.
            getHandler().post(new FragmentSafeOp("onWebContentGeometryChange", ConversationViewFragment.this) {
                @Override
                public void execute() {
                    if (destroyed) {
                        return;
                    }
                    try {
                        if (!viewsAttached) {
                            Logger.debug(TAG, "ignoring webContentGeometryChange because views are "
                                    + "gone, %s", ConversationViewFragment.this);
                            return;
                        }

                        final ConversationContainer.OverlayPosition[] spacers = parseSpacerPairs(messageDomIds, newHeights);
                        conversationContainer.onGeometryChange(spacers);


                        if (!isMultiMessageConversation() && isWebViewReady()) {
                            if (footerSpacerListener == null || !footerSpacerListener.isAttached()) {
                                if (footerSpacerListener == null) {
                                    footerSpacerListener = new FooterSpacerListener();
                                }
                                footerSpacerListener.attach(conversationContainer);
                            }
                        }
                    } catch (Throwable t) {
                        Logger.error(TAG, t, "Error in MailJsBridge.onWebContentGeometryChange");
                    }

                }
            });
        }

        @JavascriptInterface
        public void removeProgressIndicator() {
            // Posted because bridge calls do not run on the UI thread; showConversationContainer
            // below does the same.
            webView.post(hideProgressRunnable);
        }

        @JavascriptInterface
        public void showConversationContainer() {
            webView.post(showContainerRunnable);
        }

        @JavascriptInterface
        public void showFooters(final String messageDomId) {
            // Parses the id on the bridge thread; showMessageFooter posts the visibility change
            // itself.
            final long messageId = cacheManager.parseMessageId(messageDomId);
            showMessageFooter(messageId, View.VISIBLE);
        }

        /**
         * Measures the native header and footer overlays of the given message and sets
         * its spacer heights in the HTML.
         */

        @JavascriptInterface
        public void createNativeHeadersForMsg(final String messageDomId) {
            if (destroyed) {
                return;
            }
            // Measurement runs on the handler after a second destruction check.
            getHandler().post(new FragmentSafeOp("createNativeHeadersForMsg", ConversationViewFragment.this) {
                @Override
                public void execute() {
                    if (destroyed) {
                        return;
                    }
                    addMessageOverlayMeasurements(messageDomId);
                }
            });
        }
    }

    /**
     * A group of collapsed messages rendered as a single block.
     */
    public class SuperBlock {
        /**
         * Index among the blocks of one build, also used in the div's data-id and in
         * removeSuperblock.
         */
        public long id;
        /**
         * Slot among messages and blocks as computeSuperBlockPosition counts them, and where
         * opened messages are inserted.
         */
        public int position;
        /**
         * Adapter item index of the block's overlay, set by addSuperBlock and shifted as messages
         * come and go.
         */
        public int overlayPosition;

        /**
         * Set when onBlockSelected opens the block; entries of opened blocks are saved as
         * expanded.
         */
        public boolean expanded;
        public List<MessageEntry> entries;

        public SuperBlock(long id) {
            this.id = id;
            this.entries = new ArrayList<>();
        }

        /**
         * The data-id super_block plus id matches the ids onScaleChanged sends; %s is left for the
         * height.
         */
        public String getHtml() {
            return "<div data-id='super_block"
                    + this.id
                    + "' style='height:%spx;'></div>";
        }
    }

    public class MessageEntry {
        public long id;
        /**
         * View-state flags of the message, bit 1 meaning expanded.
         */
        public int state;
        /**
         * Every entry made in this class passes true.
         */
        public boolean expanded;
        public ConversationMessage message;

        public MessageEntry(long id, int state, boolean expanded, ConversationMessage msg) {
            this.id = id;
            this.state = state;
            this.expanded = expanded;
            this.message = msg;
        }
    }

    /**
     * Single worker taking linkify jobs in arrival order from a list guarded by lock; the weak
     * reference lets the fragment be collected while the thread lives.
     */
    private static class LinkifyThread extends Thread {
        private List<Pair<Long, String>> pending;
        private Object lock = new Object();
        private boolean running = true;
        private final WeakReference<ConversationViewFragment> host;

        LinkifyThread(ConversationViewFragment cvs) {
            pending = new ArrayList<Pair<Long, String>>();
            host = new WeakReference<ConversationViewFragment>(cvs);
        }

        /**
         * Does nothing when the thread is not alive; otherwise clears running under the lock and
         * wakes the thread if it waits.
         */
        public void shutdown() {
            if (!isAlive()) {
                return;
            }

            synchronized (lock) {
                interrupt();
                this.running = false;
                lock.notify();
            }
        }

        public void enqueue(long messageId, String bodyText) {
            // The id -1 and null bodies are ignored.
            if (messageId == -1 || bodyText == null) {
                return;
            }

            // when the thread isn't running, linkify on the calling thread
            if (!isAlive()) {
                if (host.get() != null) {
                    host.get().onLinkifyComplete(messageId, linkify(bodyText));
                }
                return;
            }

            final Pair<Long, String> item = new Pair<Long, String>(messageId, bodyText);

            // Adding and notifying under the lock wakes a waiting worker without losing the job.
            synchronized (lock) {
                pending.add(item);
                lock.notify();
            }
        }

        /**
         * Applies email, phone and locale-span rules in that order, through Linkifier.linkify
         * while the thread is alive and linkifyWithoutTimeout otherwise.
         */
        public String linkify(String bodyText) {
            List<Linkifier.LinkRule> rules = new ArrayList<>(3);
            rules.add(new EmailLinkifier());
            rules.add(new PhoneLinkifier());
            rules.add(new LocaleSpanProcessor());

            if (isAlive()) {
                return Linkifier.linkify(bodyText, rules);
            } else {
                return Linkifier.linkifyWithoutTimeout(bodyText, rules);
            }
        }

        @Override
        public void run() {
            // Takes the oldest job or waits; a wake-up with no job loops back to test running.
            while (running) {
                Pair<Long, String> current = null;

                synchronized (lock) {
                    if (pending.size() > 0) {
                        current = pending.remove(0);
                    } else {
                        try {
                            lock.wait();
                        } catch (InterruptedException ex) {
                            // interrupt on shutdown
                        }
                    }
                }

                if (current == null) {
                    continue;
                }

                final String linkified;
                // ignore random errors from bad strings and just move on
                try {
                    // A job whose linkify throws is logged and skipped.
                    linkified = linkify(current.second);
                } catch (Exception e) {
                    Logger.log(TAG, "Could not linkify message body.");
                    continue;
                }

                // Stops for good once the fragment is collected, its activity is null or shutdown
                // cleared running.
                final ConversationViewFragment fragment = host.get();
                if (fragment == null) {
                    running = false;
                    break;
                }

                final Activity act = fragment.getActivity();
                if (act == null || !running) {
                    running = false;
                    break;
                }

                // finish processing on the main thread
                final long messageId = current.first;
                // Results reach onLinkifyComplete on the UI thread.
                act.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (linkified == null) {
                            return;
                        }
                        fragment.onLinkifyComplete(messageId, linkified);
                    }

                });
            }
        }
    }

    /**
     * Finishes page load, keeps spacer heights in step with zoom and decides which resource
     * requests the page may make.
     */
    private class ConversationWebViewClient extends LinkWebViewClient {

        ConversationWebViewClient(AccountValue account) {
            super(account);
        }

        @Override
        public void onPageFinished(WebView view, final String url) {

            // Loads finishing for a fragment no longer added are ignored.
            if (!isAdded()) {
                Logger.debug(TAG, "ignoring SCVF.onPageFinished, url=%s fragment=%s",
                        url, ConversationViewFragment.this);
                return;
            }
            // Installs a copy handler that writes the selection to the clipboard as plain text and
            // as HTML and suppresses the default copy.
            String script = "function onCopy(event) {   var selectedText = window.getSelection().getRangeAt(0).cloneContents();   event.clipboardData.setData('text/plain', selectedText.textContent);   var helperDiv = document.createElement('div');   helperDiv.appendChild(selectedText);   event.clipboardData.setData('text/html', helperDiv.innerHTML);   event.preventDefault();}document.addEventListener('copy', onCopy);";
            webView.evaluateJavascript(script, null);

            Logger.debug(TAG, "onPageFinished(), url=%s fragment=%s", url, ConversationViewFragment.this);
            Logger.info(TAG, "Email render complete " + ConversationViewFragment.this + " " + this);
            // Page completion counts as content-ready too.
            mailJsBridge.onContentReady();
        }

        @Override
        public void onScaleChanged(WebView view, float oldScale, float newScale) {
            // The new scale is stored and given to the container before any measuring.
            scale = newScale;
            conversationContainer.setWebViewScale(newScale);
            Logger.debug(TAG, "onScaleChanged %f:%f", oldScale, newScale);

            // More than one item means messages exist. For each message the footer entry is
            // written first, then the header with the whole pixels of carried error: errors 0.4
            // and 0.3 carry 0.7 and add nothing, and the next message's 0.5 brings it to 1.2,
            // adding 1 and keeping 0.2.
            if (itemAdapter != null && itemAdapter.getCount() > 1) {
                conversationContainer.invalidateSpacerGeometry();
                // Resize the conversation header as well
                final ConversationViewAdapter.ConversationHeaderItem overlayHeader =
                        (ConversationViewAdapter.ConversationHeaderItem) itemAdapter.getItem(0);
                final int newH = webView.screenPxToWebPx(measureItemHeight(overlayHeader));

                webView.evaluateJavascript(String.format("setConversationHeaderSpacerHeight(%s);", newH), null);

                StringBuilder spacerUpdate = new StringBuilder();
                spacerUpdate.append('[');
                float fractionError = 0.f;
                boolean hasItems = false;
                for (int i = 1; i < itemAdapter.getCount(); i++) {
                    MessageListItem conversationItemView = itemAdapter.getItem(i);
                    if (conversationItemView instanceof ConversationViewAdapter.MessageItem) {
                        final ConversationViewAdapter.MessageItem messageItem =
                                (ConversationViewAdapter.MessageItem) conversationItemView;
                        int headerHeight = measureItemHeight(messageItem);
                        float error = fractionError + webView.screenPxToWebPxError(headerHeight);

                        // The item after a header is consumed here as its footer.
                        i++;
                        MessageListItem nextItem = itemAdapter.getItem(i);
                        if (nextItem instanceof ConversationViewAdapter.FooterItem) {
                            final ConversationViewAdapter.FooterItem footerItem =
                                    (ConversationViewAdapter.FooterItem) nextItem;
                            int footerHeight = measureItemHeight(footerItem);
                            error += webView.screenPxToWebPxError(footerHeight);

                            spacerUpdate.append("{\"id\":\"");
                            spacerUpdate.append(htmlRenderer.domId(footerItem.getMessage()));
                            spacerUpdate.append("\",\"h\":");
                            spacerUpdate.append(webView.screenPxToWebPx(footerHeight));
                            spacerUpdate.append(",\"type\":\"footer\"},");
                        }
                        int wholeError = (int) error;
                        fractionError = error - wholeError;
                        spacerUpdate.append("{\"id\":\"");
                        spacerUpdate.append(htmlRenderer.domId(messageItem.getMessage()));
                        spacerUpdate.append("\",\"h\":");
                        spacerUpdate.append(webView.screenPxToWebPx(headerHeight) + wholeError);
                        spacerUpdate.append(",\"type\":\"header\"},");

                        hasItems = true;
                    }
                    // A superblock only adds its error to the carry; its own height goes out
                    // unadjusted.
                    if (conversationItemView instanceof ConversationViewAdapter.SuperBlockItem) {
                        final ConversationViewAdapter.SuperBlockItem superBlockItem =
                                (ConversationViewAdapter.SuperBlockItem) conversationItemView;

                        int blockHeight = measureItemHeight(superBlockItem);
                        fractionError += webView.screenPxToWebPxError(blockHeight);

                        spacerUpdate.append("{\"id\":\"");
                        spacerUpdate.append("super_block" + superBlockItem.getConversationId());
                        spacerUpdate.append("\",\"h\":");
                        spacerUpdate.append(webView.screenPxToWebPx(blockHeight));
                        spacerUpdate.append(",\"type\":\"sb\"},");
                    }
                }

                // The trailing comma becomes the closing bracket; a batch with no entries is not
                // sent.
                if (spacerUpdate.length() > 1) {
                    spacerUpdate.setCharAt(spacerUpdate.length() - 1, ']');

                    webView.evaluateJavascript(String.format("setSpacerHeightBatch('%s', %s);",
                            spacerUpdate.toString(), hasItems), null);
                }
            }
        }

        /**
         * Loads inline images from local cid urls when external images are allowed,
         * and blocks everything but content urls otherwise.
         * It's okay to call this method from any thread.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view,
                                                          WebResourceRequest request) {
            // Runs off the UI thread. Requests without a scheme load normally.
            final String scheme = request != null ? request.getUrl().getScheme() : null;
            if (scheme == null) {
                return null;
            }

            long id = 0L;
            String query = request.getUrl().getQuery();
            // Only cid urls carry a message id in their query; other schemes keep 0.
            if (scheme.equals("cid") && query != null) {
                id = parseMessageId(query);
            }

            // With images allowed and the message's attachments loaded, a cid image is served from
            // the cache under the name built as in onSchemeLinkClicked; a null stream lets the
            // WebView load it itself.
            if ((showExternalImages && scheme.equals("cid") && cacheManager.isAttachmentsLoaded(id))) {
                Logger.info(TAG, "Requesting inline image " + request.getUrl().toString());
                String fileName = request.getUrl().toString().replace("?", "")
                        .replace(query, "");
                fileName = fileName.concat(Long.toString(id));

                final InputStream inputStream = cacheManager.openAttachmentStream(fileName);
                if (inputStream != null) {
                    return new WebResourceResponse("image", "utf-8", inputStream);
                }
                return null;
            }

            // With images off, any scheme but content gets the text [blocked]: https is blocked,
            // content always passes, and with images on a cid whose attachments are not loaded yet
            // falls through to normal loading.
            if (!showExternalImages && !scheme.equals("content")) {
                return new WebResourceResponse("text/plain", "utf-8",
                        new ByteArrayInputStream("[blocked]".getBytes()));
            }

            return null;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
            // Links are handled only while the views exist.
            return viewsAttached && super.shouldOverrideUrlLoading(view, urlString);

        }

        @Override
        public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
            // key events are not handled by the WebView
            return true;
        }
    }

    private class FooterSpacerListener implements ViewTreeObserver.OnGlobalLayoutListener {

        /**
         * Values from the last layout pass, reset to 0 by attach, used to notice when layout has
         * settled.
         */
        private int lastHeaderTop;
        private int lastHeight;
        private int lastWebViewHeight;
        private int lastSpacerHeight;

        /**
         * The view being watched; null means detached.
         */
        private View view;

        public boolean isAttached() {
            return view != null;
        }

        void attach(View v) {
            // Moves the listener: an earlier view stops being watched before v is.
            if (view != null) {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            lastHeaderTop = 0;
            lastHeight = 0;
            lastWebViewHeight = 0;
            lastSpacerHeight = 0;

            view = v;

            v.getViewTreeObserver().addOnGlobalLayoutListener(this);
        }

        /**
         * Updates the footer spacer; returns true once the layout no longer needs watching.
         */
        public boolean updateSpacer() {
            if (itemAdapter != null && view != null && itemAdapter.getCount() != 0 &&
                    isWebViewReady()) {
                // Needs the adapter, items, a ready page and a drawer with a bar; otherwise it
                // reports not done and keeps listening.
                final DrawerLayout mDrawerLayout = itemAdapter.getDrawer();

                if (mDrawerLayout == null || mDrawerLayout.getBar() == null) {
                    return false;
                }

                final int pos = itemAdapter.getCount() - 1;
                final MessageListItem footerGroup = itemAdapter.getItem(pos);

                // headerTop is the bottom edge of the last overlay item; spacerHeight is the
                // WebView height less the drawer.
                int headerTop = footerGroup.getPosition() + footerGroup.getHeight();

                int height = mDrawerLayout.getHeight();
                int webViewHeight = webView.getHeight();
                int spacerHeight = webViewHeight - height;

                // With a 1000 px WebView and a 150 px drawer, spacerHeight is 850: a bottom edge
                // at 900 counts as sufficientLastFooter, one at 1100 as tooCloseForComfort.
                boolean sufficientLastFooter = headerTop > spacerHeight &&
                        headerTop < webViewHeight;
                boolean tooCloseForComfort = headerTop >= webViewHeight &&
                        headerTop <= webViewHeight + height;

                // Extra space is 66% of the drawer, plus the gap to the WebView's bottom in the
                // first case: at 900 that is 99 + 100 = 199, and with a 60 px last item the spacer
                // gets 259 converted to web pixels while the item's height becomes 129.
                int footerExtra = (int) (height * 0.66);

                if (sufficientLastFooter) {
                    footerExtra += webViewHeight - headerTop;
                }

                if (sufficientLastFooter || tooCloseForComfort) {
                    int gspacer = footerExtra + footerGroup.getHeight();
                    footerGroup.setHeight(gspacer / 2);
                    setConversationFooterSpacer(webView.screenPxToWebPx(gspacer));
                }

                // Done when a spacer was set or nothing changed since the previous pass.
                final boolean heightChanged = headerTop != lastHeaderTop || height != lastHeight
                        || webViewHeight != lastWebViewHeight
                        || spacerHeight != lastSpacerHeight;
                lastHeaderTop = headerTop;
                lastHeight = height;
                lastWebViewHeight = webViewHeight;
                lastSpacerHeight = spacerHeight;

                return sufficientLastFooter || tooCloseForComfort || !heightChanged;
            }
            return false;
        }

        @Override
        public void onGlobalLayout() {
            // Once done the listener removes itself and clears view, so isAttached is false and a
            // later geometry change can attach it again.
            if (updateSpacer()) {
                // We no longer need this listener.
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                view = null;
            }
        }
    }

    /**
     * Builds the main menu items and the shortcut list in the background, then fills the options
     * menu on the UI thread.
     */
    protected class MenuLoadTask extends AsyncTask<RequestedItem, Void, List<MenuItemDetails>> {

        @Override
        protected List<MenuItemDetails> doInBackground(RequestedItem... params) {
            // No request or a cancelled task yields null, which onPostExecute ignores.
            if (params == null || params.length <= 0 || isCancelled()) {
                return null;
            }

            final List<MenuItemDetails> cursorMenuItems = new ArrayList<>();

            final RequestedItem request = params[0];

            /** get the menu for the menu drawer */
            MenuService menuService = new MenuService();


            // The filter intercepts two actions: PIM_MESSAGE_ACTION_FILE starts request 1001 for
            // this fragment, and PIM_ITEM_ACTION_DELETE is consumed when finishWithResult accepts
            // it; anything else returns false.
            menuService.setMenuFilter(new MenuItemDetails.MenuItemFilter() {
                @Override
                public boolean matches(MenuItemDetails mid) {
                    final Intent menuIntent = mid.getIntent();
                    if (menuIntent == null) {
                        return false;
                    }

                    final String action = menuIntent.getAction();
                    if ("com.garrobex.intent.action.PIM_MESSAGE_ACTION_FILE".equals(action)) {
                        startActivityForResult(menuIntent, 1001);
                        return true;
                    } else if ("com.garrobex.intent.action.PIM_ITEM_ACTION_DELETE".equals(action)) {
                        if (finishWithResult(mid)) {
                            return true;
                        }
                    }
                    return false;
                }
            });

            menuService.addRequestedItem(request);
            // Flag 1 items form the menu; multi-message views add the sort-order item, then two
            // EmailViewUtils helpers adjust the list.
            List<MenuItemDetails> items = menuService.getMenuItemsWithFlags(activity, 1);

            if (isMultiMessageConversation() && items != null) {
                items.add(createMenuItemDetails());
            }
            EmailViewUtils.markReadReceiptPrompt(items);
            EmailViewUtils.moveFirstWithAction(items,
                    "com.garrobex.intent.action.PIM_MESSAGE_ACTION_LAUNCH_PRIORITY_MENU");

            /** get stuff for the favorite menu */
            menuService.clearAll();
            // The same request is added again after clearAll for the flag-4 query.
            menuService.addRequestedItem(request);


            List<MenuItemDetails> shortcuts = menuService.getMenuItemsWithFlags(activity, 4);
            // Shortcuts get the menu items in front and are stored only when a shortcut controller
            // exists.
            if (shortcuts != null && shortcutController != null) {
                shortcuts.addAll(0, items);
                shortcutController.refreshShortcuts(shortcuts);
                optionsShortcuts = shortcuts;
            }

            return items;
        }

        @Override
        protected void onPostExecute(List<MenuItemDetails> menuItems) {
            // Empty or cancelled results leave the menu as it is.
            if (menuItems == null || menuItems.isEmpty() || isCancelled()) {
                return;
            }

            // The menu is filled only while visible; the items are cached so onCreateOptionsMenu
            // and onSaveInstanceState can use them later.
            if (optionsMenu != null && getUserVisibleHint()) {
                optionsMenu.clear();
                MenuService.populateMenu(activity, optionsMenu, menuItems);
            }
            optionsMenuItems = menuItems;
        }
    }
}
