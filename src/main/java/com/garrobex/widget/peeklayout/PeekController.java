/*
 * Tracks the vertical reveal offset of a peek panel for a host view and animates it. Callers set a
 * target offset directly, by clamped assignment, or through OffsetAnimator, which steps an
 * OverScroller on each animation frame and feeds the current Y back through setOffsetAndNotify.
 * When a new target differs from the rendered offset, it stores the target, requests layout and
 * redraw, and posts this runnable. run then copies the target into renderedOffset, so the rendered
 * value trails the target by a frame. Ratios reported to listeners are computed from targetOffset
 * against the content and peek sizes read live from PeekMetrics.
 */
package com.garrobex.widget.peeklayout;

import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.widget.OverScroller;

class PeekController implements Runnable {
    private View hostView;
    private PeekMetrics metrics;
    private OffsetAnimator scroller;
    private PeekListenerManager listeners;

    /**
     * Counts how many times run has reposted itself.
     */
    private int repostCount = 0;
    /**
     * Offset last marked as applied by run; setOffset compares against it to decide whether layout
     * and a frame callback are still needed.
     */
    private int renderedOffset = 0;
    /**
     * Offset most recently requested; the getters, isOpen and both ratios read this value rather
     * than renderedOffset.
     */
    private int targetOffset = 0;

    public PeekController(View hostView, PeekMetrics metrics) {
        this.hostView = hostView;
        this.metrics = metrics;
        scroller = new OffsetAnimator();
        listeners = new PeekListenerManager();
    }

    /**
     * Caps the offset at the current peek content size; values below that pass through unchanged.
     */
    private int clampOffset(int offset) {
        offset = Math.min(offset, metrics.getContentSize());
        return offset;
    }

    /**
     * False when there is no animator or its scroller has finished; animateOpen, animateClosed and
     * setOffsetClamped use it so they do not interrupt a running animation.
     */
    private boolean isAnimating() {
        return scroller != null && !scroller.isFinished();
    }

    public void addListener(PeekLayout.PeekLayoutListener listener) {
        listeners.addListener(listener);
    }

    /**
     * Fraction of the content revealed, e.g. content 400 and target 100 give 0.25; targets past
     * the content cap at 1, and zero content yields 0 instead of dividing by zero.
     */
    public float getOpenRatio() {
        float contentSize = metrics.getContentSize();
        float scrollOffset = targetOffset;
        return contentSize > 0 ? Math.min(scrollOffset, contentSize) / contentSize : 0;
    }

    /**
     * Like the open ratio but measured against the peek size, itself capped at the content size:
     * peek 120, content 400 and target 60 give 0.5, and any target at or past 120 gives 1.
     */
    public float getPeekRatio() {
        float contentSize = metrics.getContentSize();
        float offset = Math.min(metrics.getPeekSize(), contentSize);
        float scrollOffset = targetOffset;
        return offset > 0 ? Math.min(scrollOffset, offset) / offset : 0;
    }

    public int getOffset() {
        return targetOffset;
    }

    public boolean isOpen() {
        return targetOffset != 0;
    }

    public void setOffsetAndNotify(int offset) {
        setOffset(offset, true);
    }

    public boolean removeListener(PeekLayout.PeekLayoutListener listener) {
        return listeners.removeListener(listener);
    }

    /**
     * A running animation is stopped only when the new offset lies past the rendered one; a
     * smaller offset leaves it running.
     */
    public void scrollTo(int offset) {
        if (!scroller.isFinished() && offset > renderedOffset) {
            scroller.forceFinish(true);
        }
        setOffset(offset, true);
    }

    /**
     * Listeners are notified here only when the flag is true; setOffsetClamped passes false and
     * notifies once itself afterwards. Nothing is scheduled when the offset already equals the
     * rendered one.
     */
    private void setOffset(int offset, boolean animated) {
        targetOffset = offset;
        if (renderedOffset != offset) {
            if (animated) {
                float openRatio = getOpenRatio();
                float peekRatio = getPeekRatio();
                listeners.notifyRevealed(offset, openRatio, peekRatio);
            }
            hostView.requestLayout();
            hostView.invalidate();
            hostView.postOnAnimation(this);
        }
    }

