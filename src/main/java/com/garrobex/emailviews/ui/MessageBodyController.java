/*
 * Drives the display of one mail message. It inflates the message screen, wraps the body in
 * generated HTML and loads it into a web view, and answers the header, attachment and
 * action-drawer callbacks. The host calls createView, then restoreState, then bindMessage. When
 * the body is absent, loadBody asks the attachment service to fetch it and shows a loading or
 * no-network state; when it is present, loadBody renders it at once and starts BodyLinkifyTask,
 * whose result calls loadBody again with the linkified text. Scroll position and zoom are saved as
 * fractions of the web view size and reapplied after showContent, while a global-layout listener
 * sizes a spacer below the content that the bottom action drawer overlaps.
 */
package com.garrobex.emailviews.ui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.actiondrawer.ButtonDataBuilder;
import app.actiondrawer.MenuItemButtonData;
import app.attachment2.AttachmentSaver;
import app.compose.MessageBodyHelper;
import app.conversation.ConversationMessage;
import app.html.HtmlOptimizer;
import app.messageutil.MessageCryptoHelper;
import app.attachment.AttachmentService;
import resources.ColorIds;
import app.resources.DateFormatter;
import resources.DimenIds;
import app.resources.IdsMain;
import app.resources.LayoutIds;
import app.resources.StringIds;
import app.theme.ThemeManager;
import app.log.AccountUtils;
import app.log.EmailLinkifier;
import app.log.Linkifier;
import app.log.LocaleSpanProcessor;
import app.log.LogTag;
import app.log.Logger;
import app.log.PhoneLinkifier;
import ui.webview.LongClickWebView;

import com.garrobex.attachmentviews.ui.attachment.AttachmentController;
import com.garrobex.attachmentviews.ui.attachment.AttachmentListView;
import com.garrobex.emailviews.ui.browse.ConversationViewAdapter;
import com.garrobex.emailviews.ui.browse.LoadingProgressBar;
import com.garrobex.emailviews.ui.browse.MessageFooterView;
import com.garrobex.emailviews.ui.browse.MessageHeaderView;
import com.garrobex.emailviews.ui.browse.MessageScrollView;
import com.garrobex.emailviews.ui.browse.MessageWebView;
import com.garrobex.emailviews.ui.browse.TopMessageHeader;
import com.garrobex.menu.MenuItemDetails;
import com.garrobex.message.service.MessageAttachmentValue;
import com.garrobex.widget.actiondrawer.ActionButtonAdapter;
import com.garrobex.widget.actiondrawer.ButtonData;
import com.garrobex.widget.actiondrawer.RelativeLayoutBottomDrawer;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Acts as the callback target for the header view, the inline attachment adapter, the attachment
 * list and view clicks, so many of its methods are invoked by those views rather than by the host.
 */
