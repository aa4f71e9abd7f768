/*
 * Builds and sends a reply to a stored message from the text returned by a quick-response intent.
 * onHandleIntent loads the original message and its account. createReply then fills in the
 * recipients, subject, state bits and ids. attachQuickResponse renders the response text, the
 * signature and a quoted copy of the original into an HTML or plain-text body written to the
 * attachment provider, and sendMessage passes the finished reply to an AttachmentService. The
 * instance fields account and message carry state between these steps, so account must be loaded
 * before createReply and message must be set before sendMessage.
 */
package com.garrobex.hub.ui;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;

import androidx.core.app.RemoteInput;

import com.garrobex.emailviews.ui.compose.views.ComposeScreen;
import com.garrobex.hub.R;
import com.garrobex.message.service.AccountAttributeValue;
import com.garrobex.message.service.MessageBodyValue;
import com.garrobex.message.service.MessageContactValue;
import com.garrobex.message.service.MessageValue;

import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Formatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.attachment.AttachmentService;
import app.compose.MessageBodyReader;
import app.html.NonceOptions;
import app.html.HtmlOptimizer;
import app.log.Logger;
import app.messageutil.MessageCryptoHelper;
import provider.AttachmentContract2;
import app.format.MessageFormatter;
import com.garrobex.emailviews.ui.compose.ComposeAccountValue;
import text.StringEncoder;
import app.attributes.AccountAttributeStore;

public class QuickResponseIntentService extends IntentService {
    private static final Pattern COMMA_PATTERN = Pattern.compile(", ");

    private static final String TAG = QuickResponseIntentService.class.getSimpleName();

    /**
     * Static, so every instance of the service shares the last processed signature.
     */
    private static SignatureCache signatureCache;

    /**
     * Set by onHandleIntent before createReply runs; buildRecipients, loadFontSettings and
     * getSignature all dereference it.
     */
    private ComposeAccountValue account;

    /**
     * The reply that createReply produced, which sendMessage reads; it must be assigned before
     * sendMessage runs.
     */
    private MessageValue message;

    /**
     * Raw attribute text; null or "None" makes buildFontStyle emit "initial".
     */
    private String fontFamily;

    private String fontSize;

    private HashMap<String, AccountAttributeValue> attributes;

    /**
     * Stays 0 until an attribute is loaded. buildFontStyle turns 0 into "#000000", not "initial",
     * because only -16777216 maps to "initial".
     */
    private int textColor;

    public QuickResponseIntentService() {
        // IntentService uses this name for its worker thread, so onHandleIntent runs off the main
        // thread, one intent at a time.
        super(TAG);
    }

    /**
     * Produces one "heading text" line ending in a newline, e.g. "Subject: Hi\n", for the
     * plain-text quote header.
     */
    protected static void appendHeaderLine(StringBuilder sb, String heading, String text) {
        sb.append(heading);
        sb.append(' ');
        sb.append(text);
        sb.append('\n');
    }

    /**
     * Returns null for a null or empty html, and attachQuickResponse skips adding a body in that
     * case. The type is 1 for plain text and 0 for HTML, matching how selectBodyHtml reads
     * body.bodyType. Flag 2 is the same bit that cleanBodyHtml tests.
     */
    private MessageBodyValue createMessageBody(String html, long messageId, boolean plainText) {
        if (TextUtils.isEmpty(html)) {
            return null;
        }

        MessageBodyValue replyBody = new MessageBodyValue();
        // The body is written to the provider first, and the URI is kept even if that write
        // failed, because writeBodyToProvider returns it in every case.
        replyBody.bodyUri = writeBodyToProvider(html, messageId);

        replyBody.bodyType = (plainText) ? 1 : 0;
        replyBody.state = 2;

        return replyBody;
    }

    private void updateSignatureCache(String source,
                                      SignatureCache cache) {
        // A null source never counts as cached, so a null signature is optimized again on each
        // call.
        boolean inCache = cache.source != null && cache.source.equals(source);

        // Do we have the signature data in our cache already?
        if (!inCache) {
            cache.source = source;
            // The expensive HtmlOptimizer pass runs only when the raw signature changes; otherwise
            // the earlier result is reused.
            cache.processed = HtmlOptimizer.optimize(source);
        }
    }

