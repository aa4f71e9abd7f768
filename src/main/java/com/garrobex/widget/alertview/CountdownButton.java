package com.garrobex.widget.alertview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;

/**
 * A view representing a countdown.
 * Progress within this view is drawn as a ring in the overlay of the {@link CountdownButton}.
 * Once the animation completes, a click action will be performed.
 */
@SuppressLint("ViewConstructor")
class CountdownButton extends ImageButton {
    /**
     * The animator runs linearly from 0 to 360 degrees, so the sweep tracks elapsed time. For a
     * 5000 ms countdown, the ring is at 180 degrees after 2500 ms.
     */
    private final ValueAnimator animator;
    private final RingDrawable ring;
    /**
     * finished becomes true only when the animation runs to its end, and cancellable is fixed at
     * construction.
     */
    private boolean cancelled, finished, cancellable;

    /**
     * Initializes the button with the proper animator values.
     *
     * @param context      current context, see {@link android.view.View#View(Context)}
     * @param color        the color to be used in filling the progress bar
     * @param time         the duration of the countdown, in milliseconds
     * @param shouldCancel whether the countdown may be cancelled
     */
    CountdownButton(Context context, int color, long time, boolean shouldCancel) {
        super(context);

        ring = new RingDrawable(color);
        // The overlay draws the ring over the image content without affecting layout.
        getOverlay().add(ring);
        animator = ValueAnimator.ofFloat(0f, 360);
        animator.setDuration(time);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                final float position = (float)animator.getAnimatedValue();
                ring.setProgress(position);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean stopped;

            @Override
            public void onAnimationStart(Animator animation) {
                stopped = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                stopped = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (stopped) {
                    return;
                }
                // The button is marked finished before the click so that click handlers can tell a
                // countdown click apart through isFinished.
                finished = true;
                performClick();
            }
        });

        cancellable = shouldCancel;
    }

    /**
     * Remove all listeners and cancels the current animator.
     */
    private void stopAnimation() {
        // Listeners are removed before cancel because ValueAnimator.cancel also delivers
        // onAnimationEnd. Otherwise a cancelled countdown would set finished and click.
        animator.removeAllListeners();
        animator.removeAllUpdateListeners();
        animator.cancel();
    }

    /**
     * Cancel the animation that this button represents, if it may be cancelled.
     */
    public void cancel() {
        // Non-cancellable countdowns ignore this call, keep running, and still click at the end.
        if (!cancellable) {
            return;
        }
        cancelled = true;
        ring.stop();
        stopAnimation();
    }

    /**
     * @return <code>true</code> if the animation exposed by this button has run to completion
     */
    public boolean isFinished() {
        return finished;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The countdown starts when the button is attached, not when it is constructed.
        animator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaching stops the countdown without clicking.
        animator.cancel();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            // The ring bounds are only updated when the layout actually changed.
            ring.setBounds(left, top, right, bottom);
        }
    }

    /**
     * Inner class to handle drawing the progress bar.
     */
    private static class RingDrawable extends Drawable {
        private boolean cancelled = false;
        private final Paint paint;
        private final RectF bounds;
        private float progress = 0f;
        /**
         * The stroke width is in pixels and also insets the ring from every edge.
         */
        private final int strokeWidth = 8;

        /**
         * Initializes the paint and setups its color.
         *
         * @param color A color to be used in drawing the ring area, use
         *              {@link android.content.res.Resources.Theme#resolveAttribute(int, android.util.TypedValue, boolean)}
         *              to resolve a color if its in a resource
         */
        RingDrawable(int color) {
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            bounds = new RectF();
        }

        /**
         * Prevents the progress bar from being drawn.
         */
        public void stop() {
            cancelled = true;
            invalidateSelf();
        }

        /**
         * Updates the progress angle, in degrees from 0 to 360.
         *
         * @param value the progress angle, use {@link ValueAnimator#getAnimatedValue()}
         */
        void setProgress(float value) {
            progress = value;
            invalidateSelf();
        }

        @Override
        public void draw(Canvas canvas) {
            if (cancelled) {
                return;
            }

            // Draw the main ring in its faded form
            int currentAlpha = paint.getAlpha();
            // The background track is drawn at a tenth of the paint alpha; for example, 255
            // becomes 25.
            paint.setAlpha(currentAlpha / 10);
            // -90 degrees starts at the top, and both arcs sweep clockwise.
            canvas.drawArc(bounds, -90, 360, false, paint);

            // Draw the progress in its full color
            paint.setAlpha(currentAlpha);
            canvas.drawArc(bounds, -90, progress, false, paint);
        }

        @Override
        protected void onBoundsChange(Rect bounds) {
            super.onBoundsChange(bounds);

            // Transform the ring into a circle
            final int circleSize = Math.min(bounds.width(), bounds.height());
            final int horizontalOffset = (bounds.width() - circleSize) / 2;
            final int verticalOffset = (bounds.height() - circleSize) / 2;

            this.bounds.set(
                    horizontalOffset + strokeWidth,
                    verticalOffset + strokeWidth,
                    bounds.width() - horizontalOffset - strokeWidth,
                    bounds.height() - verticalOffset - strokeWidth
            );
        }

        /* Methods below are just relays to our paint */

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter filter) {
            paint.setColorFilter(filter);
        }

        @Override
        public int getOpacity() {
            // The output is translucent because of the faded track and anti-aliased edges.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
