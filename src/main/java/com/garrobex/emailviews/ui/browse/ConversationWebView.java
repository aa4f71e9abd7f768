package com.garrobex.emailviews.ui.browse;

import android.app.FragmentManager;
import android.content.Context;
import android.util.AttributeSet;

import ui.webview.LongClickWebView;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Web view of a whole conversation. Converts between screen pixels and the page's CSS pixels,
 * and tells its listeners where it is scrolled.
 */
public class ConversationWebView extends LongClickWebView implements ScrollNotifier {

    public interface ScrollListener {
        void onScrollChanged(int verticalPos);
    }

    public interface OnSelectAllListener {
        void selectAllMessages();
    }

    private final CopyOnWriteArraySet<ScrollListener> scrollListeners = new CopyOnWriteArraySet<>();
    private final CopyOnWriteArraySet<ScrollNotifier.Listener> notifierListeners = new CopyOnWriteArraySet<>();
    private OnSelectAllListener selectAllListener;
    private float initialScale;

    public ConversationWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialScale = context.getResources().getDisplayMetrics().density;
    }

    public void addScrollListener(ScrollListener listener) {
        scrollListeners.add(listener);
    }

    @Override
    public void addScrollNotifierListener(ScrollNotifier.Listener listener) {
        notifierListeners.add(listener);
    }

    public void setOnSelectAllListener(OnSelectAllListener listener) {
        selectAllListener = listener;
    }

    /** Selects the text of every message (through the listener, which runs the page's script). */
    public void selectAllMessages() {
        if (selectAllListener != null) {
            selectAllListener.selectAllMessages();
        }
    }

    public boolean handleLongClick(FragmentManager fm) {
        return showHitTestMenu(fm);
    }

    @Override
    public void setInitialScale(int scaleInPercent) {
        super.setInitialScale(scaleInPercent);
        if (scaleInPercent > 0) {
            initialScale = scaleInPercent / 100f;
        }
    }

    /** Screen pixels per CSS pixel at the scale the page was laid out with. */
    public float getInitialScale() {
        return initialScale;
    }

    public int screenPxToWebPx(int screenPx) {
        return (int) (screenPx / initialScale);
    }

    /** The fraction that screenPxToWebPx drops. */
    public float screenPxToWebPxError(int screenPx) {
        return screenPx / initialScale - screenPxToWebPx(screenPx);
    }

    public int getViewportWidth() {
        return (int) (getWidth() / initialScale);
    }

    @Override
    public void scrollTo(int x, int y) {
        for (ScrollNotifier.Listener listener : notifierListeners) {
            listener.setScrollIgnored(true);
        }
        super.scrollTo(x, y);
        for (ScrollNotifier.Listener listener : notifierListeners) {
            listener.setScrollIgnored(false);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        for (ScrollListener listener : scrollListeners) {
            listener.onScrollChanged(t);
        }
    }

    @Override
    public int computeVerticalScrollRange() {
        return super.computeVerticalScrollRange();
    }

    @Override
    public int computeVerticalScrollOffset() {
        return super.computeVerticalScrollOffset();
    }

    @Override
    public int computeVerticalScrollExtent() {
        return super.computeVerticalScrollExtent();
    }
}
