package com.garrobex.emailviews.ui.browse;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.conversation.MessageListItem;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Holds the conversation web view and lays the native overlay views (conversation header,
 * message headers and footers) over the spacers the page leaves for them, following the page
 * as it scrolls and zooms.
 */
public class ConversationContainer extends FrameLayout implements ConversationWebView.ScrollListener {

    /** Told when this container has laid out its overlays again. */
    public interface ConversationContainerListener {
        void onParentLayoutChanged();
    }

    /** Top and bottom of one spacer in the page, in CSS pixels. */
    public static class OverlayPosition {
        public final int top;
        public final int bottom;

        public OverlayPosition(int top, int bottom) {
            this.top = top;
            this.bottom = bottom;
        }
    }

    private ConversationViewAdapter overlayAdapter;
    private ConversationWebView webView;
    private OverlayPosition[] spacers = new OverlayPosition[0];
    private float webViewScale;
    private final Map<MessageListItem, View> overlayViews = new HashMap<>();
    private final SparseArray<ArrayDeque<View>> scrapViews = new SparseArray<>();

    public ConversationContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        webViewScale = context.getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof ConversationWebView) {
                webView = (ConversationWebView) getChildAt(i);
                webView.addScrollListener(this);
            }
        }
    }

    public void setOverlayAdapter(ConversationViewAdapter adapter) {
        if (adapter == null) {
            for (View view : overlayViews.values()) {
                removeView(view);
            }
            overlayViews.clear();
            scrapViews.clear();
        }
        overlayAdapter = adapter;
    }

    public ConversationViewAdapter getOverlayAdapter() {
        return overlayAdapter;
    }

    public View getViewForItem(MessageListItem item) {
        return overlayViews.get(item);
    }

    public View getOverlayView(MessageListItem item) {
        return overlayViews.get(item);
    }

    /** A view of the type put aside earlier, or null. */
    public View getScrapView(int viewType, MessageListItem item) {
        final ArrayDeque<View> scrap = scrapViews.get(viewType);
        return scrap == null ? null : scrap.poll();
    }

    public void addOverlayView(int viewType, View view, MessageListItem item) {
        overlayViews.put(item, view);
        if (view.getParent() == null) {
            addView(view, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        item.onViewAttached(view);
    }

    public MessageHeaderView getMessageHeaderView(long messageId) {
        for (Map.Entry<MessageListItem, View> entry : overlayViews.entrySet()) {
            if (entry.getKey().acceptsId(messageId) && entry.getValue() instanceof MessageHeaderView) {
                return (MessageHeaderView) entry.getValue();
            }
        }
        return null;
    }

    /** Measures an overlay at the container's width; returns its height. */
    public int measureOverlay(View view) {
        final int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        return view.getMeasuredHeight();
    }

    /** The items at these adapter positions changed: measure and place them again. */
    public void updateOverlays(Set<Integer> positions) {
        if (overlayAdapter != null) {
            for (Integer position : positions) {
                if (position >= 0 && position < overlayAdapter.getCount()) {
                    overlayAdapter.getItem(position).markDirty();
                }
            }
        }
        requestLayout();
    }

    /** The page's spacers moved: the overlays follow them at the next layout. */
    public void onGeometryChange(OverlayPosition[] spacers) {
        this.spacers = spacers;
        requestLayout();
    }

    public void invalidateSpacerGeometry() {
        spacers = new OverlayPosition[0];
    }

    public void setWebViewScale(float scale) {
        webViewScale = scale;
        requestLayout();
    }

    public void finishLayout() {
        positionOverlays();
    }

    /** Scrolls the page so that the given screen offset is at the top. */
    public void scrollToOffset(int offset) {
        if (webView != null) {
            webView.scrollTo(webView.getScrollX(), Math.max(0, offset));
        }
    }

    @Override
    public void onScrollChanged(int verticalPos) {
        positionOverlays();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        positionOverlays();
    }

    /** Puts overlay i over spacer i, moved by the page's scroll. */
    private void positionOverlays() {
        if (overlayAdapter == null) {
            return;
        }
        final int scrollY = webView == null ? 0 : webView.getScrollY();
        final int count = Math.min(spacers.length, overlayAdapter.getCount());
        for (int i = 0; i < count; i++) {
            final MessageListItem item = overlayAdapter.getItem(i);
            final View view = overlayViews.get(item);
            if (view == null) {
                continue;
            }
            final int top = (int) (spacers[i].top * webViewScale) - scrollY;
            item.setPosition(top);
            view.layout(0, top, getWidth(), top + view.getMeasuredHeight());
            if (view instanceof ConversationContainerListener) {
                ((ConversationContainerListener) view).onParentLayoutChanged();
            }
        }
    }
}
