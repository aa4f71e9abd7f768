/*
 * Builds one HTML page for a conversation by filling raw-resource templates through
 * java.util.Formatter. A caller first calls startConversation, which creates a fresh buffer,
 * writes the page head and saves the base URL. appendMessage then adds one block per message using
 * that URL. endConversation writes the closing template, returns the text and discards the buffer
 * so the instance can start another page. The four templates are static and shared by all
 * instances; renderMessage formats a single message with its own Formatter and never touches the
 * shared buffer.
 */
package com.garrobex.emailviews.ui;

import android.content.Context;
import android.content.res.Resources;

import androidx.core.content.ContextCompat;

import app.conversation.ConversationMessage;
import app.log.LogTag;
import app.log.Logger;
import resources.ColorIds;
import resources.TemplateIds;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Formatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Renders conversation and message HTML from raw resource templates.
 */
public class ConversationRenderer {

    private static final String TAG = LogTag.getTag();

    private Context context;

    /**
     * Set before the reads, so only the first construction in the process loads the templates;
     * later instances reuse the static strings.
     */
    private static boolean templatesLoaded;
    private static String headerTemplate;
    private static String conversationTemplate;
    private static String messageTemplate;
    private static String endTemplate;
    /**
     * Group 1 captures everything before src and group 2 captures the equals sign, quotes and the
     * http prefix, so https sources match too while relative, cid or data sources do not.
     */
    private static final Pattern remoteImagePattern = Pattern.compile(
            "(<\\s*img\\s+(?:[^>]*\\s+)?)src(\\s*=[\\s'\"]*http)",
            Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);

    private Formatter formatter;
    private StringBuilder buffer;
    /**
     * Empty until startConversation stores the caller's value; it is then passed to every message
     * template.
     */
    private String baseUrl = "";

    /**
     * True between startConversation and endConversation; both methods check it to reject calls
     * made out of order.
     */
    private boolean started = false;

    public ConversationRenderer(Context context) {
        this.context = context;

        if (!ConversationRenderer.templatesLoaded) {
            ConversationRenderer.templatesLoaded = true;

            headerTemplate = readTemplate(TemplateIds.templateHeader);
            messageTemplate = readTemplate(TemplateIds.templateMessage);
            conversationTemplate = readTemplate(TemplateIds.templateConversation);
            endTemplate = readTemplate(TemplateIds.templateEnd);

        }


    }

    /**
     * Takes the current template output and resets this instance so that it can be re-used.
     */
    private String takeOutput() {
        //noinspection UnnecessaryLocalVariable
        String r = this.formatter.toString();
        // Dropping both lets the large buffer be collected, and the next page must go through
        // startConversation, which rebuilds them.
        this.formatter = null;
        this.buffer = null;
        return r;
    }

    private String readTemplate(int res) {
        StringBuilder builder = new StringBuilder();
        InputStreamReader input = null;

        try {
            try {
                // Decoded as UTF-8 whatever the platform's default charset is.
                input = new InputStreamReader(context.getResources().openRawResource(res), "UTF-8");
                char[] buff = new char[0x1000]; // 4k
                int read;
                // read returns -1 at end of stream, which ends the loop.
                while (0 < (read = input.read(buff))) {
                    builder.append(buff, 0, read);
                }
                return builder.toString();
            } finally {
                if (null != input) {
                    input.close();
                }
            }
        } catch (final IOException e) {
            // An IOException while reading or closing is rethrown as the unchecked resource
            // exception, with the resource id shown in hex.
            throw new Resources.NotFoundException(
                    "Unable to open template id=" + Integer.toHexString(res) + " exception=" + e.getMessage());
        }
    }

    static String blockRemoteImages(String html) {
        Matcher m = remoteImagePattern.matcher(html);
        return m.replaceAll("$1src='data:' blocked-src$2");
    }

    private void initBuffers() {
        // 0x10000 preallocates 65536 chars for the whole page.
        this.buffer = new StringBuilder(0x10000);
        // A null locale makes the Formatter apply no localization to numbers.
        this.formatter = new Formatter(buffer, null);
    }

    /**
     * Works only after startConversation, because the formatter is created there; the arguments
     * are consumed by the template's format specifiers in order.
     */
    public void append(String template, Object... args) {
        this.formatter.format(template, args);
    }

    /**
     * Fills the message template with eleven arguments in a fixed order, with the dom id first and
     * last, so the template's specifiers must match that order and those types. Remote images are
     * rewritten only when images are off and the item reports having images.
     */
    public void appendMessage(MessageItem item, boolean expanded, boolean imagesEnabled, int position, int draftColor, boolean snippet) {
        String visibility = expanded ? "block" : "none";
        String expandedAttr = expanded ? "data-expanded" : "";
        String imagesEnabledAttr = imagesEnabled ? "data-mail-show-images" : "";
        boolean adjusted = false;
        if ((item instanceof ConversationMessage) && ((ConversationMessage) item).usesSnippetBodyFlag()) {
            adjusted = true;
        }
        String body = item.getBody();
        if (!imagesEnabled && item.hasImages()) {
            body = blockRemoteImages(body);
        }
        append(messageTemplate, domId(item), expandedAttr, position, imagesEnabledAttr, adjusted, visibility, body, draftColor, baseUrl, snippet, domId(item));
    }