public class MessageBodyController implements MessageHeaderView.MessageHeaderCallbacks,
        InlineAttachmentAdapter.InlineAttachmentListener, AttachmentListView.AttachmentListCallback, android.view.View.OnClickListener {

    /** standard tag for all log entries in this class */
    private static final String TAG = LogTag.getTag();

    /** host providing the fragment, context and web view settings */
    private final EmailItem host;

    /** whether images are shown for this message */
    private boolean imageShown = false;

    /** web view displaying the message body */
    protected MessageWebView webView;

    /** layout containing everything from top of scroll view to bottom of web view */
    private LinearLayout contentLayout;

    /**
     * Outer scroller holding header, web view and footer; save and the pre-draw listener convert
     * its scrollY to and from a fraction of the web view height.
     */
    private MessageScrollView scrollView;

    private TopMessageHeader topHeader;

    /**
     * Reset and rebound in bindMessage; its attachment view state and last clicked attachment id
     * are saved and restored with the bundle.
     */
    protected MessageHeaderView headerView;

    /**
     * Its height is subtracted when locating the web view's top inside contentLayout.
     */
    private MessageFooterView footerView;

    /** instance of message that rendered */
    private ConversationMessage message;

    /** adapter handles inline attachments */
    private InlineAttachmentAdapter inlineAttachmentAdapter;

    /**
     * Shows the Loading or NoInternet state while the body is missing; showLoading and showError
     * switch it against the web view.
     */
    private LoadingProgressBar loadingProgressBar;

    /** optimized body which is used after linkification */
    private String optimizedBody;

    /** pre scroll position */
    private float[] preScrollPosition;

    /** the action drawer that holding menu buttons */
    protected RelativeLayoutBottomDrawer actionDrawer;

    /** container for space */
    private LinearLayout spacerContainer;

    /**
     * Extra space whose height SpacerLayoutListener sets once, while its layout height is still
     * zero.
     */
    private Space spacer;

    /** listener to synchronize space size (and lock it) based on layout heights */
    private SpacerLayoutListener spacerListener;

    /** margin for page */
    private int pageMargin;

    /**
     * Created in restoreState and passed into the header item built in bindMessage.
     */
    private DateFormatter dateFormatter;

    /**
     * How many more attachment downloads may still push back the pending reload; set back to two
     * after each reload runs.
     */
    private int reloadCountdown;

    /**
     * Created lazily on the first attachment download, on the looper of the thread making that
     * call.
     */
    private Handler reloadHandler;

    /**
     * Reloads the body; kept in a field so a newer download can cancel and re-post the same
     * instance.
     */
    private Runnable reloadRunnable;

    private ExternalImageAttachmentPresenter imagePresenter;

    protected LinearLayout bodyContainer;

    /** overlay view which is displayed while the message is loading */
    private RelativeLayout overlayView;

    /** Whether we requested to load this message body */
    private boolean loadRequested;

    /**
     * Reply, reply-all and forward intents scanned by onClick; the list starts empty.
     */
    private List<Intent> intents = new ArrayList<>();

    /** MessageHeaderView's expand state, a bitwise combination of section ids */
    private int expandState = 1;

    /**
     * Public flag set in bindMessage and cleared by onReloadRequested.
     */
    public boolean autoScroll = true;

    /**
     * Non-null while a linkify pass is pending, which stops loadBody from starting a second one;
     * cleared when the result arrives or when cleanup cancels it.
     */
    private BodyLinkifyTask linkifyTask;

    // used to figure out if the webview is freshly loaded on this instance
    private boolean initialLoad = true;

    /**
     * Created once in restoreState and kept on later calls; save reads it, so save needs
     * restoreState to have run.
     */
    private AttachmentSaver attachmentController;

    /**
     * Only stores its arguments; no view exists until createView, and initiallyVisible seeds
     * imageShown, which restoreState may replace from saved state.
     */
    public MessageBodyController(EmailItem host, ExternalImageAttachmentPresenter hostPresenter, boolean initiallyVisible) {
        this.host = host;
        this.imageShown = initiallyVisible;
        this.imagePresenter = hostPresenter;
    }

    /**
     * Skips invite messages, then works on a new thread because waitForConnection blocks for up to
     * five seconds. If the service exists and connects, it asks it to download the given URI for
     * the message's account; if it fails to connect, it logs an error; with no service it does
     * nothing.
     */
    private void downloadRemoteImage(final long messageId, final String externalUri) {
        if (MessageCryptoHelper.isInviteMessage(message)) {
            // Invite messages are ignored.
            return;
        }

        final Thread remoteContentDownloader = new Thread(new Runnable() {
            @Override
            public void run() {
                // Ensure the MessagingService has a connection before requesting the message body.

                final AttachmentService messagingService = getMessagingService();
                if (messagingService != null) {
                    messagingService.waitForConnection(5 * 1000); // wait for the service for 5 S max

                    if (messagingService.isConnected()) {
                        messagingService.download(message.accountId, externalUri, 0);
                    } else {
                        Logger.error(TAG, "Could not establish MessagingService connection");
                    }
                }
            }
        });
        remoteContentDownloader.start();
    }

    /**
     * Draws 16 random bytes and Base64-encodes them without line breaks, giving a 24-character
     * value; a new one is made on every render, and the CSP and the script tag of that page share
     * it.
     */
    private String generateNonce() {
        final byte[] nonceBytes = new byte[16];
        new SecureRandom().nextBytes(nonceBytes);
        return Base64.encodeToString(nonceBytes, Base64.NO_WRAP);
    }

    /**
     * Renders the body or requests it. It may run several times for one message (from bindMessage,
     * onReloadRequested, the attachment reload timer and the linkify result), so each step checks
     * state left by earlier runs.
     */
    private void loadBody() {
        if (message.getBody().isEmpty()) {
            // we don't have the message body, so we will have to fetch it
            if (loadRequested) {
                // already requested
            } else if (!AccountUtils.isNetworkAvailable(host.getFragment().getActivity())) {
                // With no network, only the NoInternet state is shown and loadRequested stays
                // false, so a later call tries the request again.
                loadingProgressBar.setVisibility(View.VISIBLE);
                loadingProgressBar.setState(LoadingProgressBar.LoadingState.NoInternet);
            } else {
                // The flag is set before requesting, so repeated calls while the fetch runs fall
                // into the empty branch above.
                showLoading(true);
                loadRequested = true;

                // we don't have the message body, so fetch it on demand now.
                if (message.entityUri != null) {
                    // Without an entity URI nothing is requested, yet the loading state stays
                    // visible.
                    downloadRemoteImage(message.accountId, message.entityUri.toString());
                }
            }
        } else {
            // bit 53 of the message state marks an optimized body
            final boolean isMessageOptimized = (message.getState() & 0x20000000000000L) != 0;

            Logger.debug(TAG, "Message (id:%d) optimized=%b", message.id, isMessageOptimized);
            // The linkified text is used only when it exists, the message is flagged unread and
            // the optimized bit is set; the linkify result sets unread to true before reloading,
            // which satisfies the middle test.
            String messageBody = optimizedBody;
            if (messageBody == null || !message.unread || !isMessageOptimized) {
                messageBody = message.getBody();
                // For a new message, the first pass sees the bit clear, shows the raw body and
                // starts the task. The task captures the state here, before the bit is set further
                // down, so it linkifies. Its result sets optimizedBody and calls back, now with
                // the bit set, so the linkified text is shown and no new task starts.
                if (linkifyTask == null) {
                    // kick off async task to linkify
                    linkifyTask = new BodyLinkifyTask(this, message);
                    // Runs on the thread pool so it does not queue behind other AsyncTasks on the
                    // default serial executor.
                    linkifyTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }

            // The theme is looked up on every render rather than cached.
            ThemeManager themeManager = ThemeManager.getInstance(getContext());

            // The %s receives pageMargin and %% becomes a literal percent sign when this template
            // is formatted below; with pageMargin 16 the result holds margin: 0 16px and
            // font-size: 80%.
            String startHtml = "<body style=\"margin: 0 %spx;\"><div style=\"margin: 0 0 16px; font-size: 80%%\">"
                    + "<style>pre{white-space:pre-wrap}</style>";

            // Apply the dark theme background colour to the web page
            // and restyle the email text so that it stays readable
            if (themeManager.isLightFlavourActive(getContext())) {
                int webViewBgColor = ContextCompat.getColor(getContext(),
                        ColorIds.background);
                // toHexString of an opaque colour gives eight digits with alpha first, so dropping
                // two leaves RRGGBB; 0xFF303030 gives ff303030 and then 303030.
                String style = Integer.toHexString(webViewBgColor).substring(2);
                // This block is prepended before formatting, so it must contain no bare percent
                // sign, which String.format would read as a format specifier.
                startHtml = "<style id='hub-dark-theme'>" +
                        "html, body, table, [data-conversation-header], #conversation-footer {background-color:initial !important;}" +
                        "*{background-color: #" + style + " !important;}" +
                        "table[background] *, td[background] *{background-color:initial !important}" +
                        "*:not(.bb_colour_font){color: #F3F3F3 !important; border-color: #F3F3F3 !important;}" +
                        ":link:not(.bb_colour_font), :link *:not(.bb_colour_font){color: #6FB8F1 !important;}" +
                        ":visited:not(.bb_colour_font), :visited *:not(.bb_colour_font){color: #551A8B !important;}" +
                        ".bb_colour_font *:not(.bb_colour_font){color: inherit !important;}" +
                        "</style>" + startHtml;
            }

            // Emails using a Wingdings font get a conversion script that substitutes the glyphs.
            // For rendering, a CSP with a nonce is attached to the head of every html body
            // and the script (with the same nonce) to the end of the html.
            String htmlEnd = "</div></body>";
            // Optimization runs only while the bit is clear; setting the bit afterwards makes
            // later passes, including the one triggered by the linkify result, skip it.
            if (!isMessageOptimized) {
                // optimize the body and mark the message as optimized
                messageBody = HtmlOptimizer.optimize(messageBody, message.id);
                message.setStateBits(0x20000000000000L);
            }
            // Only the template is formatted and the body is concatenated afterwards, so percent
            // signs in the email text are never read as format specifiers.
            String finalHtml = String.format(startHtml, pageMargin) + messageBody + htmlEnd;

            // The case-insensitive search covers the whole page, styles included; Locale.ROOT
            // keeps the lowercasing independent of the device language.
            boolean runScript = finalHtml.toLowerCase(Locale.ROOT).contains("wingding");
            String nonce = generateNonce();
            // The policy blocks everything by default and allows only scripts carrying this nonce,
            // images over http, https, cid and data, and inline styles, so script tags in the
            // email body without the nonce are blocked.
            String csp = String.format("  <meta http-equiv=\"Content-Security-Policy\"\n" +
                    "      content=\"default-src 'none'; script-src 'nonce-%s'; img-src http: https: cid: data:; style-src 'unsafe-inline';\"/>\n", nonce);
            if (runScript) {
                // Pages with the script get a full document whose head, with viewport and policy,
                // comes before the body markup.
                String cspAndMediaQuery = "<!DOCTYPE html>\n" +
                        "<html>\n" +
                        "<head>\n" +
                        "  <meta id=\"meta-viewport\" name=\"viewport\" content=\"width=device-width,initial-scale=1,minimum-scale=1,maximum-scale=2\">\n" +
                        csp +
                        "</head>";

                // The asset script carries the same nonce, so the policy lets it load.
                finalHtml = cspAndMediaQuery + finalHtml + String.format("<script type=\"text/javascript\" nonce=\"%s\" src=\"file:///android_asset/script.js\"></script></html>", nonce);
            } else {
                // Without the script, only a head holding the policy is prepended.
                finalHtml = "<head>\n" + csp + "</head>" + finalHtml;
            }

            Logger.info(TAG, "Sending body content to webview");
            // The host's display name serves as the base URL for relative references in the page.
            webView.loadDataWithBaseURL(host.getDisplayName(), finalHtml, "text/html", "utf-8", null);
            if (runScript) {
                // The conversion call is posted to the web view's queue rather than made at once,
                // so it runs after the load request has been issued.
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.evaluateJavascript("convertWingdingsToUnicode();", null);
                    }
                });
            }
        }
    }

    public ConversationMessage getMessage() {
        return message;
    }

    public MessageHeaderView getHeaderView() {
        return headerView;
    }

    public TopMessageHeader getTopHeader() {
        return topHeader;
    }

    /**
     * Returns null when no host is set.
     */
    public Context getContext() {
        return host == null ? null : host.getContext();
    }

    /**
     * Does nothing when the header has no attachment list view.
     */
    public void refreshAttachments() {
        if (headerView.getAttachmentListView() != null) {
            headerView.getAttachmentListView().refreshDisplay();
        }
    }

    /**
     * Requires the host fragment to be an EmailViewFragment; any other fragment type makes the
     * cast throw ClassCastException.
     */
    @Override
    public AttachmentService getMessagingService() {
        return ((EmailViewFragment) host.getFragment()).getMessagingService();
    }

    /**
     * An inline attachment has finished downloading and its view should
     * be updated.
     *
     * @param attachment The attachment that was just downloaded
     */
    @Override
    public void onAttachmentDownloaded(final MessageAttachmentValue attachment) {
        // reload the body after a short delay

        if (reloadHandler == null) {
            this.reloadCountdown = 2; // 2 times only try to refresh after it is downloaded
            reloadHandler = new Handler();
            // The runnable restores the count after reloading, so later downloads can schedule
            // another reload.
            reloadRunnable = new Runnable() {
                @Override
                public void run() {
                    Logger.debug(TAG, "reload web view due to inline attachment are downloaded");
                    loadBody();
                    reloadCountdown = 2;
                }
            };
        }

        // Each allowed call cancels the pending reload and schedules it 500 ms out. With three
        // downloads 100 ms apart, the first drops the count to 1, the second to 0 and the third is
        // ignored, so one reload runs 500 ms after the second and resets the count to 2.
        if (reloadCountdown > 0) {
            reloadHandler.removeCallbacks(reloadRunnable);
            reloadHandler.postDelayed(reloadRunnable, 500);
            reloadCountdown--;
        }
    }

    /**
     * Must run before restoreState and bindMessage, since both use the views found here.
     */
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // These flags are set through the class, not an instance, so each new message screen
        // starts with details and attachments collapsed for every header view.
        MessageHeaderView.sDetailsExpanded = false;
        MessageHeaderView.sAttachmentsExpanded = false;
        View rootView = inflater.inflate(LayoutIds.message_fragment, container, false);
        overlayView = rootView.findViewById(IdsMain.overlay);
        contentLayout = rootView.findViewById(IdsMain.message_layout);
        scrollView = rootView.findViewById(IdsMain.message_scroll);
        topHeader = rootView.findViewById(IdsMain.top_header);
        headerView = rootView.findViewById(IdsMain.conversation_header);
        footerView = rootView.findViewById(IdsMain.footer);
        actionDrawer = rootView.findViewById(IdsMain.action_drawer);
        loadingProgressBar = rootView.findViewById(IdsMain.loading_bar);
        spacerContainer = rootView.findViewById(IdsMain.container);
        spacer = rootView.findViewById(IdsMain.spacer);

        int footerBgColor = rootView.getResources().getColor(ColorIds.footerBackground);
        footerView.setBackgroundColor(footerBgColor);

        webView = rootView.findViewById(IdsMain.webview);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // The host's mailbox object receives the page-loading events as the WebViewClient.
        webView.setWebViewClient(host.getMailbox());
        webView.setFocusable(false);

        // Long presses on the message web view go to its own handler with the fragment manager;
        // the return value says whether the press was consumed.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (v instanceof MessageWebView) {
                    return webView.handleLongClick(getFragmentManager());
                }
                return false;
            }
        });

        // Apply the dark theme background colour to the web view and header
        if (ThemeManager.getInstance(inflater.getContext()).isLightFlavourActive(inflater.getContext())) {
            int color = Color.parseColor("#323232");
            webView.setBackgroundColor(color);
            headerView.setBackgroundColor(color);
        }

        final WebSettings webSettings = webView.getSettings();
        // JavaScript must be on for the Wingdings conversion call and the copy handler; the CSP
        // built in loadBody limits which scripts the page itself can run.
        webSettings.setJavaScriptEnabled(true);

        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webSettings.setLoadsImagesAutomatically(false);
        // Text zoom is derived from the host fragment's resources.
        MessageBodyHelper.applyTextZoom(host.getFragment().getResources(), webSettings);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);

        // Links the outer scroller and the web view in both directions and gives the scroller the
        // drawer that floats over them.
        scrollView.setInnerScrollableView(webView);
        webView.setParentScrollView(scrollView);
        scrollView.setFloatingToolbar(actionDrawer);

        // The image presenter looks up its own views in the same inflated tree.
        imagePresenter.bindViews(rootView);
        return rootView;
    }

    /**
     * Saves the expand state and image flag, then the scroll position as fractions so it survives
     * a size change: sx is scrollX over width, sy is the outer offset past the web view's top over
     * its height, each 0 when the size is zero, and the scale is -1 before any content has loaded.
     */
    public void save(Bundle state) {
        state.putBoolean("image_shown", headerView.isImageShown());
        state.putInt("msg_expand_state", expandState);

        final float sx = webView.getWidth() == 0 ? 0 : (float) webView.getScrollX() / (float) webView.getWidth();
        // The web view's top is the content height minus the web view and footer heights; content
        // 3000, web view 2000 and footer 200 give 800, so a scrollY of 1300 saves sy = 500 / 2000
        // = 0.25.
        final int scrollYTopOfWebView = contentLayout.getHeight() - webView.getHeight() - footerView.getHeight();
        final float sy = webView.getHeight() == 0 ? 0 : (float) (scrollView.getScrollY() - scrollYTopOfWebView) / (float) webView.getHeight();
        final float scale = webView.getContentHeight() == 0 ? -1 : webView.getNewScale();
        state.putFloatArray("pre_position", new float[]{sx, sy, scale});

        state.putInt("attachment_view_state", headerView.getAttachmentViewState());
        state.putString("attachment_uri", attachmentController.getAttachmentUri());
        state.putLong("last_attachment_id_clicked", headerView.getLastAttachmentIdClicked());
    }

    /**
     * Applies the offsets to the message web view rather than to the passed view.
     */
    public void onWebViewScroll(WebView who, float l, float t) {
        webView.applyScroll(l, t);
    }

    /**
     * Refreshes the menu and starts the body load before the header is reset and rebound.
     */
    public void bindMessage(ConversationMessage message) {
        this.message = message;
        host.refreshMenu();
        loadBody();

        // Must follow restoreState, which creates inlineAttachmentAdapter.
        inlineAttachmentAdapter.filterInlineAttachments(this.message.getAttachments());

        // Images count as shown when the user showed them or the message itself allows downloads.
        final ConversationViewAdapter.MessageItem content = ConversationViewAdapter.newMessageItem(
                null, dateFormatter, this.message, expandState, imageShown || this.message.downloadImages, false);
        headerView.reset();
        headerView.bind(content, false);
        headerView.setAttachmentListCallbacks(this);

        // Auto-scroll stays on only while the signature is collapsed and images are hidden
        // (neither shown through the banner nor allowed for the message).
        autoScroll = headerView.signatureCollapsed && !(imageShown || this.message.downloadImages);
    }

    /**
     * Wires the header and attachment helpers and reads any saved state; it must run after
     * createView and before bindMessage.
     */
    public void restoreState(Bundle savedInstanceState) {

        // Must run before bindMessage, which uses inlineAttachmentAdapter and dateFormatter.
        inlineAttachmentAdapter = new InlineAttachmentAdapter();
        inlineAttachmentAdapter.setListener(this);

        inlineAttachmentAdapter.setContextAndService(host.getFragment().getActivity(), getMessagingService());
        final Fragment fragment = host.getFragment();
        // An existing saver is kept, so a repeat call does not lose its attachment URI.
        if (attachmentController == null) {
            attachmentController = new AttachmentSaver(fragment);
        }
        dateFormatter = new DateFormatter(fragment.getActivity());
        headerView.initialize(host.getAttachments(), attachmentController,
                host.getAddresses());
        headerView.setContactInfoSource(host.getEntity());
        headerView.setCallbacks(this);

        headerView.setExpandable(false);
        headerView.setViewOnlyMode(host.isSelected());

        // A saved bundle means the screen is being recreated, so initialLoad is cleared and
        // onInlineReady will not show the overlay.
        if (savedInstanceState != null) {
            // With the key absent this read yields 0, unlike the reads below, which pass explicit
            // defaults.
            expandState = savedInstanceState.getInt("msg_expand_state");
            imageShown = savedInstanceState.getBoolean("image_shown", false);

            preScrollPosition = savedInstanceState.getFloatArray("pre_position");
            headerView.setAttachmentViewState(savedInstanceState.getInt("attachment_view_state", -1));

            attachmentController.setAttachmentUri(savedInstanceState.getString("attachment_uri"));
            headerView.setLastAttachmentIdClicked(savedInstanceState.getLong("last_attachment_id_clicked", -1L));
            initialLoad = false;
        }

        host.refreshMenu();

        Resources resources = host.getFragment().getResources();
        // Converts the pixel offset back to density-independent units because loadBody writes it
        // as CSS px; 48 px at density 3.0 gives 16.
        pageMargin = (int) (resources.getDimensionPixelOffset(DimenIds.pageMargin) / resources.getDisplayMetrics().density);
    }

    public void onAttachmentDetached(ConversationViewAdapter.MessageItem conversation, MessageHeaderView header, int sectionId) {

    }

    public void onSectionVisibilityChanged(ConversationViewAdapter.MessageItem conversation, int sectionId, boolean visible) {
        // Section 1 is ignored, so its bit, set in the initial value, is never cleared here.
        if (sectionId == 1) {
            return;
        }
        // Other ids are OR-ed in or masked out: state 1 becomes 5 when section 4 is shown and
        // returns to 1 when it is hidden.
        expandState = visible ? expandState | sectionId : expandState & ~sectionId;
    }

    public void onReloadRequested() {
        // Auto-scroll is turned off before the current message is re-rendered.
        autoScroll = false;
        loadBody();
    }

    @Override
    public void onInlineReady() {
        if (host != null && host.getFragment().getActivity() != null) {
            // The overlay change is posted to the activity's main looper so it runs on the UI
            // thread whichever thread calls this; it is shown only while this instance's first
            // load is still in progress.
            final Handler mainHandler = new Handler(host.getFragment().getActivity().getMainLooper());

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (initialLoad) {
                        overlayView.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    @Override
    public void onIdle(boolean isLoaded) {
        // Once a call reports isLoaded, initialLoad stays false and later onInlineReady calls no
        // longer show the overlay; every call hides the overlay.
        if (initialLoad) {
            initialLoad = !isLoaded;
        }
        if (host != null && host.getFragment().getActivity() != null) {
            final Handler mainHandler = new Handler(host.getFragment().getActivity().getMainLooper());

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    overlayView.setVisibility(View.GONE);
                }
            });
        }
    }

    public void setupActionDrawer(final Context context, List<MenuItemDetails> menuItems) {
        // Builds drawer buttons from the menu items; only MenuItemButtonData buttons react to
        // clicks.
        ArrayList<ButtonData> buttonDataList = new ArrayList<>();
        ButtonDataBuilder.addMenuButtons(context, buttonDataList, menuItems);
        ActionButtonAdapter barAdapter = new ActionButtonAdapter(buttonDataList, true);
        barAdapter.setClickListener(new ActionButtonAdapter.ButtonClickListener() {
            @Override
            public void onButtonClick(View v, ActionButtonAdapter adapter, int position) {
                ButtonData data = adapter.getButton(position);
                if (data instanceof MenuItemButtonData) {
                    MenuItemDetails item = ((MenuItemButtonData) data).getMenuItem();
                    // A service item (flag, mark read, delete) is started as the hub's menu starts it.
                    if (item.isStartAsService()) {
                        item.launchItem(context);
                        return;
                    }
                    Intent i = item.getIntent();
                    // Non-service items start their intent through the host fragment with request
                    // code 1000, so the result returns to that fragment's onActivityResult.
                    startActivitySafely(context, i, 1000);
                }
            }
        });
        actionDrawer.setBarAdapter(barAdapter);
    }

    /**
     * A null intent is ignored. A request code of zero or more starts the activity for a result
     * through the host fragment, and a negative one starts it from the given context. A missing
     * target is logged and reported in a long toast; any other exception is only logged.
     */
    private void startActivitySafely(Context context, Intent intent, int requestCode) {
        if (null != intent) {
            try {
                if (requestCode > -1) {
                    host.getFragment().startActivityForResult(intent, requestCode);
                } else {
                    context.startActivity(intent);
                }
            } catch (ActivityNotFoundException e) {
                Logger.error(TAG, e, "no activity for %s", intent);
                Toast.makeText(context, context.getString(StringIds.noActivity), Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                Logger.error(TAG, e, "exception on start activity %s", intent);
            }
        }
    }

    @Override
    public void onAttachmentValueClicked(MessageAttachmentValue attachment) {

    }

    @Override
    public void onAttachmentIdClicked(long attachmentId) {
        // Stored on the header so save can persist it.
        headerView.setLastAttachmentIdClicked(attachmentId);
    }

    /**
     * Used by the web view's long-click handler.
     */
    public FragmentManager getFragmentManager() {
        Fragment fragment = host.getFragment();
        return fragment.getFragmentManager();
    }

    @Override
    public HashMap<Integer, Bitmap> getCachedImages() {
        return null;
    }

    public void onSectionRemoved(ConversationViewAdapter.MessageItem conversation, int sectionId) {

    }

    /**
     * Cancelling the task also stops its onPostExecute from reloading, since that method checks
     * isCancelled.
     */
    public void cleanup() {
        inlineAttachmentAdapter.clearAll();
        headerView.unbind();

        if (linkifyTask != null) {
            linkifyTask.cancel(true);
            linkifyTask = null;
        }
    }

    /**
     * Returns whether the saver handled the result; returns false when no saver exists yet.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (attachmentController != null) return attachmentController.onActivityResult(requestCode, resultCode, data);
        Logger.warn(TAG, "attachment controller is not set at the time it is supposed to be used");
        return false;
    }

    public InputStream openResource(String requestUri) {
        // Lets the inline attachment adapter open a stream for a URI the page requests; it needs
        // restoreState to have created the adapter.
        return inlineAttachmentAdapter.openInlineStream(requestUri);
    }

    /**
     * Tracks when a layout takes place for {@code spacer} - used to conditionally determine the
     * need to fill up the space which otherwise gets pushed to the bottom by the BottomDrawer.
     *
     * Once no longer needed, the listener should unbind.
     */
    private class SpacerLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        /**
         * View whose tree observer holds this listener; set to null once the listener has detached
         * itself.
         */
        private View target;

        public boolean hasTarget() {
            return target != null;
        }

        /**
         * removes itself as listener on the previous target (if any) and
         * begin observing changes on the target view
         */
        void attachTarget(View target) {
            // Removing from the old target first keeps the listener registered on at most one
            // tree.
            if (this.target != null) {
                this.target.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Zeroing the last values makes the first pass after attaching compare against zero
            // heights.
            lastSpacerHeight = 0;
            lastOverlayHeight = 0;
            lastScrollHeight = 0;
            lastGapHeight = 0;
            this.target = target;
            this.target.getViewTreeObserver().addOnGlobalLayoutListener(this);
        }

        /** values for last call **/
        private int lastSpacerHeight;

        private int lastOverlayHeight;

        private int lastScrollHeight;

        private int lastGapHeight;

        public boolean adjustSpacer() {
            // Returns false, keeping the listener registered, while the drawer, its bar or the
            // target is missing; otherwise it compares the spacer container with the scroll height
            // and the gap left above the drawer.
            if (actionDrawer == null || target == null || actionDrawer.getBar() == null) {
                return false;
            }

            final int spacerHeight = spacerContainer.getHeight();
            final int overlayHeight = actionDrawer.getHeight();
            final int scrollHeight = scrollView.getHeight();
            final int gapHeight = scrollHeight - overlayHeight;

            // With scroll 1000 and drawer 150, the gap is 850; a container of 900 is in transition
            // and gets 99 + 100 = 199 px, while a container of 1100 counts as hideToShow and gets
            // just 99.
            final boolean inTransition = spacerHeight > gapHeight && spacerHeight < scrollHeight;
            final boolean hideToShow = spacerHeight >= scrollHeight && spacerHeight <= scrollHeight + overlayHeight;
            int spaceHeight = (int) (overlayHeight * 0.66);
            if (inTransition) {
                spaceHeight += scrollHeight - spacerHeight;
            }
            if (inTransition || hideToShow) {
                final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) spacer.getLayoutParams();
                // Only a spacer still at height 0 is sized, so its height is set once and later
                // passes do not grow it.
                if (params.height == 0) {
                    params.height = spaceHeight;
                    spacer.setLayoutParams(params);
                }
            }

            // Without a transition, the listener still detaches once a pass leaves all four
            // heights unchanged.
            final boolean changed = spacerHeight != lastSpacerHeight || overlayHeight != lastOverlayHeight || scrollHeight != lastScrollHeight || gapHeight != lastGapHeight;

            lastSpacerHeight = spacerHeight;
            lastOverlayHeight = overlayHeight;
            lastScrollHeight = scrollHeight;
            lastGapHeight = gapHeight;

            // true when the change is expected or the layout is no longer changing
            return inTransition || hideToShow || !changed;
        }

        @Override
        public void onGlobalLayout() {
            if (adjustSpacer()) {
                // Clearing the target makes hasTarget false, so installCopyHandler can attach the
                // listener again.
                target.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                target = null;
            }
        }
    }

    /**
     * Performs access to linkify on a background async thread.
     */
    private static class BodyLinkifyTask extends AsyncTask<Void, Void, String> {
        /**
         * The weak reference keeps a pending task from holding a discarded controller;
         * onPostExecute does nothing once it is gone.
         */
        private final WeakReference<MessageBodyController> controllerRef;

        private final String body;

        private final long state;

        private final long messageId;

        public BodyLinkifyTask(MessageBodyController controller, ConversationMessage message) {
            this.controllerRef = new WeakReference<MessageBodyController>(controller);
            // Body, state and id are captured at construction, so the background work sees the
            // message as it was when the task was created.
            this.body = message.getBody();
            this.state = message.getState();
            this.messageId = message.id;
        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                // only linkify when the message state is not optimized
                // otherwise use the raw body
                if ((state & 0x20000000000000L) != 0) {
                    Logger.debug(TAG, "Message (id:%d) already optimized", messageId);
                    return body;
                } else {
                    Logger.debug(TAG, "Message (id:%d) not optimized, needs links", messageId);
                    final List<Linkifier.LinkRule> textRules = new ArrayList<>();
                    textRules.add(new EmailLinkifier());
                    // Email, phone and locale-span rules are passed to the linkifier in that
                    // order.
                    textRules.add(new PhoneLinkifier());
                    textRules.add(new LocaleSpanProcessor());

                    return Linkifier.linkify(body, textRules);
                }
            } catch (Exception e) {
                Logger.error(TAG, "Could not linkify message body.");
                // A null result makes onPostExecute skip the reload and leave linkifyTask set, so
                // loadBody does not start another pass.
                return null;
            }
        }

        @Override
        protected void onPostExecute(String body) {
            final MessageBodyController controller = controllerRef.get();
            if (!isCancelled() && controller != null && body != null) {
                controller.optimizedBody = body;
                controller.linkifyTask = null;
                // Setting unread lets loadBody accept optimizedBody on the reload that follows.
                controller.message.unread = true;
                controller.loadBody();
            }
        }
    }

    public void setContextMenuCallback(LongClickWebView.LinkMenuCallback callback) {
        // Needs createView to have created the web view.
        webView.setContextMenuCallback(callback);
    }

    public void showContent() {
        showLoading(false);
        // Removing the listener before adding it keeps one registration when showContent runs more
        // than once; it applies the saved vertical position on the next draw.
        webView.getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
        webView.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
    }

    public void restoreScrollPosition() {
        if (preScrollPosition != null && preScrollPosition.length == 3) {
            // setInitialScale takes a percentage, so a saved scale of 1.5 becomes 150; -1 means no
            // scale was saved.
            if (preScrollPosition[2] != -1)
                webView.setInitialScale((int) (preScrollPosition[2] * 100));
            // The horizontal offset is restored as a fraction of the current width; 0.1 of 1080 px
            // gives 108.
            webView.setScrollX((int) (webView.getWidth() * preScrollPosition[0]));
        }
    }

    private final ViewTreeObserver.OnPreDrawListener preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
            // wait until the web view has a height
            if (webView.getHeight() > 0) {
                if (preScrollPosition != null && preScrollPosition.length == 3) {
                    // Same top-of-web-view formula as save, so a saved sy of 0.25 with a 2000 px
                    // web view scrolls 500 px past its top.
                    final int scrollYTopOfWebView = contentLayout.getHeight() - webView.getHeight() - footerView.getHeight();
                    int scrollY = scrollYTopOfWebView + ((int) (webView.getHeight() * preScrollPosition[1]));
                    scrollView.setScrollY(scrollY);
                }
                // The listener is removed only after a height has been seen; returning true never
                // cancels the draw.
                webView.getViewTreeObserver().removeOnPreDrawListener(this);
            }
            return true;
        }
    };

    /** A message that could not be decoded: no body is shown (its header tells the error). */
    public void showError() {
        loadingProgressBar.setVisibility(View.GONE);
        webView.setVisibility(View.GONE);
    }

    protected void showLoading(boolean loading) {
        // Loading hides the web view behind the progress bar in its Loading state; the other case
        // hides the bar and shows the web view.
        if (loading) {
            loadingProgressBar.setVisibility(View.VISIBLE);
            loadingProgressBar.setState(LoadingProgressBar.LoadingState.Loading);
            webView.setVisibility(View.GONE);
        } else {
            loadingProgressBar.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // Starts the first stored intent whose action matches the tapped reply, reply-all or
        // forward button, then stops; taps on other views start nothing.
        for (int i = 0; i < intents.size(); i++) {
            if ((intents.get(i).getAction().equals("com.garrobex.intent.action.PIM_MESSAGE_ACTION_REPLY")
                    && v.getId() == IdsMain.action_reply)
                    || (intents.get(i).getAction().equals("com.garrobex.intent.action.PIM_MESSAGE_ACTION_REPLY_ALL")
                    && v.getId() == IdsMain.action_reply_all)
                    || (intents.get(i).getAction().equals("com.garrobex.intent.action.PIM_MESSAGE_ACTION_FORWARD")
                    && v.getId() == IdsMain.action_forward)) {
                host.getFragment().getActivity().startActivity(intents.get(i));
                break;
            }
        }
    }

    public void installCopyHandler() {
        // Posted to the web view's queue so the script and the listener setup run on the UI thread
        // after pending work.
        webView.post(new Runnable() {
            @Override
            public void run() {
                // The script puts the selection on the clipboard as plain text and as HTML cloned
                // from the selection range; preventDefault stops the browser's own copy from
                // replacing both.
                webView.evaluateJavascript(
                        "function onCopy(event) {"
                                + "   var selectedText = window.getSelection().getRangeAt(0).cloneContents();"
                                + "   event.clipboardData.setData('text/plain', selectedText.textContent);"
                                + "   var helperDiv = document.createElement('div');"
                                + "   helperDiv.appendChild(selectedText);"
                                + "   event.clipboardData.setData('text/html', helperDiv.innerHTML);"
                                + "   event.preventDefault();"
                                + "}"
                                + "document.addEventListener('copy', onCopy);",
                        null);

                // add spacer view adjustment
                if (spacerListener == null || !spacerListener.hasTarget()) {
                    // A listener that has detached itself is reused and attached to the scroll
                    // view again, so each install can size the spacer once more.
                    if (spacerListener == null) {
                        spacerListener = new SpacerLayoutListener();
                    }
                    spacerListener.attachTarget(scrollView);
                }
            }
        });
    }
}