    private boolean needsSignature(MessageValue originalMessage) {
        // Returns false for messages whose state MessageCryptoHelper.isSecure accepts. Otherwise
        // the result depends only on bit 0x800 of the account capabilities, and
        // attachQuickResponse uses it to decide whether to record a content range.
        if (originalMessage != null && MessageCryptoHelper.isSecure(originalMessage.getState())) {
            return false;
        }
        return (account != null && (account.capabilities & 0x800L) != 0L);
    }

    private AttachmentService createMessagingService(long accountId) {
        AttachmentService service = null;
        try {
            // Returns null when construction throws ServiceException; sendMessage treats null as
            // "do not send".
            service = new AttachmentService(accountId, this, false);
        } catch (AttachmentService.ServiceException e) {
            Logger.error(TAG, e, "createMessagingService: Failed to create MessageService!");
        }
        return service;
    }

    private String buildFontStyle() {
        StringBuilder fontStyle = new StringBuilder();
        fontStyle.append("font-family: ");
        // A missing or "None" family falls back to the CSS keyword initial.
        if (this.fontFamily == null || "None".equals(this.fontFamily)) {
            fontStyle.append("initial");
        } else {
            fontStyle.append(this.fontFamily);
        }
        fontStyle.append("; font-size:");
        // The size is taken as points: "12" becomes "font-size:12pt".
        if (this.fontSize == null || "None".equals(this.fontSize)) {
            fontStyle.append("initial");
        } else {
            fontStyle.append(this.fontSize);
            fontStyle.append("pt");
        }
        fontStyle.append("; color: ");
        // The alpha byte is dropped. For example, 0xFF3366CC gives "#3366CC", while exactly
        // -16777216 gives "initial".
        if (-16777216 != this.textColor) {
            try (Formatter formatter = new Formatter(fontStyle, Locale.ROOT)) {
                formatter.format("#%06X", 0xFFFFFF & this.textColor);
            }
        } else {
            fontStyle.append("initial");
        }
        fontStyle.append(";");
        // Wraps the declarations in a rule for the response container, e.g.
        // "#response_container_BBPPID{font-family: Arial; font-size:12pt; color: #3366CC;}".
        return String.format("#response_container_BBPPID{%s}", fontStyle);
    }

