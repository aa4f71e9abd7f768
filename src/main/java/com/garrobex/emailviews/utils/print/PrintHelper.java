/*
 * Prints an email message through the Android print framework by rendering its body in an
 * off-screen WebView. printMessage reads the body, wraps the WebView's print adapter in a
 * DeferredLayoutAdapter, and starts the print job before the page has loaded. When the page
 * finishes, PrintWebViewClient runs the script from buildHeaderScript. That script inserts the
 * from, to, cc, bcc, subject and date header, then calls back through PrintBridge, which releases
 * the held layout. As a result the framework lays the page out only after the header is in it.
 */
package com.garrobex.emailviews.utils.print;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.garrobex.message.service.MessageBodyValue;
import com.garrobex.message.service.MessageContactValue;
import com.garrobex.message.service.MessageValue;

import java.io.InputStream;
import java.util.List;

import app.log.Logger;

import app.html.HtmlOptimizer;

import app.resources.DateFormatter;

import app.resources.StringIds;

import app.security.SecureMessageBodyValue;

import com.google.common.io.ByteStreams;

import text.StringEncoder;

import com.garrobex.emailviews.ui.compose.ComposeAccountValue;

/**
 * Helper class for printing messages
 */
public final class PrintHelper {
    /**
     * Get the message from the intent and calls {@link #printMessage(MessageValue, Context)}
     * if it exists.
     *
     * @param intent an intent whose data URI ends with the message id.
     * @param context a context.
     */
    public static void printFromIntent(Intent intent, Context context) {
        // The id is the last segment of the intent's data URI, and -1 means no id was found, so
        // the method stops without printing.
        final long messageId = ContentUris.parseId(intent.getData());

        Logger.info("Print", "Printing message %d", messageId);
        if (messageId == -1) {
            return;
        }
        // A message that can't be restored comes back null; that is logged and nothing prints.
        MessageValue message = MessageValue.getMessageById(context, messageId, false);
        if (message == null) {
            Logger.warn("Print", "Unable to restore message %d for printing", messageId);
            return;
        }

        printMessage(message, context);
    }

    /**
     * Prints a message using a webview and the system print manager.
     * Adds a header to the message body containing the from, to, cc and bcc fields, the subject and the date.
     *
     * @param message the message to print
     * @param context a context used to reach the content resolver, for example.
     */
    public static void printMessage(MessageValue message, Context context) {
        try {
            // A null or empty body, including one whose read failed, ends the call before any
            // WebView is created.
            String content = getPrintableBody(context, message);

            if (TextUtils.isEmpty(content)) {
                Logger.warn("Print", "Unable to get printable content for message %d", message.id);
                return;
            }

            WebView webView = new WebView(context);

            String title = getPrintTitle(context, message);
            // The adapter is taken from this WebView before any content is loaded, and it is
            // wrapped so that its layout waits for the header.
            PrintDocumentAdapter pda = webView.createPrintDocumentAdapter(title);

            DeferredLayoutAdapter dla = new DeferredLayoutAdapter(pda);
            PrintManager printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
            // The job starts right away with default attributes, and dla holds the framework's
            // layout calls until PrintBridge flushes them.
            PrintJob job = printManager.print(title, dla, new PrintAttributes.Builder().build());

            if (job != null && job.isFailed()) {
                Logger.warn("Print", "Print job has failed message for id: %d", message.id);
                return;
            }

            // JavaScript must be on for the header script run from onPageFinished and for its call
            // into the print bridge.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new PrintWebViewClient(context, message, buildHeaderScript(context, message)));

            // The bridge is registered under the name print, which the header script calls as
            // print.onHeaderInserted().
            webView.addJavascriptInterface(new PrintBridge(dla), "print");

            // The message body runs no scripts of its own; only the injected header script runs.
            content = "<meta http-equiv=\"Content-Security-Policy\" content=\"script-src 'none'; object-src 'none'\">" + content;

            Logger.debug("Print", "Starting loading webview with printable content for message %d", message.id);
            // Loading is asynchronous, so the log below runs before the page finishes; the header
            // and the layout release come later, from PrintWebViewClient.onPageFinished.
            webView.loadDataWithBaseURL(null, content, "text/HTML", "UTF-8", null);
            Logger.debug("Print", "Finished loading webview with printable content for message %d", message.id);
        } catch (Exception ex) {
            // Any exception during setup is logged and nothing more is done; the caller gets no
            // error.
            Logger.error("Print", ex, "Unable to build the printable webview.");
        }
    }

