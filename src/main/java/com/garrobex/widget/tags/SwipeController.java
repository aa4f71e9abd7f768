package com.garrobex.widget.tags;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Keeps the horizontal offset of a swiped item, draws what the swipe reveals (a circle growing
 * with the progress and the edge bitmap of the side) and settles the item: a finished swipe opens
 * it, a reset closes it; the item's listener hears either once the animation ends.
 */
class SwipeController {

    private final SwipeRevealLayout view;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap leftBitmap;
    private Bitmap rightBitmap;
    private int innerCircleColour;
    private int outerCircleColour;
    private int offset;
    private float progress;
    private ValueAnimator runningAnimation;

    SwipeController(SwipeRevealLayout view) {
        this.view = view;
    }

    void setLeftBitmap(Bitmap bitmap) {
        leftBitmap = bitmap;
    }

    void setRightBitmap(Bitmap bitmap) {
        rightBitmap = bitmap;
    }

    /** The bitmap a swipe to the left reveals, or null if items cannot be swiped left. */
    Bitmap getLeftSwipeTarget() {
        return leftBitmap;
    }

    /** The bitmap a swipe to the right reveals, or null if items cannot be swiped right. */
    Bitmap getRightSwipeTarget() {
        return rightBitmap;
    }

    void setInnerCircleColour(int colour) {
        innerCircleColour = colour;
    }

    void setOuterCircleColour(int colour) {
        outerCircleColour = colour;
    }

    int getOffset() {
        return offset;
    }

    void setOffset(int offset) {
        this.offset = offset;
    }

    /** A third of the item's width. */
    int getSwipeThreshold() {
        return view.getWidth() / 3;
    }

    void updateProgress(int x) {
        int threshold = Math.max(1, getSwipeThreshold());
        progress = Math.min(1f, Math.abs(x) / (float) threshold);
        view.invalidate();
    }

    Animator getRunningAnimation() {
        return runningAnimation;
    }

    /** Moves the item back in place; the listener hears it closed. */
    void reset(boolean animated, float velocity) {
        boolean wasOpen = offset != 0;
        if (!animated || !wasOpen) {
            cancel();
            offset = 0;
            progress = 0;
            if (wasOpen) {
                view.post(new DeferredListenerCall(view.getListener(), view.getPosition(), false));
            }
            return;
        }
        animateTo(0, false);
    }

    /** Moves the item out to the side it was swiped to; the listener hears it opened. */
    void finishSwipe(float velocity, boolean right) {
        animateTo(right ? view.getWidth() : -view.getWidth(), true);
    }

    private void cancel() {
        if (runningAnimation != null) {
            runningAnimation.cancel();
            runningAnimation = null;
        }
    }

    private void animateTo(int target, final boolean open) {
        cancel();
        final ItemEventListener listener = view.getListener();
        final int position = view.getPosition();
        runningAnimation = ValueAnimator.ofInt(offset, target);
        runningAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                offset = (Integer) animation.getAnimatedValue();
                updateProgress(offset);
                view.requestLayout();
            }
        });
        runningAnimation.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                runningAnimation = null;
                if (!open) {
                    progress = 0;
                }
                if (!cancelled) {
                    view.post(new DeferredListenerCall(listener, position, open));
                }
            }
        });
        runningAnimation.start();
    }

    void drawBackground(Canvas canvas) {
        if (offset == 0) {
            return;
        }
        Bitmap bitmap = offset > 0 ? rightBitmap : leftBitmap;
        float cx = offset > 0 ? offset / 2f : view.getWidth() + offset / 2f;
        float cy = view.getHeight() / 2f;
        float radius = Math.abs(offset) / 2f;
        paint.setColor(outerCircleColour);
        canvas.drawCircle(cx, cy, radius, paint);
        paint.setColor(innerCircleColour);
        canvas.drawCircle(cx, cy, radius * progress * 0.8f, paint);
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, cx - bitmap.getWidth() / 2f, cy - bitmap.getHeight() / 2f, null);
        }
    }
}