    protected static void buildRecipients(MessageValue messageToBeReplied,
                                          MessageValue reply,
                                          String accountAddress,
                                          boolean replyAll,
                                          String customCC,
                                          int customType,
                                          ComposeAccountValue accountDescription) {

        List<MessageContactValue> ccRecipients = new ArrayList<>();
        List<MessageContactValue> usedContacts = new ArrayList<>();
        Set<String> toRecipients = new HashSet<>();
        Set<String> ccSet = new HashSet<>();
        MessageContactValue fromContact = null;
        // The account's own contact starts from the address passed in and the account display
        // name; accountDescription must be non-null here.
        MessageContactValue accountContact =
                new MessageContactValue();
        accountContact.address = accountAddress;
        accountContact.fieldType = 1;
        accountContact.messageId = messageToBeReplied.id;
        accountContact.name = accountDescription.displayName;
        accountContact.addressType = 0;
        // Each contact is copied first, so changing fieldType below leaves the original message's
        // contacts untouched.
        for (MessageContactValue contact : messageToBeReplied.getContacts()) {
            MessageContactValue replyTo = new MessageContactValue(contact, true, true);
            // Entries without "@" are skipped entirely and never become recipients.
            if (replyTo.address.contains("@")) {
                switch (replyTo.fieldType) {
                    case 1:
                        // If several type-1 contacts exist, the last one wins; it is re-typed to 0
                        // so that it is addressed directly in the reply.
                        fromContact = replyTo;
                        fromContact.fieldType = 0;
                        break;
                    case 4:
                        // Type-4 contacts are re-typed to 0; mergeContacts uses them only when no
                        // reply-all contacts were gathered.
                        replyTo.fieldType = 0;
                        usedContacts.add(replyTo);
                        break;
                    default:
                        // A case-insensitive match on the account's own address replaces the
                        // default account contact, so the account appears only once.
                        if (replyTo.address.equalsIgnoreCase(accountAddress)) {
                            accountContact = replyTo;
                            accountContact.fieldType = 1;
                        } else {
                            // Only reply-all collects the other recipients, and they keep their
                            // original field type.
                            if (replyAll) {
                                ccRecipients.add(replyTo);
                            }
                            // These sets hold exact address strings so that addContactsFromString
                            // can skip auto-added addresses already present as type 2 or type 3.
                            switch (replyTo.fieldType) {
                                case 2:
                                    toRecipients.add(replyTo.address);
                                    break;
                                case 3:
                                    ccSet.add(replyTo.address);
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                }
            }
        }

        List<MessageContactValue> recipients =
                mergeContacts(usedContacts, ccRecipients, fromContact, accountContact, customCC,
                        customType, toRecipients, ccSet);

        for (MessageContactValue contact : recipients) {
            reply.addContact(contact);
        }
    }

    private String buildResponseHtml(MessageValue originalMessage, String body, CharSequence customMessage,
                                     boolean isPlainText) {

        StringBuilder replyHtmlBuilder = new StringBuilder();
        // Fetched before branching because both layouts embed the signature.
        String signature = this.getSignature(account, this.getApplicationContext());

        if (isPlainText) {
            // Plain-text order: response text, a blank line, the signature converted from HTML to
            // text, the quote header, then the original body last. attachQuickResponse relies on
            // the body coming last when it computes the offset.
            replyHtmlBuilder.append(customMessage);
            replyHtmlBuilder.append('\n');
            replyHtmlBuilder.append('\n');
            replyHtmlBuilder.append(Html.fromHtml(signature));
            appendPlainHeader(replyHtmlBuilder, originalMessage, this);
            replyHtmlBuilder.append(body);
        } else {
            // The head carries a Content-Security-Policy meta tag and the account font style
            // block, which needs loadFontSettings to have run already (selectBodyHtml does this
            // through buildEmptyComposeHtml).
            String replyHead = String.format("<html><head>"
                            + "<meta http-equiv=\"Content-Security-Policy\" content=\"script-src 'self';"
                            + " img-src http: https: cid: data:;\">%s</head>", String.format("<style id='outgoing-font-settings'>%s</style>", buildFontStyle()
                    )
            );
            replyHtmlBuilder.append(replyHead);
            replyHtmlBuilder.append("<body style=\"background-image: initial; line-height: initial;\">");
            String replyContent =
                    "<div id='response_container_BBPPID' style='outline:none;' dir='auto' contenteditable='false'>"
                            + " <div name='BB10'  dir='auto' style='width: 100%; padding: initial; text-align: initial;'>";
            replyHtmlBuilder.append(replyContent);
            // The user's text is HTML-encoded, so "<b>" shows as literal text rather than markup.
            replyHtmlBuilder.append(TextUtils.htmlEncode(customMessage.toString()));
            // "%%" in the format string yields a single "%" after formatting; the signature goes
            // in as processed HTML, not encoded.
            String signatureStr = String.format(" <div name='BB10' id='response_div_spacer_BBPPID' dir='auto'                                                                                             style='width:100%%;'> <br style='display:initial'></div>                            <div id='blackberry_signature_BBPPID' name='BB10' dir='auto'>     <div id='_signaturePlaceholder_BBPPID' name='BB10' dir='auto'>%s    </div> </div>",
                    signature);
            replyHtmlBuilder.append(signatureStr);
            String endingReplyContent = " </div>"
                    + "<div name='BB10' dir='auto' style='width: 100%; padding: initial; text-align: initial;'>"
                    + " <br style='display:initial'></div></div>";
            replyHtmlBuilder.append(endingReplyContent);
            // appendOriginalHeader opens the _originalContent div, and the next two appends fill
            // and close it. The marker comments must stay byte-identical to the strings searched
            // for in attachQuickResponse.
            appendOriginalHeader(replyHtmlBuilder, originalMessage, this);
            replyHtmlBuilder.append(body);
            replyHtmlBuilder.append("<!--end of _originalContent --></div>");
            replyHtmlBuilder.append("</body></html>");
        }
        return replyHtmlBuilder.toString();
    }

    protected static String joinAddresses(String[] addresses) {
        StringBuilder formattedAddresses = new StringBuilder();
        for (String address : addresses) {
            if (formattedAddresses.length() != 0) {
                formattedAddresses.append("; ");
            }

            String encodedAddress = StringEncoder.encode(address.replace("\"", ""));
            formattedAddresses.append(encodedAddress);
        }
        return formattedAddresses.toString();
    }

    private ComposeAccountValue loadAccount(MessageValue message) {
        Context context = getApplicationContext();
        // Returns null when no account matches; signatures are loaded only for an account that was
        // found.
        ComposeAccountValue account = ComposeAccountValue.loadById(context, message.accountId);
        if (account != null) {
            account.loadSignatures(context);
        }
        return account;
    }

    private String readBodyText(MessageBodyValue body) {
        return MessageBodyReader.readBodyText(body.bodyUri, this);
    }

    private CharSequence getQuickResponseMessage(Intent intent) {

        CharSequence quickResponseMsg = null;
        // Yields null when the intent carries no remote-input results or no "quick_response_msg"
        // entry; onHandleIntent then stops without sending.
        Bundle results = RemoteInput.getResultsFromIntent(intent);
        if (results != null) {
            quickResponseMsg = results.getCharSequence("quick_response_msg");
        }
        return quickResponseMsg;
    }

    private String buildEmptyComposeHtml() {
        // Loading fonts here has a side effect: it fills the font fields that the later
        // buildFontStyle call in buildResponseHtml reads.
        loadFontSettings();
        StringBuilder sb = new StringBuilder();

        // An editable, empty compose template whose signature placeholder is left blank.
        sb.append(
                "<html><meta http-equiv=\"Content-Security-Policy\" "
                        + "content=\"script-src 'self'; img-src http: https: cid: data:;\"/>"
                        + String.format("<style id='outgoing-font-settings'>%s</style>", buildFontStyle())
                        + "<div id='response_container_BBPPID' style='outline:none;'     dir='auto' contenteditable='true'> <div name='BB10' id='BB10_response_div_BBPPID' dir='auto'                                                                                               style='width:100%;'> <br style='display:initial'></div>                                                                                                                                      <div name='BB10' id='response_div_spacer_BBPPID' dir='auto'                                                                                             style='width:100%;'> <br style='display:initial'></div> <div id='blackberry_signature_BBPPID' name='BB10' dir='auto'>     <div id='_signaturePlaceholder_BBPPID' name='BB10' dir='auto'>    </div> </div></div></html>");

        return sb.toString();
    }

    private String getSignature(ComposeAccountValue account, Context context) {
        // An empty stored signature becomes null before it is passed to
        // ComposeScreen.resolveSignature.
        String signature = !TextUtils.isEmpty(account.signature) ? account.signature : null;
        if (signatureCache == null) {
            signatureCache = new SignatureCache();
        }
        // The resolved signature, not the stored one, is the cache key.
        signature = ComposeScreen.resolveSignature(signature, account, context);
        updateSignatureCache(signature, signatureCache);
        return signatureCache.processed;
    }

    private static void addContactsFromString(
            String contacts, int type,
            Set<String> excludeTo, Set<String> excludeCc,
            List<MessageContactValue> results) {

        if (!TextUtils.isEmpty(contacts)) {
            int messageType = -1;
            // Custom type 1 maps to field type 2 and custom type 2 maps to field type 3; any other
            // type leaves -1, so nothing is added.
            switch (type) {
                case 1:
                    messageType = 2;
                    break;
                case 2:
                    messageType = 3;
                    break;
            }
            if (messageType != -1) {
                List<String> thingsToDo = Arrays.asList(COMMA_PATTERN.split(contacts));
                for (String splitContact : thingsToDo) {
                    String email = splitContact;
                    // Exclusion is an exact, case-sensitive match, unlike the case-insensitive
                    // account check in buildRecipients.
                    if (messageType == 2 && excludeTo.contains(email)) {
                        continue;
                    }
                    if (messageType == 3 && excludeCc.contains(email)) {
                        continue;
                    }
                    MessageContactValue contact = new MessageContactValue();
                    contact.address = email;
                    contact.address = email;
                    // Only the address is known, so it also serves as the display name.
                    contact.name = email;
                    contact.fieldType = messageType;

                    results.add(contact);
                }
            }
        }
    }

    protected static void appendOriginalHeader(StringBuilder sb, MessageValue messageToBeReplied, Context context) {
        // Starts the quoted block: a table holding the header lines, with a top border as a
        // separator.
        sb.append(
                "<div id='_original_msg_header_BBPPID' dir='auto'>"
                        + " <table width='100%' style='border-spacing:0px; display: table; outline:none;' "
                        + "contenteditable='false'><tbody><tr><td colspan=\"2\" style=\"padding: initial; font-size: "
                        + "initial; text-align: initial;\"><div style='border-right: none; border-bottom: none; border-left: "
                        + "none; border-image: initial; border-top: 1pt solid rgb(181, 196, 223); padding: 3pt 0in 0in; "
                        + "font-family: Tahoma, &quot;BB Alpha Sans&quot;, &quot;Slate Pro&quot;; font-size: 10pt;'></div>");

        // Uses the default locale, with a long date and a short time.
        DateFormat dateFormat =
                DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT);
        // Contact types: 0 to, 1 from, 2 cc, 4 reply-to
        String from = "from";
        // Only the first type-1 address is shown, and the header line is skipped when there is
        // none.
        if (messageToBeReplied.getAddressesByType(1).length > 0) {
            sb.append(
                    String.format("<div id='%s'><b>%s</b> %s</div>", from, context.getString(R.string.from_heading),
                            TextUtils.htmlEncode(messageToBeReplied
                                    .getAddressesByType(1)[0])));
        }
        String sentHeading = "sent";
        sb.append(
                String.format("<div id='%s'><b>%s</b> %s</div>",
                        sentHeading, context.getString(R.string.sent_heading),
                        dateFormat.format(new Date(messageToBeReplied.timestamp))));
        String toHeading = "to";
        // The to line is written even when empty, whereas reply-to and cc lines appear only when
        // present.
        sb.append(
                String.format("<div id='%s'><b>%s</b> %s</div>", toHeading, context.getString(R.string.to_heading),
                        joinAddresses(messageToBeReplied
                                .getAddressesByType(0))));

        if (messageToBeReplied.getAddressesByType(4).length !=
                0) {
            String replyToHeading = "reply_to";
            sb.append(
                    String.format("<div id='%s'><b>%s</b> %s</div>", replyToHeading,
                            context.getString(R.string.replyto_heading),
                            joinAddresses(messageToBeReplied
                                    .getAddressesByType(4))));
        }
        if (messageToBeReplied.getAddressesByType(2).length != 0) {
            String ccHeading = "cc";
            sb.append(
                    String.format("<div id='%s'><b>%s</b> %s</div>", ccHeading, context.getString(R.string.cc_heading),
                            joinAddresses(messageToBeReplied
                                    .getAddressesByType(2))));
        }
        String subject = "subject";
        // A null subject prints as an empty value; otherwise it is HTML-encoded.
        sb.append(
                String.format("<div id='%s'><b>%s</b> %s</div>", subject, context.getString(R.string.subject_heading),
                        (messageToBeReplied.subject ==
                                null) ? "" : TextUtils.htmlEncode(messageToBeReplied.subject)));

        // Closes the header and opens the _originalContent div, which the caller must close after
        // the body.
        sb.append("</div></td></tr></tbody></table><br></div>"
                + "<!--start of _originalContent --><div name=\"BB10\" dir=\"auto\" id='_originalContent_BBPPID' "
                + "style='outline:none;'>");
    }

    /**
     * Plain-text version of appendOriginalHeader with the same fields and conditions, but without
     * HTML encoding.
     */
    protected static void appendPlainHeader(StringBuilder sb, MessageValue messageToBeReplied, Context context) {
        DateFormat dateFormat =
                DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT);
        sb.append('\n');
        sb.append('\n');
        sb.append(context.getString(R.string.js_original_message));

        sb.append('\n');
        if (messageToBeReplied.getAddressesByType(1).length > 0) {
            appendHeaderLine(sb, context.getString(R.string.from_heading),
                    messageToBeReplied
                            .getAddressesByType(1)[0]);
        }
        appendHeaderLine(sb, context.getString(R.string.sent_heading),
                dateFormat.format(new Date(messageToBeReplied.timestamp)));
        appendHeaderLine(sb, context.getString(R.string.to_heading),
                joinAddresses(messageToBeReplied
                        .getAddressesByType(0)));

        if (messageToBeReplied
                .getAddressesByType(4).length
                != 0) {
            appendHeaderLine(sb, context.getString(R.string.replyto_heading),
                    joinAddresses(messageToBeReplied
                            .getAddressesByType(4)));
        }
        if (messageToBeReplied
                .getAddressesByType(2).length != 0) {
            appendHeaderLine(sb, context.getString(R.string.cc_heading),
                    joinAddresses(messageToBeReplied
                            .getAddressesByType(2)));
        }
        appendHeaderLine(sb, context.getString(R.string.subject_heading),
                (messageToBeReplied.subject ==
                        null) ? "" : messageToBeReplied.subject);

        sb.append('\n');
    }

