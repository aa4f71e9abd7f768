/*
 * Preference row that shows a color swatch in its widget area, or a "none" label when no color is
 * held. The constructor installs the widget layout that holds both views, and each bind picks
 * which of the two is visible and tints the swatch with the stored color.
 */
package com.garrobex.common.settings.ui.appcompat;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.view.View;

import com.garrobex.common.settings.ui.SettingsResources.SettingsIds;
import com.garrobex.common.settings.ui.SettingsResources.SettingsLayouts;

/**
 * A {@link Preference} that shows a color indicator.
 */
public class ColorPreferenceCompat extends Preference {
    private int colorValue;

    public ColorPreferenceCompat(Context context, AttributeSet attrs) {
        super(context, attrs);

        setWidgetLayoutResource(SettingsLayouts.libsettingsui_color_indicator);
    }

    @Override
    public void onBindViewHolder(final PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        final View view = holder.itemView;
        final View colorIndicator = view.findViewById(SettingsIds.color_indicator);
        final View none = view.findViewById(SettingsIds.none_text);
        // Zero counts as no color, so fully transparent black (0x00000000) also shows the none
        // label instead of a swatch.
        if (colorValue == 0) {
            colorIndicator.setVisibility(View.GONE);
            none.setVisibility(View.VISIBLE);
        } else {
            colorIndicator.setVisibility(View.VISIBLE);
            colorIndicator.getBackground().setColorFilter(colorValue, PorterDuff.Mode.SRC_ATOP);
            none.setVisibility(View.GONE);
        }
    }
}
