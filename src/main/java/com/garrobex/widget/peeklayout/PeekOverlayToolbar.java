/*
 * Toolbar that follows the peek offset by translating itself up by exactly that many pixels, so at
 * offset 100 it sits at Y -100; its open and close callbacks do nothing.
 */
package com.garrobex.widget.peeklayout;

import android.content.Context;
import android.util.AttributeSet;

import com.garrobex.pim.appbar.PIMToolbarCompat;

import resources.PeekAttrs;

public class PeekOverlayToolbar extends PIMToolbarCompat implements PeekLayout.PeekLayoutListener {

    public PeekOverlayToolbar(Context context, AttributeSet attrs) {
        // Uses the peek toolbar style attribute as the default style.
        this(context, attrs, PeekAttrs.peekToolbarStyle);
    }

    @Deprecated
    public void setPeekTitle(int titleRes) {
        // No-op
    }

    public PeekOverlayToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setNavigationButtonTint(0);
    }

    @Override
    public void onPeekClosed() {
        // No-op
    }

    @Override
    public void onPeekOpened() {
        // No-op
    }

    @Override
    public void onPeekOffsetChanged(int eventY, float openRatio, float peekRatio) {
        // The negative offset lifts the toolbar, which getToolbarSize in the layout subtracts from
        // the visible height.
        setY(-eventY);
    }
}
