/*
 * A WebView editor for composing mail that adds caret reporting, timed redraw bursts, a one-shot
 * caps lock for one input device, and page scripts for signatures and inline images. initSettings
 * installs the AttachmentWebViewClient and registers CursorBridge as "hubCursor". Once a page
 * finishes loading, onLoadProgress injects a selectionchange listener that calls that bridge,
 * filling cursorRect for getCursorRect. Content changes and state restores call scheduleRedraw,
 * which sets redrawPending for onDraw to act on. The filter-backed methods need initSettings to
 * have run first.
 */
package com.garrobex.emailviews.ui.compose.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Parcelable;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;

import app.web.CustomWebView;
import app.compose2.AttachmentWebViewClient;
import keyboard.image.ImageKeyboardHandler;

import com.garrobex.message.service.MessageAttachmentValue;

public class EmailWebView extends CustomWebView {

    /**
     * Set by a scheduled redraw; while it is true, every onDraw invalidates again, so frames keep
     * being drawn.
     */
    private boolean redrawPending = false;
    /**
     * Allows only one ending runnable in flight during a redraw burst.
     */
    private boolean canPostRedraw = true;
    /**
     * Set by setMetaKeyPending. The next printing key down from the matched device gets caps lock
     * and clears it, and losing focus also clears it.
     */
    private boolean metaKeyPending = false;
    private AttachmentWebViewClient resourceRequestFilter;
    /**
     * Replaced with a fresh Rect by the JavaScript bridge on each report.
     */
    private Rect cursorRect;
    /**
     * Delay both before a redraw burst starts and before it ends.
     */
    private static int redrawDelayMs = 100;

    public EmailWebView(Context context) {
        super(context);
    }

    /**
     * After redrawDelayMs, starts a burst in which onDraw keeps redrawing until its own timer
     * clears the flag about redrawDelayMs later. For example, a change at 0 ms draws repeatedly
     * from about 100 ms to about 200 ms.
     */
    private void scheduleRedraw() {
        postDelayed(new Runnable() {

            @Override
            public void run() {
                redrawPending = true;
                redraw();
            }
        }, redrawDelayMs);
    }

    private void redraw() {
        invalidate();
        if (!isInLayout()) {
            requestLayout();
        }
    }

    /**
     * Needs initSettings to have created resourceRequestFilter.
     */
    public void clearResourceRequests() {
        resourceRequestFilter.enableStrictMode();
    }

    /** The caret in editor pixels as the page last reported it, or null before the first report. */
    Rect getCursorRect() {
        return cursorRect;
    }

    /** The page reports the caret on each selection change (set up in onLoadProgress). */
    private class CursorBridge {
        @JavascriptInterface
        public void setCursor(int top, int bottom) {
            // The Rect spans the full view width, so only top and bottom carry caret data; left
            // and right change only when the view's width changes.
            cursorRect = new Rect(0, top, getWidth(), bottom);
        }
    }

    @Override
    public void onLoadProgress(int progress) {
        super.onLoadProgress(progress);
        // window._cursorReported stops a second registration when progress reaches 100 again on
        // the same page, and nothing is reported when the selection has no range. Values are
        // document coordinates scaled by devicePixelRatio: top 10 CSS px with scrollY 20 at ratio
        // 2 becomes 60.
        if (progress >= 100) {
            evaluateJavascript("if (!window._cursorReported) { window._cursorReported = true;"
                    + " document.addEventListener('selectionchange', function() { var s = window.getSelection();"
                    + " if (s.rangeCount) { var r = s.getRangeAt(0).getBoundingClientRect(), d = window.devicePixelRatio;"
                    + " hubCursor.setCursor(Math.round((r.top + window.scrollY) * d), Math.round((r.bottom + window.scrollY) * d)); } }); }", null);
        }
    }

    /** Adds the empty signature wrapper and placeholder to the response when the body has none. */
    void initSignature() {
        // Does nothing when the body has no element child or the signature element already exists,
        // so repeated calls add only one wrapper, placed at the end of that first child.
        executeScript("(function() { var container = document.body.firstElementChild;"
                + " if (container && !document.getElementById('blackberry_signature_BBPPID')) {"
                + " var sig = document.createElement('div'); sig.id = 'blackberry_signature_BBPPID'; sig.setAttribute('name', 'BB10'); sig.dir = 'auto';"
                + " var placeholder = document.createElement('div'); placeholder.id = '_signaturePlaceholder_BBPPID'; placeholder.setAttribute('name', 'BB10'); placeholder.dir = 'auto';"
                + " sig.appendChild(placeholder); container.appendChild(sig); } })();");
    }

