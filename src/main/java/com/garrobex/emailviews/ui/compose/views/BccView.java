package com.garrobex.emailviews.ui.compose.views;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import app.resources.IdsMain;
import resources.IntegerIds;
import app.resources.LayoutIds;

/**
 * Provides a view that supports showing or hiding the Bcc field optionally with an
 * animation.
 *
 */
public class BccView extends RelativeLayout {
    private final View bccField;

    public BccView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    /**
     * Fade in the Bcc field.
     */
    private void fadeIn() {
        // The duration comes from a resource.
        int animMillis = getResources().getInteger(IntegerIds.fade_in_duration);



        //show the bcc field
        float bccAlpha = 0.0f;
        // The fade always starts from fully transparent, whatever the current alpha is.
        ObjectAnimator anim = ObjectAnimator.ofFloat(bccField, "alpha", bccAlpha, 1.0f);
        anim.setDuration(animMillis);
        anim.start();
    }

    /**
     * Tests whether the Bcc field is rendered on the screen.
     * @return true if the Bcc field is visible, false otherwise.
     */
    public boolean isBccShown() {
        return bccField.getVisibility() == View.VISIBLE;
    }

    /**
     * Show or hide the Bcc field optionally animating the presentation.
     * @param animate true to animate the state change, false for immediate.
     * @param show true to render the Bcc field, false to hide it.
     */
    public void setBccVisible(boolean animate, boolean show) {
        // Visibility is set before any animation, and focus moves into the field only when it is
        // shown.
        bccField.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            bccField.requestFocus();
            bccField.requestLayout();
        }
        if (animate) {
            fadeIn();
        } else {
            // Resets alpha after an earlier fade may have left it below 1; without animation, a
            // hidden field keeps its alpha.
            if (show) bccField.setAlpha(1.0f);
            requestLayout();
        }
    }

    /**
     * Inflates into this layout; bcc_field must exist in bcc_view or bccField is null.
     */
    public BccView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater.from(context).inflate(LayoutIds.bcc_view, this);

        bccField = findViewById(IdsMain.bcc_field);
    }
}