    private void loadFontSettings() {
        // Needs account to be non-null. The returned map is kept in the attributes field.
        attributes = AccountAttributeStore.getInstance(this).getAttributes("Font", account.id);
        AccountAttributeValue fontFamilyAttr = attributes.get("FontFamily");
        if (fontFamilyAttr != null) {
            byte[] data = fontFamilyAttr.valueBytes;
            if (data != null) {
                // Uses the platform default charset to turn the stored bytes into text.
                fontFamily = new String(data);
            }
        }
        AccountAttributeValue fontSizeAttr = attributes.get("FontSize");
        if (fontSizeAttr != null) {
            byte[] data = fontSizeAttr.valueBytes;
            if (data != null) {
                fontSize = new String(data);
            }
        }
        AccountAttributeValue textColorAttr =
                attributes.get("TextColorReplyOrForwardMail");
        if (textColorAttr != null) {
            byte[] data = textColorAttr.valueBytes;
            if (data != null) {
                // The stored bytes must be decimal text; a non-numeric value makes parseInt throw
                // NumberFormatException, and nothing here catches it.
                textColor = Integer.parseInt(new String(data));
            }
        }
    }

    /**
     * With flag 2 set, msgid suffixes are removed from cid: references, for example
     * "cid:img1?msgid=42" or "cid:img1?msgid&#61;42" both become "cid:img1". Bodies without the
     * flag get nonce processing instead.
     */
    protected static String cleanBodyHtml(String html, MessageBodyValue body) {
        if ((body.state & 2) != 0) {
            // Strip the msgid query from cid: references
            Pattern cidPattern = Pattern.compile("(cid:[^?]*)(\\?msgid(&#61;|=)\\d*)*",
                    Pattern.CASE_INSENSITIVE + Pattern.MULTILINE);
            Matcher cidMatcher = cidPattern.matcher(html);
            if (cidMatcher.find()) {
                html = cidMatcher.replaceAll("$1");
            }
        } else {
            // Bodies without flag 2 go through NonceOptions with nonces added to both scripts and
            // styles.
            html =
                    new NonceOptions().setAddToScripts(true).setAddToStyles(true).sanitize(html);
        }

        return html;
    }

