package com.garrobex.pim.settings.custom;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import app.links.MenuIds;
import app.links.ToolbarIds;

/**
 * Shows its tint as a colour swatch, or a circle view when the tint is 0. A 0 tint counts as none,
 * so transparent black never shows as a swatch.
 */
public class ColorPreferenceCompat extends Preference {

    private int tintColor;

    public ColorPreferenceCompat(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Set the layout resource of this preference.
        setLayoutResource(MenuIds.menuItemRes);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // Both views must exist in the bound layout, or the visibility calls below throw.
        View tintColorView = holder.itemView.findViewById(ToolbarIds.titleRes);
        View tintCircleView = holder.itemView.findViewById(ToolbarIds.iconRes);

        // Without a tint color, show the circle view instead of the color view.
        if (tintColor == 0) {
            tintColorView.setVisibility(View.GONE);
            tintCircleView.setVisibility(View.VISIBLE);

        } else {
            // A white tint uses Destination mode, any other tint uses Source Atop mode.
            tintColorView.setVisibility(View.VISIBLE);
            // DST leaves the background drawable as drawn. SRC_ATOP paints the tint over the
            // drawable's opaque pixels, which keeps its shape.
            PorterDuff.Mode mode = tintColor == Color.WHITE ? PorterDuff.Mode.DST: PorterDuff.Mode.SRC_ATOP;

            // Apply the tint to the background drawable of the color view.
            tintColorView.getBackground().setColorFilter(tintColor, mode);
            tintCircleView.setVisibility(View.GONE);
        }
    }
}
