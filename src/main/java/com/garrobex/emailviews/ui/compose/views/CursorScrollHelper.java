/*
 * Keeps the compose editor's caret inside the visible band of a ScrollView. A global layout
 * listener on the activity's content root calls scrollOnResize, which acts only when the scroll
 * view's height changes and then scrolls by getScrollDelta. scrollToCursorIfMoved scrolls when the
 * caret has moved since its previous call, and onFocusScroll jumps toward the editor. All paths
 * read the caret from editor.getCursorRect() and share a band built from handleMargin and
 * getVisibleTop. They also share the remembered lastHeight and lastCursorRect.
 */
package com.garrobex.emailviews.ui.compose.views;

import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.garrobex.common.ui.richtextformattoolbar.RTFActionDrawer;

public class CursorScrollHelper implements ComposeScreenScrollView.ScrollCallback {
    private ScrollView scrollView;
    private EmailWebView editor;
    private Activity activity;
    /**
     * Twice the theme's selection handle height, kept clear at both the top and the bottom of the
     * visible band; a 44 px handle gives 88 px.
     */
    private int handleMargin;
    private View contentView;
    /**
     * Scroll view height at the last handled layout; it starts at 0, so the first layout with a
     * nonzero height counts as a resize.
     */
    private int lastHeight;
    private RTFActionDrawer actionDrawer;
    /**
     * Caret seen on the previous scrollToCursorIfMoved call; it is owned here and updated by
     * copying fields, so it never shares the editor's Rect.
     */
    private Rect lastCursorRect;
    
