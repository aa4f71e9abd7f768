package com.garrobex.common.settings;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;

import com.garrobex.common.R;

/**
 * A {@link android.preference.Preference} that displays a color indication view.
 */
public class ColorPreference extends Preference {

    /** The currently displayed color. */
    private int mColor;

    /**
     * Creates a new {@code ColorPreference} with the given context and attributes.
     *
     * @param context The current context.
     * @param attrs   The attributes for the preference.
     */
    public ColorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWidgetLayoutResource(R.layout.common_color_indicator);
    }

    /**
     * Binds the created view to the data of this preference.
     *
     * @param view The view created for this preference.
     */
    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        View indicatorView = view.findViewById(R.id.color_indicator);
        View noneTextView = view.findViewById(R.id.none_text);
        // Color.TRANSPARENT is 0, so a preference whose color was never set also shows the "none"
        // text instead of the indicator.
        if (mColor == Color.TRANSPARENT) {
            indicatorView.setVisibility(View.GONE);
            noneTextView.setVisibility(View.VISIBLE);
        } else {
            indicatorView.setVisibility(View.VISIBLE);
            Drawable colorView = indicatorView.getBackground();
            // The tint keeps the background drawable's shape and paints it in mColor. It is
            // applied again on every bind.
            colorView.setColorFilter(mColor, PorterDuff.Mode.SRC_ATOP);
            noneTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the color to be displayed by this preference.
     *
     * @param color The color to be displayed.
     */
    public void setColor(int color) {
        mColor = color;
        // Makes the preference rebind its view so that onBindView picks up the new color.
        notifyChanged();
    }
}
