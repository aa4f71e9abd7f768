/*
 * A slide that inflates its own layout, finds the slide image, and switches that image between two
 * placements. At zoom 1 the image fills its parent, anchored to the bottom, with a top margin of
 * nearUpperShift and a bottom margin of minus nearLowerShift; any other zoom wraps it, centers it
 * and zeroes both margins. The constructor reads default shifts from dimension resources, lets XML
 * attributes override them and the zoom, then applies zoom before the shifts. The shift setters
 * only touch layout params while zoom is 1, so a shift stored in another mode takes effect at the
 * next setZoom(1). On landscape phones the margins are left alone and the slide is measured to
 * exactly its parent's size.
 */
package com.garrobex.pim.slideshow;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.slideshow.ResourceIds;
import slideshow.SlideshowDimens;
import app.slideshow.SlideshowHelper;
import app.slideshow.SlideshowLayouts;
import slideshow.SlideshowStyleable;

public class FeatureSlide extends LinearLayoutSlide {

    protected final ImageView image;
    /**
     * Shifts are pixel values truncated from dimension floats; both start at 0 until the
     * constructor sets them.
     */
    protected int nearLowerShift;
    protected int nearUpperShift;
    /**
     * Starts at -1 so the constructor's first setZoom call always differs and applies a placement,
     * even for zoom 0.
     */
    protected int zoom = -1;

    public FeatureSlide(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FeatureSlide(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public FeatureSlide(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        layoutInflater.inflate(SlideshowLayouts.layoutSlide, this, true);

        image = (ImageView)findViewById(ResourceIds.slideImage);

        // The int cast truncates the pixel dimension, e.g. 12.7px becomes 12.
        int defaultUpperShift = (int)context.getResources().getDimension(SlideshowDimens.defaultUpperShift);
        int defaultLowerShift = (int)context.getResources().getDimension(SlideshowDimens.defaultLowerShift);
        int defaultZoom = 0;

        // With null attrs (a view built in code) the resource defaults and zoom 0 are used.
        if (attrs != null) {
            TypedArray attributes = context.obtainStyledAttributes(attrs, SlideshowStyleable.FeatureSlide);

            if (attributes.hasValue(SlideshowStyleable.FeatureSlide_zoom)) {
                defaultZoom = attributes.getInteger(SlideshowStyleable.FeatureSlide_zoom, 0);
            }

            if (attributes.hasValue(SlideshowStyleable.FeatureSlide_nearUpperShift)) {
                defaultUpperShift = (int)attributes.getDimension(SlideshowStyleable.FeatureSlide_nearUpperShift, defaultUpperShift);
            }

            if (attributes.hasValue(SlideshowStyleable.FeatureSlide_nearLowerShift)) {
                defaultLowerShift = (int)attributes.getDimension(SlideshowStyleable.FeatureSlide_nearLowerShift, defaultLowerShift);
            }

            // The TypedArray goes back to the pool here and must not be read afterwards.
            attributes.recycle();
        }

        // Zoom goes first: setZoom(1) applies margins from the still-zero shift fields, then each
        // shift setter sees a changed value and applies the real margin because zoom is already 1.
        setZoom(defaultZoom);
        setNearUpperShift(defaultUpperShift);
        setNearLowerShift(defaultLowerShift);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // On landscape phones the offered specs are replaced by the parent's already-measured
        // size; with no parent the incoming specs pass through.
        if (SlideshowHelper.isLandscapeMobile(getContext())) {
            View parent = (View)getParent();
            if (parent != null) {
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(parent.getMeasuredWidth(), MeasureSpec.EXACTLY);
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(parent.getMeasuredHeight(), MeasureSpec.EXACTLY);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public int getNearLowerShift() {
        return nearLowerShift;
    }

    public int getNearUpperShift() {
        return nearUpperShift;
    }

    public int getZoom() {
        return zoom;
    }

    public void setNearLowerShift(int nearLowerShift) {
        // An equal value returns early; otherwise the margin changes only while zoomed, and the
        // value is stored either way for a later setZoom(1).
        if (nearLowerShift != this.nearLowerShift) {
            if (getZoom() == 1) {
                applyBottomShift(nearLowerShift);
            }
            this.nearLowerShift = nearLowerShift;
        }
    }

    public void setNearUpperShift(int nearUpperShift) {
        if (nearUpperShift != this.nearUpperShift) {
            if (getZoom() == 1) {
                applyTopShift(nearUpperShift);
            }
            this.nearUpperShift = nearUpperShift;
        }
    }

    public void setZoom(int zoom) {
        if (zoom != this.zoom) {
            // Only 1 means zoomed; 0, negatives and any other value take the wrap-and-center
            // branch with zero margins.
            if (zoom == 1) {
                matchParentAtBottom(image.getLayoutParams());
                applyTopShift(nearUpperShift);
                applyBottomShift(nearLowerShift);
            } else {
                wrapContentCentered(image.getLayoutParams());
                applyTopShift(0);
                applyBottomShift(0);
            }
            this.zoom = zoom;
        }
    }

    /**
     * A rule value of 0 clears bottom alignment and -1 (RelativeLayout.TRUE) turns on centering;
     * frame params use gravity instead, and other param types only get the size change.
     */
    protected void wrapContentCentered(ViewGroup.LayoutParams layoutParams) {
        layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        if (layoutParams instanceof RelativeLayout.LayoutParams) {
            ((RelativeLayout.LayoutParams) layoutParams).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
            ((RelativeLayout.LayoutParams) layoutParams).addRule(RelativeLayout.CENTER_IN_PARENT, -1);
        } else if (layoutParams instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) layoutParams).gravity = Gravity.CENTER;
        }
    }

    /**
     * A negative bottom margin lets the image reach past its parent's bottom edge, e.g. a shift of
     * 24 gives a margin of -24. The cast requires the image's params to be RelativeLayout params.
     */
    protected void applyBottomShift(int nearLowerShift) {
        if (SlideshowHelper.isLandscapeMobile(getContext())) {
            return;
        }

        ViewGroup.LayoutParams layoutParams = image.getLayoutParams();
        ((RelativeLayout.LayoutParams)layoutParams).bottomMargin = -nearLowerShift;
    }

    /**
     * Only relative params get the horizontal-center and parent-bottom rules; other param types
     * just get the match-parent size.
     */
    protected void matchParentAtBottom(ViewGroup.LayoutParams layoutParams) {
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        if (layoutParams instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) layoutParams;
            relativeParams.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
            relativeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
        }
    }

    /**
     * The margin is the shift as given, so a positive value pushes the image down; skipped on
     * landscape phones like the bottom shift.
     */
    protected void applyTopShift(int nearUpperShift) {
        if (SlideshowHelper.isLandscapeMobile(getContext())) {
            return;
        }

        ViewGroup.LayoutParams layoutParams = image.getLayoutParams();
        ((RelativeLayout.LayoutParams)layoutParams).topMargin = nearUpperShift;
    }
}