    private String selectBodyHtml(List<MessageBodyValue> bodies) {
        // Built first for its font-loading side effect, and returned as-is when the first body
        // entry is null.
        String html = buildEmptyComposeHtml();

        // Only the first body is considered; attachQuickResponse returns before calling this with
        // an empty list.
        MessageBodyValue body = bodies.get(0);
        if (body == null) {
            return html;
        }

        html = readBodyText(body);
        if (html != null) {
            // Type 1 is returned unchanged, and type 0 is cleaned by cleanBodyHtml.
            if (body.bodyType == 1) {
                return html;
            } else if (body.bodyType == 0) {
                return cleanBodyHtml(html, body);
            }
        }
        // Reached when the text cannot be read or the type is neither 0 nor 1, so the quote then
        // has an empty body.
        return "";
    }

    private void sendMessage() {
        // Failure to create the service was already logged, so the reply is dropped quietly.
        AttachmentService messageService = createMessagingService(message.accountId);
        if (messageService == null) {
            return;
        }
        int retry = 0;
        // Waits at most five times 500 ms, about 2.5 s in all; an interrupted sleep is logged and
        // still counts as one attempt.
        while (retry < 5 && !messageService.isConnected()) {
            try {
                Thread.sleep(500);
            } catch (Exception e) {
                Logger.debug(TAG, e.toString());
            }
            retry++;
        }
        if (messageService.isConnected()) {
            // Sends only while connected and then disconnects; a failed connection is logged as a
            // warning and nothing is sent.
            messageService.send(message.accountId, message);
            messageService.disconnect();
        } else {
            Logger.warn(TAG, "Send message failed caused by failing to connect message service!");
        }
    }

