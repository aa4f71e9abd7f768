package com.garrobex.common.ui.participanttags;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.garrobex.hub.R;

/**
 * Places children left to right and starts a new row when the next child does not fit inside the
 * padding. A subclass can turn wrapping off through canWrap.
 */
public class FlowLayout extends ViewGroup {

    protected int childHorizontalMargin;
    protected int childVerticalMargin;

    public FlowLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FlowLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public FlowLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.FlowLayout);
            // Dimensions are cut to whole pixels; an attribute that is not set leaves its margin
            // at 0.
            setChildHorizontalMargin((int) ta.getDimension(R.styleable.FlowLayout_childHorizontalMargin, 0));
            setChildVerticalMargin((int) ta.getDimension(R.styleable.FlowLayout_childVerticalMargin, 0));
            ta.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int mode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        final int count = getChildCount();
        final int paddingLeft = getPaddingLeft();
        final int paddingTop = getPaddingTop();
        int height = paddingTop;
        int childHeight = 0;

        int remainingWidth = widthSize - paddingLeft - getPaddingRight();
        int remainingHeight = heightSize - paddingTop - getPaddingBottom();

        // If the height size spec is "at most", each child may take at most the remaining
        // height. Otherwise the children are measured without a height limit.
        int childHeightMeasureSpec = (mode == MeasureSpec.AT_MOST) ?
                MeasureSpec.makeMeasureSpec(remainingHeight, MeasureSpec.AT_MOST) :
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

        int childWidth = paddingLeft;

        outer:
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != GONE) {

                // we don't need to know the actual width, we just need to know how much width we
                // have to draw in. So we pass the max width. that's why we also pass a AT_MOST
                // spec. If we used an UNSPECIFIED spec, then the child could pick its own width
                int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(remainingWidth, MeasureSpec.AT_MOST);
                // now, given the width spec, ask the child for its most preferred height
                child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
                final int w = child.getMeasuredWidth();
                childHeight = child.getMeasuredHeight();

                // The horizontal margin counts after every child, so a child fits only if one
                // trailing margin fits too. With no padding, margin 8 and 40-wide children in
                // width 100, two children end at 96 and the third starts a new row.
                if (childWidth + w + childHorizontalMargin > widthSize - getPaddingRight()) {
                    if (canWrap()) {
                        childWidth = paddingLeft;
                        // Each new row's height is taken from the child that starts it.
                        height += childVerticalMargin + childHeight;
                    } else {
                        // With wrapping off, measuring stops at the first child that does not fit,
                        // and later children are not measured at all.
                        break outer;
                    }
                }
                childWidth += w + childHorizontalMargin;
            }
        }
        // The loop adds a row's height only when it wraps, so the last row is added here. With no
        // visible children childHeight stays 0, giving top padding plus vertical margin plus
        // bottom padding.
        height += childVerticalMargin + childHeight;
        final int requiredHeight = height + getPaddingBottom();
        // Width is always the spec size whatever its mode; only the height follows the content.
        setMeasuredDimension(widthSize, requiredHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int count = getChildCount();
        final int width = r - l;
        final int paddingLeft = getPaddingLeft();
        int childLeft = paddingLeft;
        int childTop = getPaddingTop();

        boolean overflow = false;

        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != GONE) {

                final int childWidth = child.getMeasuredWidth();
                final int childHeight = child.getMeasuredHeight();

                if (childLeft + childWidth + childHorizontalMargin > width - getPaddingRight()) {
                    childLeft = paddingLeft;
                    childTop += childVerticalMargin + childHeight;
                    overflow = true;
                }

                // overflow never goes back to false, so once a row breaks with wrapping off, every
                // later visible child is left unlaid and onChildHidden runs once for each of
                // them.
                if (canWrap() || !overflow) {
                    child.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);
                    childLeft += childWidth + childHorizontalMargin;
                } else {
                    onChildHidden();
                }
            }
        }
    }

    protected void onChildHidden() {
        // override as needed
    }

    protected boolean canWrap() {
        return true; // override to check if we can continue to wrap
    }

    public void setChildHorizontalMargin(int childHorizontalMargin) {
        this.childHorizontalMargin = childHorizontalMargin;
    }

    public void setChildVerticalMargin(int childVerticalMargin) {
        this.childVerticalMargin = childVerticalMargin;
    }
}