    public String endConversation(
            String initialMessageId,
            String hideMessages,
            int counts,
            int firstUnreadIndex,
            boolean initialLoad,
            boolean conversationLoaded,
            boolean conversationExpanded,
            boolean drafts,
            boolean endTemplateFlag,
            String topMessageId,
            int bottomWebViewToEndDistance) {
        if (!started) {
            throw new IllegalStateException("must call startConversation first");
        }
        String initialLoadAttr = initialLoad ? "data-initial-load" : "";
        append(endTemplate,
                initialLoadAttr,
                topMessageId,
                initialMessageId,
                hideMessages,
                counts,
                firstUnreadIndex,
                initialLoad,
                conversationLoaded,
                conversationExpanded,
                drafts,
                endTemplateFlag,
                topMessageId,
                bottomWebViewToEndDistance);
        // Cleared before the output is taken, so the instance accepts a new startConversation.
        started = false;
        // Length and capacity count chars, which take two bytes each in Java, hence the doubling.
        // This must run before takeOutput, because takeOutput nulls the buffer.
        Logger.debug(TAG, "rendered conversation of %d bytes, buffer capacity=%d", this.buffer.length() * 2, this.buffer.capacity() * 2);
        return takeOutput();
    }

    /**
     * For example, 42 gives "m42", the same form domId produces, so ids built by either method
     * match in the page.
     */
    public String idToDomId(long messageId) {
        return "m" + messageId;
    }

    public String domId(MessageItem item) {
        return "m" + item.getId();
    }

    /**
     * Renders one message with its own Formatter, without touching the conversation buffer. CR and
     * LF are removed and backslashes and double quotes are backslash-escaped, so the result can sit
     * inside a double-quoted string.
     */
    public String renderMessage(MessageItem item, String body, boolean expanded, boolean imagesEnabled, int position, int draftColor, boolean snippet) {
        String visibility = expanded ? "block" : "none";
        String expandedAttr = expanded ? "data-expanded" : "";
        String imagesEnabledAttr = imagesEnabled ? "data-mail-show-images" : "";
        boolean adjusted = false;
        if ((item instanceof ConversationMessage) && ((ConversationMessage) item).usesSnippetBodyFlag()) {
            adjusted = true;
        }
        if (!imagesEnabled && item.hasImages()) {
            body = blockRemoteImages(body);
        }

        Formatter formatter = new Formatter();
        formatter.format(messageTemplate, domId(item), expandedAttr, position, imagesEnabledAttr, adjusted, visibility, body, draftColor, baseUrl, snippet, domId(item));

        String res = formatter.toString();
        // Line breaks are removed first. Backslashes are doubled before quotes are escaped, so the
        // backslashes added for quotes are not doubled again; for example, a"b\c becomes a\"b\\c.
        res = res.replaceAll("[\r\n]", "");
        return res.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    public void startConversation(int viewportWidth, int viewportHeight, String baseUrl,
                                  boolean darkTheme, boolean enableZoom) {

        if (this.started) {
            throw new IllegalStateException("startConversation already called");
        }
        // initialize the StringBuilder

        initBuffers();

        // outlines images whose remote source has been blocked
        final String blockedImageStyle = "img[blocked-src] { border: 1px solid #CCCCCC; }";

        // The color is an ARGB int. For an opaque value such as 0xFF202020, toHexString gives
        // "ff202020" and substring(2) keeps "202020" for the #%s rule.
        String theme = darkTheme ? String.format("<style id='hub-dark-theme'>" +
                "html, body, table, [data-conversation-header], #conversation-footer {background-color:initial !important;}" +
                "*{background-color: #%s !important;}" +
                "table[background] *, td[background] *{background-color:initial !important}" +
                "*:not(.bb_colour_font){color: #F3F3F3 !important; border-color: #F3F3F3 !important;}" +
                ":link:not(.bb_colour_font), :link *:not(.bb_colour_font){color: #6FB8F1 !important;}" +
                ":visited:not(.bb_colour_font), :visited *:not(.bb_colour_font){color: #551A8B !important;}" +
                // Descendants of bb_colour_font elements inherit their colour.
                ".bb_colour_font *:not(.bb_colour_font){color: inherit !important;}" +
                "</style>",
                Integer.toHexString(ContextCompat.getColor(context, ColorIds.backgroundColor))
                        .substring(2))
                : "";
        // With zoom off, the first "minimum-scale=1," is removed from the template text before
        // formatting. The base URL is passed twice to match two specifiers in the template.
        append(enableZoom ? conversationTemplate : conversationTemplate.replaceFirst("minimum-scale=1,", ""),
                baseUrl, blockedImageStyle, baseUrl, theme, viewportWidth, viewportHeight);
        this.started = true;
        // Saved for the appendMessage calls that follow.
        this.baseUrl = baseUrl;
    }

}