    /**
     * When reply-all collected contacts, those and the sender are used, and the type-4 contacts
     * are dropped. Otherwise the type-4 contacts plus the sender are used. If there is no sender
     * and no reply-all contacts, the list starts empty. The account contact and the custom copy
     * addresses are always appended.
     */
    private static List<MessageContactValue> mergeContacts(
            List<MessageContactValue> usedContacts, List<MessageContactValue> ccRecipients,
            MessageContactValue fromContact, MessageContactValue accountContact, String customCC,
            int customType, Set<String> toRecipients, Set<String> ccSet) {

        List<MessageContactValue> recipients;
        if (ccRecipients.isEmpty()) {
            if (fromContact != null) {
                // This changes the caller's usedContacts list and puts the sender after the
                // reply-to contacts.
                usedContacts.add(fromContact);
                recipients = usedContacts;
            } else {
                recipients = new ArrayList<>();
            }
        } else {
            recipients = ccRecipients;
            // reply all answers the sender too
            if (fromContact != null) {
                // Adding at index 0 puts the sender first in the reply-all list.
                recipients.add(0, fromContact);
            }
        }
        if (accountContact != null) {
            recipients.add(accountContact);
        }

        // Auto-added addresses come last, skipping any already recorded in toRecipients or ccSet.
        addContactsFromString(customCC, customType, toRecipients, ccSet, recipients);
        return recipients;
    }

