package app.web;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.JsonReader;
import android.util.JsonToken;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.garrobex.common.ui.richtextformattoolbar.FormatToolbar;
import com.garrobex.common.ui.richtextformattoolbar.RTFActionDrawer;
import com.garrobex.message.service.MessageAttachmentValue;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import keyboard.image.ImageCommitListener;
import keyboard.image.ImageKeyboardHandler;
import text.StringEncoder;

/**
 * Web view of an editable body (the compose editor). Scripts sent before the body has loaded are
 * kept and run when it has (flush); evaluateScript hands each result to the JsResultListeners
 * with the id it returned. The formatting toolbar follows the format of the text at the cursor.
 */
public class CustomWebView extends WebView implements ImageCommitListener {

    /** Receives the result of a script sent with evaluateScript, under the id it returned. */
    public interface JsResultListener {
        void onJavascriptResult(int callbackId, String result);

        // Editor events, forwarded by the web view (page load, edits, layout, keys, page messages).
        default void onPageLoaded(String url) {}
        default void onBodyEdited() {}
        default void onBodyLayoutChanged() {}
        default void onKeyEvent(KeyEvent keyEvent) {}
        default void onSignatureChanged(String signature) {}
        default void onBodyContentReceived(String body, boolean isHtml) {}
        default void onInlineAttachmentAdded(MessageAttachmentValue attachment) {}
        default void onDomMessage(String message, String value) {}
    }

    /** The page's postData(message, value) calls and its edits land here and go to the listeners. */
    private class EditorBridge {
        @JavascriptInterface
        public void postData(final String message, final String value) {
            post(() -> {
                for (JsResultListener listener : jsResultListeners) {
                    listener.onDomMessage(message, value);
                }
            });
        }

        /** The user edited the page (its input event). */
        @JavascriptInterface
        public void contentChanged() {
            post(() -> onContentChanged(null));
        }
    }

    /**
     * Bold; italic; underline; bullets; strike-through; font size; text colour; -; - at the
     * cursor, in the order RtfToolbarDelegate.syncStates reads them.
     */
    private static final String FORMAT_STATE_SCRIPT = "[document.queryCommandState('bold'),"
            + " document.queryCommandState('italic'), document.queryCommandState('underline'),"
            + " document.queryCommandState('insertUnorderedList'), document.queryCommandState('strikeThrough'),"
            + " document.queryCommandValue('fontSize'), document.queryCommandValue('foreColor'), '', ''].join(';');";

    private final CopyOnWriteArrayList<JsResultListener> jsResultListeners = new CopyOnWriteArrayList<>();
    private final List<Runnable> pendingScripts = new ArrayList<>();
    private int nextCallbackId = 1;
    private boolean bodyLoaded;
    private boolean dirty;
    private boolean tapped;
    private boolean focusSaved;
    private FormatToolbar rtfToolbar;
    private RtfToolbarDelegate toolbarDelegate;
    private ImageKeyboardHandler imageHandler;

