/*
 * AlertView is an alert container that keeps a thin colored line as a child, showing the widget's
 * closed state. The constructor creates that line and loads the style attributes into it, using
 * the same loadStyles path that setStyle later reuses. setCurrentAlert and clearAlert keep the
 * alertPresent flag in step with the container's alert. An optional shadow view, created on
 * request, copies this view's measured height after each measure pass.
 */
package com.garrobex.widget.alertview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Alert container that shows the current alert contents (if any) together with a thin "closed" line.
 *
 * Contains two components:
 * 1. closedView: represents the "closed" state of the widget, where only a thin line is displayed. Its height and
 * color are read from the style.
 * 2. alert area (the default parent view behavior): shows the current alert contents (if any)
 */
public final class AlertView extends AlertContainer {

    private static final String TAG = AlertView.class.getSimpleName();

    private final boolean debuggable;
    private final boolean debugLog;
    private boolean alertPresent;
    private final ClosedView closedView;
    private ShadowView shadowView;

    public AlertView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    public void clearAlert() {
        super.clearAlert();
        alertPresent = false;
    }

    /**
     * The shadow view is created on the first call and keeps its measured height at that moment,
     * which is 0 before the first measure. After that, onMeasure keeps it in sync.
     */
    public View getShadowView() {
        if (shadowView == null) {
            shadowView = new ShadowView(getContext());
            shadowView.setHeight(getMeasuredHeight());
        }
        return shadowView;
    }

    @Override
    void loadStyles(final TypedArray styles) {
        int closedHeight;
        // If the closedHeight attribute is set and this is not edit mode, its pixel size is used.
        // Otherwise the theme's listDivider drawable supplies the height, and a theme without a
        // divider gives 0.
        if (!isInEditMode() && styles.getType(Styleables.indexClosedHeight) != TypedValue.TYPE_NULL) {
            closedHeight = styles.getDimensionPixelSize(Styleables.indexClosedHeight, -1);
        } else {
            // In edit mode or closedHeight is NOT set, then use default divider as the height
            final TypedArray defaultDividerStyle = getContext().obtainStyledAttributes(new int[]{
                android.R.attr.listDivider});
            final Drawable divider = defaultDividerStyle.getDrawable(0);
            closedHeight = divider != null ? divider.getIntrinsicHeight() : 0;
            defaultDividerStyle.recycle();
        }

        // A -1 here comes from either branch: an unreadable dimension, or a divider without an
        // intrinsic height. Either way the height falls back to 2dp, so a density of 2.0 gives
        // 4px.
        if (closedHeight == -1) {
            Log.e(TAG, "WARNING - Could not read closedHeight attribute from style, defaulting to 2dp height");
            closedHeight = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getContext()
                .getResources()
                .getDisplayMetrics()));
        }

        this.setClosedHeight(closedHeight);

        // If no color is set, the line is drawn in opaque magenta.
        final int closedColor = styles.getColor(Styleables.indexClosedColor, 0xFFff00ff);
        this.setClosedColor(closedColor);

        if (debugLog) {
            Log.d(TAG, "closedHeight: " + closedHeight);
            Log.d(TAG, "closedColor: " + Integer.toHexString(closedColor));
        }

        // The closed-line settings are applied before the parent class reads its own attributes
        // from the same array.
        super.loadStyles(styles);
    }

    private static class ClosedView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        ClosedView(final Context context) {
            super(context);
        }

        void setColor(final int color) {
            // This turns drawing back on so that onDraw paints the line after the color changes.
            setWillNotDraw(false);
            paint.setColor(color);
            setVisibility(VISIBLE);
            invalidate();
        }

        @Override
        @SuppressLint("DrawAllocation")
        protected void onDraw(final Canvas canvas) {
            // Fills the whole clip area, so the line covers whatever size measuring gave it.
            canvas.drawRect(canvas.getClipBounds(), paint);
        }

        @Override
        protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            // Width comes from the size in the spec. Height is always the minimum height set by
            // setClosedHeight, whatever height the parent offers.
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), getMinimumHeight());
        }
    }

    @Override protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Width is forced to EXACTLY the offered size, so a wrap_content width still spans the
        // full available width.
        super.onMeasure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY),
            heightMeasureSpec);
        if (shadowView != null) {
            shadowView.setHeight(getMeasuredHeight());
        }
    }

    private static class ShadowView extends View {
        private int height;

        ShadowView(final Context context) {
            super(context);
            // Starts invisible: it takes part in layout but is never drawn.
            if (getVisibility() == VISIBLE) {
                setVisibility(INVISIBLE);
            }
        }

        void setHeight(final int height) {
            this.height = height;
            // Skips requesting a new layout while this view is already being laid out.
            if (!isInLayout()) {
                requestLayout();
            }
        }

        @Override
        protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            // Keeps the default measured width and replaces only the height with the stored value.
            setMeasuredDimension(getMeasuredWidth(), height);
        }
    }

    /**
     * Set color for the closed state view
     *
     * @param color int that represent the alert's color
     */
    public void setClosedColor(final int color) {
        closedView.setColor(color);
    }

    /**
     * Set height of the closed state view
     *
     * @param height  a positive number representing the view minimum height in its closed state
     */
    public void setClosedHeight(final int height) {
        // Zero is accepted, which hides the line; only negative heights throw.
        if (height < 0) {
            throw new IllegalArgumentException("The height must be a positive number");
        }
        closedView.setMinimumHeight(height);
    }

    @Override
    public void setCurrentAlert(final Alert alert) {
        super.setCurrentAlert(alert);
        if (alert == null) {
            clearAlert();
        } else {
            // alertPresent records whether the alert is used at the moment it is set. It is not
            // updated later if that changes.
            alertPresent = alert.isUsed();
        }
    }

    public void setStyle(final int styleResId) {
        // IDs of zero or below are rejected before any theme lookup.
        if (styleResId <= 0) {
            throw new IllegalArgumentException("Resource ID is not valid");
        }

        final TypedArray styles = getContext().getTheme().obtainStyledAttributes(styleResId, Styleables.attrsView);
        loadStyles(styles);
        styles.recycle();
    }

    public AlertView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        setWillNotDraw(false);

        this.debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        this.debugLog = false && debuggable;

        // The closed view must exist before loadStyles runs, because setClosedHeight and
        // setClosedColor write to it.
        closedView = new ClosedView(getContext());

        final TypedArray styles = context.getTheme().obtainStyledAttributes(attrs, Styleables.attrsView, 0,
            AlertStyles.defaultAlertStyle);
        loadStyles(styles);
        styles.recycle();

        // Adding it with a WRAP_CONTENT height lets ClosedView.onMeasure turn that height into its
        // minimum height.
        addView(closedView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT));
    }
}
