/*
 * Drives the reply, forward and draft screen: it fills the recipients, subject and body from the
 * current message, then renders the body as HTML in the body web view. setMessage leads to
 * updateMessage, then applyMessageBody, which reads and sanitizes the first body and strips page
 * security policies. It then calls setupAttachments and buildBody, and buildBody hands the
 * finished HTML to bodyWebView. Once the page loads, onPageLoaded injects scripts whose request
 * ids are stored in fields. onJavascriptResult later matches returned values against those ids.
 * prepareSend either falls back to the inherited send path or first fetches the original content
 * from the page, and that result arrives through onJavascriptResult. Changing the mode in the
 * action bar list sets screenType to the list position and repopulates everything through
 * refreshMessage, with reloading set.
 */
package com.garrobex.emailviews.ui.compose.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.SpannedString;
import android.util.JsonReader;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.garrobex.attachmentviews.ui.attachment.AttachmentListView;
import com.garrobex.attachmentviews.ui.attachment.AttachmentUtils;
import com.garrobex.emailviews.ui.InlineAttachmentAdapter;
import com.garrobex.emailviews.ui.compose.controllers.ComposeActivity;
import com.garrobex.emailviews.ui.compose.controllers.ComposeScreenController;
import com.garrobex.message.service.MessageAttachmentValue;
import com.garrobex.message.service.MessageBodyValue;
import com.garrobex.message.service.MessageValue;

import app.attachment.AttachmentService;
import app.compose.MessageBodyReader;
import app.format.MessageFormatter;
import app.html.NonceOptions;
import app.log.Logger;
import app.resources.IdsFirst;
import app.resources.IdsMain;
import app.resources.LayoutIds;
import app.resources.StringIds;
import app.theme.ThemeManager;

import java.io.IOException;
import java.io.StringReader;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Compose screen for answering a message. It also listens for action bar list selections and for
 * inline attachment events from its tracker. Values of screenType 0 and 1 hide carried attachments
 * and importance, and value 3 skips the quoted header and the mode list.
 */