    /**
     * Get the body of the message as HTML.
     *
     * @param context a context used to read the body.
     * @param message the message to get the body of.
     * @return the printable body of the message, or null if it has no body.
     */
    private static String getPrintableBody(Context context, MessageValue message) {

        String body;
        // Attached rfc822 messages take their body from transientString2 instead of a stored body
        // row, and this path skips the optimizer step below.
        if ("message/rfc822".equals(message.mimeType)) {
            body = message.transientString2;
        } else {
            MessageBodyValue bodyValue = MessageBodyValue.loadByMessageId(context, message.id);
            if (bodyValue != null) {
                // The body starts empty, so a failed stream read leaves an empty body, which
                // printMessage treats as nothing to print.
                body = "";
                if (TextUtils.isEmpty(bodyValue.bodyUri)) {
                    // Without a body URI, the bytes in legacyData are decoded with the platform
                    // default charset, unlike the UTF-8 decode used for stream reads.
                    body = new String(bodyValue.legacyData);
                } else {
                    try (InputStream is = context.getContentResolver().openInputStream(Uri.parse(bodyValue.bodyUri))) {
                        body = new String(ByteStreams.toByteArray(is), "UTF-8");
                    } catch (Exception ex) {
                        Logger.error("Print", ex, "Unable to read body file from the system.");
                    }
                    // This marker text means the body to print is in the secure body table. The
                    // check applies only to bodies read from a URI, not to legacyData.
                    if ("<S/MIME>".equals(body)) {
                        bodyValue = SecureMessageBodyValue.loadByMessageId(context, message.id);
                        if (bodyValue == null) {
                            // No secure body row gives null, which printMessage treats as nothing to print.
                            return null;
                        }
                        if (TextUtils.isEmpty(bodyValue.bodyUri)) {
                            body = new String(bodyValue.legacyData);
                        } else {

                            try (InputStream is = context.getContentResolver().openInputStream(Uri.parse(bodyValue.bodyUri))) {
                                body = new String(ByteStreams.toByteArray(is), "UTF-8");
                            } catch (Exception ex) {
                                Logger.error("Print", ex, "Unable to read body file from the system.");
                            }
                        }
                    }
                }
                // Bit 2 of the state marks a body that is already optimized.
                if ((bodyValue.state & 2) != 0) {
                    Logger.debug("Print", "Message body (id:%d) already optimized", bodyValue.rowId);
                } else {
                    Logger.debug("Print", "Message body (id:%d) not optimized yet", bodyValue.rowId);
                    // bodyValue may be the secure body by now, so its own state decides whether this
                    // runs.
                    body = HtmlOptimizer.optimize(body);
                }
            } else {
                body = null;
            }
        }
        return body;
    }

    /**
     * Build a print title from the message.
     *
     * @param context a context used for the default title.
     * @param message the message to print.
     * @return the title of the message.
     */
    private static String getPrintTitle(Context context, MessageValue message) {
        // A null or empty subject gives the localized no-subject string as the title.
        if (TextUtils.isEmpty(message.subject)) {
            return context.getString(StringIds.NO_SUBJECT);
        }
        // For example, a 72-character subject yields its first 50 characters, and a 12-character
        // one is returned whole.
        String subject = message.subject;

        // Truncate the title to at most 50 characters.
        return subject.substring(0, Math.min(subject.length(), 50));
    }

