package com.garrobex.emailviews.utils.print;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garrobex.attachmentviews.ui.attachment.AttachmentUtils;
import com.garrobex.message.service.MessageAttachmentValue;
import com.garrobex.message.service.MessageValue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.log.Logger;

import app.attachment.AttachmentValue;

import app.compose.MessageBodyReader;

import provider.AttachmentContract2;

/**
 * Serves inline cid: images from the message's attachments, lets content: loads through, answers
 * any other URL with "[blocked]", cancels navigation and runs the header script once the page has
 * loaded.
 */
public class PrintWebViewClient extends WebViewClient {
    private final Context context;
    private final MessageValue message;
    private final String headerScript;

    PrintWebViewClient(Context context, MessageValue message, String headerScript) {
        this.context = context;
        this.message = message;
        this.headerScript = headerScript;
    }

    /**
     * Find an attachment based on the content id {@code cid}
     *
     * @param context a context.
     * @param msgId   the id of the message owning the attachment.
     * @param cid     the content ID, same ID used in the html body.
     * @return a MessageAttachmentValue for the attachment, null if not found.
     */
    private static MessageAttachmentValue findAttachment(Context context, long msgId, String cid) {

        // Compiled on first use and reused after that.
        if (CID_PATTERN == null) {
            // Group 2 is the content id before any '?'; for example "cid:img1?msgid=42" and
            // "cid:img1?msgid&#61;42" both reduce to "img1".
            CID_PATTERN = Pattern.compile("(cid:)([^?]*)(\\?msgid(&#61;|=)\\d*)*", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
        }

        // Strip the cid: scheme and any msgid query, keeping the bare content id.
        Matcher matcher = CID_PATTERN.matcher(cid);
        if (matcher.find()) {
            cid = matcher.replaceAll("$2");
        }

        // The bare content id is compared with the sync2 column of the message's attachments.
        String selection = "message_id=? AND sync2=?";
        String[] selectionArgs = {Long.toString(msgId), cid};

        final MessageAttachmentValue attachment;

        // Query the provider to find the specified attachment.
        try (Cursor c = context.getContentResolver().query(AttachmentContract2.AttachmentColumns.CONTENT_URI, AttachmentContract2.AttachmentColumns.PROJECTION, selection, selectionArgs, null)) {
            // Only the first matching row is used; a null cursor or no match gives null.
            if (c != null && c.moveToFirst()) {
                attachment = new MessageAttachmentValue(c);
            } else {
                attachment = null;
            }
        }
        return attachment;
    }

    /**
     * Open the stream for a inline image.
     *
     * @param context application context
     * @param msgId msgId owning the attachment
     * @param contentId content id of this inline attachment
     * @return Input stream for the attachment specified by {@code #contentId}
     */
    private static InputStream openInlineImage(Context context, long msgId, String contentId) {
        InputStream in = null;
        AttachmentValue attachment = findAttachment(context, msgId, contentId);

        if (attachment != null && attachment.uri != null) {
            // Only inline-displayable types are opened; any other attachment gives a null stream
            // and no response.
            if (AttachmentUtils.isInlineMimeType(attachment.mimeType, true)) {
                try {
                    Logger.debug("Print", "Fetch image data from content url:%s", attachment.uri);
                    in = context.getContentResolver().openInputStream(Uri.parse(attachment.uri));

                } catch (Exception ex) {
                    Logger.error("Print", ex, "Error getting inline image stream");
                }
            }
        }
        return in;
    }

    private static Pattern CID_PATTERN;

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        // Runs only after the body has loaded, because the script inserts the header before the
        // body's first element.
        view.evaluateJavascript(headerScript, null);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        WebResourceResponse ret = null;

        try {
            // A null or empty URL is not answered here.
            if (request == null || request.getUrl() == null || TextUtils.isEmpty(request.getUrl().toString())) {
                Logger.warn("Print", "Bad url for intercepting request");
                return null;
            }

            Uri uri = request.getUrl();
            String urlStr = uri.toString();

            Logger.debug("Print", "Print requesting url %s for message %d", urlStr, message.id);

            String scheme = uri.getScheme();
            // Only cid: and content: URLs can load anything; every other scheme gets a "[blocked]"
            // text body in place of the real resource.
            if ("cid".equalsIgnoreCase(scheme)) {
                InputStream in = null;

                if ("message/rfc822".equals(message.mimeType)) {
                    // Look up the attachment among the message's own attachments.
                    AttachmentValue attach = MessageBodyReader.findAttachmentByContentId(message.getAttachments(), uri.toString());
                    if (attach != null && !TextUtils.isEmpty(attach.uri)) {
                        Uri contentUri = Uri.parse(attach.uri);
                        InputStream stream = context.getContentResolver().openInputStream(contentUri);
                        in = stream;
                    }
                } else {
                    in = openInlineImage(context, message.id, urlStr);
                }

                // Without a stream no response is given for this image.
                if (in != null) {
                    ret = new WebResourceResponse("image/*", "utf-8", in);
                }
            } else if (!"content".equalsIgnoreCase(scheme)) {
                ret = new WebResourceResponse("text/plain", "utf-8",
                        new ByteArrayInputStream("[blocked]".getBytes()));
            }
        } catch (Exception ex) {
            // Any failure is logged, and the request gets whatever response was built before it,
            // usually none.
            Logger.error("Print", ex, "Error intercepting request");
        }
        return ret;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning true cancels every navigation, so links cannot replace the content being
        // printed.
        return true;
    }
}