public class ResponseScreen extends ComposeScreen implements ActionBar.OnNavigationListener,
        InlineAttachmentAdapter.InlineAttachmentListener {

    /**
     * Compiled on first use in applyMessageBody and then reused by every instance, since the
     * fields are static.
     */
    private static Pattern cidPattern;
    private static Pattern keyboardImagePattern;
    private static Pattern contentSecurityPolicyPattern;
    /**
     * Each of the three ids holds the value returned by the evaluateScript call whose answer it
     * identifies, and starts at -1 before that script is issued. onJavascriptResult compares
     * incoming ids against them in this order.
     */
    private int originalContentQueryId = -1;
    private int originalContentFetchId = -1;
    private int removedImagesFetchId = -1;
    /**
     * Maps the cid of each inline attachment that is not an image to its file name. It is filled
     * in setupAttachments, and prepareSend reads it to swap matching img tags for a text label.
     */
    private Map<String, String> inlineImagePlaceholders = new HashMap<String, String>();
    private boolean originalDeleted;
    /**
     * Works as a latch: setOriginalDirty can only turn it from false to true.
     */
    private boolean originalDirty = false;
    /**
     * Set once buildBody has written the separator and original header. It is saved as
     * "messageBodyInitialized", and while it is true, later builds append the body text without
     * adding a second header.
     */
    private boolean originalHeaderAdded;
    private boolean refreshPending = false;
    /**
     * Row ids of attachments carried over from the original message. onAttachmentRemoved checks
     * them to flag a pending refresh on screen type 2.
     */
    private List<Long> attachmentIds = new ArrayList<Long>();
    private InlineAttachmentAdapter attachmentTracker = new InlineAttachmentAdapter();
    /**
     * When non-null, getBodyText returns this text instead of reading the body URI.
     */
    private String bodyOverride;
    /**
     * When true, refreshMessage skips moving the focus. During a reload it is also the only case
     * in which applyMessageBody rebuilds the body.
     */
    private boolean skipRefresh = false;
    /**
     * True only while refreshMessage runs. updateMessage and setupAttachments then treat the
     * screen as fresh even if saved state exists.
     */
    private boolean reloading = false;
    /**
     * Byte length, in the platform default charset, of the original part returned by the smart
     * send fetch. It stays 0 until that result is parsed.
     */
    private int originalSize = 0;
    private RelativeLayout loadingOverlay;
    /**
     * Controls whether onInlineReady may show the overlay. It starts false when the screen is
     * restored from saved state, and onIdle(true) clears it.
     */
    private boolean showLoadingOverlay = true;

    public ResponseScreen(ComposeScreenController controller, ComposeActivity activity,
                          Bundle icicle, int displayType) {
        super(controller, activity, icicle, displayType);

        // A non-null icicle means the screen is being restored, so the loading overlay is never
        // shown for it.
        if (icicle != null) {
            this.showLoadingOverlay = false;
        }

        // The overlay is looked up in the activity's views. onInlineReady and onIdle only ever
        // change its visibility on the main thread.
        loadingOverlay = (RelativeLayout) this.activity
                .findViewById(IdsMain.loadingOverlay);

        // Assigns the inherited backgroundHex field a fixed colour string.
        backgroundHex = "#1f497d";
    }

    /**
     * Appends the row id of each attachment in the list; a null list adds nothing. Duplicates are
     * not filtered, so the list is only ever used through contains().
     */
    private void addAttachmentIds(List<MessageAttachmentValue> attachments) {
        if (attachments != null) {
            for (int i = 0; i < attachments.size(); i++) {
                this.attachmentIds.add(attachments.get(i).rowId);
            }
        }
    }

    /**
     * Prefers bodyOverride when one is set. Otherwise MessageBodyReader reads the text from the
     * body's URI, and the result may be null, which applyMessageBody turns into an empty string.
     */
    private String getBodyText(MessageBodyValue bodyValue) {
        String bodyText;
        if (bodyOverride != null) {
            bodyText = bodyOverride;
        } else {
            bodyText = MessageBodyReader.readBodyText(bodyValue.bodyUri, activity);
        }
        return bodyText;
    }

    /**
     * Joins addresses with "; " and escapes angle brackets. Double quotes are dropped, and
     * ampersands are left as they are, unlike escapeHtml. For example, {"\"A B\" <c>", "d"}
     * becomes A B &lt;c&gt;; d. An empty array yields "".
     */
    private String formatAddressList(String[] addresses) {
        StringBuilder contactDetails = new StringBuilder();

        for (String contact : addresses) {
            if (contactDetails.length() != 0) {
                contactDetails.append("; ");
            }

            String sanitizedAddress = contact.replace("<", "&lt;").replace(">",
                    "&gt;").replace("\"", "");

            contactDetails.append(sanitizedAddress);
        }

        return contactDetails.toString();
    }

    /**
     * Escapes a value so that it can be placed inside a single-quoted JavaScript string.
     */
    private static String escapeJsString(String text) {
        // Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
        // not doubled again. For example, it's becomes it\'s. A null value becomes the text "null"
        // through String.valueOf.
        return String.valueOf(text).replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Escapes a value so that it is shown as text when assigned to innerHTML.
     */
    static String escapeHtml(String text) {
        // '&' is replaced first so the entities produced for '<' and '>' are not escaped again.
        // For example, a<b&c becomes a&lt;b&amp;c.
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;")
                .replace(">", "&gt;");
    }

    @Override
    public void onAttachmentDownloaded(MessageAttachmentValue attachment) {
        // Passes the downloaded attachment to the web view so any inline image that refers to it
        // can be reloaded.
        bodyWebView.reloadInlineImages(attachment);
    }

    /**
     * Repopulates the whole screen after the compose mode changes. Addresses, attachments and
     * tracked ids are cleared first, and the current message is then applied again with reloading
     * set.
     */
    private void refreshMessage() {
        reloading = true;
        // Captured before the fields are refilled, because refilling may mark the screen dirty. A
        // screen that was clean before the switch is set clean again at the end, and a dirty one
        // stays dirty.
        final boolean clearDirty = !this.isDirty();
        // Initialize the view.
        activity.setComposeMode(screenType);
        // Without clearing, the old addresses and attachment rows would stay and the new ones
        // would be added beside them.
        recipientsFragment.resetAddresses();
        attachmentFragment.getAttachmentListView().clearAttachments();
        // Clean the attachments previously displayed
        attachmentTracker.clearAll();
        attachmentIds.clear();

        // Fill the fields of the screen with the respective values.
        final MessageValue messageValue = controller.getCurrentMessage();
        // setMessage runs while reloading is true, so updateMessage rewrites the recipients and
        // subject even for a restored screen.
        setMessage(messageValue);

        if (!this.skipRefresh) {
            focusFirstEmptyField();
            requestBodyFocus();
        }

        if (clearDirty) {
            onDirtyChanged(false);
        }
        // A refresh flagged by onAttachmentRemoved has now been done by this rebuild.
        setRefreshPending(false);
        // Reset last, so every step above saw the reloading state.
        reloading = false;
    }

    /**
     * Hides the sender views of a new message when this screen is not a new one.
     *
     * @return true if the views were hidden
     */
    private boolean updateAttachmentVisibility() {
        // Callers such as setRecipientWarning only touch the reply sender views when this returns
        // true.
        if (!isNewScreen()) {
            newAccountSelector.setVisibility(View.GONE);
            newFromText.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    /**
     * Splits the message's attachments into those referenced inline from the body and the rest. It
     * decides which ones are listed and which row ids are remembered, and it connects the tracker
     * to the web view.
     */
    private void setupAttachments(MessageValue messageValue, String bodyText) {
        attachmentTracker.setListener(this);
        // now it needs to process the inline images (CID) that belongs to the message
        final List<MessageAttachmentValue> messageAttachments = messageValue.getAttachments();
        for (MessageAttachmentValue attachmentValue : messageAttachments) {
            // Inline attachments that are not images get a text placeholder
            if (attachmentValue.syncData2 != null
                    && !AttachmentUtils.isImage(attachmentValue.mimeType, true)) {
                Logger.debug(
                        "ResponseScreen",
                        "Tracking cid %s for non-image inline attachment %d",
                        attachmentValue.syncData2, attachmentValue.rowId);
                inlineImagePlaceholders.put(attachmentValue.syncData2, attachmentValue.name);
            }
        }
        // The tracker scans the final body text for cids before the message's attachments are
        // filtered against it.
        attachmentTracker.scanCids(bodyText);
        final List<MessageAttachmentValue> nonInlinedAttachments =
                attachmentTracker.filterInlineAttachments(messageAttachments);

        // create list of what should be added to a draft
        boolean showAttachments =
                screenType != 0 && screenType != 1;

        AttachmentListView attachmentView = attachmentFragment.getAttachmentListView();

        // When plain attachments are shown, the ids of all message attachments are recorded,
        // inline ones included. The list view only gets the non-inlined ones, and only on a fresh
        // screen or a reload, so a restored list is not replaced.
        if ((nonInlinedAttachments.size() > 0) && showAttachments) {
            addAttachmentIds(messageAttachments);
            attachmentView.setAttachmentListener(this);
            attachmentView.setVisibility(View.VISIBLE);

            if (savedState == null || reloading) {
                attachmentView.setAttachments(nonInlinedAttachments);
                setInlineAttachmentPending(false);
            }
        } else if ((attachmentTracker.getInlineAttachments().size() > 0)) {

            if ((savedState == null || reloading)) {
                addAttachmentIds(attachmentTracker.getInlineAttachments());
            }
        }
        // The web view's resource request filter is given this tracker, so requests it sees for
        // inline content can be matched against it.
        bodyWebView.getEmailResourceRequestFilter().setInlineAdapter(attachmentTracker);

    }

    /**
     * Assembles the HTML page in this order: a fixed Content-Security-Policy meta tag, an optional
     * colour override style, and then either the raw body or the editable reply area followed by
     * the original message. The reply-area case includes a separator, a header with from, sent,
     * to, reply-to, cc and subject, and the body wrapped in the original content div.
     */
    private void buildBody(MessageValue messageValue, String aBodyText) {
        StringBuilder textBody = new StringBuilder();
        textBody.append("<meta http-equiv=\"Content-Security-Policy\" content="
                + "\"script-src 'self'; img-src http: https: cid: data:;\"/>");
        // When this check returns true, a style forcing light text on the screen's background
        // colour is added. Integer.toHexString(backgroundColor).substring(2) drops the alpha byte,
        // so 0xFF202020 gives ff202020 and then 202020. This holds only when the alpha byte is at
        // least 0x10, because toHexString omits leading zeros.
        if (ThemeManager.getInstance(activity).isLightFlavourActive(activity)) {

            textBody.append(String.format("<style id='hub-dark-theme'>"
                    + "*{background-color: #%s !important;}"
                    // tables with a background are left untouched
                    + "table[background] *, td[background] *{background-color:initial !important}"
                    + "*:not(.bb_colour_font){color: #F3F3F3 !important; border-color: #F3F3F3"
                    + " !important;}"
                    + ":link:not(.bb_colour_font), :link *:not(.bb_colour_font){color:"
                    + " #6FB8F1 !important;}"
                    + ":visited:not(.bb_colour_font), "
                    + ":visited *:not(.bb_colour_font){color: #551A8B !important;}"
                    // anything marked as bb_colour_font keeps its own colour
                    + ".bb_colour_font *:not(.bb_colour_font){color: inherit !important;}</style>",
                    Integer.toHexString(backgroundColor).substring(2)));
        }
        Resources resources = activity.getResources();
        // Screen type 3, or a body that already carries the header, is loaded as it is, so no
        // second separator or header is added.
        if (screenType == 3 || hasOriginalHeader()) {
            textBody.append(aBodyText);
        } else {
            // Long date with short time in the default locale, used for the sent line.
            DateFormat df = DateFormat.getDateTimeInstance(
                    DateFormat.LONG, DateFormat.SHORT);

            // The editable reply area comes before the separator. In the template that follows, %%
            // is a literal percent sign for String.format, and the two %s are filled with the
            // separator label and the show-details label.
            appendBodyTemplate(textBody);
            // @formatter:off
            textBody.append(String.format(
                    "<div id='_original_msg_header_BBPPID' dir='auto'>  <div id='_bb10TempSeparator_BBPPID' contenteditable='false'> <table width='100%%' style='border-spacing:0px;'>                                        <tr><td id='_separatorInternal_BBPPID' colspan=2>        <table style='width: 100%%;'>            <tr>            <td style='width: 50%%;'><hr style='border-top:solid #0073BC 1.0pt;' /></td>            <td><span style='color:#0073BC;font-size:smaller;font-family:&quot;Slate Pro&quot;; white-space: nowrap;'>&nbsp; %s &nbsp;</span></td>            <td style='width: 50%%;'><hr style='border-top:solid #0073BC 1.0pt;' /></td>            </tr>        </table>    </td></tr>                                                                                                                                                             <tr><td></td><td id='_showDetails_BBPPID' align='right'><span style='color:#0073BC;font-size:smaller;font-family:&quot;Slate Pro&quot;'> %s </span></td></tr> </table></div>                                                                                                                                           <table id='_pHCWrapper_BBPPID' width='100%%' style='border-spacing:0px; display: none;outline:none;'><tbody><tr><td colspan=2 style='padding: initial; font-size: initial; text-align: initial;'>                           <div style='border-right: none; border-bottom: none; border-left: none; border-image: initial; border-top: 1pt solid rgb(181, 196, 223); padding: 3pt 0in 0in; font-family: Tahoma, &quot;BB Alpha Sans&quot;, &quot;Slate Pro&quot;; font-size: 10pt;'>  ",
                    // @formatter:on
                    resources.getString(StringIds.originalMessageSeparator),
                    resources.getString(StringIds.showDetails)));

            // FROM
            if (messageValue.getAddressesByType(1).length > 0) {
                // Only the first from address is shown, escaped by escapeHtml. To, reply-to and cc
                // use formatAddressList instead, which keeps ampersands.
                textBody.append(
                        String.format("<div id='%s'><b>%s</b> %s</div>"
                                , "from"
                                , resources.getString(StringIds.from)
                                , escapeHtml(messageValue.getAddressesByType(1)[0])
                        ));
            }

            // SENT
            textBody.append(
                    String.format("<div id='%s'><b>%s</b> %s</div>"
                            , "sent"
                            , resources.getString(StringIds.sent)
                            , df.format(new Date(messageValue.timestamp))));

            // TO CC SUBJECT
            textBody.append(String.format("<div id='%s'><b>%s</b> %s</div>", "to",
                    resources.getString(StringIds.to),
                    formatAddressList(messageValue.getAddressesByType(0))));
            // Address type 4 fills the reply-to line, which is omitted when empty. The To line, by
            // contrast, is written even with no addresses.
            if (messageValue.getAddressesByType(4).length != 0) {
                textBody.append(
                        String.format("<div id='%s'><b>%s</b> %s</div>"
                                , "reply_to"
                                , resources.getString(StringIds.replyTo)
                                , formatAddressList(messageValue.getAddressesByType(4)))
                );
            }
            // Address type 2 fills the cc line, which is omitted when empty.
            if (messageValue.getAddressesByType(2).length != 0) {
                textBody.append(
                        String.format("<div id='%s'><b>%s</b> %s</div>"
                                , "cc"
                                , resources.getString(StringIds.cc)
                                , formatAddressList(messageValue.getAddressesByType(2))
                        ));
            }
            // A null subject writes an empty subject line rather than the text "null".
            textBody.append(String.format("<div id='%s'><b>%s</b> %s</div>",
                    "subject", resources.getString(StringIds.subject),
                    (messageValue.subject == null ? "" : escapeHtml(messageValue.subject))));

            // Persistent header end, original content start
            textBody.append("</div></td></tr></table>"
                            + "<div id='_persistentHeaderEnd_BBPPID' " +
                            "style=\"border:none;border-top:solid #babcd1 1pt; display: none;\">" +
                            "</div> <br> </div>" +
                            "<!--start of _originalContent --><div name=\"BB10\" dir=\"auto\" " +
                            "id='_originalContent_BBPPID' style='outline:none;'>"
            );

            // The original body goes inside the original content div. The page scripts find this
            // div through ORIGINAL_CONTENT_QUERY, to move, fetch or delete it.
            textBody.append(aBodyText);
            final String closeTags =
                    "<!--end of _originalContent --></div>";
            textBody.append(closeTags);
            // Marks the header as written; saveState persists this, and hasOriginalHeader exposes
            // it.
            originalHeaderAdded = true;
        }
        Logger.info("ResponseScreen", "[Response screen]- sending body data to webview");
        bodyWebView.loadBodyHtml(textBody.toString());
    }

    /**
     * Only a true value is taken, and only once. A later "false" from the page never clears the
     * flag.
     */
    private void setOriginalDirty(boolean originalDirty) {
        if (!isOriginalDirty() && originalDirty) {
            this.originalDirty = originalDirty;
        }
    }

    /**
     * Turns on network loads when the display-images preference is on, when the message requests
     * images, or when the picture banner was clicked. The preference defaults to false, and
     * nothing here turns loads back off.
     */
    private void applySendOptions(MessageValue messageValue) {
        // Images are shown if the user always wants them, if the message asks for them
        // or if the picture banner was clicked.
        Resources resources = activity.getResources();
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
        boolean displayImagesChkBox =
                sharedPrefs.getBoolean(resources.getString(
                        StringIds.displayImagesPreference), false);
        boolean incomingDisplayImages = messageValue.downloadImages;

        if (displayImagesChkBox || incomingDisplayImages || activity.getPictureBannerClicked()) {
            bodyWebView.enableNetworkLoads();
        }
    }


    public boolean isOriginalDeleted() {
        return originalDeleted;
    }

    /**
     * Receives named messages from the page scripts. Values go through Boolean.parseBoolean, so
     * anything other than "true" in any letter case counts as false, and unknown names are only
     * logged.
     */
    @Override
    public void onDomMessage(String message, String value) {
        switch (message) {
            case "setOriginalDirty":
                setOriginalDirty(Boolean.parseBoolean(value));
                break;
            case "setOriginalMsgRemoved":
                this.setForwardingEnabled(false);
                break;
            case "setOriginalMsgAdded":
                this.setForwardingEnabled(true);
                break;
            default:
                Logger.debug("ResponseScreen", "Unhandled message from DOM " + message);
                break;
        }
    }

    /**
     * When document mode is off, the tracker is emptied and onIdle(false) hides the overlay once
     * the page is ready.
     */
    @Override
    public void onPageReady() {
        super.onPageReady();
        if (this.isDocumentModeOff()) {
            attachmentTracker.clearAll();
            this.onIdle(false);
        }
    }

    /**
     * Writes the outgoing font style from buildFontStyle, then an editable container with the
     * reply div, a spacer div and an empty signature placeholder. initSignature in onPageLoaded
     * works on that placeholder.
     */
    @Override
    protected void appendBodyTemplate(StringBuilder stringBuilder) {
        stringBuilder.append(String.format(
                "<style id='outgoing-font-settings'>%s</style>", this.buildFontStyle()));
        // outline:none keeps the focus border from showing
        stringBuilder.append(
                "<div id='response_container_BBPPID' style='outline:none;'     dir='auto' contenteditable='true'> <div name='BB10' id='BB10_response_div_BBPPID' dir='auto'                                                                                               style='width:100%;'> <br style='display:initial'></div>                                                                                                                                      <div name='BB10' id='response_div_spacer_BBPPID' dir='auto'                                                                                             style='width:100%;'> <br style='display:initial'></div> <div id='blackberry_signature_BBPPID' name='BB10' dir='auto'>     <div id='_signaturePlaceholder_BBPPID' name='BB10' dir='auto'>    </div> </div></div>");
    }

    /** Scrolls the quoted original message into view. */
    public void showOriginal() {
        // Uses getNode and ORIGINAL_CONTENT_QUERY, which are set up by injectQueryScript in
        // onPageLoaded. If there is no original content the script does nothing.
        bodyWebView.evaluateScript(" (function() { var original = getNode(ORIGINAL_CONTENT_QUERY); if (original) { original.scrollIntoView(); } })();");
    }

    /** Makes the quoted original message editable and puts the cursor in it. */
    public void editQuotedText() {
        bodyWebView.evaluateScript(" (function() { var original = getNode(ORIGINAL_CONTENT_QUERY); if (original) { original.setAttribute('contenteditable', 'true'); original.focus(); } })();");
    }

    /**
     * Only detaches the listener; the tracked attachments and cids stay in the tracker.
     */
    public void clearAttachmentTracker() {
        if (attachmentTracker != null) {
            attachmentTracker.setListener(null);
        }
    }

    /**
     * Sets the deleted flag before the page script runs, so prepareSend sees it. The script
     * removes the header and the original body and sets _isOriginalMsgDeleted, which the
     * removed-images script in prepareSend checks.
     */
    public void deleteOriginalContent() {
        this.setOriginalDeleted(true);
        this.onIdle(false);
        bodyWebView.evaluateScript(" (function() {  var body = getNode(ORIGINAL_CONTENT_QUERY);       var header = getNode(ORIGINAL_MSG_HEADER_QUERY);    if (header) deleteNode(header);               if (body) deleteNode(body);                   _isOriginalMsgDeleted = true;})();");
        this.setForwardingEnabled(false);
    }

    /**
     * The colour override style is removed from the head while the text is captured and is put
     * back afterwards, so the captured full body does not include it. Plain text mode captures
     * innerText, and HTML mode captures outerHTML and the whole document. When no original content
     * node exists, the function returns nothing, and onJavascriptResult falls back to
     * super.prepareSend when the value is "null".
     */
    protected void fetchOriginalContent() {
        // Collects the original content and the full body as a JSON object
        originalContentFetchId =
                bodyWebView.evaluateScript(" (function() {   var darkStyleElement = document.getElementById('hub-dark-theme'),      isDarkStyleEnabled = darkStyleElement != null && darkStyleElement.parentElement == document.head;  if (isDarkStyleEnabled) {      darkStyleElement.parentNode.removeChild(darkStyleElement);  }  var originalContent = getNode(ORIGINAL_CONTENT_QUERY);   var obj = {  fullbody: '' , original:'' };   if (originalContent){        if (_documentInPlaintextMode){             obj.original = originalContent.innerText;          obj.fullbody = document.body.innerText;       } else {          obj.original = originalContent.outerHTML;           obj.fullbody = \"<html>\" + document.documentElement.innerHTML + \"</html>\";       }  }   if (isDarkStyleEnabled) {      document.head.appendChild(darkStyleElement);  }  if (originalContent){        return obj;  }})();");
    }

    /**
     * Only delegates; prepareSend calls it after the editor is made read-only.
     */
    @Override
    protected void onBodyReset() {
        super.onBodyReset();
    }

    /**
     * Restores forwarding from the saved visibility of the delete-original menu item, stored under
     * "state_del_orig_text". Nothing is restored without saved state.
     */
    @Override
    public void restoreDeletedState() {
        super.restoreDeletedState();
        if (savedState != null) {
            this.setForwardingEnabled(savedState.getBoolean("state_del_orig_text"));
        }
    }

    /**
     * Reads savedState without a null check, so it is only safe to call when saved state exists.
     * The keys match those written in saveState.
     */
    @Override
    public void restoreOriginalFlags() {
        super.restoreOriginalFlags();
        setOriginalDeleted(savedState.getBoolean("deleteOriginalContent"));
        originalHeaderAdded = savedState.getBoolean("messageBodyInitialized");
    }

    /**
     * Writes the keys that restoreDeletedState and restoreOriginalFlags read. The menu flag is
     * skipped when the item is missing, and Bundle.getBoolean then yields false on restore.
     */
    @Override
    public void saveState(Bundle state) {
        super.saveState(state);
        final MenuItem item = activity.getMenuItemById(IdsMain.deleteOriginalText);
        if (item != null) {
            state.putBoolean("state_del_orig_text", item.isVisible());
        }
        state.putBoolean("deleteOriginalContent", isOriginalDeleted());
        state.putBoolean("messageBodyInitialized", originalHeaderAdded);
    }

    public int getOriginalSize() {
        return originalSize;
    }

    /**
     * Prepares sending in up to three steps. First it reports inline images removed from an edited
     * or deleted original. Next it replaces inline non-image placeholders with their names. Then
     * it either fetches the original content for a smart send or falls back to the inherited path.
     */
    @Override
    public void prepareSend() {
        if (!this.isDocumentModeOff()) {
            if (isOriginalDirty() || isOriginalDeleted()) {
                // The script returns null unless the original was edited or deleted. It removes
                // from _inlineImages every cid src still in the page, so the array it returns
                // lists the cids that were deleted. onJavascriptResult drops those from the
                // tracker.
                removedImagesFetchId =
                        bodyWebView.evaluateScript(" (function(){ if (!_isOriginalMsgEdited && !_isOriginalMsgDeleted) return null;  var imgs = document.getElementsByTagName('img');  for (var i=0; i< imgs.length; i++) {    if (imgs[i].src.substring(0,4) == 'cid:')       _inlineImages.delete(imgs[i].src); } var removed = new Array(); _inlineImages.forEach(function(img){       removed.push(img); }); return removed;})(); ");
            }
        }
        // Non-image inline attachments are replaced by their name
        for (Map.Entry<String, String> entry : inlineImagePlaceholders.entrySet()) {
            String cid = entry.getKey();
            String name = entry.getValue();
            Logger.debug("ResponseScreen",
                    "Replacing <img> placeholder (if any) for cid=%s", cid);
            // The label is escaped twice. For the name a<b.pdf, escapeHtml gives a&lt;b.pdf,
            // wrapping gives &lt;&lt;a&lt;b.pdf&gt;&gt;, and innerHTML then shows <<a<b.pdf>>.
            // escapeJsString then protects quotes and backslashes inside the single-quoted
            // argument.
            bodyWebView.evaluateScript(String.format("function replaceInlineImageWithText(src, text) {                         var imgs = document.getElementsByTagName('img');    for (var i=0; i < imgs.length; i++) {        if (imgs[i].src == src) {            var pn = imgs[i].parentNode;            pn.removeChild(imgs[i]);            var textNode = document.createElement('span');            textNode.innerHTML = text;            pn.appendChild(textNode);        }    }}replaceInlineImageWithText('%s', '%s');",
                    escapeJsString("cid:" + cid),
                    escapeJsString("&lt;&lt;" + escapeHtml(name) + "&gt;&gt;")));
        }

        // The smart path is skipped for saving or discarding a draft, for scheduled sending, and
        // for send when the controller reports the message is not smart sendable. All of these go
        // straight to super.prepareSend.
        if (this.pendingAction != IdsMain.saveDraft
                && this.pendingAction != IdsMain.discardDraft
                && this.pendingAction != IdsMain.scheduleSend
                && !(this.pendingAction == IdsMain.send &&
                !controller.isSmartSendable())) {
            // The editor is made read-only before the body is reset and the content fetched, so
            // the captured page cannot change in between; the comment below notes this order is
            // required.
            bodyWebView.setEditable(false);
            this.onBodyReset();
            //requires setEditable(false) before called
            this.fetchOriginalContent();
        } else {
            super.prepareSend();
        }
    }

    /**
     * Loads the first body of the message, sanitizes it and hands it to the web view
     * together with the attachments of the message.
     *
     * @param message      the {@link MessageValue} object that is used to provide the
     *                     details for the original
     *                     message.
     */
    public void applyMessageBody(MessageValue message) {
        List<MessageBodyValue> bodies = message.getBodies();
        // The current body field text is the fallback. It is kept when the first body entry is
        // null or has a bodyType other than 0 or 1.
        String bodyText = getFieldText(RecipientField.BODY);

        // With no bodies, the loading view stays up, the screen is marked clean, and no page is
        // built.
        if (bodies.isEmpty()) {
            setLoadingViewVisible(true);
            onDirtyChanged(false);
            return;
        }

        final MessageBodyValue body = bodies.get(0);
        if (body != null) {
            final String unsanitized = getBodyText(body);
            if (unsanitized != null) {
                switch (body.bodyType) {
                    case 1:
                        // bodyType 1 is plain text: Html.toHtml escapes it and wraps it as HTML
                        // paragraphs.
                        bodyText = Html.toHtml(new SpannedString(unsanitized));
                        break;
                    case 0: {
                        // When state bit 2 is set, the body is not sanitized; only the msgid query
                        // is cut from cid URLs. For example, cid:img1?msgid=42 and
                        // cid:img1?msgid&#61;42 both become cid:img1.
                        if ((body.state & 2)
                                != 0) {
                            // Strip the msgid from the HTML body (cid only)
                            if (cidPattern == null) {
                                // Group 1 keeps "cid:" up to the first '?', and the repeated group
                                // removes each msgid query that follows it.
                                cidPattern =
                                        Pattern.compile(
                                                "(cid:[^?]*)(\\?msgid(&#61;|=)\\d*)*",
                                                Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
                            }
                            Matcher matcher = cidPattern.matcher(unsanitized);
                            if (matcher.find()) {
                                bodyText = matcher.replaceAll("$1");
                            } else {
                                bodyText = unsanitized;
                            }
                        } else {
                            // Sanitize the HTML, drafts use other options than responses
                            if (this.screenType == 3) {
                                // Screen type 3 sanitizes with the script option of NonceOptions
                                // set, and other types use the style option.
                                bodyText = new NonceOptions().setAddToScripts(true)
                                        .sanitize(unsanitized);
                            } else {
                                bodyText = new NonceOptions().setAddToStyles(true).sanitize(unsanitized);
                            }

                        }
                        break;
                    }
                }
            } else {
                // A body whose text cannot be read is treated as empty rather than falling back to
                // the field text.
                bodyText = "";
            }
        }
        // Keyboard images referenced by a draft are handed to the tracker
        if (this.screenType == 3){
            // Captures the value of data-keyboard-image-uri only when it is the first attribute
            // after <img and is followed by whitespace. The lazy group stops at the first
            // quote-space pair, so <img data-keyboard-image-uri="k1" alt=""> yields k1.
            if (keyboardImagePattern == null) {
                keyboardImagePattern =
                        Pattern.compile(
                                "(?:<img\\sdata-keyboard-image-uri=\")(.*?)(?:\"\\s)",
                                Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
            }

            Matcher keyBoardImageMatcher = keyboardImagePattern.matcher(bodyText);
            while (keyBoardImageMatcher.find()){
                final String uri = keyBoardImageMatcher.group(1);
                if (uri != null){
                    // Each captured value is parsed as a Uri and tracked by the image handler; a
                    // tag without the attribute in that position is not tracked.
                    imageHandler.track(Uri.parse(uri));
                }
            }
        }
        if (contentSecurityPolicyPattern == null){
            // Matches any meta tag whose http-equiv is content-security-policy in either quote
            // style and any letter case. Removing these leaves buildBody's own policy as the only
            // one in the page.
            contentSecurityPolicyPattern =
                    Pattern.compile(
                            "<meta\\s+[^>]*http-equiv=(\"|')content-security-policy(\"|')[^>]*>",
                            Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
        }

        Matcher cspMatcher = contentSecurityPolicyPattern.matcher(bodyText);
        if (cspMatcher.find()){
            bodyText = cspMatcher.replaceAll("");
        }

        // The attachments are scanned against the final, sanitized and stripped text, which is the
        // same text buildBody will load.
        setupAttachments(message, bodyText);
        // While reloading, the body is only rebuilt when refreshing is skipped
        if (!reloading || ((skipRefresh && reloading))) {
            buildBody(message, bodyText);
        }
        // Reached only after bodies were present, so the loading view is hidden whether or not the
        // body was rebuilt.
        setLoadingViewVisible(false);
    }

    public void setMessage(MessageValue message) {
        updateMessage(message, true);
    }

    /**
     * Applies a message to the screen; a null message is ignored. Recipients, subject, importance
     * and classification are applied only on a fresh screen or during a reload, so restored user
     * input is kept. Send options are always applied.
     */
    public void updateMessage(MessageValue message, boolean updateBody) {
        if (message == null) {
            return;
        }

        if (savedState == null || reloading) {
            // Reply addresses are computed against the name of the account currently selected in
            // the spinner, and the recipients fragment gets that account's id.
            recipientsFragment.applyReplyAddresses(getActiveAccountSpinner().getCurrentAccount().name,
                    message, screenType);
            recipientsFragment.setAccountId(this.getActiveAccountSpinner().getCurrentAccount().id);

            final String subject =
                    MessageFormatter.formatSubject(activity.getResources(),
                            message.subject, screenType);

            // The formatted subject also serves as the controller's reference id.
            controller.setReferenceId(subject);
            subjectField.setText(subject);
            // Retrieve the priority flag for the original message
            if (screenType != 0
                    && screenType != 1) {
                // Importance is copied from the original's state bits except on screen types 0 and
                // 1, which matches the attachment rule.
                applyImportance(message.getStateBits());
            }

            controller.applyClassification(message);
        }
        applySendOptions(message);
        if (updateBody) {
            applyMessageBody(message);
        } else {
            // Without a body update, the loading view is shown instead.
            setLoadingViewVisible(true);
        }
    }

    @Override
    public List<MessageAttachmentValue> getAttachmentList() {
        // The union goes through a HashSet, so an inline attachment also in the list appears once,
        // by equals and hashCode. The order of the returned list is not defined.
        Set<MessageAttachmentValue> allAttachments = new HashSet<MessageAttachmentValue>();
        List<MessageAttachmentValue> attachedFiles =
                super.getAttachmentList();
        allAttachments.addAll(attachedFiles);
        allAttachments.addAll(attachmentTracker.getInlineAttachments());
        return new ArrayList<MessageAttachmentValue>(allAttachments);
    }

    public boolean hasOriginalHeader() {
        return originalHeaderAdded;
    }

    public boolean isRefreshPending() {
        return refreshPending;
    }

    public boolean isOriginalDirty() {
        return originalDirty;
    }

    @Override
    public void onInlineReady() {
        // The overlay is shown from the main looper. The flag is checked when the runnable runs,
        // so an onIdle(true) that came first keeps it hidden.
        final Handler handler = new Handler(activity.getMainLooper());
        final Runnable r = new Runnable() {
            public void run() {
                if (showLoadingOverlay) {
                    loadingOverlay.setVisibility(View.VISIBLE);
                }
            }
        };
        handler.post(r);
    }

    public void setBodyOverride(String bodyOverride) {
        this.bodyOverride = bodyOverride;
    }

    @Override
    public void onIdle(boolean toggle) {
        // Once the overlay flag is false it never becomes true again here; it becomes false when
        // the load is done. The overlay itself is always hidden.
        if (showLoadingOverlay) {
            // For example, onIdle(true) sets the flag to false, while onIdle(false) leaves a true
            // flag unchanged.
            this.showLoadingOverlay = !toggle;
        }

        // With no activity there is no looper to post to, and the overlay is left as it is.
        if (activity != null) {
            final Handler handler = new Handler(activity.getMainLooper());
            final Runnable r = new Runnable() {
                public void run() {
                    loadingOverlay.setVisibility(View.GONE);
                }
            };
            handler.post(r);
        }
    }

    public void setRefreshPending(boolean refreshPending) {
        this.refreshPending = refreshPending;
    }

    /**
     * On screen type 2, removing an attachment carried from the original flags a pending refresh.
     * Inline attachments are also dropped from the tracker, and their img tag is removed from the
     * page before the inherited removal runs.
     */
    @Override
    public void onAttachmentRemoved(MessageAttachmentValue attachmentValue) {
        if (screenType == 2 &&
                attachmentIds.contains(attachmentValue.rowId)) {
            setRefreshPending(true);
        }
        // Inline attachments also lose their image in the body
        if (attachmentValue.syncData2 != null) {
            attachmentTracker.removeInline(attachmentValue);
            Logger.debug("ResponseScreen",
                    "Removing <img> placeholder (if any) for cid=%s",
                    attachmentValue.syncData2);
            // The src compared is "cid:" plus syncData2, which is the same form that onPageLoaded
            // collects into _inlineImages.
            bodyWebView.evaluateScript(String.format("function removeInlineImage(src) {                         var imgs = document.getElementsByTagName('img');    for (var i=0; i< imgs.length; i++) {        if (imgs[i].src == src) {            imgs[i].parentNode.removeChild(imgs[i]);        }    }}removeInlineImage('%s');                            ",
                    escapeJsString("cid:" + attachmentValue.syncData2)));
        }

        // Calls the Default method to continue removing the attachment
        super.onAttachmentRemoved(attachmentValue);
    }

    /**
     * The tracker and the attachment list view share one service.
     */
    public void setAttachmentService(AttachmentService service) {
        attachmentTracker.setContextAndService(activity, service);
        attachmentFragment.getAttachmentListView().setService(service);
    }

    public void setOriginalDeleted(boolean deleted) {
        this.originalDeleted = deleted;
    }

    /**
     * The visibility of the delete-original menu item stands for the current forwarding state. If
     * the item is missing or already matches, nothing happens; otherwise super applies the change
     * and the options menu is rebuilt.
     */
    @Override
    public void setForwardingEnabled(boolean enabled) {
        MenuItem item = activity.getMenuItemById(IdsMain.deleteOriginalText);
        if (null == item || item.isVisible() == enabled) {
            return;
        }
        super.setForwardingEnabled(enabled);
        activity.invalidateOptionsMenu();
    }

    /**
     * The list position is used directly as the screen type, so the order of the composeModes
     * array must match the screenType values. Reselecting the current mode does nothing.
     */
    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        final int oldComposeMode = screenType;
        screenType = itemPosition;

        if (oldComposeMode == screenType) {
            return true;
        }

        // Initialize the view.
        refreshMessage();
        return true;
    }

    @Override
    public void setRecipientWarning(int mismatchCount, String[] replyToValues) {
        super.setRecipientWarning(mismatchCount, replyToValues);

        // The reply sender views are only changed when the new-message sender views were hidden,
        // that is, when the screen is not a new one.
        if (updateAttachmentVisibility()) {
            if (mismatchCount == 1) {
                // With exactly one mismatch, the first value is shown, and the second value is
                // used when the first is null or empty. replyToValues must therefore hold at least
                // two entries in that case.
                String from = replyToValues[0];
                if (from == null) {
                    from = "";
                }
                replyFromText.setVisibility(View.VISIBLE);
                replyFromText.setText(from.isEmpty() ? replyToValues[1] : from);
                replyAccountSelector.setVisibility(View.GONE);
            } else {
                replyFromText.setVisibility(View.GONE);
                replyAccountSelector.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void configureActionBar(ActionBar actionBar) {

        super.configureActionBar(actionBar);

        // Screen type 3 keeps the plain action bar title. The other types get a list of compose
        // modes with the current type selected. If that selection reaches
        // onNavigationItemSelected, the unchanged type makes it return at once.
        if (actionBar != null && screenType != 3) {
            actionBar.setTitle(null);

            updateAttachmentVisibility();

            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
            actionBar.setListNavigationCallbacks(new ComposeModeAdapter(activity),
                    this);
            actionBar.setSelectedNavigationItem(screenType);
        }
    }

    @Override
    public void setAccountSelectorVisible(boolean visible) {
        super.setAccountSelectorVisible(visible);
        // Selector visibility can reset the sender views, so the hiding rule for screens that are
        // not new is applied again.
        updateAttachmentVisibility();
    }

    /**
     * Routes a script result by its request id to the query, fetch or removed-images handler, and
     * passes unknown ids to super. Each value arrives as JSON text.
     */
    @Override
    public void onJavascriptResult(int injectRequestId, String value) {
        if (injectRequestId == originalContentQueryId) {
            // The presence query returns a JavaScript boolean, so only the text "true" enables
            // forwarding.
            this.setForwardingEnabled("true".equals(value));
        } else if (injectRequestId == originalContentFetchId) {
            // The value "null" means the page had no original content, so sending goes through the
            // inherited path.
            if (value.equals("null")) {
                Logger.error("ResponseScreen",
                        "Response fetched for Smart Send but result was null, "
                                + "falling back to send email normally");
                super.prepareSend();
            } else {

                try {
                    JsonReader reader = new JsonReader(new StringReader(value));
                    reader.setLenient(true);
                    Logger.debug("ResponseScreen", "Response fetched for Smart Send");
                    String nameArray;
                    reader.beginObject();
                    String fullBody = "";
                    while (reader.hasNext()) {
                        nameArray = reader.nextName();
                        if (nameArray.equals("original")) {
                            String original = reader.nextString();
                            // Records the original's size in bytes in the default charset; the
                            // text itself is not kept.
                            originalSize = original.getBytes().length;
                        } else if (nameArray.equals("fullbody")) {
                            fullBody = reader.nextString();
                        }
                    }
                    // The full body is passed on with a flag that is true when document mode is
                    // on. An IOException before this point is only logged, and then neither this
                    // call nor a fallback send happens.
                    super.onBodyContentReceived(fullBody, !isDocumentModeOff());
                    reader.endObject();
                    reader.close();

                } catch (IOException e) {
                    Logger.error("ResponseScreen", " Failed to read script results: ");
                    e.printStackTrace();
                }

            }
        } else if (injectRequestId == removedImagesFetchId) {
            //remove these as inline images from the attachment tracker
            if (value.equals("null")) {
                return;
            } else {

                try {
                    JsonReader reader = new JsonReader(new StringReader(value));
                    reader.setLenient(true);
                    reader.beginArray();
                    while (reader.hasNext()) {
                        // Each cid src returned by the prepareSend script is removed from the
                        // tracker, so getAttachmentList no longer includes it.
                        attachmentTracker.removeByCid(reader.nextString());
                    }
                    reader.endArray();
                    reader.close();
                } catch (IOException e) {
                    Logger.error("ResponseScreen",
                            " Failed to fetch removed inline images: ");
                    e.printStackTrace();
                }
            }
        } else {
            super.onJavascriptResult(injectRequestId, value);
        }
    }

    @Override
    public void onPageLoaded(String url) {
        // Must run first: the scripts that follow use getNode and the query constants it defines.
        injectQueryScript();

        // Remember the inline images present in the body
        bodyWebView.evaluateScript(" var imgs = document.getElementsByTagName('img');  for (var i = 0; i < imgs.length; i++) {     if (imgs[i].src.substring(0,4) == 'cid:')         _inlineImages.add(imgs[i].src); }");

        // See if the original content is present
        originalContentQueryId = bodyWebView.evaluateScript("(function() {return getNode(ORIGINAL_CONTENT_QUERY) != undefined;})();");

        // For all types except 3, document-wide body styles and the background colour are moved
        // onto the original content, and the body is reset to white. Padding, font size and, apart
        // from the internal separator, text alignment of the header elements are reset to initial.
        if (this.screenType != 3) {
            // moves document wide styles onto the original content
            bodyWebView.evaluateScript(" (function() {  _cssExclusionList = [ TEMP_SEPARATOR_QUERY, SEPARATOR_INTERNAL_QUERY, PERSISTENT_HEADER_CONTAINER_QUERY, PERSISTENT_HEADER_END_QUERY]; var originalDocumentColor = document.body.bgColor;  var docWideCSSIfPresent = document.body.style; var originalContent = getNode(ORIGINAL_CONTENT_QUERY); if (originalContent) {     document.body.removeAttribute('style');     document.body.style.backgroundColor = '#ffffff';     document.body.style.backgroundImage = 'initial';     document.body.style.lineHeight = 'initial';     originalContent.style = docWideCSSIfPresent.cssText + originalContent.style.cssText;     originalContent.style.backgroundColor = originalDocumentColor;     var numElements = _cssExclusionList.length;      for (var index=0; index < numElements; index++) {          var responseElement = getNode(_cssExclusionList[index]);          if (responseElement) {              responseElement.style.padding = 'initial';              responseElement.style.fontSize = 'initial';              if (responseElement.id != SEPARATOR_INTERNAL_QUERY.id) {                  responseElement.style.textAlign = 'initial';              }          }     } } else if (document.body.style.cssText != '') {     console.log('JavaScriptRepository [Error] - Could not reset document wide stylesheets.'); };})();");
        }
        // persistent header toggle
        bodyWebView.evaluateScript(" var fnToggleMsgDetails = function() {                                       var wrapper = getNode(PHC_WRAPPER_QUERY);                             var separator = getNode(PERSISTENT_HEADER_END_QUERY);                      var showDetails = getNode(SHOW_DETAILS_QUERY);                                 if(!_isDocumentDirty){                                       _documentObserver.disconnect();          }                                                                     if (wrapper) { wrapper.style.display = 'table'; }                     if (separator) { separator.style.display = 'block'; }                 if (showDetails) { showDetails.style.display = 'none'; }              if(!_isDocumentDirty){                                       _documentObserver.observe(document.documentElement, DOM_OBSERVER_DICTIONARY );          }                                                            }; (function() {                                                             var showDetails = getNode(SHOW_DETAILS_QUERY);                            if (showDetails) {                                                         showDetails.addEventListener('touchstart',function(event) {                  event.preventDefault();                                               fnToggleMsgDetails();                                          });                                                              }                                                                 })();                                                                ");
        bodyWebView.initSignature(); // Need to initialize signature tags, whether it exists or not
        // Called last, after all page scripts have been queued.
        super.onPageLoaded(url);
    }

    /**
     * Lists the compose mode names from the composeModes array; a position in it is the screen
     * type chosen in onNavigationItemSelected.
     */
    private class ComposeModeAdapter extends ArrayAdapter<String> {

        private LayoutInflater inflater;

        public ComposeModeAdapter(Context context) {
            super(context, LayoutIds.composeModeDropdownItem, IdsMain.composeModeText,
                    activity.getResources().getStringArray(IdsFirst.composeModes));
        }

        /**
         * Created on first use and then reused for every item view.
         */
        private LayoutInflater getInflater() {
            if (inflater == null) {
                inflater = LayoutInflater.from(activity);
            }

            return inflater;
        }

        /**
         * Inflates composeModeItem when no view can be recycled and sets its text. The dropdown
         * rows use composeModeDropdownItem, passed to the super constructor. super.getView reuses
         * the given view and sets the composeModeText text again.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                final int resource = LayoutIds.composeModeItem;
                convertView = getInflater().inflate(resource, null);
            }

            TextView textView = (TextView) convertView.findViewById(IdsMain.composeModeText);
            textView.setText(getItem(position));

            return super.getView(position, convertView, parent);
        }
    }
}