    private String writeBodyToProvider(String html, long messageId) {
        StringBuilder pathsb = new StringBuilder();
        // The URI has the form CONTENT_URI/messageId/currentMillis; for example, message 42 gets
        // ".../42/" followed by the current time in milliseconds, so each write has its own path.
        pathsb.append(AttachmentContract2.BodyProjection.CONTENT_URI);
        pathsb.append("/");
        pathsb.append(messageId);
        pathsb.append("/");
        pathsb.append(System.currentTimeMillis());
        Uri bodyUri = Uri.parse(pathsb.toString());

        // The "w" mode opens the body for writing; a null stream writes nothing, but the URI is
        // still returned.
        try (OutputStream bodyFile = getContentResolver().openOutputStream(bodyUri, "w")) {
            if (bodyFile != null) {
                // Encodes explicitly as UTF-8, whatever the platform default charset is.
                bodyFile.write(html.getBytes("UTF-8"));
                bodyFile.flush();
            }
        } catch (IOException e) {
            // The failure is only logged, and the caller still gets the URI.
            Logger.error(TAG, e, "Failed to write message body");
        }
        return bodyUri.toString();
    }

    public void attachQuickResponse(MessageValue reply, MessageValue messageToBeReplied,
                                    CharSequence responseText) {
        // With no bodies, the reply is sent without any body.
        List<MessageBodyValue> originalBody = messageToBeReplied.getBodies();
        if (originalBody.isEmpty()) {
            return;
        }
        // Must run before buildResponseHtml because it loads the font settings that the style
        // block uses.
        String html = selectBodyHtml(originalBody);
        MessageBodyValue originBody = originalBody.get(0);
        boolean isPlainText = true;
        if (originBody != null) {
            String text = readBodyText(originBody);
            if (text != null) {
                // The reply is plain text unless the first body can be read and has type 0, so
                // types such as 1 or unknown values are all treated as plain text.
                isPlainText = originBody.bodyType != 0;
            }
        }

        String responseHtml = buildResponseHtml(messageToBeReplied, html, responseText, isPlainText);
        MessageBodyValue replyBody = createMessageBody(responseHtml, messageToBeReplied.id,
                isPlainText);

        if (needsSignature(messageToBeReplied)) {
            // Record the byte offset and length of the original content in the reply body
            int plainTextLength;
            int startOffset;

            if (isPlainText) {
                // Plain-text bodies come last, so the start is the total length minus the body
                // length. For example, a 120-byte response with an 80-byte body gives the range
                // "40,80".
                plainTextLength = html.getBytes().length;
                startOffset = responseHtml.getBytes().length - plainTextLength;
            } else {
                String startContent = "<!--start of _originalContent -->";
                String endContent = "<!--end of _originalContent --></div>";
                // Takes the text from the start marker up to the last end marker, then adds the
                // end marker's 37 bytes. For example, a 500-byte prefix and 300 bytes of marked
                // content give "500,337".
                final String htmlOrigin = responseHtml.substring(responseHtml.indexOf(startContent),
                        responseHtml.lastIndexOf(endContent));
                plainTextLength = htmlOrigin.getBytes().length;
                plainTextLength += endContent.getBytes().length;
                startOffset = responseHtml.substring(0, responseHtml.indexOf(startContent)).getBytes().length;
            }
            // Stored as "offset,length" in bytes using the default charset, which on Android is
            // UTF-8, the same encoding writeBodyToProvider writes.
            replyBody.contentRange = startOffset + "," + plainTextLength;
            reply.setStateBits(17179869184L);
        }
        if (replyBody != null) {
            reply.addBody(replyBody);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored.
        if ("com.garrobex.intent.action.PIM_WEAR_ACTION_QUICK_RESPONSE".equals(intent.getAction())) {
            CharSequence customMessage = getQuickResponseMessage(intent);

            if (customMessage == null) {
                return;
            }

            Bundle extras = intent.getExtras();
            // A missing URI extra falls back to "", which is parsed into an empty Uri.
            String emailUriString = extras.getString("com.garrobex.intent.extra.MESSAGE_URI", "");
            Uri incomeMsgUri = Uri.parse(emailUriString);
            String accountAddress = extras.getString("account_name", "");
            boolean replyToAll = extras.getBoolean("com.garrobex.intent.action.PIM_MESSAGE_ACTION_REPLY_ALL", false);
            MessageValue messageToBeReplied = MessageValue.getMessage(this, incomeMsgUri, true);
            // Contacts, body and attachments are reloaded before use because createReply reads all
            // three.
            messageToBeReplied.reloadContacts(this);
            messageToBeReplied.reloadBody(this);
            messageToBeReplied.reloadAttachments(this);
            // Sets the field that createReply, buildRecipients and the font and signature lookups
            // read, so it must come before createReply.
            account = loadAccount(messageToBeReplied);
            if (account == null) {
                Logger.warn(TAG, "Quick response skipped: account could not be loaded");
                return;
            }
            // The auto-add addresses and field type from the account become the customCC and
            // customType arguments.
            message = createReply(messageToBeReplied, customMessage, accountAddress, replyToAll, account.getAutoAddAddresses(),
                    account.getAutoAddFieldType());
            // Reads the message field assigned just above.
            sendMessage();
        }
    }

    public MessageValue createReply(MessageValue messageToBeReplied, CharSequence customMessage, String accountAddress,
                                    boolean replyAll, String customCC, int customType) {
        MessageValue reply = new MessageValue();
        // create recipients
        buildRecipients(messageToBeReplied, reply, accountAddress, replyAll, customCC, customType, account);
        // Reply-all uses subject format 1, and a plain reply uses 0.
        reply.subject = MessageFormatter
                .formatSubject(getResources(), messageToBeReplied.subject, replyAll ? 1 : 0);
        reply.setConversationEntityUri(messageToBeReplied.conversationEntityUri);
        reply.senderAddress = accountAddress;
        // Reply-all and plain reply each set a different state bit.
        reply.setStateBits(replyAll ? 4294967296L
                : 536870912L);
        reply.originalId =
                String.valueOf(messageToBeReplied.id);
        reply.setAccountId(messageToBeReplied.accountId);
        reply.folderId = messageToBeReplied.folderId;
        // Runs last so that the body is built from the reply's finished settings, and it may add
        // the content-range state bit.
        attachQuickResponse(reply, messageToBeReplied, customMessage);
        return reply;
    }

    /**
     * Holds the last resolved signature as source and its HtmlOptimizer result as processed.
     */
    private static class SignatureCache {
        String processed;
        String source;
    }
}
