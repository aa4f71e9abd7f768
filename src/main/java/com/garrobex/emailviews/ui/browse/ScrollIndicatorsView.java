package com.garrobex.emailviews.ui.browse;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows the scroll bars of another view (the conversation web view) on top of the overlays.
 */
public class ScrollIndicatorsView extends View implements ConversationWebView.ScrollListener {

    private ConversationWebView source;

    public ScrollIndicatorsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVerticalScrollBarEnabled(true);
        setHorizontalScrollBarEnabled(true);
    }

    public void setSourceView(ConversationWebView source) {
        this.source = source;
        source.addScrollListener(this);
    }

    @Override
    protected int computeVerticalScrollRange() {
        return source == null ? 0 : source.computeVerticalScrollRange();
    }

    @Override
    protected int computeVerticalScrollOffset() {
        return source == null ? 0 : source.computeVerticalScrollOffset();
    }

    @Override
    protected int computeVerticalScrollExtent() {
        return source == null ? 0 : source.computeVerticalScrollExtent();
    }

    @Override
    public void onScrollChanged(int verticalPos) {
        awakenScrollBars();
    }
}
