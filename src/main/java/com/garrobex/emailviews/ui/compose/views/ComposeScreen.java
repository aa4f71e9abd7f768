/*
 * Runs an email compose screen inside a host ComposeActivity. The constructor sets the layout,
 * looks up the recipient, subject, account, attachment and classification views, and registers
 * this object as their listener. The message body is an editable web view, loaded from a built
 * template or from a stored body. When a page loads, onPageLoaded injects the query script that
 * defines getNode and the node queries before the prefill and signature scripts that call them;
 * script results return through onJavascriptResult, routed by callback ids kept in fields. The
 * dirty flag, changed only in onDirtyChanged, drives the menu state and hasContent. A save or send
 * is tracked in pendingAction from setPendingAction until onBodyContentReceived routes the text to
 * saveDraft or confirmSend and resetAfterSend or onResumeBody clears it.
 */
package com.garrobex.emailviews.ui.compose.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.JsonReader;
import android.view.ActionMode;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.ValueCallback;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.garrobex.attachmentviews.ui.attachment.AttachmentChangeListener;
import com.garrobex.attachmentviews.ui.attachment.AttachmentListView;
import com.garrobex.attachmentviews.ui.attachment.AttachmentListViewFragment;
import com.garrobex.common.ui.richtextformattoolbar.ColorAdapter;
import com.garrobex.common.ui.richtextformattoolbar.RTFActionDrawer;
import com.garrobex.common.ui.richtextformattoolbar.RTFToolbarStateModel;
import com.garrobex.emailviews.ui.compose.controllers.ComposeActivity;
import com.garrobex.emailviews.ui.compose.controllers.ComposeScreenController;
import com.garrobex.emailviews.ui.compose.secureemail.views.SecureEmailEncodingSpinner;
import com.garrobex.message.service.AccountAttributeValue;
import com.garrobex.message.service.AccountValue;
import com.garrobex.message.service.MessageAttachmentValue;
import com.garrobex.message.service.MessageBodyValue;
import com.garrobex.message.service.MessageContactValue;
import com.garrobex.message.service.MessageValue;
import com.garrobex.widget.bottomsheet.BottomSheet;

import app.compose.MessageBodyReader;
import app.intent2.DeviceConfig;
import app.device.DeviceIds;
import app.html.HtmlOptimizer;
import keyboard.image.DefaultImageKeyboardHandler;
import keyboard.image.ImageKeyboardHandler;
import app.log.Linkifier;
import app.log.Logger;
import resize.ImageAttachResizeDialog;
import resources.Colors;
import resources.Dimens;
import app.resources.IdsFirst;
import app.resources.IdsMain;
import app.resources.IdsSecond;
import app.resources.LayoutIds;
import app.resources.StatusIcons;
import app.resources.StringIds;
import resources.Styles;
import app.attributes.AccountAttributeStore;
import app.theme.ThemeManager;
import app.web.CustomWebView;
import app.web.RtfToolbarDelegate;

import java.io.IOException;
import java.io.StringReader;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import app.format.MessageFormatter;
import com.garrobex.emailviews.ui.compose.ComposeAccountValue;
import text.StringEncoder;