    public void setMetaKeyPending() {
        metaKeyPending = true;
    }

    // Re-assigns the src of images matching the attachment's cid so they reload
    void reloadInlineImages(MessageAttachmentValue messageAttachmentValue) {
        // Nothing runs when the attachment has no syncData2 value.
        if (messageAttachmentValue.syncData2 != null) {
            // The page script pauses _documentObserver while _isDocumentDirty is false and
            // reconnects it afterwards, so that observer does not see the src reassignments. The
            // cid is escaped by toJsStringContent before it goes inside the quoted argument.
            String content = String
                    .format("function reloadInlineImages(cid) {                           if(!_isDocumentDirty){                          _documentObserver.disconnect();      }                                                  console.log('Reload inline images, cid NO: ' + cid);     var imgs = document.getElementsByTagName('img');     for (var i = 0; i < imgs.length; i++) {                if( imgs[i].src == cid) {                              imgs[i].src = cid;                                 }                                                  }                                                      if(!_isDocumentDirty){                          _documentObserver.observe(document.documentElement, DOM_OBSERVER_DICTIONARY );      }                                              }                                                    reloadInlineImages('%s');                            ",
                            toJsStringContent("cid:" + messageAttachmentValue.syncData2));
            executeScript(content);
        }
    }

    // Encodes a value for use inside a quoted JavaScript string literal
    private static String toJsStringContent(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    void enableNetworkLoads() {
        // Interception is turned on before network and image loads are unblocked.
        resourceRequestFilter.enableInterception();
        getSettings().setBlockNetworkLoads(false);
        getSettings().setLoadsImagesAutomatically(true);
    }

    @Override
    protected void initSettings() {
        super.initSettings();
        // An existing filter is kept, so a repeated initSettings call reuses it along with any
        // image resolver already set on it.
        if (resourceRequestFilter == null) {
            resourceRequestFilter = new AttachmentWebViewClient();
        }
        setWebViewClient(resourceRequestFilter);
        // This name must match hubCursor in the script injected by onLoadProgress.
        addJavascriptInterface(new CursorBridge(), "hubCursor");
        setVerticalScrollbarOverlay(false);
        setHorizontalScrollbarOverlay(false);
        setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only printing keys are rewritten, and only while a meta key is pending; every other
        // event goes to super unchanged.
        if (metaKeyPending && event.isPrintingKey()) {
            InputDevice device = event.getDevice();
            // Only the input device with exactly this descriptor is affected; keys from other
            // devices leave metaKeyPending set.
            if (device != null
                    && "ee9df5cd779f7e8a8c6eb6afbddf5087b6606eb6".equals(device.getDescriptor())) {
                int metaState = event.getMetaState();
                if (metaKeyPending) metaState |= KeyEvent.META_CAPS_LOCK_ON;

                // Cleared on key down, so the matching key up fails the outer check and is sent
                // without the added caps lock.
                if (metaKeyPending && event.getAction() == KeyEvent.ACTION_DOWN) metaKeyPending = false;

                // The new event copies every field of the original except the meta state.
                event = new KeyEvent(event.getDownTime(), event.getEventTime(),
                        event.getAction(), event.getKeyCode(),
                        event.getRepeatCount(), metaState, event.getDeviceId(),
                        event.getScanCode(), event.getFlags(),
                        event.getSource());
            }
        }

        return super.dispatchKeyEvent(event);
    }

    public AttachmentWebViewClient getEmailResourceRequestFilter() {
        return resourceRequestFilter;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // During a burst each draw invalidates again. The first such draw posts the runnable that
        // ends the burst and blocks further posts until that runnable runs.
        if (redrawPending) {
            invalidate();

            if (canPostRedraw) {
                postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        redrawPending = false;
                        canPostRedraw = true;
                    }
                }, redrawDelayMs);
                canPostRedraw = false;
            }
        }
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction,
            Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);

        // A pending meta key is dropped when focus leaves, so it cannot apply after focus returns.
        if (!focused) metaKeyPending = false;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);
        scheduleRedraw();
    }

    @Override
    public void setImageKeyboardHandler(ImageKeyboardHandler imageHandler) {
        super.setImageKeyboardHandler(imageHandler);

        // A handler set before initSettings creates the filter is not passed to the filter.
        if (resourceRequestFilter != null) {
            resourceRequestFilter.setImageResolver(imageHandler);
        }
    }

    @Override
    protected void onContentChanged(String html) {
        super.onContentChanged(html);
        scheduleRedraw();
    }
}