    /**
     * Animates from the current target toward 0; ignored while another animation runs, so repeated
     * settle requests do not restart it.
     */
    public void animateClosed(float velocity) {
        if (!isAnimating()) {
            scroller.animateTo(0, targetOffset, (int) velocity);
        }
    }

    /**
     * Animates toward the full content size read at this moment; ignored while another animation
     * runs.
     */
    public void animateOpen(float velocity) {
        if (!isAnimating()) {
            scroller.animateTo(metrics.getContentSize(), targetOffset, (int) velocity);
        }
    }

    private void notifyListeners() {
        float openRatio = getOpenRatio();
        float peekRatio = getPeekRatio();
        listeners.notifyRevealed(getOffset(), openRatio, peekRatio);
    }

    /**
     * Does nothing when the clamped value equals the current target or an animation owns the
     * offset; otherwise it applies the value and notifies listeners exactly once.
     */
    public void setOffsetClamped(int offset) {
        final int finalOffset = clampOffset(offset);
        if (targetOffset != finalOffset && !isAnimating()) {
            setOffset(finalOffset, false);
            notifyListeners();
        }
    }

    @Override
    public void run() {
        if (renderedOffset != targetOffset) {
            if (targetOffset > 0) {
                repostCount++;
                hostView.postOnAnimation(this);
            }
            renderedOffset = targetOffset;
        }
    }

    void cancelFling() {
        // No-op
    }

    /**
     * Moves the offset from a start to an end value over a fixed 400 ms scroll, pushing each
     * frame's position into the controller.
     */
    private class OffsetAnimator implements Runnable {
        private OverScroller scroller;
        int frameCount;
        int startOffset;
        int endOffset;
        
        boolean stopped = false;

        public OffsetAnimator() {
            // A strong decelerate curve (factor 5) and three times the platform scroll friction
            // make the motion slow sharply near its end.
            scroller = new OverScroller(hostView.getContext(), new DecelerateInterpolator(5));
            scroller.setFriction(ViewConfiguration.getScrollFriction() * 3);
        }

        private void startScroll(int start, int end) {
            // Only the Y axis is used, and the delta may be negative, e.g. closing from 300 to 0
            // scrolls by -300.
            scroller.startScroll(0, start, 0, end - start, 400);
        }

        public void forceFinish(boolean b) {
            scroller.forceFinished(b);
        }

        public boolean isFinished() {
            return scroller.isFinished();
        }

        /**
         * Arguments are end first, then start. The frame counter is reset on each call, and equal
         * offsets return before anything is posted, so no frame runs.
         */
        public void animateTo(int endOffset, int startOffset, int yvel) {
            frameCount = 0;
            this.startOffset = startOffset;
            this.endOffset = endOffset;
            if (startOffset == endOffset) {
                return;
            }
            startScroll(startOffset, endOffset);
            hostView.postOnAnimation(this);
        }

        @Override
        public void run() {
            // After more than 100 frames the scroll is aborted, which moves the scroller to its
            // final Y; that position is still applied once, and no further frame is posted.
            boolean abort = (++frameCount) > 100;
            if (scroller.computeScrollOffset()) {
                if (abort) {
                    scroller.abortAnimation();
                }
                int curr = scroller.getCurrY();
                scroller.getCurrVelocity();
                setOffsetAndNotify(curr);
                if (!abort) {
                    hostView.postOnAnimation(this);
                }
            }
        }
    }
    
    /**
     * Supplies sizes on every call, so ratios and open targets follow the latest measurement.
     */
    interface PeekMetrics {
        int getContentSize();
        int getPeekSize();
    }
}
