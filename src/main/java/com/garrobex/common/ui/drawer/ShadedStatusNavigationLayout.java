package com.garrobex.common.ui.drawer;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.drawerlayout.widget.DrawerLayout;

/**
 * A {@link RelativeLayout} that draws a shading behind the status bar while its parent
 * {@link DrawerLayout} slides. The shading is only shown when the window lays out behind the
 * status bar and this layout does not fit system windows.
 */
public class ShadedStatusNavigationLayout extends RelativeLayout {
    private ColorDrawable scrimDrawable;
    private int scrimAlpha = 255;
    /**
     * Latest drawer slide fraction, 0 when closed and 1 when fully open.
     */
    private float slideOffset = 0.0f;
    private final FrameLayout scrimView;

    private final DrawerLayout.DrawerListener drawerListener = new DrawerLayout.SimpleDrawerListener() {
        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {
            super.onDrawerSlide(drawerView, slideOffset);
            ShadedStatusNavigationLayout.this.slideOffset = slideOffset;
            // Recomputes the alpha on every slide event so the shading follows the drawer
            // continuously.
            updateScrimAlpha();
        }
    };

    public ShadedStatusNavigationLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShadedStatusNavigationLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public ShadedStatusNavigationLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        int statusBarHeight = 0;

        // getIdentifier returns 0 when the platform has no such dimen; the height then stays 0 and
        // the scrim takes no space.
        int statusBarHeightId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (statusBarHeightId != 0) {
            statusBarHeight = context.getResources().getDimensionPixelSize(statusBarHeightId);
        }

        scrimView = new FrameLayout(context);
        addView(scrimView, LayoutParams.MATCH_PARENT, statusBarHeight);
        // Default scrim: black at 60% opacity.
        scrimDrawable = new ColorDrawable(0x99000000);
        scrimView.setBackground(scrimDrawable);
        // Kept hidden until onAttachedToWindow confirms the window draws behind the status bar.
        scrimView.setVisibility(GONE);

        // Sets scrimAlpha to 0x99 (153) and applies it at slideOffset 0, so the scrim stays fully
        // transparent until the drawer moves.
        setScrimColor(0x99000000);
    }

    private void updateScrimAlpha() {
        // Scales the colour's own alpha by the slide fraction, e.g. 0.5 * 153 = 76; the int cast
        // truncates.
        int scrimAlphaAtCurrentOffset = (int) (slideOffset * scrimAlpha);
        scrimDrawable.setAlpha(scrimAlphaAtCurrentOffset);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The shading is only needed when content is laid out under the status bar and this layout
        // is not inset for it.
        boolean layoutFullScreen = (getWindowSystemUiVisibility() & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) != 0;
        if (getParent() instanceof DrawerLayout && layoutFullScreen && !getFitsSystemWindows()) {
            ((DrawerLayout) getParent()).addDrawerListener(drawerListener);
            scrimView.setVisibility(VISIBLE);
            // Moves the scrim to the end of the child list so it draws above the other children.
            bringChildToFront(scrimView);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // The listener may not have been added; DrawerLayout ignores removal of an unregistered
        // listener.
        if (getParent() instanceof DrawerLayout) {
            ((DrawerLayout) getParent()).removeDrawerListener(drawerListener);
        }
    }

    /**
     * Sets the color to draw scrims with.
     *
     * <p>Set to 0 for no scrim color.</p>
     *
     * @param color new scrim color in 0xAARRGGBB format
     */
    public void setScrimColor(int color) {
        // Unsigned shift keeps the alpha in 0..255; a signed shift would go negative for alphas of
        // 0x80 and above, e.g. 0x99000000 gives 153.
        scrimAlpha = color >>> 24;
        scrimDrawable.setColor(color);
        updateScrimAlpha();
    }
}