    public CursorScrollHelper(Activity activity, ScrollView scrollView, EmailWebView editor) {
        this.scrollView = scrollView;
        this.editor = editor;
        this.activity = activity;
        
        // The activity's content view must already be set, since this takes the first child of the
        // content frame and fails if there is none.
        contentView = ((FrameLayout)activity.findViewById(android.R.id.content)).getChildAt(0);
        if(contentView.getViewTreeObserver().isAlive()) {
            contentView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // Global layout fires on every layout pass, not only on resizes;
                            // scrollOnResize filters by height.
                            scrollOnResize();
                        }
                    });
        }
        int[] attrs = { android.R.attr.textSelectHandleLeft };
        TypedArray ta = activity.obtainStyledAttributes(attrs);
        // Resolves the theme drawable for textSelectHandleLeft, whose intrinsic height sizes
        // handleMargin.
        int resId = ta.getResourceId(ta.getIndex(0), 0);
        ta.recycle();

        handleMargin = activity.getDrawable(resId).getIntrinsicHeight() * 2;
    }
    
    
    private void scrollOnResize() {
        int currentHeight = scrollView.getHeight();

        // Repeated layout passes at the same height do nothing.
        if (lastHeight == currentHeight) {
            //no change in height detected, nop
            return;
        }
        
        // Recorded before the delta check, so a resize that needs no scroll is still not handled
        // twice.
        lastHeight = currentHeight;
        
        int desiredOffset = getScrollDelta();
        
        if (desiredOffset == 0) {
            //no scroll adjust needed, no op
            return;
        }
        
        // A positive delta moves the content up to reveal a caret below the band; a negative one
        // moves it down.
        scrollView.smoothScrollBy(0, desiredOffset);
    }
    
    
    private void scrollToTarget(int offset) {
        // Aims to put the editor's top about a third of the last known height below the view's
        // top, but never scrolls above offset. For example, editor top 600 and lastHeight 900 give
        // 600 - 297 = 303, and with offset 400 the target is 400. Before any resize lastHeight is
        // 0, so the target is just the editor's top.
        int desiredyOffset = editor.getTop() - (int) (((double)lastHeight) * 0.33);
        
        // ComposeScreenScrollView uses its own animated scroll; any other ScrollView uses
        // smoothScrollTo to the same y.
        if (scrollView instanceof ComposeScreenScrollView) {
            ((ComposeScreenScrollView)scrollView).animateScrollTo(Math.max(desiredyOffset, offset));
        } else { // default to smooth scroll for safe fallback
            scrollView.smoothScrollTo(0, Math.max(desiredyOffset, offset));
        }
    }
    
    @Override
    public void onFocusScroll(int offset) {
        scrollToTarget(offset);
    }
    
    @Override
    public int getScrollDelta() {
        // Rect from the page in editor pixels; it is null until the page has reported a caret.
        Rect p = editor.getCursorRect();
        
        if (p == null) {
            //no cursor to adjust, no op
            return 0;
        }
        
        int editorOffset = editor.getTop();
        int visibleTopThreshold = getVisibleTop();
        int visibleBottom = scrollView.getBottom() - scrollView.getPaddingBottom() - handleMargin;
        // Caret edges are made relative to the scroll view by adding the editor's top and
        // subtracting the current scroll; e.g. p.bottom 1200, editor top 300 and scrollY 500 give
        // 1000.
        int cursorTopOffset = p.top + editorOffset - scrollView.getScrollY();
        int cursorBottomOffset = p.bottom + editorOffset - scrollView.getScrollY();

        // The bottom edge is checked first, so a caret taller than the band is scrolled to show
        // its bottom. With visibleBottom 912, the example above returns 1000 - 912 = 88.
        if (cursorBottomOffset > visibleBottom) {
            return cursorBottomOffset - visibleBottom;
        }
        if (cursorTopOffset < visibleTopThreshold) {
            return cursorTopOffset - visibleTopThreshold;
        }
        
        return 0;
    }
    
    /**
     * Top of the usable band: the scroll view's top plus its top padding plus handleMargin, pushed
     * further down by the action drawer's height when the drawer is set and visible.
     */
    public int getVisibleTop() {
        int actionBarHeight = 0;
        // If the action bar is visible, top is pushed down
        if (actionDrawer != null && actionDrawer.getVisibility() == View.VISIBLE) {
            actionBarHeight = actionDrawer.getHeight();
        }
        int visibleTopThreshold = scrollView.getTop() + scrollView.getPaddingTop() + handleMargin + actionBarHeight;

        return visibleTopThreshold;
    }
    
    /**
     * Scrolls only when the caret moved since the previous call, unlike getScrollDelta, which
     * looks at the current position alone.
     */
    public void scrollToCursorIfMoved() {
        Rect p = editor.getCursorRect();
        
        if (p == null) {
            //no cursor to adjust, no op
            return;
        }

        if (lastCursorRect == null) {
            lastCursorRect = new Rect(p);
            
            // first call only records the cursor position
            return;
        }

        // A rejected rect leaves lastCursorRect unchanged, so the next valid rect is compared with
        // the last valid one.
        if (p.top >= p.bottom) {
            //garbage cursor values, ignore
            return;
        }

        int editorOffset = editor.getTop();
        int visibleTopThreshold = getVisibleTop();
        int visibleBottom = scrollView.getBottom() - scrollView.getPaddingBottom() - handleMargin;
        
        // follow the bottom edge if it moved, otherwise the top edge
        if (lastCursorRect.bottom != p.bottom) {
            int cursorBottomOffset = p.bottom + editorOffset - scrollView.getScrollY();
            // A caret above the band scrolls up by the negative gap; one below it scrolls down by
            // the positive gap.
            if (cursorBottomOffset < visibleTopThreshold) {
                scrollView.smoothScrollBy(0, cursorBottomOffset - visibleTopThreshold);
            }
            else if (cursorBottomOffset > visibleBottom) {
                scrollView.smoothScrollBy(0, cursorBottomOffset - visibleBottom);
            }
        } else if(lastCursorRect.top != p.top || lastCursorRect.left != p.left || lastCursorRect.right != p.right){
            int cursorTopOffset = p.top + editorOffset - scrollView.getScrollY();
            if (cursorTopOffset < visibleTopThreshold) {
                scrollView.smoothScrollBy(0, cursorTopOffset - visibleTopThreshold);
            }
            else if (cursorTopOffset > visibleBottom) {
                scrollView.smoothScrollBy(0, cursorTopOffset - visibleBottom);
            }
        }
        
        // Stored even when no scroll happened, so the next call compares against this position.
        lastCursorRect.left = p.left;
        lastCursorRect.top = p.top;
        lastCursorRect.right = p.right;
        lastCursorRect.bottom = p.bottom;
    }
}