public class ComposeScreen implements CustomWebView.JsResultListener, TextView.OnEditorActionListener, FromAddressSpinner.ContactEntry,
        SecureEmailEncodingSpinner.EncodingChangeListener,
        TextChangeListener, AttachmentChangeListener, View.OnClickListener,
        RecipientsFragment.RecipientsPresenceListener {

    /**
     * setUpScreen copies one of these into backgroundHex: whiteHex when the theme's light flavour
     * is active (the branch that also picks the dark compose background colour), blackHex
     * otherwise.
     */
    protected static String blackHex = "#000000";
    protected static String whiteHex = "#FFFFFF";

    /**
     * Log tag passed to the Logger calls in this class.
     */
    private static final String CLASS_NAME = ComposeScreen.class.getSimpleName();

    /**
     * Static, so these caches outlive a screen and are shared by every ComposeScreen in the
     * process. resolveSignatureText creates them on first use. fontBodyCache serves screen types
     * 0, 1 and 2 when the account has a non-empty signature, and defaultBodyCache serves every
     * other case.
     */
    private static CachedText defaultBodyCache;
    private static CachedText fontBodyCache;

    // Patterns used to escape html
    private static Pattern ltPattern;
    /**
     * Like ltPattern, these are compiled on the first escapeHtml call and then reused for later
     * calls.
     */
    private static Pattern gtPattern;
    private static Pattern newlinePattern;
    private static Pattern backslashPattern;

    /**
     * Host activity; view lookups, menu items, fragment managers, theme queries and resources all
     * come from it.
     */
    protected ComposeActivity activity;

    /**
     * Set in setUpScreen before findViews, which paints the web view with it. getBodyTemplate also
     * writes it, without the alpha byte, into the dark style.
     */
    int backgroundColor;
    protected String backgroundHex;

    /**
     * Names the recipient fields used with RecipientsFragment, plus SUBJECT and BODY for
     * getFieldText. saveState stores the focused field as a Serializable and restoreState reads it
     * back.
     */
    public static enum RecipientField {
        TO_FIELD, CC_FIELD, BCC_FIELD, SUBJECT, BODY
    }

    /**
     * Types -1, 3 and 4 count as a new screen (isNewScreen). Types 0, 1 and 2 show the reply
     * from-text and read the reply text-colour attribute. Type 3 also skips signature rewriting in
     * updateSignature.
     */
    public int screenType;

    protected ComposeScreenController controller;
    /**
     * Null on a fresh start. When set, populateBody and postBodyTemplate load no page, and
     * restoreState reads the keys that saveState wrote into it.
     */
    protected Bundle savedState;

    /**
     * Starts true and is changed only through setBodyReady. onResumeBody uses it to choose between
     * finishing through the controller and staying on the screen; both onResumeBody and
     * resetAfterSend set it back to true.
     */
    protected boolean bodyReady;
    /**
     * Assigned only in onDirtyChanged, which refreshes the menu when the value flips and marks the
     * web view clean every time it ends up false.
     */
    private boolean dirty;

    /**
     * True while the body is rich text. togglePlainTextMode flips it, saveState stores it as
     * document_mode and restoreState reads it back; isDocumentModeOff returns its negation.
     */
    private boolean documentMode;

    /* UI components */
    protected RecipientsFragment recipientsFragment;
    protected TextView newFromText;
    protected TextView replyFromText;
    protected FromAddressSpinner newAccountSelector;
    protected FromAddressSpinner replyAccountSelector;
    protected SubjectField subjectField;
    protected SecureEmailEncodingSpinner encodingSpinner;
    protected View plainTextView;
    protected EmailWebView bodyWebView;
    protected ImageKeyboardHandler imageHandler;
    protected ComposeScreenScrollView scrollView;
    protected Toolbar toolbar;
    protected LinearLayout bottomContainer;
    protected FrameLayout formatContainer;
    /**
     * Stays null until showFormatDrawer inflates it from the view stub, so every reader checks for
     * null or goes through isFormatDrawerVisible.
     */
    protected RTFActionDrawer formatDrawer;
    /**
     * Created in setUpScreen and handed to the scroll view; onBodyLayoutChanged asks it to scroll
     * the cursor back into view.
     */
    protected CursorScrollHelper webViewCallback;
    /**
     * Non-null only while the link dialog is open. Both dialog buttons cancel it and reset this
     * field, and saveState stores the dialog's text only while it is set.
     */
    protected AlertDialog linkDialog;
    protected ImageView priorityIcon;
    protected View formatToggleView;
    /**
     * Installed by registerScrollListeners and removed by the first scroll change, so the saved
     * scroll position is reapplied only until the view has scrolled.
     */
    protected ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    protected AttachmentListViewFragment attachmentFragment;

    /**
     * -1 means no action is in flight. Otherwise it holds a menu or action id such as send, save
     * draft, initial save or attachment save, which decides what onBodyContentReceived does with
     * the body text.
     */
    protected int pendingAction = -1;
    /**
     * Copied from pendingAction in onResumeBody, saved and restored across recreation, and
     * returned by getPendingAction. getPendingActionValue returns the live pendingAction instead.
     */
    private int lastUserAction = -1;

    /**
     * Filled by onBodyContentReceived and returned by getFieldText(BODY). It holds the last body
     * text received, not the live page.
     */
    protected String bodyText = "";

    /**
     * The first updateSignature call only sets this. Only later calls rewrite the signature
     * placeholder.
     */
    private boolean signatureApplied = false;
    /**
     * Set once by injectQueryScript. flushBodyIfNeeded flushes only while it is true, because the
     * page helpers exist only after that script has run.
     */
    protected boolean queryScriptInjected = false;
    /**
     * 0 for normal; 2048 and 1024 are the values the importance sheet marks as high and low.
     * applyImportance shows the matching icon.
     */
    protected long importance = 0;

    /**
     * Starts true and is saved and restored. onSendRequested records whether the drawer was
     * visible. When togglePlainTextMode returns to rich text, it shows the drawer again only while
     * this is true.
     */
    private boolean rtfVisible = true;
    /**
     * Ids returned by bodyWebView.evaluateScript for scripts whose result matters.
     * onJavascriptResult compares each incoming id with these fields in turn, and all three start
     * at -1.
     */
    private int toolbarStateCallbackId = -1;
    private int marginCallbackId = -1;
    private int focusCallbackId = -1;
    /**
     * Set by onInlineAttachmentAdded and cleared by onResumeBody. While it is true,
     * ensureBodyObserver will not mark the body clean.
     */
    private boolean inlineAttachmentPending = false;

    /**
     * The account's "Font" attribute group, reloaded by each loadFontSettings call.
     */
    private HashMap<String, AccountAttributeValue> fontAttributes;

    /* Font settings for the current account. */
    private int textColor;
    /**
     * fontFamily, fontSize and textColor are filled by loadFontSettings and keep their previous
     * values when the account lacks the attribute. buildFontStyle writes "initial" for a null or
     * "None" value.
     */
    private String fontFamily;
    private String fontSize;

    /**
     * Recomputed by updateClassificationRequirement. While it is true, Send also needs a
     * classification choice and the classification getters return the spinner positions.
     */
    protected boolean classificationRequired;
    /**
     * Stored by setForwardingEnabled and returned by isForwardingEnabled; nothing else in this
     * class reads it.
     */
    private boolean forwardingEnabled = false;
    /**
     * Set when an attachment is updated or added inline. onResumeBody then keeps the screen dirty
     * once and clears the flag.
     */
    private boolean attachmentAdded;

    /**
     * Text handed in through applyPendingInput. onPageLoaded injects it through
     * injectResponseData, and populateBody drops it when it loads a stored body that already holds
     * it.
     */
    protected CharSequence prefillText;

    private boolean prefillApplied; // set once pending input has been applied, cleared by a save or send
    /**
     * Set by applyBodyMargin once the web view margin is adjusted to match the page margin.
     * saveState and restoreState carry it and horMarginAdjustment across recreation.
     */
    private boolean horMarginAdjusted;

    /**
     * Captured in restoreState from the activity's current focus. setLoadingViewVisible and the
     * drawer restore use it to put focus back in the body.
     */
    private View focusedView;
    protected View classificationView;
    protected ClassificationSpinners classificationSpinners;
    /**
     * The margin applied to both sides of the web view by the last applyBodyMargin, possibly
     * negative before setHorizontalMargin clamps it.
     */
    private int horMarginAdjustment;
    private RestrictedContactDialog restrictedContactDialog;
    /**
     * Target total left indent in pixels, read from a dimension in setUpScreen. applyBodyMargin
     * sizes the web view margin so it plus the page margin reach this value.
     */
    private int maxBodyMargin;
    /**
     * Kept so saveState can tell whether the importance sheet is showing and restoreState can
     * reopen it.
     */
    private BottomSheet bottomSheet;

    /**
     * Callback id of the script whose result signals that the body has been rendered.
     */
    private int bodyLoadedCallbackId;

    /**
     * Guards handleSendItem against re-entry while the controller handles Send.
     */
    private boolean menuActionRunning;
    /**
     * True when a restore in landscape left the drawer hidden. The next restore shows the drawer
     * and clears the flag.
     */
    private boolean rtfAutoHidden;

    /**
     * Fields are assigned before setUpScreen runs because it reads activity and savedState. Rich
     * text mode and a ready body are the starting state, and the account loader is restarted
     * before any view exists.
     */
    public ComposeScreen(ComposeScreenController controller, ComposeActivity activity, Bundle savedInstanceState, int type) {
        this.activity = activity;
        screenType = type;
        this.controller = controller;
        this.savedState = savedInstanceState;
        documentMode = true;
        bodyReady = true;
        controller.restartAccountLoader();
        setUpScreen();
    }

    /**
     * Applies the account font settings to the body and the formatting toolbar.
     */
    private void applyFormatting() {
        // Plain text mode has no font styling to apply.
        if (isDocumentModeOff()) {
            return;
        }

        // Refreshes fontFamily, fontSize and textColor for the current account before
        // buildFontStyle reads them.
        loadFontSettings();

        StringBuilder script = new StringBuilder();
        // Replaces the CSS inside the style element with id outgoing-font-settings, which
        // appendBodyTemplate wrote, so the new account's font applies to the response container
        // without reloading the page.
        script.append(String.format(" (function (fontStyle) { document.getElementById('outgoing-font-settings').innerHTML = fontStyle; })('%s');", buildFontStyle()));
        bodyWebView.evaluateScript(script.toString());

        // With focus, the web view works out the toolbar state from the caret. Without focus, the
        // drawer is shown if hidden and only the account colour is pushed to it.
        if (bodyWebView.hasFocus()) {
            bodyWebView.refreshToolbarState();
        } else {
            if (!isFormatDrawerVisible()) {
                showFormatDrawer(false);
            }
            // Builds the JSON that parseToolbarState expects. For example, textColor 0xFF336699
            // gives {"color":"rgb(51, 102, 153)"}, which sets only the picked colour.
            String colorValue = String.format("{\"color\":\"rgb(%s, %s, %s)\"}",
                    Integer.toString(Color.red(textColor), 10),
                    Integer.toString(Color.green(textColor), 10),
                    Integer.toString(Color.blue(textColor), 10));
            formatDrawer.setToolbarStates(parseToolbarState(colorValue));
        }
    }


    /**
     * @return {@code true} if the first attachment has not been saved yet.
     */
    private boolean hasUnsavedAttachment() {
        // Only the first attachment is checked: a non-empty list whose first row id is -1 counts
        // as unsaved. ensureBodyObserver relies on this to avoid marking the body clean.
        return (attachmentFragment.getAttachmentListView() != null && attachmentFragment.getAttachmentListView().getAttachmentCount() > 0 && attachmentFragment.getAttachmentListView().getAttachments().get(0).rowId==-1);

    }

    /**
     * Shows the image size menu item only when the attachments allow it.
     */
    private void updateSendMenuItem() {
        // Shows or hides the image size item, not the Send item. The item is absent until the
        // options menu exists, hence the null check.
        MenuItem item = activity.getMenuItemById(IdsMain.menuImageSize);
        if (item != null) {
            item.setVisible(canShowImageAttach());
        }
    }

    /**
     * Receives the result of the margin script from onPageLoaded, a string holding the page's left
     * body margin in device pixels. A null result changes nothing.
     */
    private void applyBodyMargin(String margin) {
        if (margin == null)
            return;
        try {
            // A result Integer.valueOf cannot parse, such as a fractional pixel value, lands in
            // the catch and only logs.
            int marginPx = Integer.valueOf(margin);
            // When the current start margin plus the page margin already equals maxBodyMargin,
            // nothing changes, and horMarginAdjusted stays as it was.
            int totalMargin = ((LinearLayout.LayoutParams) bodyWebView.getLayoutParams()).getMarginStart() + marginPx;
            if (totalMargin == maxBodyMargin) {
                return;
            }
            // For example, with maxBodyMargin 24 and a page margin of 4, the adjustment is 20 on
            // both sides. With a page margin of 30 it is -6, which setHorizontalMargin clamps to
            // 0.
            horMarginAdjustment = maxBodyMargin - marginPx;
            horMarginAdjusted = true;
            setHorizontalMargin(horMarginAdjustment);
        } catch (NumberFormatException nfe) {
            Logger.warn(CLASS_NAME, "Failed to parse message body element margin.");
            return;
        }
    }

    /**
     * With no current account, the font fields keep their previous values.
     */
    private void loadFontSettings() {
        AccountValue currentAccount = controller.getCurrentAccount();
        if (currentAccount == null) {
            return;
        }
        // Attribute values are stored as bytes and decoded here with the platform default charset.
        fontAttributes = AccountAttributeStore.getInstance(activity).getAttributes("Font", currentAccount.id);

        AccountAttributeValue fontFamilyAttr = fontAttributes.get("FontFamily");
        if (fontFamilyAttr != null && fontFamilyAttr.valueBytes != null) {
            fontFamily = new String(fontFamilyAttr.valueBytes);
        }

        AccountAttributeValue fontSizeAttr = fontAttributes.get("FontSize");
        if (fontSizeAttr != null && fontSizeAttr.valueBytes != null) {
            fontSize = new String(fontSizeAttr.valueBytes);
        }
        AccountAttributeValue textColorAttr;
        // Screen types 0, 1 and 2 read the reply/forward colour key; every other type reads the
        // new-mail key.
        if (screenType == 0 || screenType == 2 || screenType == 1)
            textColorAttr = fontAttributes.get("TextColorReplyOrForwardMail");
        else
            textColorAttr = fontAttributes.get("TextColorNewMail");
        if (textColorAttr != null && textColorAttr.valueBytes != null) {
            // The colour is stored as a decimal integer string of the ARGB value; for example,
            // "-16777216" parses to opaque black (Color.BLACK).
            textColor = Integer.parseInt(new String(textColorAttr.valueBytes));
        }

    }

    /**
     * Holds a signature text together with its processed form.
     */
    private static class CachedText {
        /**
         * The signature text the cache was last filled from.
         */
        String formatted;

        /**
         * The processed form of that text.
         */
        String source;
    }

    /**
     * Updates the cached text if {@code raw} differs from the text it was last filled from.
     *
     * @param raw    the raw form of a text value.
     * @param cached the {@link CachedText} holding the raw and processed strings.
     */
    private void updateCachedText(String raw, CachedText cached) {
        // Comparing against the raw text means HtmlOptimizer runs only once per distinct signature
        // for each static cache. When the raw text matches, source is kept as it is.
        if (cached.formatted != null && cached.formatted.equals(raw)) {
            // The text is unchanged, we don't need to replace our cached values.
            return;
        }

        // The raw text is stored in the field named formatted, and its optimized form in source.
        cached.formatted = raw;
        cached.source = HtmlOptimizer.optimize(raw);
    }

    /**
     * Called from setUpScreen after setContentView, so every lookup finds views in the compose
     * layout. It must finish before the listeners are attached.
     */
    private void findViews() {
        View accountDescripLayout = activity.findViewById(IdsMain.accountDescriptionLayout);
        replyFromText = (TextView) activity.findViewById(IdsMain.replyFromText);
        replyAccountSelector = (FromAddressSpinner) activity.findViewById(IdsMain.replyAccountSpinner);
        // New screens (types -1, 3, 4) hide the account description row; the other types show it.
        accountDescripLayout.setVisibility(isNewScreen() ? View.GONE : View.VISIBLE);
        FragmentManager fm = activity.getFragmentManager();

        recipientsFragment = (RecipientsFragment) fm.findFragmentById(IdsMain.recipientsFragment);
        attachmentFragment = (AttachmentListViewFragment) activity.getFragmentManager().findFragmentById(IdsMain.attachmentFragment);
        priorityIcon = (ImageView) activity.findViewById(IdsMain.priorityIcon);

        subjectField = (SubjectField) activity.findViewById(IdsMain.subject);
        subjectField.setOnEditorActionListener(this);

        scrollView = (ComposeScreenScrollView) activity.findViewById(IdsMain.composeScrollView);

        encodingSpinner = (SecureEmailEncodingSpinner) activity.findViewById(IdsMain.encodingSpinner);
        scrollView = (ComposeScreenScrollView) activity.findViewById(IdsMain.composeScrollView);
        plainTextView = activity.findViewById(IdsMain.plainTextView);

        // The body web view belongs to the body fragment declared in the layout, not to the
        // activity's own view tree.
        final EditableBodyFragment fragment = (EditableBodyFragment)
                fm.findFragmentById(IdsMain.bodyFragment);
        final EmailWebView v = (EmailWebView) fragment.getWebView();
        bodyWebView = v;
        // backgroundColor is already set by setUpScreen at this point.
        bodyWebView.setBackgroundColor(backgroundColor);

        classificationView = activity.findViewById(IdsMain.classificationContainer);
        // Hidden until updateClassificationRequirement decides the account needs a classification.
        classificationView.setVisibility(View.GONE);
    }

    /**
     * Passes the state straight to the attachment list; callers ask for states 0 to 3 to fill the
     * image resize dialog.
     */
    private int getAttachmentStatus(int attachState){
        return attachmentFragment.getAttachmentListView().getAttachmentStatus(attachState);
    }


    /**
     * Rebuilding the options menu lets refreshMenuState bring the recreated items back to the
     * screen's state once the body is visible.
     */
    private void onBodyRendered() {
        activity.invalidateOptionsMenu();
        Logger.info(CLASS_NAME, "Body contents rendered on screen.");
    }

    /**
     * Resolves the signature string for the account. If no signature exists for the
     * account, the default signature is used.
     *
     * @param signature the signature a {@link String} to be resolved.
     * @return the resolved signature String.
     */
    public static String resolveSignature(String signature, ComposeAccountValue account,
                                          Context context) {
        // An account signature goes through escapeHtml before use. A built default is returned
        // unescaped, and it can be null when the account flags ask for no signature.
        if (signature == null) {
            // No signature set on account, use default.
            signature = buildDefaultSignature(account, context);
        } else {
            // Signature set on account, escape it before it is inserted into the body.
            signature = escapeHtml(signature);
        }
        return signature;
    }

    /**
     * Turns {@code &lt;} and {@code &gt;} back into tags, then escapes quotes, line breaks and
     * backslashes in {@code html}.
     *
     * @param html the html text to be processed.
     * @return html text with escaped characters.
     */
    static String escapeHtml(String html) {
        if (html == null) {
            return null;
        }
        // Compiled on the first call and kept in a static field for later calls.
        if (ltPattern == null) {
            ltPattern = Pattern.compile("&lt;");
        }
        // &lt; and &gt; are first turned back into real angle brackets, so escaped tags in the
        // signature become markup. Example: &lt;b class="x"&gt;it's&lt;/b&gt; followed by a
        // newline becomes <b class="x">it&#39;s</b><br/>.
        html = ltPattern.matcher(html).replaceAll("<");
        if (gtPattern == null) {
            gtPattern = Pattern.compile("&gt;");
        }
        html = gtPattern.matcher(html).replaceAll(">");

        StringBuilder br = new StringBuilder();
        boolean inTag = false;
        // Single quotes always become &#39;. Double quotes are kept between < and > so attribute
        // quoting survives, and are written as &quot; elsewhere.
        for (int i = 0; i < html.length(); i++) {
            char c = html.charAt(i);
            switch (c) {
                case '<':
                    br.append(c);
                    inTag = true;
                    break;
                case '>':
                    br.append(c);
                    inTag = false;
                    break;
                case '\'':
                    br.append("&#39;");
                    break;
                case '"':
                    if (inTag) {
                        br.append(c);
                    } else {
                        br.append("&quot;");
                    }
                    break;
                default:
                    br.append(c);
            }
        }
        html = br.toString();
        if (newlinePattern == null) {
            newlinePattern = Pattern.compile("\n|\r");
        }
        // CR and LF are each replaced, so "\r\n" yields two <br/>. Backslashes become &#92; so
        // none can start an escape in the script literal the text is later placed in.
        html = newlinePattern.matcher(html).replaceAll("<br/>");
        if (backslashPattern == null) {
            // The Java literal "\\\\" is the regex \\, which matches one backslash.
            backslashPattern = Pattern.compile("\\\\");
        }
        html = backslashPattern.matcher(html).replaceAll("&#92;");
        return html;
    }

    /**
     * Returns "" instead of null, so callers can test isEmpty without a null check.
     */
    private static String getSignatureName(Context context) {
        String name = AccountAttributeStore.getInstance(context).getOwnerName();
        return name != null ? name : "";
    }

    /**
     * Only restoreState calls this, so savedState is non-null here.
     */
    private void registerScrollListeners() {
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                if (scrollView.getViewTreeObserver().isAlive()) {
                    // Runs on every layout pass until removed, so the saved position is reapplied
                    // as the content grows during loading.
                    int scrollYPos = savedState.getInt("scroll_y_pos", 0);
                    scrollView.smoothScrollTo(0, scrollYPos);
                }
            }
        };
        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        // Any scroll change, including one caused by the restore scroll itself, removes the layout
        // listener, so it stops once the view has moved.
        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (scrollView.getViewTreeObserver().isAlive()) {
                    scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
                }
            }
        });
    }

    /**
     * Applies the same value to the start and end margins of the web view; the layout params must
     * be LinearLayout params.
     */
    private void setHorizontalMargin(int hMargin) {
        // Negative values come from applyBodyMargin when the page margin is larger than
        // maxBodyMargin.
        if (hMargin < 0) hMargin = 0;
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) bodyWebView.getLayoutParams();
        lp.setMarginStart(hMargin);
        lp.setMarginEnd(hMargin);
        bodyWebView.setLayoutParams(lp);
    }

    /**
     * The keys match the ones showLinkDialog reads and the ones the selection script returns, so a
     * saved bundle reopens the dialog with what the user had typed. Returns null when no dialog is
     * open.
     */
    private Bundle collectDialogState() {
        if (linkDialog != null) {
            Bundle bundle = new Bundle();
            EditText textView = (EditText) linkDialog.findViewById(IdsMain.linkText);
            EditText addressView = (EditText) linkDialog.findViewById(IdsMain.linkAddress);
            String text = textView.getText().toString().trim();
            String webaddress = addressView.getText().toString().trim();
            bundle.putString("cl_text", text);
            bundle.putString("cl_web_address", webaddress);
            return bundle;
        }
        return null;
    }

    /**
     * The non-device branch always uses the fallback string. The device branch prefers a non-empty
     * signature from DeviceConfig, then chooses among four cases from two account flags.
     */
    private static String buildDefaultSignature(ComposeAccountValue account, Context context) {
        String signature = null;
        // The DeviceIds check selects the branch that uses device configuration and account flags.
        if (DeviceIds.isBlackBerry()) {
            String carrierSignature = DeviceConfig.getSprintSignature(context);
            if (!TextUtils.isEmpty(carrierSignature)) {
                return carrierSignature;
            }
            // Each flag counts as set only when it equals 1, which gives four combinations handled
            // below.
            boolean first = (account.hardwareSignature == 1);
            boolean second = (account.carrierSignature == 1);
            // Both flags set: with an owner name, the short form or the model-plus-name form,
            // chosen by DeviceConfig; without a name, the model-only form.
            if (first && second) {
                String signatureName = getSignatureName(context);
                final boolean nameExists = !signatureName.isEmpty();
                if (nameExists) {
                    final boolean useShortSignature = DeviceConfig.isShortSignatureEnabled(context);
                    if (useShortSignature) {
                        signature = String
                                .format(context.getString(StringIds.signatureShort), signatureName);
                    } else {
                        signature = String
                                .format(context.getString(StringIds.signatureModelName),
                                        Build.MODEL, signatureName);
                    }
                } else {
                    // Each model, name and default string has a second resource, chosen when the
                    // services check returns true.
                    final boolean google = DeviceIds.isGoogleServicesEnabled();
                    signature = String.format(context.getString(
                            google ? StringIds.signatureModelGoogle : StringIds.signatureModel), Build.MODEL);
                }
            } else if (!first && !second) {
                // Will return null, which will indicate to not append any signature.
                signature = null;
            } else if (first && !second) {
                // Only the first flag set: the model-only string.
                signature = String
                        .format(context.getString(DeviceIds.isGoogleServicesEnabled() ? StringIds.signatureModelGoogle : StringIds.signatureModel),
                                Build.MODEL);
            } else {
                // Only the second flag set: the owner name in short or full form, or the default
                // string when no name is stored.
                String signatureName = getSignatureName(context);
                final boolean nameExists = !signatureName.isEmpty();
                if (nameExists) {
                    final boolean useShortSignature = DeviceConfig
                            .isShortSignatureEnabled(context);
                    if (useShortSignature) {
                        signature = String
                                .format(context.getString(StringIds.signatureShort), signatureName);
                    } else {
                        final boolean google = DeviceIds.isGoogleServicesEnabled();
                        signature = String.format(
                                context.getString(
                                        google ? StringIds.signatureNameGoogle : StringIds.signatureName), signatureName);
                    }
                } else {
                    final boolean google = DeviceIds.isGoogleServicesEnabled();
                    signature = String.
                            format(context.getString(google ? StringIds.signatureDefaultGoogle : StringIds.signatureDefault));
                }
            }
        } else {
            // Formatted with no arguments, so only format escapes such as %% are affected.
            signature = String.format(context.getString(StringIds.signatureFallback));
        }
        return signature;
    }

    /**
     * Turns a script result into toolbar state. Only the bold, italic, underline and color keys
     * are read, and keys missing from the JSON keep the model's defaults.
     */
    private RTFToolbarStateModel parseToolbarState(String value) {
        RTFToolbarStateModel state = new RTFToolbarStateModel();

        // A script that yields null arrives as the text "null", which gives the default state.
        if (value.equals("null")) {
            Logger.info(CLASS_NAME, "the script result for RTF state is empty, set to default state");
            return state;
        }

        try {
            JsonReader reader = new JsonReader(new StringReader(value));
            // Lenient mode accepts JSON that strict parsing would reject, such as unquoted names.
            reader.setLenient(true);
            reader.beginObject();
            while (reader.hasNext()) {
                final String name = reader.nextName();
                if (name.equals("bold")) {
                    state.setBold(reader.nextBoolean());
                } else if (name.equals("italic")) {
                    state.setItalic(reader.nextBoolean());
                } else if (name.equals("underline")) {
                    state.setUnderline(reader.nextBoolean());
                } else if (name.equals("color")) {
                    state.setPickedColor(RtfToolbarDelegate.parseColor(reader.nextString()));
                }
            }
            reader.endObject();

            reader.close();
        } catch (IOException e) {
            // A malformed value stops parsing here, and the partly filled state is still returned.
            Logger.error(CLASS_NAME, " Failed to fetch format style of first node: ");
            e.printStackTrace();
            return state;
        }

        return state;
    }

    /**
     * Runs from onPageLoaded after injectQueryScript, since the injected script calls getNode.
     */
    private void injectResponseData() {
        // No prefill text means no script is sent.
        if (prefillText == null || prefillText.length() <= 0) {
            return;
        }
        CharSequence prefill = prefillText;

        // A plain String is linkified. A Spanned is turned into HTML, optimized and stripped of
        // line breaks so it fits one script literal. Any other CharSequence type leaves this
        // empty.
        String prefillString = "";
        if (prefill instanceof String) {
            prefillString = Linkifier.linkify(prefill.toString());
        } else if (prefill instanceof Spanned) {
            // get the html code and strip out new lines and carriage returns
            prefillString = HtmlOptimizer.optimize(Html.toHtml((Spanned) (prefill))).replace("\n", "").replace("\r", "");
        }

        // Insert the data into the response element
        bodyWebView.evaluateScript(String.format(" function setResponseData(dataText) {                                                              var dataPlaceholder = getNode(RESPONSE_QUERY);                                      if (!dataPlaceholder) {         dataPlaceholder = getNode(RESPONSE_CONTAINER_QUERY);     }     if (dataPlaceholder) {                                                                   var newNode = document.createElement(\"div\");                                  newNode.innerHTML = dataText;                                                   if (newNode.childNodes.length > 1) {                                                  dataPlaceholder.insertBefore(newNode, dataPlaceholder.firstElementChild);            } else {                                                                              dataPlaceholder.insertBefore(document.createTextNode(newNode.firstChild.nodeValue), dataPlaceholder.firstElementChild);          }                                                                          } else {                                                                                console.log(\"JavaScriptRepository:: Missing response data placeholder.\");     }                                                                               } setResponseData('%s');                                                           ",
                StringEncoder.encode(prefillString)));
    }

    /**
     * Send is enabled only with at least one recipient tag in To, Cc or Bcc, a current account,
     * and a classification choice whenever one is required.
     */
    public void updateSendEnabled() {
        if (activity.getMenuItemById(IdsMain.menuSend) == null) {
            return;
        }
        boolean unknownEnable = false;
        boolean classificationInvalid = isClassificationRequired() && !classificationSpinners
                .isSelectionMade();

        // unknownEnable starts false, so this reduces to the recipient check alone.
        unknownEnable = unknownEnable || recipientsFragment
                .hasTagsIn(RecipientField.TO_FIELD)
                || recipientsFragment.hasTagsIn(RecipientField.CC_FIELD)
                || recipientsFragment.hasTagsIn(RecipientField.BCC_FIELD);
        unknownEnable = unknownEnable && controller.getCurrentAccount() != null
                && !classificationInvalid;
        setSendEnabled(unknownEnable);
    }

    /**
     * Updates the signature resource filter object and optionally replaces the current signature.
     * Signature is only replaced if the signature has already been auto-applied.
     */
    private void updateSignature() {
        // Replace new signature string in resource filter
        String signature = resolveSignatureText();
        // Runs on every call, so the filter tracks the current account's signature even when the
        // page is not rewritten.
        if(bodyWebView != null && bodyWebView.getEmailResourceRequestFilter() != null)
            bodyWebView.getEmailResourceRequestFilter().setAllowedUrl(signature);

        // The first call only records that the signature is applied. Later calls rewrite the
        // placeholder, except on screen type 3.
        if (signatureApplied) {

            if (screenType != 3) {
                setAutoSignatureScript(signature);
            }

        } else {
            signatureApplied = true;
        }
    }

    /**
     * Returns null without an account. Otherwise it returns the optimized HTML from the cache that
     * matches the screen.
     */
    private String resolveSignatureText() {
        ComposeAccountValue account = controller.getCurrentAccount();
        if (account == null) {
            return null;
        }

        // The reply path needs both a non-empty account signature and screen type 0, 1 or 2;
        // anything else uses the default cache.
        final boolean reply = !TextUtils.isEmpty(account.signature) && (screenType == 0 || screenType == 2 || screenType == 1);
        String signature = reply ? account.signature : account.signature;

        final CachedText cache;
        // Switching to an account whose signature differs in the same branch fails the equality
        // test in updateCachedText and recomputes the cache.
        if (reply) {
            // Signature text for reply and forward screens.
            if (fontBodyCache == null) {
                fontBodyCache = new CachedText();
            }
            cache = fontBodyCache;
        } else {
            // Signature text for all other screens.
            if (defaultBodyCache == null) {
                defaultBodyCache = new CachedText();
            }
            cache = defaultBodyCache;
        }

        // Only recomputes the cached signature if the resolved text has changed.
        updateCachedText(resolveSignature(signature, account, activity), cache);
        return cache.source;
    }

    /**
     * The tint multiplies over the toolbar background. An account colour of 0 counts as unset and
     * falls back to the app colour.
     */
    private void setTitleBackground(ComposeAccountValue account) {
        toolbar.setBackgroundTintMode(PorterDuff.Mode.MULTIPLY);
        int tintColor;
        // Example: an account with color 0 logs a warning and takes Colors.appColor.
        if (account != null && account.color != 0 ) {
            tintColor = account.color;
        } else {

            Logger.warn(CLASS_NAME, "setTitleBackgroundForAccount defaulting to app colour");
            tintColor = ContextCompat.getColor(activity, Colors.appColor);
        }
        toolbar.setBackgroundTintList(ColorStateList.valueOf(tintColor));
    }

    /**
     * Types 0, 1 and 2 write the reply from-text; every other type writes the new-screen one.
     */
    private void setFromText(String from) {
        if (screenType != 0 && screenType != 1 && screenType != 2) {
            newFromText.setText(from);
        } else {
            replyFromText.setText(from);
        }
    }

    /**
     * Reached from Ctrl+Enter in onKeyEvent. It does nothing when the Send item is missing or
     * disabled, or while a previous call is still running.
     */
    private void handleSendItem() {
        MenuItem item = activity.getMenuItemById(IdsMain.menuSend);
        // Honouring the item's enabled state keeps the shortcut under the same rules as the menu
        // button.
        if (item == null || !item.isEnabled() || menuActionRunning) {
            return;
        }
        // Cleared in finally, so an exception from the controller cannot leave the guard stuck.
        // setSaveOnPause(false) runs only when handleMenuItem returns normally.
        menuActionRunning = true;
        try {
            controller.handleMenuItem(IdsMain.menuSend);
            activity.setSaveOnPause(false);
        } finally {
            menuActionRunning = false;
        }
    }

    private void ensureBodyObserver() {
        // The body is marked clean only when no unsaved prefill, unsaved attachment, unsaved
        // controller change or inline attachment is pending. Otherwise loading the page would hide
        // real changes.
        if (!prefillApplied && !hasUnsavedAttachment() && !controller.hasUnsavedChanges() && !inlineAttachmentPending) {
            onDirtyChanged(false);
        }
        // bodyObserver is defined by the query script, so this must follow injectQueryScript;
        // onJavascriptResult calls it when the load marker script returns.
        bodyWebView.resetDirtyTracking();
        bodyWebView.evaluateScript(" bodyObserver.observe(document.body, DOM_OBSERVER_DICTIONARY );");
    }

    /**
     * The signature goes into a single-quoted script literal unchanged. An account signature has
     * already passed through escapeHtml, which turns quotes into entities, line breaks into <br/>
     * and backslashes into &#92;.
     */
    private void setAutoSignatureScript(String signatureText) {
        // A null here means the account had no signature source; the error is only logged.
        if (signatureText != null) {
            StringBuilder script = new StringBuilder();

            // The script fills the placeholder with the signature HTML. When the wrapper exists, a
            // mutation observer marks it with data-has-inline-edits on its first child addition
            // and then disconnects.
            script.append(String.format(" function setAutoSignature(signatureText) {                                          var sigEditsObsrvr = null;                                                      var signatureWrapper = getNode(BB_SIGNATURE_QUERY);                 var signaturePlaceholder = getNode(SIGNATURE_PLACEHOLDER_QUERY);                    if (signaturePlaceholder) {                                                         signaturePlaceholder.innerHTML = signatureText;                                 if (signatureWrapper) {                                                             sigEditsObsrvr = new WebKitMutationObserver(function(mutationRecordQueue) {                  mutationRecordQueue.every(function(mutationRecord) {                                 if (mutationRecord.addedNodes != undefined                                               && mutationRecord.addedNodes.length > 0) {                                   signatureWrapper.setAttribute('data-has-inline-edits', '');                         sigEditsObsrvr.disconnect();                                                  }                                                                                return true;                                                                });                                                                          });                                                                              sigEditsObsrvr.observe(signatureWrapper, {childList:true});                   }                                                                           } else {                                                                             console.log(\"JavaScriptRepository:: Missing signature placeholder.\");      }                                                                            } setAutoSignature('%s');                                                       ",
                    signatureText));
            bodyWebView.evaluateScript(script.toString());
        } else {
            Logger.error(CLASS_NAME, "Unexpected - signature string is null");
        }
    }

    /**
     * Shows the dialog for creating or editing a link in the body.
     */
    private void showLinkDialog(Bundle bundle) {

        // The bundle comes from restoreState or from the selection script in addLinkMenuItems, and
        // uses the cl_text and cl_web_address keys.
        String text = bundle.getString("cl_text");
        String webaddress = bundle.getString("cl_web_address");
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);

        LayoutInflater inflater = LayoutInflater.from(activity);
        final View dialogView = inflater.inflate(LayoutIds.linkDialog, null);
        alertDialog.setTitle(StringIds.createLink);
        alertDialog.setView(dialogView);
        linkDialog = alertDialog.create();

        final EditText textInput = (EditText) dialogView.findViewById(IdsMain.linkText);
        final EditText addressInput = (EditText) dialogView.findViewById(IdsMain.linkAddress);
        textInput.setText(text);
        if (!TextUtils.isEmpty(webaddress)) {
            addressInput.setText(webaddress);
        } else if (MessageFormatter.isWebAddress(text)) {
            addressInput.setText(text);
        } else {
            addressInput.setText("https://");
        }
        // Only the View methods are used on these buttons, so the Button casts add nothing beyond
        // a type check.
        final View insertView = (Button) dialogView.findViewById(IdsMain.linkInsertButton);

        final View cancelView = (Button) dialogView.findViewById(IdsMain.linkCancelButton);
        insertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Both fields are required, and the address must pass
                // MessageFormatter.isWebAddress. Each failure puts an error on its field and
                // leaves the dialog open.
                String text = textInput.getText().toString().trim();
                String webAddress = addressInput.getText().toString().trim();
                // assume text is valid until not
                boolean formValid = true;
                //Verify text text is filled in
                if (text.isEmpty()) {
                    textInput.setError(activity.getString(StringIds.linkTextRequired));
                    formValid = false;
                }
                if (webAddress.isEmpty()) {
                    addressInput.setError(activity.getString(StringIds.linkAddressRequired));
                    formValid = false;
                } else {
                    // reject addresses that are not valid web addresses
                    if (!MessageFormatter.isWebAddress(webAddress)) {
                        addressInput.setError(activity.getString(StringIds.linkAddressInvalid));
                        formValid = false;
                    }
                }

                // Only a valid form closes the dialog and changes the body.
                if (formValid) {
                    text = MessageFormatter.htmlEncode(text);

                    text = StringEncoder.encode(text);
                    webAddress = StringEncoder.encode(webAddress);

                    // Replaces the first recorded link element, or, when the selection had none,
                    // replaces the selected range with the new link. The text is HTML-encoded
                    // and set as the link's HTML, so it shows as typed; both values are escaped
                    // for the script literals.
                    bodyWebView.evaluateScript(String.format("function insertHyperlink(text, href) {" +
                            "    var newLink = document.createElement('a');" +
                            "    newLink.innerHTML = text;" +
                            "    newLink.href = href;" +
                            "    if (_selection.linkElements[0]) {" +
                            "        _selection.linkElements[0].replaceWith(newLink);" +
                            "    } else {" +
                            "        _selection.range.deleteContents();" +
                            "        _selection.range.insertNode(newLink);" +
                            "    }" +
                            "};" +
                            "insertHyperlink('%s', '%s')", text, webAddress));
                    // The field is cleared after cancel so saveState no longer writes the dialog's
                    // state.
                    linkDialog.cancel();
                    linkDialog = null;
                }

            }
        });

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                linkDialog.cancel();
                linkDialog = null;
            }
        });

        // Keeps the soft keyboard as it was when the dialog opens.
        if (linkDialog.getWindow() != null) {
            linkDialog.getWindow()
                    .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
        }
        linkDialog.show();
    }

    /**
     * Both branches set the drawer views' visibility and the bottom margin of the bottom
     * container. The drawer views may be null before the first inflate, but bottomContainer must
     * already exist.
     */
    private void setFormatDrawerVisible(boolean visible) {

        // When shown, the bottom container is raised by the toolbar height so the drawer does not
        // cover it. When hidden, the margin goes back to 0.
        if (visible) {
            int visibility = visible ? View.VISIBLE : View.GONE;

            if (formatContainer != null) {
                formatContainer.setVisibility(visibility);
            }
            if (formatDrawer != null) {
                formatDrawer.setVisibility(visibility);
            }

            // rtfToolbarHeight is a dimension in pixels, rounded here to an integer margin.
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) bottomContainer
                    .getLayoutParams();

            if (visible) {
                lp.bottomMargin = Math
                        .round(activity.getResources().getDimension(Dimens.rtfToolbarHeight));
            } else {
                // Reset margin.
                lp.bottomMargin = 0;
            }
            bottomContainer.setLayoutParams(lp);

        } else {
            int visibility = visible ? View.VISIBLE : View.GONE;

            if (formatContainer != null) {
                formatContainer.setVisibility(visibility);
            }
            if (formatDrawer != null) {
                formatDrawer.setVisibility(visibility);
            }
            // Reset margin.
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) bottomContainer
                    .getLayoutParams();
            lp.bottomMargin = 0;
            bottomContainer.setLayoutParams(lp);

        }
    }


    @Override
    public void onEncodingChanged(int encoding) {
        // Only a value the spinner accepted marks the screen dirty.
        boolean set = encodingSpinner.selectEncodingValue(encoding);
        if (set) {
            onDirtyChanged(true);
        }
    }

    public boolean isForwardingEnabled() {
        return forwardingEnabled;
    }

    public void toggleBcc() {
        recipientsFragment.toggleBcc();
    }

    /**
     * Checks the drawer's text selection, not documentMode. It is false until the drawer is
     * inflated.
     */
    public boolean isDocumentMode() {
        return formatDrawer instanceof RTFActionDrawer && formatDrawer.hasSelection();
    }

    /**
     * Leaving rich text runs a one-way conversion script first. Returning to rich text only lifts
     * the plain-only editing style, so the flattened text stays plain.
     */
    public void togglePlainTextMode() {
        // The conversion collapses the header details, adds a break after the signature, detaches
        // the original header and content as plain text, flattens the body to text, and appends
        // the detached nodes again.
        if (documentMode) {
            // turn the body and the original message into plain text
            bodyWebView.evaluateScript(" var detachedOriginal = null; if (getNode(PHC_WRAPPER_QUERY)) { fnToggleMsgDetails(); }                              var signatureElem = getNode(BB_SIGNATURE_QUERY);                          if (signatureElem) {                                                                      signatureElem.insertAdjacentHTML('afterend','<br>');                                    }                                                                                   var originalInPlainText = [getNode(ORIGINAL_MSG_HEADER_QUERY), getNode(ORIGINAL_CONTENT_QUERY)]; for (var i=0; i< originalInPlainText.length ; i++) {                                     if (originalInPlainText[i]) {                                                                           originalInPlainText[i].innerText = originalInPlainText[i].innerText;                                             originalInPlainText[i] = originalInPlainText[i].parentNode.removeChild(originalInPlainText[i]);                           }                                                                                }                                                                                    if (originalInPlainText[1]) {      var len = originalInPlainText[1].attributes.length;                                                for (var i = len; i >0 ; i--) {                                                          var attrObj = originalInPlainText[1].attributes[i];                                                if (attrObj && attrObj.name != 'contenteditable' && attrObj.name != 'id')                originalInPlainText[1].removeAttribute(attrObj.name);                                      }                                                                                }                                                                                    document.body.innerText = document.body.innerText;                                   for (var i=0; i< originalInPlainText.length; i++) {                                      if (originalInPlainText[i]) {                                                                           document.body.appendChild(originalInPlainText[i]);                                            }                                                                                }                                                                                    _documentInPlaintextMode = true;");
        }

        documentMode = !documentMode;

        // The argument is the inverse of the new mode. After switching to plain text, documentMode
        // is false and "true" applies plain-only editing; the returned id makes onJavascriptResult
        // focus the body.
        focusCallbackId = bodyWebView.evaluateScript(String.format(" function togglePasteAsPlainText(isPlainTextOnly) {    if(isPlainTextOnly === 'true') {        document.body.setAttribute('contenteditable', true);        document.body.style.setProperty('-webkit-user-modify','read-write-plaintext-only');         } else {                                                                                            document.body.style.removeProperty('-webkit-user-modify');                                  }                                                                                            _documentInPlaintextMode = (isPlainTextOnly === 'true');                                        };                                                                                              togglePasteAsPlainText(\"%s\")",
                documentMode ? "false" : "true"));

        // update the plain text menu item
        MenuItem item = activity.getMenuItemById(IdsMain.menuPlainText);
        if (item != null) {
            item.setTitle(isDocumentModeOff() ? StringIds.switchToRichText : StringIds.switchToPlainText);
        }


        // toggle the formatting drawer
        MenuItem formatItem = activity.getMenuItemById(IdsMain.menuFormat);
        if (formatItem != null) {
            // enable/disable the menu item
            boolean enable = !isDocumentModeOff();
            formatItem.setEnabled(enable);
            formatItem.setVisible(enable);
            formatItem.setTitle(isFormatDrawerVisible() ? StringIds.hideFormatting : StringIds.showFormatting);
        }

        // hide/show the drawer
        if (isDocumentModeOff()) {
            // Plain text mode always hides the drawer.
            setFormatDrawerVisible(false);
        }
        // showFormatDrawer toggles a drawer that already exists, so this relies on the drawer
        // being hidden here, which plain text mode ensures.
        if (!isDocumentModeOff() && rtfVisible) {
            showFormatDrawer(false);
        }
    }

    /**
     * False before the drawer is inflated.
     */
    protected boolean isFormatDrawerVisible() {
        return formatDrawer != null && formatDrawer.getVisibility() == View.VISIBLE;
    }

    /**
     * The first call inflates and wires up the drawer. Later calls only toggle its visibility.
     * With forceCreate, a visible drawer also pulls focus into the body.
     */
    public void showFormatDrawer(boolean forceCreate) {
        // Setup happens once: the stub can be inflated only once, and its id no longer resolves
        // after inflation.
        if (formatDrawer == null) {
            ViewStub viewStub = (ViewStub) activity.findViewById(IdsMain.rtfDrawerStub);
            formatDrawer = (RTFActionDrawer) viewStub.inflate();

            formatContainer = (FrameLayout) activity.findViewById(IdsMain.rtfContainer);

            // The overlay covers the drawer while the body lacks focus, and tapping it shows a
            // toast saying formatting is unavailable.
            formatToggleView = activity.findViewById(IdsMain.rtfToggleOverlay);
            formatToggleView.setVisibility(bodyWebView.hasFocus() ? View.GONE : View.VISIBLE);
            formatToggleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(activity, StringIds.formatUnavailable, Toast.LENGTH_SHORT).show();
                }
            });
            // While isLightFlavourActive is true, the default text color is shown as
            // rtfDefaultTextDark. toPickedColor returns its input unchanged, so colors are not
            // mapped back.
            formatDrawer.setColorAdapter(new ColorAdapter() {
                @Override
                public int toSelectedColor(int i) {
                    int res = i;
                    if (ThemeManager.getInstance(activity)
                            .isLightFlavourActive(activity)  && i == ContextCompat.getColor(activity, Colors.rtfDefaultText)){
                            res = ContextCompat.getColor(activity, Colors.rtfDefaultTextDark);
                    }
                    return res;
                }

                @Override
                public int toPickedColor(int i) {
                    return i;
                }
            });
            // Once attached, the web view can update the drawer's states as the caret moves.
            bodyWebView.attachFormatDrawer(formatDrawer);
            // Keeps the overlay matched to focus, but only while the drawer is visible.
            bodyWebView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (isFormatDrawerVisible()) {
                        formatToggleView.setVisibility(hasFocus ? View.GONE : View.VISIBLE);
                    } else {
                        formatToggleView.setVisibility(View.GONE);
                    }
                }
            });
            // Without focus, the drawer has no caret to read. This script returns the computed
            // colour of the deepest first element, and the toolbarStateCallbackId branch applies
            // it.
            if (!bodyWebView.hasFocus() && !forceCreate) {
                toolbarStateCallbackId = bodyWebView
                        .evaluateScript(" (function() { var ele = document.body.firstElementChild;  while(ele.firstElementChild != null) {    ele = ele.firstElementChild;  } var style = window.getComputedStyle(ele, null);  var obj = {};  obj.color = style.getPropertyValue('color');  return obj;})();");
            }
            setFormatDrawerVisible(true);
        } else {
            // An already inflated drawer toggles, so calling this twice returns it to the state it
            // started in.
            setFormatDrawerVisible(!isFormatDrawerVisible());
        }

        // forceCreate is passed by restoreState when focus was in the body, so focus returns
        // there.
        if(isFormatDrawerVisible() && forceCreate) {
            bodyWebView.requestFocus();
        }

        MenuItem item = activity.getMenuItemById(IdsMain.menuFormat);
        if (item != null) {
            item.setTitle(isFormatDrawerVisible() ? StringIds.hideFormatting : StringIds.showFormatting);

        }
    }

    /**
     * Goes through updateSignature, so the first notification only records that the signature is
     * applied.
     */
    public void onSignatureInserted() {
        updateSignature();
    }

    public boolean isBodyReady() {
        return bodyReady;
    }

    /**
     * The page holds what is stored: nothing changed since it was loaded or saved and no save or
     * send under way. Back then only leaves the editor (onResumeBody); otherwise the activity asks
     * whether to keep the changes.
     */
    public boolean hasContent() {
        return !dirty && pendingAction == -1;
    }

    public void refreshAttachments() {
        attachmentFragment.getAttachmentListView().refreshLayout();
    }

    public void addAttachment(Uri uri) {
        attachmentFragment.getAttachmentListView().addAttachment(uri);
    }

    public void addAttachments(List<Uri> uris) {
        attachmentFragment.getAttachmentListView().addAttachmentUris(uris);
    }

    /**
     * Light flavour uses the dark sheet style, as setUpScreen does for the background. The sheet
     * is kept in bottomSheet so saveState can see whether it is showing.
     */
    public void showImportanceSheet() {

        // High maps to 2048, Normal to 0 and Low to 1024. Any other choice leaves the value 0.
        bottomSheet = new BottomSheet.Builder(
                activity, ThemeManager.getInstance(activity)
                .isLightFlavourActive(activity) ? Styles.bottomSheetDark : Styles.bottomSheet)
                .setTitle(StringIds.importanceTitle)
                .setMenu(IdsSecond.importanceMenu)
                .setOnClickListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int choice) {
                        // Example: the current value is 2048 and Normal is chosen; the value 0
                        // differs, so the screen turns dirty and the icon is cleared.
                        long value = 0;
                        final String key = "importance";
                        final Map<String, String> attribs = new HashMap<String, String>();
                        if (choice == IdsMain.importanceHigh) {
                            value = 2048;// high
                            attribs.put(key, "high");
                        } else if (choice == IdsMain.importanceNormal) {
                            attribs.put(key, "normal");
                        } else if (choice == IdsMain.importanceLow) {
                            value = 1024; //low
                            attribs.put(key, "low");
                        }
                        // Picking the current level again leaves the dirty flag alone.
                        if (value != importance) {
                            onDirtyChanged(true);
                        }
                        applyImportance(value);
                    }
                }).create();

        bottomSheet.show();

    }

    public void setRecipientsImportance(long importance) {
        recipientsFragment.setAccountId(importance);
    }

    /**
     * The style element carries the id that applyFormatting rewrites. The response container, the
     * signature wrapper and the placeholder carry the ids the query script's getNode requires
     * before it caches a node.
     */
    protected void appendBodyTemplate(StringBuilder buffer) {
        buffer.append(String.format("<style id='outgoing-font-settings'>%s</style>",
                buildFontStyle()));

        // The HTML parser puts the leading style element into head, so this div becomes the body's
        // first element. RESPONSE_QUERY therefore finds a br without its id, and setResponseData
        // falls back to the container.
        buffer.append(String.format(
                "<div id='response_container_BBPPID' style='outline:none;'" +
                "     dir='auto' contenteditable='true'>" +
                " <br style='display:initial' /><br style='display:initial' /> " +
                "<div id='blackberry_signature_BBPPID' name='BB10' dir='auto'> " +
                "    <div id='_signaturePlaceholder_BBPPID' name='BB10' dir='auto'>" +
                "    </div> " +
                "</div>" +
                "</div>"
        ));
    }


    /**
     * Loads the default message body template into the web view, unless there is saved
     * state or this is a response screen.
     */
    public void postBodyTemplate() {
        // Posting defers the load until the web view's queue runs. The condition is checked inside
        // the runnable, so it sees the state at that moment.
        bodyWebView.post(new Runnable() {
            @Override
            public void run() {
                // A saved state or a response screen fills its own page, so no template is loaded.
                if (savedState == null && !controller.isResponseScreen()) {
                    Logger.info(CLASS_NAME, "Sending default (empty) body template to webview");
                    bodyWebView.loadBodyHtml(getBodyTemplate());
                }
            }
        });
    }

    /**
     * Loads the page: the body of the loaded message (the draft this screen saved), or the default
     * template where it has none. A saved state or a response screen fills its own page.
     */
    public void populateBody() {
        if (savedState != null || controller.isResponseScreen()) {
            return;
        }
        MessageValue message = getReferenceMessage();
        // Only the message's first body is read. A missing message or an empty body list counts as
        // empty text and gets the template.
        MessageBodyValue body = message == null || message.getBodies().isEmpty() ? null : message.getBodies().get(0);
        final String text = body == null ? "" : MessageBodyReader.readBodyText(body.bodyUri, activity);
        if (TextUtils.isEmpty(text)) {
            postBodyTemplate();
            return;
        }
        // A plain text body is converted with Html.toHtml, which escapes markup characters and
        // wraps the text in HTML.
        final String html = body.isPlainType() ? Html.toHtml(new SpannedString(text)) : text;
        bodyWebView.post(() -> {
            // the stored body holds the text handed in (prefillText) already
            prefillText = null;
            bodyWebView.loadBodyHtml(html);
        });
    }

    /**
     * Tag key -2 is the pending-focus flag that requestBodyFocusIfTagged reads and consumes.
     */
    public void markBodyPending() {
        bodyWebView.setTag(-2, Boolean.TRUE);
    }

    public void removeAttachment(MessageAttachmentValue value) {
        attachmentFragment.getAttachmentListView().removeAttachment(value);
    }

    /**
     * onStart adds the listener back, so script results are ignored between these two calls.
     */
    public void releaseImageHandler() {
        if (imageHandler != null) {
            imageHandler.clear();
        }
        bodyWebView.removeJsResultListener(this);
    }

    /**
     * Removes the id attribute from the original content node.
     */
    public void clearOriginalContentId() {
        // prepareSend calls this on send, after finishBodyLoad, so the id marker does not go out
        // with the message.
        StringBuilder javascriptPack = new StringBuilder();
        javascriptPack.append(
                " (function() {                                                                    var originalContent = getNode(ORIGINAL_CONTENT_QUERY);                             if (originalContent) {                                                             originalContent.removeAttribute('id'); }                            })();                                                                         ");
        bodyWebView.evaluateScript(javascriptPack.toString());
    }

    /**
     * Prepares the page for sending. It stops the observers, drops spellcheck, shows the wrapper
     * and header end again, and styles the persistent header when the temp separator exists.
     * Otherwise it removes a header end left without a header. It then deletes the separator and
     * strips the ids of nodes listed for clean-up.
     */
    protected void finishBodyLoad() {
        String script = " (function() {                                                      _documentObserver.disconnect();bodyObserver.disconnect();  document.body.removeAttribute('spellcheck');  var wrapper = getNode(PHC_WRAPPER_QUERY);                              var innerSeparator = getNode(PERSISTENT_HEADER_END_QUERY);              var showDetails = getNode(SHOW_DETAILS_QUERY);                         var persistentHeader = getNode(PERSISTENT_HEADER_QUERY);               var separator = getNode(TEMP_SEPARATOR_QUERY);                     if (wrapper) { wrapper.style.display = 'table'; }              if (innerSeparator) { innerSeparator.style.display = 'block'; }  if (showDetails) { showDetails.style.display = 'none'; }       if (separator && persistentHeader) {                                   persistentHeader.removeAttribute('id');                     persistentHeader.removeAttribute('style');                       persistentHeader.setAttribute('style','border:none;border-top:solid #b5c4df 1.0pt;padding:3.0pt 0in 0in 0in;');      persistentHeader.style.fontFamily = 'Tahoma,BB Alpha Sans,Slate Pro';       persistentHeader.style.fontSize = '10pt';                    } else {     var persistentHeaderEnd = getNode(PERSISTENT_HEADER_END_QUERY);         if (!persistentHeader && persistentHeaderEnd) { deleteNode(persistentHeaderEnd); }     console.log('JavaScriptRepository:: Could not add persistent separator - either user deleted it, or this was a fresh or custom compose.');  }  deleteNode(separator);                                             _cssExclusionList.push(PHC_WRAPPER_QUERY);                         var numElements = _cssExclusionList.length;                        for (var index=0; index < numElements; index++) {                     var nodeToCleanup = getNode(_cssExclusionList[index]);             if (nodeToCleanup) { nodeToCleanup.removeAttribute('id'); }  }                                                                })();";

        // Goes straight to evaluateJavascript with no callback, so no callback id is issued and
        // nothing comes back to onJavascriptResult.
        bodyWebView.evaluateJavascript(script, null);
    }

    public void refreshMenuState() {
        // A menu made again (invalidateOptionsMenu) starts with Send enabled: it takes the screen's state.
        updateSendEnabled();
        // Save draft is always enabled once the menu exists.
        MenuItem item = activity.getMenuItemById(IdsMain.menuSaveDraft);
        if (item != null) {
            item.setEnabled(true);
        }
        MenuItem format = activity.getMenuItemById(IdsMain.menuFormat);
        // The format item's saved enabled state applies only after recreation, and its title
        // follows the drawer's current visibility.
        if (format != null && savedState != null) {
            format.setEnabled(savedState.getBoolean("menu_state_format", true));
            format.setTitle(isFormatDrawerVisible() ? StringIds.hideFormatting : StringIds.showFormatting);
        }
    }

    /**
     * Clears the drawer's selection only. Visibility is untouched, and nothing happens before the
     * drawer is inflated.
     */
    public void hideFormatDrawerIfShown() {
        if (formatDrawer instanceof RTFActionDrawer) {
            formatDrawer.clearSelection();
        }
    }

    /**
     * Restores state in order: classification indices, focus, scroll, flags and dirty state,
     * subclass hooks, the drawer, importance and the sheet, margins, then the link dialog.
     */
    public void restoreState() {
        // Indices missing from the bundle default to the spinners' current positions.
        if (isClassificationRequired() && savedState != null) {
            final int privacyIndex = savedState
                    .getInt("classification_privacy_index",
                            classificationSpinners.getPrivacyIndex());
            final int confidentialityIndex = savedState
                    .getInt("classification_confidentiality_index",
                            classificationSpinners.getConfidentialityIndex());
            classificationSpinners.setIndices(privacyIndex, confidentialityIndex);
        }
        // Read before any focus is requested here, so it reflects focus as restored by the
        // framework.
        focusedView = activity.getCurrentFocus();
        boolean isRecipientFocused = savedState.getBoolean("state_recipient_focused", false);
        if (isRecipientFocused) {
            RecipientField focusedField = (RecipientField) savedState
                    .getSerializable("focused_recipient_fieldId");
            recipientsFragment.requestFieldFocus(focusedField);
        }
        // Must run after the views exist, since it attaches to the scroll view's tree observer.
        registerScrollListeners();

        documentMode = savedState.getBoolean("document_mode");
        rtfVisible = savedState.getBoolean("rtf_visible");
        rtfAutoHidden = savedState.getBoolean("rtf_auto_hidden");

        // Goes through onDirtyChanged, so the menu refreshes and a clean result also marks the web
        // view clean.
        onDirtyChanged(savedState.getBoolean("state_isDirty"));
        restoreDeletedState();
        restoreOriginalFlags();

        // Saved toolbar state means the drawer was visible. In portrait, or when the last restore
        // hid it, the drawer is shown. In landscape it stays hidden and rtfAutoHidden is set, so
        // turning back to portrait shows it through the else branch.
        if (savedState.containsKey("state_rtf_toolbar")) {
            Display display = activity.getWindowManager().getDefaultDisplay();
            DisplayMetrics size = new DisplayMetrics();
            display.getMetrics(size);
            // A width not greater than the height counts as portrait; a square display shows the
            // drawer.
            if (rtfAutoHidden || size.widthPixels <= size.heightPixels) {
                showFormatDrawer(false);
                rtfAutoHidden = false;
            } else {
                // Automatically hide RTF toolbar in landscape.
                rtfAutoHidden = true;
            }
            // In landscape on a fresh inflate path the drawer may still be null, and the saved
            // toolbar state is then dropped.
            if (formatDrawer != null) {
                final RTFToolbarStateModel state = savedState
                        .getParcelable("state_rtf_toolbar");
                formatDrawer.setToolbarStates(state);
            }
        } else if (rtfAutoHidden) {
            // When focus was in the body, forceCreate skips the colour query and returns focus to
            // the body.
            boolean showFormatDrawerForSearchOverlay = focusedView instanceof EmailWebView;
            showFormatDrawer(showFormatDrawerForSearchOverlay);
            rtfAutoHidden = false;
        }
        // A missing key reads as 0, the normal level.
        applyImportance(savedState.getLong("importance"));
        // The key is written only while the sheet is showing, so its presence alone reopens it.
        if (savedState.containsKey("bs_visible")) {
            showImportanceSheet();
        }
        recipientsFragment.updateRecipientsPresence();

        // Restore horizontal margin settings (to sync text with original message details)
        horMarginAdjusted = savedState.getBoolean("hor_margin_adjusted", false);
        if (horMarginAdjusted) {
            horMarginAdjustment = savedState.getInt("hor_margin_adjustment");
            setHorizontalMargin(horMarginAdjustment);
        }

        // Missing keys read as 0, but saveState always writes this one.
        lastUserAction = savedState.getInt("last_user_action_completed");

        // Reopen the link dialog if it was open before
        Bundle cl_bundle = savedState.getBundle("cl_bundle");
        // An empty bundle does not reopen the dialog.
        if (cl_bundle != null) {
            if (!cl_bundle.isEmpty()) {
                showLinkDialog(cl_bundle);
            }
        }

    }

    /**
     * Decides whether the message needs a classification and shows or hides the
     * classification view accordingly.
     */
    public void updateClassificationRequirement() {
        // Starts false, so a missing controller or account leaves classification off and the view
        // hidden.
        classificationRequired = false;
        if (controller != null && controller.getCurrentAccount() != null) {
            MessageValue message = getReferenceMessage();
            boolean isReplyOrForward;
            if (message != null) {
                long state = message.getState();
                // Any of the three tested state bits on the reference message counts as reply or
                // forward.
                if ((0x20000000L & state) != 0L || (0x100000000L & state) != 0L || (state & 0x40000000L) != 0L) {
                    isReplyOrForward = true;
                } else {
                    isReplyOrForward = false;
                }
            } else {
                isReplyOrForward = false;
            }
            Logger.info(CLASS_NAME, "mScreenType : " + screenType + " isReplyOrForward : " + isReplyOrForward
                    + " refMessage is " + (message == null ? "null" : "NOT null"));
            // && binds tighter than ||, so type -1 always checks the account capability, and type
            // 3 checks it only when none of the bits are set.
            if (screenType == -1 || screenType == 3 && !isReplyOrForward) {
                classificationRequired = controller.getCurrentAccount().hasCapability(2251799813685248L);
            }
        }
        classificationView.setVisibility(classificationRequired ? View.VISIBLE : View.GONE);
        updateSendEnabled();
        Logger.info(CLASS_NAME, "Requires classification : " + classificationRequired);
    }

    /**
     * Writes the keys restoreState reads. Several are written only when they matter, and their
     * absence is part of the restored state.
     */
    public void saveState(Bundle outState) {
        outState.putBoolean("document_mode", !isDocumentModeOff());
        outState.putBoolean("rtf_visible", rtfVisible);
        outState.putBoolean("state_isDirty", isDirty());
        outState.putInt("scroll_y_pos", scrollView.getScrollY());
        if (recipientsFragment.hasFieldFocus()) {
            outState.putBoolean("state_recipient_focused", true);
            outState.putSerializable("focused_recipient_fieldId", recipientsFragment.getFocusedField());

        }
        // Toolbar state is saved only while the drawer is visible, and restoreState treats its
        // presence as the signal to show the drawer again.
        if (isFormatDrawerVisible()) {
            outState.putParcelable("state_rtf_toolbar", formatDrawer.getCurrentStates());
        }

        outState.putBoolean("rtf_auto_hidden", rtfAutoHidden);
        MenuItem formatItem = activity.getMenuItemById(IdsMain.menuFormat);
        if (formatItem != null) {
            outState.putBoolean("menu_state_format", formatItem.isEnabled());
        }
        outState.putLong("importance", importance);
        if (bottomSheet != null && bottomSheet.isShowing()) {
            outState.putBoolean("bs_visible", true);
        }

        // Indicate whether we have adjusted the horizontal margin to ensure that
        // the compose body is indented the same as the original message body.
        if (horMarginAdjusted) {
            outState.putBoolean("hor_margin_adjusted", true);
            outState.putInt("hor_margin_adjustment", horMarginAdjustment);
        }

        outState.putInt("last_user_action_completed", lastUserAction);

        // Only an open dialog's fields are saved, so a closed dialog is not reopened.
        if (linkDialog != null){
            Bundle bundle = collectDialogState();
            outState.putBundle("cl_bundle", bundle);
        }

        // Indices are written only while classification is required. setUpScreen then reads 0 for
        // them when they are missing.
        if(isClassificationRequired()) {
            outState.putInt("classification_privacy_index",classificationSpinners.getPrivacyIndex());
            outState.putInt("classification_confidentiality_index",classificationSpinners.getConfidentialityIndex());
        }
    }

    /**
     * Flushes only after the query script is in place and while nothing is unsaved.
     */
    public void flushBodyIfNeeded() {
        if (queryScriptInjected && !dirty) {
            bodyWebView.flush();
        }
    }

    public void resetAfterSend() {
        flushBodyIfNeeded();
        controller.setForceSend(false);
        // Restores the idle state: Send is no longer forced and the body counts as ready.
        bodyReady = true;
        // Once the user's save or a send (not the initial or attachment save) has stored it, the
        // prefilled input no longer keeps the page dirty.
        if (pendingAction == IdsMain.menuSaveDraft || pendingAction == IdsMain.menuSave || pendingAction == IdsMain.menuSend) {
            prefillApplied = false;
        }
        pendingAction = -1;
    }

    /**
     * Example: family "serif", size "12" and colour 0xFF336699 give
     * #response_container_BBPPID{font-family: serif; font-size:12pt; color: #336699;}. Black, and
     * a null or "None" family or size, give initial.
     */
    protected String buildFontStyle() {
        StringBuilder buffer = new StringBuilder();
        buffer.append("font-family: ");
        // The rule is scoped to the response container, so quoted original content keeps its own
        // fonts.
        if (fontFamily != null && !"None".equals(fontFamily)) {
            buffer.append(fontFamily);
        } else {
            buffer.append("initial");
        }
        buffer.append("; font-size:");
        if (fontSize != null && !"None".equals(fontSize)) {
            buffer.append(fontSize);
            buffer.append("pt");
        } else {
            buffer.append("initial");
        }
        buffer.append("; color: ");
        // The mask keeps the RGB bytes and Locale.ROOT keeps the hex digits ASCII. textColor's
        // default of 0 is not Color.BLACK, so it prints #000000.
        if (Color.BLACK != textColor) {
            final Formatter formatter = new Formatter(buffer, Locale.ROOT);
            formatter.format("#%06X", (0xFFFFFF & textColor));
        } else {
            buffer.append("initial");
        }
        String result = String.format("#response_container_BBPPID{%s}", buffer.append(";")
                .toString());
        return result;
    }

    /**
     * Clears the inline flag and sets dirty from attachmentAdded, then finishes or stays.
     * lastUserAction records the completed action before pendingAction resets to -1.
     */
    public void onResumeBody() {
        inlineAttachmentPending = false;
        // An attachment updated or added inline since the last pass keeps the screen dirty once,
        // and the flag is cleared below.
        if (!attachmentAdded) {
            onDirtyChanged(false);
        }
        attachmentAdded = false;
        controller.setForceSend(false);
        // A ready body finishes through the controller. Otherwise the body is flushed and, after
        // the initial save, focus moves to the first empty field.
        if (bodyReady) {
            controller.finish();
        } else {
            flushBodyIfNeeded();
            // requestBodyFocus acts only when focusFirstEmptyField reached the body and tagged it
            // pending.
            if (pendingAction == IdsMain.actionInitialSave) {
                focusFirstEmptyField();
                requestBodyFocus();
            }
        }
        bodyReady = true;
        // getPendingAction returns this recorded value.
        lastUserAction = pendingAction;
        pendingAction = -1;
    }

    /**
     * In rich text, a confirmation dialog opens, and its confirm button converts through the
     * activity; the drawer's visibility is remembered first. In plain text, the screen switches
     * back to rich text at once.
     */
    public void onSendRequested() {
        if (documentMode) {
            DialogFragment dialog = new DiscardChangesDialog();
            dialog.show(activity.getFragmentManager(), "dialog");
            rtfVisible = isFormatDrawerVisible();
        } else {
            togglePlainTextMode();
        }
    }

    public void onAttachmentsReady() {
        // Called by the send and save tasks' threads: the list's views change on the main thread.
        activity.runOnUiThread(() -> attachmentFragment.getAttachmentListView().refreshLayout());
    }

    /**
     * Runs before the body is read for a save or send, with pendingAction already set.
     */
    public void prepareSend() {
        if (pendingAction == IdsMain.menuSend) {
            setSendEnabled(false);
        }
        // Editing is switched off while recipients are committed and the page is tidied, then
        // switched back on at the end.
        bodyWebView.setEditable(false);
        bodyWebView.clearFocus();
        recipientsFragment.commitPendingRecipients();
        // The irreversible page clean-up and the close-after-send flag apply to a send only, not
        // to draft saves.
        if (pendingAction == IdsMain.menuSend) {
            finishBodyLoad();
            clearOriginalContentId();

            AttachmentListView list = attachmentFragment.getAttachmentListView();
            if (list != null) {
                list.setSendClickedAndCloseScreen(true);
            }
        }
        // Tells the web view which mode to use when its content is read.
        bodyWebView.setRichTextMode(!isDocumentModeOff());
        bodyWebView.setEditable(true);
    }

    public FromAddressSpinner getActiveAccountSpinner() {
        return isNewScreen() ? newAccountSelector : replyAccountSelector;
    }

    /**
     * One instance is reused. It cannot be cancelled, so only its OK button dismisses it.
     */
    public void showRestrictedContactDialog() {
        if (restrictedContactDialog == null) {
            restrictedContactDialog = new RestrictedContactDialog();
        }
        restrictedContactDialog.setCancelable(false);
        restrictedContactDialog.show(activity.getFragmentManager(), "restrictedContactDialog");
    }

    public List<MessageAttachmentValue> getAttachmentList() {
        return attachmentFragment.getAttachmentListView().getAttachments();
    }

    /**
     * Static so the framework can recreate it from its class. Its confirm action is the negative
     * button and calls convertToPlainText, so the host must be a ComposeActivity.
     */
    public static class DiscardChangesDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(StringIds.plainTextWarning)
                    .setNegativeButton(StringIds.plainTextConfirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            ComposeActivity activity = (ComposeActivity) getActivity();
                            activity.convertToPlainText();

                        }
                    }).setNeutralButton(StringIds.cancel, null);
            return builder.create();
        }
    }

    /**
     * Attempt to set focus on body.
     */
    public void requestBodyFocus() {
        requestBodyFocusIfTagged(false, false);
    }

    /**
     * Sets focus on the body if it has been tagged as pending.
     *
     * @param touchMode is true if we want to attempt to focus in touch mode.
     * @param tapOnly   is true if we only want to allow a short tap to move focus
     */
    public void requestBodyFocusIfTagged(boolean touchMode, boolean tapOnly) {
        // Acts only when markBodyPending has tagged the body, and it consumes the tag.
        if (Boolean.TRUE.equals(bodyWebView.getTag(-2))) {
            // requestFocusFromTouch is used only when touchMode, a tap and tapOnly all hold. Every
            // other combination, including tapOnly without a tap, uses requestFocus.
            if (touchMode && bodyWebView.wasTapped() && tapOnly) {
                // Only focus if tap
                bodyWebView.requestFocusFromTouch();
            } else {
                bodyWebView.requestFocus();
            }
            bodyWebView.setTag(-2, Boolean.FALSE);
        }
    }

    /**
     * Without a classification requirement, both getters return 0 and setClassification does
     * nothing.
     */
    public int getClassificationConfidentiality() {
        return isClassificationRequired() ? classificationSpinners.getConfidentialityIndex() : 0;
    }

    public int getClassificationPrivacy() {
        return isClassificationRequired() ? classificationSpinners.getPrivacyIndex() : 0;
    }

    public void setClassification(int privacyIndex, int confidentialityIndex) {
        if (isClassificationRequired()) {
            classificationSpinners.setIndices(privacyIndex, confidentialityIndex);
        }
    }

    public MessageValue getReferenceMessage() {
        return controller.getMessage();
    }

    public void setBodyReady(boolean ready) {
        bodyReady = ready;
    }

    public boolean isDocumentModeOff() {
        return !documentMode;
    }

    @Override
    public void onDirtyChanged(boolean dirty) {
        // The menu refreshes only when the value flips.
        if (this.dirty != dirty) {
            this.dirty = dirty;
            refreshMenuState();
        }

        // Every call that ends clean marks the web view clean, even when the flag did not change.
        if(!this.dirty)
            bodyWebView.markClean();
    }

    public void setInlineAttachmentPending(boolean flag) {
        if (inlineAttachmentPending != flag) {
            inlineAttachmentPending = flag;
        }
    }

    @Override
    public void onAttachmentAdded(MessageAttachmentValue attachment) {
        // Adding or removing an attachment updates the image size item and marks the screen dirty.
        updateSendMenuItem();
        onDirtyChanged(true);
    }

    @Override
    public void onAttachmentRemoved(MessageAttachmentValue attachment) {
        updateSendMenuItem();
        onDirtyChanged(true);
    }

    public long getImportanceValue() {
        return importance;
    }

    public void setImageScale(int scale) {
        AttachmentListView list = attachmentFragment.getAttachmentListView();
        list.setImageScale(scale);
    }

    /**
     * Returns the last completed action that onResumeBody recorded, not the action in flight.
     */
    public int getPendingAction() {
        return lastUserAction;
    }

    /**
     * Any value other than 2048 or 1024 clears the icon, and a cleared icon keeps its previous
     * content description.
     */
    protected void applyImportance(long value) {
        if (importance != value) {
            importance = value;
        }

        // The values match the ones the importance sheet assigns to high and low.
        if (importance == 2048) {
            int resid = StatusIcons.importanceHigh;
            priorityIcon.setImageResource(resid);
            Resources resources = activity.getResources();
            String description = resources.getString(StringIds.importanceHighDescription);
            priorityIcon.setContentDescription(description);
        } else if (importance == 1024) {
            int resid = StatusIcons.importanceLow;
            priorityIcon.setImageResource(resid);
            Resources resources = activity.getResources();
            String description = resources.getString(StringIds.importanceLowDescription);
            priorityIcon.setContentDescription(description);
        } else {
            // Resource id 0 removes the image from the view.
            priorityIcon.setImageResource(0);
        }
    }

    @Override
    public void onSignatureChanged(String signature) {
        // Only moves focus; the signature on the page is not rewritten here.
        focusFirstEmptyField();
    }

    public void setForwardingEnabled(boolean value) {
        forwardingEnabled = value;
    }

    public List<MessageContactValue> getRecipients(RecipientField addressType) {
        return recipientsFragment.toMessageContactsFor(addressType);
    }

    @Override
    public void onKeyEvent(KeyEvent keyEvent) {
        // Fires on key-up, so holding the keys sends only once per press.
        if(keyEvent.isCtrlPressed() && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER &&
                keyEvent.getAction() == KeyEvent.ACTION_UP){
            handleSendItem();
        }
    }

    public RecipientsFragment getRecipientsFragment() {
        return recipientsFragment;
    }

    public void setSendEnabled(boolean enable) {
        MenuItem item = activity.getMenuItemById(IdsMain.menuSend);
        if (item != null) {
            item.setEnabled(enable);
            // A disabled item's icon is dimmed to alpha 66 of 255, about a quarter opacity.
            if (item.getIcon() != null) {
                item.getIcon().setAlpha(enable ? 255 : 66);
            }
        }
    }

    /**
     * Builds the full page that loadBodyHtml receives: an optional dark style, then the font style
     * and the response container.
     */
    protected String getBodyTemplate() {
        StringBuilder buffer = new StringBuilder();
        buffer.append("<html>");
        if (ThemeManager.getInstance(activity)
                .isLightFlavourActive(activity)) {
            // The colour drops its alpha: 0xFF202020 becomes "ff202020" and then "202020". The
            // style's id, hub-dark-theme, is what the query script checks before it strips white
            // font colours.
            buffer.append(String.format("<style id='hub-dark-theme'>*{background-color: #%s !important;}table[background] *, td[background] *{background-color:initial !important}*:not(.bb_colour_font){color: #F3F3F3 !important; border-color: #F3F3F3 !important;}:link:not(.bb_colour_font), :link *:not(.bb_colour_font){color: #6FB8F1 !important;}:visited:not(.bb_colour_font), :visited *:not(.bb_colour_font){color: #551A8B !important;}.bb_colour_font *:not(.bb_colour_font){color: inherit !important;}</style>",
                    Integer.toHexString(backgroundColor).substring(2)));
        }
        // Reloads the account font settings so buildFontStyle inside appendBodyTemplate uses the
        // current account.
        loadFontSettings();
        appendBodyTemplate(buffer);
        buffer.append("</html>");
        return buffer.toString();
    }

    public Bundle getSavedState() {
        return savedState;
    }

    /**
     * Returns "" for a field outside the handled ones.
     */
    public String getFieldText(RecipientField field) {
        String text = "";
        if (field.compareTo(RecipientField.SUBJECT) == 0) {
            text = subjectField.getText().toString();
        } else if (field.compareTo(RecipientField.BODY) == 0) {
            // The body value comes from the last onBodyContentReceived, not from the live page.
            text = bodyText;
        } else if (field.compareTo(RecipientField.TO_FIELD) == 0) {
            text = recipientsFragment.getAddressesText(RecipientField.TO_FIELD);
        } else if (field.compareTo(RecipientField.CC_FIELD) == 0) {
            text = recipientsFragment.getAddressesText(RecipientField.CC_FIELD);
        } else if (field.compareTo(RecipientField.BCC_FIELD) == 0) {
            text = recipientsFragment.getAddressesText(RecipientField.BCC_FIELD);
        }
        return text;
    }

    public void applyAccountStyle(ComposeAccountValue account) {
        // Update from string
        String from = TextUtils.isEmpty(account.displayName) ? account.name : account.displayName;
        setFromText(from);

        setTitleBackground(account);
    }


    public int getPendingActionValue() {
        return pendingAction;
    }

    /**
     * Only the To field counts for recipients, so a message with only Cc addresses still focuses
     * To.
     */
    protected void focusFirstEmptyField() {
        if (!recipientsFragment.hasTagsIn(RecipientField.TO_FIELD)) {
            recipientsFragment.requestFieldFocus(RecipientField.TO_FIELD);
        } else {
            if (TextUtils.isEmpty(getFieldText(RecipientField.SUBJECT))) {
                subjectField.requestFocus();
            } else {
                // The cursor moves now, but focus waits for the next requestBodyFocus, which the
                // pending tag allows.
                bodyWebView.moveCursorToStart();
                markBodyPending();
            }
        }

    }

    @Override
    public void onClick(View v) {
        // A view's id is handled as if it were a menu item id.
        controller.handleMenuItem(v.getId());
    }

    @Override
    public boolean onEditorAction(TextView textView, int action, KeyEvent event) {
        // The subject's action is consumed when the body is hidden, so focus does not leave the
        // subject.
        if (textView != null && textView.equals(subjectField)
                && bodyWebView.getVisibility() != View.VISIBLE) {
            return true;
        } else if (bodyWebView.getVisibility() == View.VISIBLE && action == EditorInfo.IME_ACTION_DONE) {
            bodyWebView.requestFocus();
            return true;
        }
        return false;
    }

    public boolean isClassificationRequired() {
        return classificationRequired;
    }

    public void setPendingAction(int action) {
        pendingAction = action;
    }

    @Override
    public void onAccountChanged(ComposeAccountValue account) {
         // The controller may reject the account, and then nothing on the screen changes.
         if( !controller.onAccountSelected(account) ){
            return;
        }

        onDirtyChanged(true);
        // The signature may be null, for example when the device branch chooses none.
        // setAutoSignatureScript then only logs it.
        final String signature = resolveSignatureText();

        // Replace new signature string in resource filter
        if(bodyWebView != null && bodyWebView.getEmailResourceRequestFilter() != null)
            bodyWebView.getEmailResourceRequestFilter().setAllowedUrl(signature);

        // The placeholder is rewritten here whatever the screen type or signatureApplied, unlike
        // in updateSignature.
        setAutoSignatureScript(signature);
        applyFormatting();
    }

    protected boolean isNewScreen() {
        return (screenType == -1) || (screenType == 3)
                || (screenType == 4);
    }

    public void setRecipientWarning(int warningType, String[] warningMessages) {
        // Type 1 replaces the selector with a message: the first entry, or the second when the
        // first is null or empty. Any other type shows the selector again.
        if (warningType == 1) {
            String message = warningMessages[0];
            if (message == null) {
                message = "";
            }

            newFromText.setVisibility(View.VISIBLE);
            // An empty first entry requires the array to have a second one.
            newFromText.setText(message.isEmpty() ? warningMessages[1] : message);
            newAccountSelector.setVisibility(View.GONE);
        } else {
            newFromText.setVisibility(View.GONE);
            newAccountSelector.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAttachmentUpdated(MessageAttachmentValue attachment) {
        // The update triggers an attachment save. onBodyContentReceived routes
        // actionAttachmentSave to saveDraft(false), and attachmentAdded keeps the screen dirty
        // through onResumeBody.
        attachmentAdded = true;
        onDirtyChanged(true);
        // An attachment save must not close the screen as a send would.
        attachmentFragment.getAttachmentListView().setSendClickedAndCloseScreen(false);
        controller.performAction(IdsMain.actionAttachmentSave, false);
    }

    /**
     * Goes through initial steps for view creation before the onCreateOptionsMenu method is
     * called. Performs set up that is necessary on launch.
     */
    public void setUpScreen() {
        // Colours are chosen before findViews, which applies backgroundColor to the web view.
        if (ThemeManager.getInstance(
                activity).isLightFlavourActive(activity)) {
            backgroundHex = whiteHex;
            backgroundColor = ContextCompat.getColor(activity, Colors.composeBackgroundDark);
        } else {
            backgroundHex = blackHex;
            backgroundColor = ContextCompat.getColor(activity, Colors.composeBackground);
        }

        //Set the current view to the compose screen view
        activity.setContentView(LayoutIds.composeScreen);
        // The new-screen selector and text are looked up here, and the other views in findViews.
        newAccountSelector = (FromAddressSpinner) activity.findViewById(IdsMain.newAccountSpinner);
        newFromText = (TextView) activity.findViewById(IdsMain.newFromText);
        findViews();

        toolbar = (Toolbar) activity.findViewById(IdsMain.toolbar);
        activity.setSupportActionBar(toolbar);
        configureActionBar(activity.getSupportActionBar());

        bottomContainer = (LinearLayout) activity.findViewById(IdsMain.bottomContainer);
        Resources res = activity.getResources();

        // Listeners are registered only after findViews has set every field they use.
        bodyWebView.addJsResultListener(this);
        subjectField.setListener(this);
        recipientsFragment.setPresenceListener(this);
        recipientsFragment.setChangeCallback(this);
        newAccountSelector.setOnAccountChangedListener(this);
        replyAccountSelector.setOnAccountChangedListener(this);
        encodingSpinner.addEncodingListener(this);
        attachmentFragment.getAttachmentListView().setAttachmentListener(this);
        // The helper scrolls the outer scroll view to keep the cursor visible while the body
        // grows.
        webViewCallback = new CursorScrollHelper(activity, scrollView, bodyWebView);
        scrollView.setCallBack(webViewCallback);

        DisplayMetrics display = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(display);
        LinearLayout compose_root_h = (LinearLayout) activity.findViewById(IdsMain.composeRoot); // horiz. scroll root
        // The root is at least 130% of the display height; for example, 2000 pixels gives a
        // minimum of 2600.
        compose_root_h.setMinimumHeight((int) (display.heightPixels + (display.heightPixels * 0.3)));

        // Read before any page loads, since applyBodyMargin compares against it.
        maxBodyMargin = res.getDimensionPixelSize(Dimens.bodyMaxMargin);

        // Clears a handler left from an earlier setUpScreen call before a new one replaces it.
        if (imageHandler != null) {
            imageHandler.clear();
        }
        imageHandler = new DefaultImageKeyboardHandler(activity);
        imageHandler.addListener(bodyWebView);
        bodyWebView.setImageKeyboardHandler(imageHandler);

        classificationView = activity.findViewById(IdsMain.classificationContainer);
        // The constructor's setUp calls onDirtyChanged, which marks the web view clean, so
        // bodyWebView must exist by now.
        classificationSpinners = new ClassificationSpinners(activity);
        // Missing indices read as 0 here.
        if (savedState!=null){
            final int privacyIndex = savedState.getInt("classification_privacy_index");
            final int confidentialityIndex = savedState.getInt("classification_confidentiality_index");
            classificationSpinners.setIndices(privacyIndex,confidentialityIndex);
        }
        // The view stays hidden until updateClassificationRequirement runs.
        classificationRequired = false;
        classificationView.setVisibility(View.GONE);
        Logger.info(CLASS_NAME, "Done with adding all top-level views to the activity");
    }

    @Override
    public void onInlineAttachmentAdded(MessageAttachmentValue attachment) {
        // The inline flag stops ensureBodyObserver from marking the body clean before the inline
        // image is saved.
        updateSendMenuItem();
        inlineAttachmentPending = true;
        attachmentAdded = true;
        onDirtyChanged(true);
    }

    protected void configureActionBar(ActionBar actionBar) {
        if (actionBar == null) {
            return;
        }
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
    }

    /**
     * Defines the node queries and helper functions the other body scripts rely on.
     * Only injected once per page.
     */
    protected void injectQueryScript() {
        // Must run before any script that calls getNode or the query constants.
        // queryScriptInjected keeps it to one injection per screen.
        if (!queryScriptInjected) {
            // Defines each query as a finder function plus the expected id and tag. getNode caches
            // a node only when both match. The script also defines deleteNode, the selection
            // record and bodyObserver. The observer, started by ensureBodyObserver, strips white
            // font colour under the dark style, adds bb_colour_font to FONT elements and posts
            // edits or removals of the original content. A last block indents list paragraphs.
            bodyWebView.evaluateScript(" var ORIGINAL_CONTENT_QUERY = {func: function() { return document.body.lastElementChild; }, id: '_originalContent_BBPPID', tagName: 'DIV'},    ORIGINAL_MSG_HEADER_QUERY = {func: function() { return document.body.children[1]; }, id: '_original_msg_header_BBPPID', tagName: 'DIV'},    PHC_WRAPPER_QUERY = {func: function() { return document.body.children[1].children[1]; }, id: '_pHCWrapper_BBPPID', tagName: 'TABLE'},    PERSISTENT_HEADER_QUERY = {func: function() { return document.body.children[1].children[1].firstElementChild.firstElementChild.firstElementChild.firstElementChild; }, id: '_persistentHeader_BBPPID', tagName: 'DIV'},    BB_SIGNATURE_QUERY = {func: function() { return document.body.firstElementChild.lastElementChild; }, id: 'blackberry_signature_BBPPID', tagName: 'DIV'},    SIGNATURE_PLACEHOLDER_QUERY = {func: function() { return document.body.firstElementChild.lastElementChild.firstElementChild; }, id: '_signaturePlaceholder_BBPPID', tagName: 'DIV'},    RESPONSE_QUERY = {func: function() { return document.body.firstElementChild.firstElementChild; }, id: 'BB10_response_div_BBPPID', tagName: 'DIV'},    RESPONSE_CONTAINER_QUERY = {func: function() { return document.body.firstElementChild; }, id: 'response_container_BBPPID', tagName: 'DIV'},    PERSISTENT_HEADER_END_QUERY = {func: function() { return document.body.children[1].children[2]; }, id: '_persistentHeaderEnd_BBPPID', tagName: 'DIV'},    SHOW_DETAILS_QUERY = {func: function() { return document.body.children[1].firstElementChild.firstElementChild.firstElementChild.lastElementChild.lastElementChild; }, id: '_showDetails_BBPPID', tagName: 'TD'},    TEMP_SEPARATOR_QUERY = {func: function() { return document.body.children[1].firstElementChild; }, id: '_bb10TempSeparator_BBPPID', tagName: 'DIV'},    SEPARATOR_INTERNAL_QUERY = {func: function() { return document.body.children[1].firstElementChild.firstElementChild.firstElementChild.firstElementChild.children[1]; }, id: '_separatorInternal_BBPPID', tagName: 'TD'},    PERSISTENT_HEADER_CONTAINER_QUERY = {func: function() { return document.body.children[1].children[1].firstElementChild.firstElementChild.firstElementChild; }, id: '_persistentHeaderContainer_BBPPID', tagName: 'TD'}; var _cachedNodes = {},                                               _isOriginalMsgEdited = false;                                    _isOriginalMsgDeleted = false; var _documentInPlaintextMode = false;  var _inlineImages = new Set();  var _selection = {selectedText: null, link: null, range: null, linkElements: []}; document.body.setAttribute('spellcheck', 'true'); function getNode(query) {                                    if (!_cachedNodes[query.id]) {                          try {          var element = query.func();          if (element.id == query.id && element.tagName == query.tagName) {              _cachedNodes[query.id] = element;          }      } catch(e) {}      }                                                            return _cachedNodes[query.id];                                } function deleteNode(nodeRef) {                                     if (nodeRef)  {                                                      nodeRef.parentNode.removeChild(nodeRef);                     }                                                              } function containsOriginalContentNode(AddRemovedNodes) {     var num_AddRemovedNodes = AddRemovedNodes.length;     for( var i =0; i < num_AddRemovedNodes; i++) {         var AddRemovedNode = AddRemovedNodes[i];         if (AddRemovedNode.nodeType === document.ELEMENT_NODE &&               (AddRemovedNode instanceof HTMLDivElement) && AddRemovedNode.id == '_originalContent_BBPPID') {               return true;         }     }     return false; } ( function() {       var originalContentContainer = getNode(ORIGINAL_CONTENT_QUERY);       var darkStyleElement = document.getElementById('hub-dark-theme'),           isDarkStyleEnabled = darkStyleElement != null && darkStyleElement.parentElement == document.head;       bodyObserver = new WebKitMutationObserver(function(mutationRecordQueue) {           mutationRecordQueue.every(function(mutationRecord) {               if (isDarkStyleEnabled && mutationRecord.type == 'attributes' && mutationRecord.target.tagName == 'FONT'                   && mutationRecord.target.classList.contains('bb_colour_font') && mutationRecord.target.color && mutationRecord.target.color == '#ffffff') {                   mutationRecord.target.removeAttribute('color');               }               for(var i = 0; i < mutationRecord.addedNodes.length; i++) {                   var addedNode =  mutationRecord.addedNodes[i];                   if (addedNode && addedNode.tagName === 'FONT') {                       if (isDarkStyleEnabled && addedNode.color && addedNode.color == '#ffffff') {                           addedNode.removeAttribute('color');                       }                       addedNode.classList.add('bb_colour_font');                   }               }               if (originalContentContainer && !_isOriginalMsgEdited && originalContentContainer.contains(mutationRecord.target) &&                   mutationRecord.attributeName != 'contenteditable') {                   postData( 'setOriginalDirty', 'true' );                   _isOriginalMsgEdited = true;                   var persistentHeader = getNode(PERSISTENT_HEADER_QUERY);                   if (persistentHeader) { persistentHeader.setAttribute('data-has-inline-edits', ''); }               }               if (containsOriginalContentNode(mutationRecord.addedNodes)) {                   postData('setOriginalMsgAdded', 'true');                 }               if (containsOriginalContentNode(mutationRecord.removedNodes)) {                   postData('setOriginalMsgRemoved', 'true' );                   if(!_isOriginalMsgEdited){                       postData( 'setOriginalDirty', 'true' );                       _isOriginalMsgEdited = true;                   }               }               return true;            });           bodyObserver.takeRecords();      });}) (); ( function() { var paragraph = document.querySelector('p.MsoListParagraph'); if (!paragraph) { return; }  var styleEl = document.createElement('style'), styleSheet; document.head.appendChild(styleEl); styleSheet = styleEl.sheet; styleSheet.insertRule('p.MsoListParagraph ul, p.MsoListParagraph ol{list-style-position: inside;}', 0); var marginStart = window.getComputedStyle(paragraph)['-webkit-margin-start']; if (marginStart && !marginStart.startsWith('-')) {     styleSheet.insertRule('p.MsoListParagraph ul, p.MsoListParagraph ol{-webkit-margin-start:-' + marginStart + ';}', 0); }})();");
            queryScriptInjected = true;
        }
    }

    @Override
    public void onAttachmentsChanged() {
        updateSendMenuItem();
        onDirtyChanged(true);
        // Only an open resize dialog, found by the tag showImageResizeDialog uses, is refreshed
        // with the new sizes.
        Fragment fragment = activity.getFragmentManager().findFragmentByTag("ImageAttachResizeDialog");
        if (fragment != null && fragment instanceof ImageAttachResizeDialog) {
            ((ImageAttachResizeDialog) fragment).updateSizes(getAttachmentStatus(0), getAttachmentStatus(1),
                    getAttachmentStatus(2), getAttachmentStatus(3));
        }
    }

    public void requestInitialFocus() {
        recipientsFragment.requestFieldFocus(RecipientField.TO_FIELD);
    }

    public boolean canShowImageAttach() {
        return attachmentFragment.getAttachmentListView().hasPendingChanges();
    }

    @Override
    public void onPresenceChanged(boolean hasRecipients) {
        // Same rule as updateSendEnabled, but the recipient check uses the flag passed in rather
        // than the tags.
        if (activity.getMenuItemById(IdsMain.menuSend) != null) {
            boolean classificationInvalid = isClassificationRequired() && !classificationSpinners.isSelectionMade();
            setSendEnabled(hasRecipients && controller.getCurrentAccount() != null && !classificationInvalid);
        }
        controller.onRecipientsChanged();
    }

    public void applyPendingInput(PendingInput input) {
        // Incoming input marks the screen dirty and sets prefillApplied, which keeps
        // ensureBodyObserver from marking it clean until a save or send stores it (resetAfterSend).
        // The text itself is injected later, by onPageLoaded.
        if (input.hasContent()) {
            // Input with no content only focuses the To field.
            recipientsFragment.setAddresses(input.toAddresses, input.ccAddresses, input.bccAddresses);
            subjectField.setText(input.subject);
            prefillText = input.text;
            onDirtyChanged(true);
            prefillApplied = true;
        } else {
            requestInitialFocus();
        }
    }

    public void setAccountSelectorVisible(boolean visible) {
        // Each selector and its text view always show opposite states, for both the new and the
        // reply rows.
        newAccountSelector.setVisibility(visible ? View.VISIBLE : View.GONE);
        newFromText.setVisibility(visible ? View.GONE : View.VISIBLE);
        replyAccountSelector.setVisibility(visible ? View.VISIBLE : View.GONE);
        replyFromText.setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    /**
     * Routes the result of a script to the handler that issued it.
     */
    @Override
    public void onJavascriptResult(int callbackId, String result) {
        // The ids are checked in order. The body-loaded result runs the three load steps, the
        // toolbar result fills the drawer, the margin result adjusts the margins, and the focus
        // result focuses the body.
        if (callbackId == bodyLoadedCallbackId) {
            onBodyRendered();
            ensureBodyObserver();
            onPageReady();
        } else if (callbackId == toolbarStateCallbackId) {
            // The drawer exists here, because the toolbar script is issued only right after
            // inflation.
            formatDrawer.setToolbarStates(parseToolbarState(result));
        } else if (callbackId == marginCallbackId) {
            applyBodyMargin(result);
        } else if (callbackId == focusCallbackId) {
            requestBodyFocus();
        }
    }

    public void insertAtCursor(String text) {
        // With a selection, the text goes at the caret and the range collapses after it. Otherwise
        // it is appended to the response node, or put at the start of the body. Several nodes are
        // wrapped in a div, and a single node is inserted as text.
        bodyWebView.evaluateScript(String.format(" function insertAtCursor(dataText) {                                                           var dataPlaceholder = getNode(RESPONSE_QUERY);                                  var selection = document.getSelection();                                        if (selection && selection.getRangeAt && selection.rangeCount) {                        var range = selection.getRangeAt(0);                                            var newNode = document.createElement(\"div\");                                  newNode.innerHTML = dataText;                                                   if (newNode.childNodes.length > 1) {                                                range.insertNode(newNode);                                                  } else {                                                                            range.insertNode(document.createTextNode(newNode.firstChild.nodeValue));             }                                                                               range.collapse();     } else if (dataPlaceholder) {                                                        dataPlaceholder.innerHTML += dataText;                                     } else {                                                                             var newNode = document.createElement(\"div\");                                  newNode.innerHTML = dataText;                                                   if (newNode.childNodes.length > 1) {                                                  document.body.insertBefore(newNode, document.body.firstChild);            } else {                                                                              document.body.insertBefore(document.createTextNode(newNode.firstChild.nodeValue), document.body.firstChild);          }                                                                          }          } insertAtCursor('%s');                                                        ",
                StringEncoder.encode(Linkifier.linkify(text))));
    }

    public void setLoadingViewVisible(boolean visible) {
        // The plain view and the web view always show opposite states.
        if (visible) {
            plainTextView.setVisibility(View.VISIBLE);
            bodyWebView.setVisibility(View.GONE);
        } else {
            plainTextView.setVisibility(View.GONE);
            bodyWebView.setVisibility(View.VISIBLE);
            // Focus returns to the body only when it was there at restore time.
            if (focusedView instanceof CustomWebView) {
                bodyWebView.requestFocus();
            }
        }
    }

    @Override
    public void onBodyLayoutChanged() {
        // Null-checked because the callback is created only in setUpScreen.
        if (webViewCallback != null) {
            webViewCallback.scrollToCursorIfMoved();
        }
    }

    @Override
    public void onBodyEdited() {
        onDirtyChanged(true);
    }

    public boolean isBodyFocused() {
        return bodyWebView.isFocused();
    }

    /**
     * The dialog is shown with the tag that onAttachmentsChanged searches for.
     */
    public void showImageResizeDialog(int selection) {
        ImageAttachResizeDialog.newInstance(attachmentFragment.getAttachmentListView().getImageScale(), selection,
                getAttachmentStatus(0), getAttachmentStatus(1), getAttachmentStatus(2), getAttachmentStatus(3))
                .show(activity.getFragmentManager(), "ImageAttachResizeDialog");
    }

    @Override
    public void onPageLoaded(String url) {
        // The query script goes first, because the prefill and signature scripts call getNode.
        injectQueryScript();
        injectResponseData();
        updateSignature();
        // A rich body focuses the body and shows the drawer if it is hidden. Otherwise the screen
        // switches to plain text mode.
        if (controller.isRichText() && !controller.isPlainTextRequired()) {
            requestBodyFocus();
            if (!isFormatDrawerVisible()) {
                showFormatDrawer(false);
            }
        } else {
            togglePlainTextMode();
        }
        // Returns the body's integer left margin in CSS pixels times devicePixelRatio; for
        // example, 8 with a ratio of 2 gives 16.
        marginCallbackId = bodyWebView.evaluateScript(" (function() {    var style = window.getComputedStyle(document.body);   var marginLeft = parseInt(style.marginLeft.slice(0, -2));   return marginLeft * window.devicePixelRatio;})();");
        flushBodyIfNeeded();
        bodyWebView.onBodyLoaded();
        // A screen not editing a draft turns dirty and starts an initial save, so a draft exists
        // from the start.
        if (!controller.isEditingDraft()) {
            onDirtyChanged(true);
            controller.performAction(IdsMain.actionInitialSave, false);
        }
        // A constant script issued last. Its result marks the point at which the queued load
        // scripts are done.
        bodyLoadedCallbackId = bodyWebView.evaluateScript(" 1 == 1; ");
        // Applied after the page loads, and only under the light flavour.
        if (ThemeManager.getInstance(activity).isLightFlavourActive(activity)) {
            activity.setTheme(Styles.composeDark);
        }
    }

    public boolean isDirty() {
        return dirty;
    }

    @Override
    public void onBodyContentReceived(String body, boolean isHtml) {
        // Only a send with a required classification gets the summary in front.
        // formatSummary(true) gives "<b>summary</b><br><br>", and plain text gets the summary and
        // two line breaks.
        bodyText = pendingAction == IdsMain.menuSend && isClassificationRequired()
                ? classificationSpinners.formatSummary(isHtml) + body : body;
        int action = pendingAction;
        // All four save actions save a draft, and saveDraft receives true only for the explicit
        // menu save. Send prepares the attachments before sending, and any other action does
        // nothing.
        if (action != IdsMain.menuSaveDraft && action != IdsMain.menuSave && action != IdsMain.actionInitialSave
                && action != IdsMain.actionAttachmentSave) {
            // Before confirming a send, the attachment list is refreshed when it exists.
            if (action == IdsMain.menuSend) {
                AttachmentListView list = attachmentFragment.getAttachmentListView();
                if (list != null) {
                    list.refreshAttachments();
                }
                controller.confirmSend();
            }
        } else {
            controller.saveDraft(action == IdsMain.menuSaveDraft);
        }
    }

    /**
     * Adds the create/edit link and remove link items to the text selection menu.
     */
    public void addLinkMenuItems(final ActionMode actionMode) {
        // Runs only in rich text, with the body focused and an action mode to add items to.
        if (!isDocumentModeOff() && bodyWebView.isFocused() && actionMode != null) {
            bodyWebView.evaluateJavascript("function getChildLinks(parentNode) {    var node;    for (var i in parentNode.childNodes) {        node = parentNode.childNodes[i];        if (node.nodeName === 'A') {            _selection.linkElements.push(node);        } else if (node.childNodes) {            getChildLinks(node);        }    }}function recordSelection() {    var selection = window.getSelection();    _selection.range = selection.getRangeAt(0);    _selection.selectedText = _selection.range.toString();    _selection.link = null;    _selection.linkElements = [];    var parentNode = _selection.range.commonAncestorContainer.parentNode;    getChildLinks(parentNode);    for (var i in _selection.linkElements) {        if (!selection.containsNode(_selection.linkElements[i], true)) {            _selection.linkElements.splice(i, 1);        }    }    if (_selection.linkElements.length === 0) {        while (parentNode) {            if (parentNode.nodeName === 'A') {                _selection.linkElements[0] = parentNode;                break;            }            parentNode = parentNode.parentNode;        }    }    if (_selection.linkElements[0]) {        _selection.link = _selection.linkElements[0].href;        _selection.selectedText = _selection.linkElements[0].textContent;    }    return {        cl_text: _selection.selectedText,        cl_web_address: _selection.link    };};recordSelection()",
                    new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    // The selection script records the range and any links into _selection and
                    // returns cl_text and cl_web_address, which become the bundle for
                    // showLinkDialog.
                    final Bundle linkBundle = MessageFormatter.parseLinkBundle(value);
                    String text = linkBundle.getString("cl_text");
                    String webAddress = linkBundle.getString("cl_web_address");
                    Menu menu = actionMode.getMenu();
                    // When the selection is neither a web address nor inside a link, the item goes
                    // at the next menu position; otherwise it takes position 1.
                    int order = !MessageFormatter.isWebAddress(text) && TextUtils.isEmpty(webAddress)
                            ? MessageFormatter.nextMenuOrder(menu) : 1;
                    // An existing link gives the edit title, so the dialog opens prefilled with
                    // its address.
                    int title = TextUtils.isEmpty(webAddress) ? StringIds.createLink : StringIds.editLink;
                    int linkItemId = IdsMain.menuCreateLink;
                    menu.add(0, linkItemId, order, title);
                    menu.findItem(linkItemId).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            showLinkDialog(linkBundle);
                            actionMode.finish();
                            return false;
                        }
                    });
                    // The remove item appears only when the selection is within a link, and it
                    // replaces each recorded link with its text.
                    if (!TextUtils.isEmpty(webAddress)) {
                        int removeItemId = IdsMain.menuRemoveLink;
                        menu.add(0, removeItemId, MessageFormatter.nextMenuOrder(menu), StringIds.removeLink);
                        menu.findItem(removeItemId).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                bodyWebView.evaluateScript("function removeHyperlink() {    for (var i = 0; i < _selection.linkElements.length; i++) {        _selection.linkElements[i].replaceWith(_selection.linkElements[i].text);    }};removeHyperlink()");
                                actionMode.finish();
                                return false;
                            }
                        });
                    }
                }
            });
        }
    }

    public boolean isReadOnly() {
        return false;
    }

    @Override
    public void onRecipientChanged(String displayName, String address) {
    }

    public static class RestrictedContactDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The OK listener is empty; clicking a dialog button already dismisses the dialog.
            final AlertDialog a = new AlertDialog.Builder(getActivity()).setTitle(StringIds.restrictedContactTitle)
                    .setMessage(StringIds.restrictedContactMessage).setPositiveButton(StringIds.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    }).create();
            // On show, the system button panel blocks focus for its children, so the OK button
            // does not start out focused.
            a.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface d) {
                    ViewGroup buttonPanel = (ViewGroup) a.findViewById(
                            Resources.getSystem().getIdentifier("buttonPanel", "id", "android"));
                    buttonPanel.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                    buttonPanel.clearFocus();
                }
            });
            return a;
        }
    }

    /**
     * Input handed to applyPendingInput: recipients, subject and body text. Any field may be null.
     */
    public static class PendingInput {

        public List<String> toAddresses;

        public List<String> ccAddresses;

        public List<String> bccAddresses;

        public String subject;

        public CharSequence text;

        /**
         * True when any list is non-empty or when the subject or text is non-empty.
         */
        public boolean hasContent() {
            return (toAddresses != null && toAddresses.size() > 0)
                    || (ccAddresses != null && ccAddresses.size() > 0)
                    || (bccAddresses != null && bccAddresses.size() > 0)
                    || (!TextUtils.isEmpty(subject)) || (!TextUtils.isEmpty(text));
        }
    }

    /**
     * Manages the two classification spinners, their summary and two preset buttons. The hidden
     * last entry of each spinner stands for "not chosen yet".
     */
    private class ClassificationSpinners implements AdapterView.OnItemSelectedListener, View.OnClickListener {

        private ComposeActivity activity;

        protected Spinner privacySpinner;

        protected Spinner confidentialitySpinner;

        protected TextView summaryView;

        private boolean selectionMade;

        /**
         * Hides its last entry from the dropdown. For example, 4 strings give getCount 3 and
         * lastIndex 3, and position 3 is the placeholder.
         */
        private class TrimmedSpinnerAdapter extends ArrayAdapter<String> {

            public TrimmedSpinnerAdapter(String[] strings) {
                // Under the light flavour, the adapter uses the action bar's themed context for
                // its item views.
                super(ThemeManager.getInstance(activity)
                                .isLightFlavourActive(activity) ?
                                activity.getSupportActionBar().getThemedContext() : activity.getBaseContext(),
                        android.R.layout.simple_spinner_item, strings);
                this.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            }

            public int lastIndex() {
                return super.getCount() - 1;
            }

            @Override
            public int getCount() {
                // hide the last entry from the list
                return super.getCount() - 1;
            }

        }

        /**
         * set up the spinners and their associated "preset" buttons
         */
        private void setUp() {
            // Both spinners start on the hidden placeholder, so no selection is made until the
            // user picks one.
            selectionMade = false;
            TrimmedSpinnerAdapter adapter;
            final boolean isDirty = isDirty();
            // The first preset sets privacy 0 and confidentiality 2; the second sets privacy 0 and
            // confidentiality 1.
            presetButtons = new PresetButton[]{
                    new PresetButton(0, 2, (Button) activity.findViewById(IdsMain.classificationPresetFirst)),
                    new PresetButton(0, 1, (Button) activity.findViewById(IdsMain.classificationPresetSecond))
            };

            confidentialitySpinner = (Spinner) activity.findViewById(IdsMain.confidentialitySpinner);
            adapter = new TrimmedSpinnerAdapter(activity.getResources().getStringArray(IdsFirst.confidentialityLevels));
            confidentialitySpinner.setAdapter(adapter);
            confidentialitySpinner.setOnItemSelectedListener(this);
            confidentialitySpinner.setSelection(adapter.lastIndex());

            privacySpinner = (Spinner) activity.findViewById(IdsMain.privacySpinner);
            adapter = new TrimmedSpinnerAdapter(activity.getResources().getStringArray(IdsFirst.privacyLevels));
            privacySpinner.setAdapter(adapter);
            privacySpinner.setOnItemSelectedListener(this);
            privacySpinner.setSelection(adapter.lastIndex());

            // Puts back the dirty flag read before the selections were set.
            onDirtyChanged(isDirty);

            summaryView = (TextView) activity.findViewById(IdsMain.classificationSummary);
        }

        private void updateSummary() {
            // Placeholder positions disable Send and leave the summary and selectionMade as they
            // are.
            if (privacySpinner.getSelectedItemPosition() >= privacySpinner.getAdapter().getCount() ||
                    confidentialitySpinner.getSelectedItemPosition() >= confidentialitySpinner.getAdapter()
                            .getCount()) {
                setSendEnabled(false);
                return;
            }

            final TextView privacyView = (TextView) privacySpinner.getSelectedView();
            final String privacy = privacyView == null ? "" : privacyView.getText().toString();

            final TextView confidentialityView = (TextView) confidentialitySpinner.getSelectedView();
            final String confidentiality = confidentialityView == null ? "" : confidentialityView.getText().toString();

            String separator = ": ";
            String slash = " / ";
            String key = activity.getResources().getString(StringIds.classificationLabel);

            String value = key + separator + confidentiality + slash + privacy;

            summaryView.setText(value);

            // From here on, a later placeholder selection no longer resets this flag.
            selectionMade = true;

            // Send turns on only with a recipient in To, Cc or Bcc; the account check in
            // updateSendEnabled is not repeated here.
            if (recipientsFragment.hasTagsIn(RecipientField.TO_FIELD)
                    || recipientsFragment.hasTagsIn(RecipientField.CC_FIELD)
                    || recipientsFragment.hasTagsIn(RecipientField.BCC_FIELD)) {
                setSendEnabled(true);
            }
        }

        /**
         * The HTML form bolds the summary and adds two breaks; the plain form adds two line
         * breaks.
         */
        public String formatSummary(boolean rtfEnabled) {
            String summaryText = summaryView.getText().toString();
            if (rtfEnabled) {
                return "<b>" + summaryText + "</b><br><br>";
            } else {
                return summaryText + "\n\n";
            }
        }

        int getConfidentialityIndex() {
            return confidentialitySpinner.getSelectedItemPosition();
        }

        int getPrivacyIndex() {
            return privacySpinner.getSelectedItemPosition();
        }

        @Override
        public void onClick(View v) {
            // one of the "preset" buttons was clicked. Set the spinners to their values.
            for (PresetButton preset : presetButtons) {
                // Sets both spinners to the matching preset's indices. onItemSelected then fires
                // for any real change.
                if (v == preset.button) {
                    privacySpinner.setSelection(preset.privacyIndex);
                    confidentialitySpinner.setSelection(preset.confidentialityIndex);
                }
            }
            updatePresetButtons();
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Every selection marks the screen dirty, including one made by code.
            onDirtyChanged(true);
            updatePresetButtons();
            updateSummary();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // Shown when a spinner loses its selection altogether.
            Toast.makeText(activity, "Nothing selected", Toast.LENGTH_SHORT).show();
        }

        PresetButton[] presetButtons;

        /**
         * Highlights the preset button that matches the current spinner selection.
         */
        private void updatePresetButtons() {
            // Highlights a preset only when both spinner positions match it exactly, and dims
            // every other preset.
            final boolean isLight = ThemeManager.getInstance(activity)
                    .isLightFlavourActive(activity);
            // The selected color for the button
            int selectedColor = ContextCompat
                    .getColor(activity, Colors.presetSelected);

            // The unselected color for the buttons
            int unselectedColor = isLight ? ContextCompat
                    .getColor(activity, Colors.presetUnselectedDark) : ContextCompat
                    .getColor(activity, Colors.presetUnselected);

            int spinnerPrivacy = privacySpinner.getSelectedItemPosition();
            int spinnerConfidentiality = confidentialitySpinner.getSelectedItemPosition();

            for (PresetButton preset : presetButtons) {
                // Example: privacy 0 with confidentiality 1 highlights the second preset.
                if (spinnerPrivacy == preset.privacyIndex &&
                        spinnerConfidentiality == preset.confidentialityIndex) {
                    preset.button.setBackgroundColor(selectedColor);
                } else {
                    preset.button.setBackgroundColor(unselectedColor);
                }
            }
        }

        public boolean isSelectionMade() {
            return selectionMade;
        }

        void setIndices(int privacyIndex, int confidentialityIndex) {
            // Saves the dirty flag and puts it back afterwards, so restoring indices does not
            // itself mark the screen dirty.
            final boolean isDirty = isDirty();
            privacySpinner.setSelection(privacyIndex);
            confidentialitySpinner.setSelection(confidentialityIndex);
            updatePresetButtons();
            onDirtyChanged(isDirty);
        }

        private ClassificationSpinners(ComposeActivity activity) {
            this.activity = activity;
            setUp();
        }

        class PresetButton {

            int privacyIndex;

            int confidentialityIndex;

            Button button;

            /**
             * The button's clicks go to the enclosing ClassificationSpinners, whose onClick finds
             * this preset by its button.
             */
            PresetButton(int privacyIndex, int confidentialityIndex, Button button) {
                this.privacyIndex = privacyIndex;
                this.confidentialityIndex = confidentialityIndex;
                this.button = button;
                button.setOnClickListener(ClassificationSpinners.this);
            }
        }
    }

    /**
     * Does nothing in this class.
     */
    public void onReadyChanged(boolean ready) {
    }

    /** The page has loaded and the scripts queued on load have run. */
    public void onPageReady() {
    }

    /**
     * Does nothing in this class.
     */
    protected void onBodyReset() {
    }

    /** Restores the original-message state saved by a response screen (called from restoreState). */
    public void restoreDeletedState() {
    }

    public void restoreOriginalFlags() {
    }

    /** Listens to the editor again (releaseImageHandler removes the listener when editing stops). */
    public void onStart() {
        // Undoes the listener removal done by releaseImageHandler.
        bodyWebView.addJsResultListener(this);
    }

    /** Inline mode drops the body's side margins; otherwise the saved adjustment applies. */
    public void setHorizontalMargin(boolean adjusted, boolean inline) {
        // The adjustment applies only when adjusted is true, inline is false and a margin was
        // measured; every other case sets both margins to 0.
        setHorizontalMargin(adjusted && !inline && horMarginAdjusted ? horMarginAdjustment : 0);
    }

    /** Offers the picture picker; the chosen image is added as an attachment. */
    public void insertPicture() {
        // The chooser is started with request code 1, and the picked image returns to the
        // activity.
        Intent picker = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        activity.startActivityForResult(Intent.createChooser(picker, null), 1);
    }

}
