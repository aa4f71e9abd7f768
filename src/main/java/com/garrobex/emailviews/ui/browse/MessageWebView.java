package com.garrobex.emailviews.ui.browse;

import android.app.FragmentManager;
import android.content.Context;
import android.util.AttributeSet;

import ui.webview.LongClickWebView;

/**
 * Web view of one message body inside the message's scroll view, which hands it the touches it
 * can scroll itself.
 */
public class MessageWebView extends LongClickWebView implements MessageScrollView.InnerScrollable {

    private float newScale;

    public MessageWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        newScale = context.getResources().getDisplayMetrics().density;
    }

    public boolean handleLongClick(FragmentManager fm) {
        return showHitTestMenu(fm);
    }

    public void setParentScrollView(MessageScrollView scrollView) {
        scrollView.setInnerScrollableView(this);
    }

    /** Called when the page's scale changes. */
    public void applyScroll(float oldScale, float newScale) {
        this.newScale = newScale;
    }

    public float getNewScale() {
        return newScale;
    }

    @Override
    public boolean canPassTouchToChild() {
        return canScrollHorizontally(1) || canScrollHorizontally(-1);
    }

    @Override
    public void onTouchDispatched() {
    }

    @Override
    public boolean isAtEdge() {
        return !canScrollHorizontally(1) || !canScrollHorizontally(-1);
    }
}
