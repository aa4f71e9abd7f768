package com.garrobex.common.ui.drawer;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
   An image view that flips the icon vertically when expanded.
 */
public class DropdownImageView extends AppCompatImageView {
    private boolean expanded;

    public DropdownImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Starts collapsed, so scaleY is 1 and the drawable is drawn as supplied.
        setExpanded(false);
    }

    /**
     * Set the drawable flipped or not.
     * @param expanded true to flip the drawable vertically.
     */
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        // A scaleY of -1 mirrors the view about its pivot (the centre by default), so one drawable
        // serves both states.
        setScaleY(this.expanded ? -1.0f : 1.0f);
    }
}