    public CustomWebView(Context context) {
        super(context);
        initSettings();
    }

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSettings();
    }

    protected void initSettings() {
        getSettings().setJavaScriptEnabled(true);
        setWebChromeClient(new ProgressChromeClient());
        addJavascriptInterface(new EditorBridge(), "hubEditor");
    }

    public void executeScript(String script) {
        evaluateScript(script, null);
    }

    /** Runs the script; its result goes to the JsResultListeners under the returned id. */
    public int evaluateScript(String script) {
        final int callbackId = nextCallbackId++;
        evaluateScript(script, result -> {
            for (JsResultListener listener : jsResultListeners) {
                listener.onJavascriptResult(callbackId, result);
            }
        });
        return callbackId;
    }

    public void evaluateScript(final String script, final ValueCallback<String> callback) {
        if (bodyLoaded) {
            evaluateJavascript(script, callback);
        } else {
            pendingScripts.add(() -> evaluateJavascript(script, callback));
        }
    }

    /** Runs the scripts kept while the body was loading. */
    public void flush() {
        bodyLoaded = true;
        final List<Runnable> scripts = new ArrayList<>(pendingScripts);
        pendingScripts.clear();
        for (Runnable script : scripts) {
            script.run();
        }
    }

    public void onBodyLoaded() {
        flush();
        updateFormatState();
    }

    /** Page load progress (from ProgressChromeClient); a loaded page runs the kept scripts. */
    public void onLoadProgress(int progress) {
        if (progress >= 100 && !bodyLoaded) {
            flush();
            evaluateJavascript("function postData(message, value) { hubEditor.postData(message, String(value)); }"
                    + " document.addEventListener('input', function() { hubEditor.contentChanged(); });", null);
            for (JsResultListener listener : jsResultListeners) {
                listener.onPageLoaded(getUrl());
            }
        }
    }

    public void addJsResultListener(JsResultListener listener) {
        jsResultListeners.addIfAbsent(listener);
    }

    public void removeJsResultListener(JsResultListener listener) {
        jsResultListeners.remove(listener);
    }

    public void loadBodyHtml(String html) {
        bodyLoaded = false;
        loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }

    public void setEditable(boolean editable) {
        executeScript("document.body.setAttribute('contenteditable', " + editable + ");");
    }

    /**
     * Sets the body's mode and hands its content back to the listeners (onBodyContentReceived):
     * the page's html in rich text, its text in plain text.
     */
    public void setRichTextMode(final boolean richText) {
        executeScript(richText
                ? "document.body.style.removeProperty('-webkit-user-modify');"
                : "document.body.style.setProperty('-webkit-user-modify', 'read-write-plaintext-only');");
        evaluateScript(richText ? "document.body.innerHTML;" : "document.body.innerText;", result -> {
            String body = "";
            try (JsonReader reader = new JsonReader(new StringReader(String.valueOf(result)))) {
                reader.setLenient(true);
                if (reader.peek() == JsonToken.STRING) {
                    body = reader.nextString();
                }
            } catch (IOException e) {
                // not a script value: the body stays empty
            }
            for (JsResultListener listener : jsResultListeners) {
                listener.onBodyContentReceived(body, richText);
            }
        });
    }

    public void moveCursorToStart() {
        executeScript("(function() { var range = document.createRange(); range.setStart(document.body, 0);"
                + " range.collapse(true); var selection = window.getSelection();"
                + " selection.removeAllRanges(); selection.addRange(range); })();");
    }

    /** The body changed (html is its new content). */
    protected void onContentChanged(String html) {
        dirty = true;
        for (JsResultListener listener : jsResultListeners) {
            listener.onBodyEdited();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        for (JsResultListener listener : jsResultListeners) {
            listener.onBodyLayoutChanged();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        for (JsResultListener listener : jsResultListeners) {
            listener.onKeyEvent(event);
        }
        return super.dispatchKeyEvent(event);
    }

    public boolean isDirty() {
        return dirty;
    }

    public void markClean() {
        dirty = false;
    }

    public void resetDirtyTracking() {
        dirty = false;
    }

    public boolean wasTapped() {
        return tapped;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            tapped = true;
        }
        return super.onTouchEvent(event);
    }

    /** Remembers whether the body had the focus (when the state is saved). */
    public void saveFocusState() {
        focusSaved = hasFocus();
    }

    public boolean hadFocus() {
        return focusSaved;
    }

    public void attachFormatDrawer(RTFActionDrawer drawer) {
        rtfToolbar = drawer;
        toolbarDelegate = new RtfToolbarDelegate(this);
        drawer.setFormatActionListener(toolbarDelegate);
    }

    public FormatToolbar getRTFToolbar() {
        return rtfToolbar;
    }

    /** Sets the toolbar to the format of the text at the cursor. */
    public void updateFormatState() {
        if (toolbarDelegate == null) {
            return;
        }
        evaluateScript(FORMAT_STATE_SCRIPT, result -> {
            if (result != null && result.length() >= 2 && result.startsWith("\"")) {
                toolbarDelegate.syncStates(result.substring(1, result.length() - 1));
            }
        });
    }

    public void refreshToolbarState() {
        updateFormatState();
    }

    public void setImageKeyboardHandler(ImageKeyboardHandler imageHandler) {
        this.imageHandler = imageHandler;
    }

    /** An image from the keyboard goes in at the cursor. */
    @Override
    public void onImageCommit(Uri uri) {
        executeScript("document.execCommand('insertImage', false, '" + StringEncoder.encode(uri.toString()) + "');");
        dirty = true;
    }
}