    /**
     * Builds a JavaScript string that, run in the loaded page, puts a header above the body and
     * then calls print.onHeaderInserted(). Contacts are sorted into from, to, cc and bcc lists by
     * fieldType, with each list joined by commas. The lists are then filled into a fixed script
     * template with String.format.
     */
    private static String buildHeaderScript(Context context, MessageValue message) {
        Logger.debug("Print", "Starting building header javascript for message %d", message.id);
        final List<MessageContactValue> msgContacts;
        // Attached rfc822 messages supply their own contacts, while stored messages have theirs
        // queried by id.
        if ("message/rfc822".equals(message.mimeType)) {
            msgContacts = message.getContacts();
        } else {
            msgContacts = MessageContactValue.queryForMessage(context, message.id);
        }

        StringBuilder fromString = new StringBuilder();
        StringBuilder ccString = new StringBuilder();
        StringBuilder bccString = new StringBuilder();
        StringBuilder toString = new StringBuilder();

        for (MessageContactValue contact : msgContacts) {

            StringBuilder editTarget = null;
            // fieldType 0 goes to from, 1 to to, 2 to cc and 3 to bcc; any other value is skipped.
            if (contact.fieldType == 0) {
                editTarget = fromString;
            } else if (contact.fieldType == 2) {
                editTarget = ccString;
            } else if (contact.fieldType == 3) {
                editTarget = bccString;
            } else if (contact.fieldType == 1) {
                editTarget = toString;
            }
            if (editTarget == null) {
                continue;
            }

            // Entries after the first in the same field are separated by a comma and a space.
            if (editTarget.length() != 0) {
                editTarget.append(", ");
            }

            // A name that is non-empty and differs from the address wraps it, so name Ann with
            // address A becomes Ann <A>; otherwise only the address is written. Two to contacts
            // may thus give Ann <A>, B.
            if (!contact.name.isEmpty() && !contact.name.equals(contact.address)) {
                editTarget.append(contact.name);
                editTarget.append(" <");
            }

            editTarget.append(contact.address);

            if (!contact.name.isEmpty() && !contact.name.equals(contact.address)) {
                editTarget.append('>');
            }
        }

        // With no from contact, the sender shown is the name of the message's account.
        if (fromString.length() == 0) {
            ComposeAccountValue account = ComposeAccountValue.loadById(context, message.accountId);
            account.loadSignatures(context);

            fromString.append(account.name);
        }

        // The message timestamp is formatted for the time span on the right of the title row.
        DateFormatter df = new DateFormatter(context);

        Logger.debug("Print", "Finished building header javascript for message %d", message.id);
        // Each %s is filled with a StringEncoder-encoded value inside double quotes. In the page,
        // fields with an empty value get no table row. The MutationObserver is attached before the
        // insert, so the insertBefore itself fires it once; it then disconnects and calls the
        // bridge. If the body has no element child, insertBefore with null appends the header.
        String script = String.format("function insertHeader(headerFields, subject, time) {" +
                "    var frag = document.createDocumentFragment();" +
                "    var titleRow = document.createElement('div');" +
                "    titleRow.style = 'display: flex;';" +
                "    var subjectSpan = document.createElement('span');" +
                "    subjectSpan.style = 'flex: 1;';" +
                "    subjectSpan.innerText = subject;" +
                "    titleRow.appendChild(subjectSpan);" +
                "    var timeSpan = document.createElement('span');" +
                "    timeSpan.style = 'flex: none;';" +
                "    timeSpan.innerText = time;" +
                "    titleRow.appendChild(timeSpan);" +
                "    frag.appendChild(titleRow);" +
                "    var hr = document.createElement('hr');" +
                "    hr.style = 'border: 1px solid;';" +
                "    frag.appendChild(hr);" +
                "    var headerTable = document.createElement('table');" +
                "    headerFields.forEach(function (header) {" +
                "        if (header[1]) {" +
                "            var row = headerTable.insertRow();" +
                "            var cell = row.insertCell();" +
                "            cell.innerText = header[0];" +
                "            cell.style = 'vertical-align: top;';" +
                "            row.insertCell().innerText = header[1];" +
                "        }" +
                "    });" +
                "    frag.appendChild(headerTable);" +
                "    frag.appendChild(document.createElement('br'));" +
                "    var callback = function () {" +
                "        observer.disconnect();" +
                "        print.onHeaderInserted();" +
                "    };" +
                "    var observer = new MutationObserver(callback);" +
                "    observer.observe(document.body, {" +
                "        childList: true" +
                "    });" +
                "    document.body.insertBefore(frag, document.body.firstElementChild);" +
                "}" +
                "insertHeader([[\"%s\", \"%s\"], [\"%s\", \"%s\"], [\"%s\", \"%s\"], [\"%s\", \"%s\"]], \"%s\", \"%s\");",
                StringEncoder.encode(context.getString(StringIds.FROM_LABEL)), StringEncoder.encode(fromString.toString()),
                StringEncoder.encode(context.getString(StringIds.TO_LABEL)), StringEncoder.encode(toString.toString()),
                StringEncoder.encode(context.getString(StringIds.CC_LABEL)), StringEncoder.encode(ccString.toString()),
                StringEncoder.encode(context.getString(StringIds.BCC_LABEL)), StringEncoder.encode(bccString.toString()),
                StringEncoder.encode(message.subject), StringEncoder.encode(df.formatDateTime(message.timestamp).toString()));

        return script;
    }

    /**
     * Called from the header script once the header is in the page, to release the pending layout.
     */
    private static class PrintBridge {

        private DeferredLayoutAdapter adapter;

        private PrintBridge(DeferredLayoutAdapter adapter) {
            this.adapter = adapter;
        }

        /**
         * The annotation makes this method callable from page script; unannotated methods are not
         * exposed.
         */
        @JavascriptInterface
        public void onHeaderInserted() {
            // JavaScript interface calls arrive on a background thread, not the UI thread, and
            // flushPendingLayout does its work under the adapter's lock.
            adapter.flushPendingLayout();
        }
    }
}
