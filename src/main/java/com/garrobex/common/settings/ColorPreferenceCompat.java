/*
 * A preference row that shows either a swatch tinted with the stored color or a hint, whichever
 * fits the current color. setColor stores the value and calls notifyChanged so that the row is
 * bound again, and onBindViewHolder then uses the new color.
 */
package com.garrobex.common.settings;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import app.device.LayoutResIds;
import res.ViewResIds;

/**
 * Preference that shows the selected color, or a hint when no color is set.
 */
@Deprecated
public class ColorPreferenceCompat extends Preference
{
	private int color;

	public ColorPreferenceCompat(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
		setLayoutResource(LayoutResIds.layoutResId);
	}

	public void setColor(final int color)
	{
		this.color = color;
		notifyChanged();
	}

	@Override
	public void onBindViewHolder(final PreferenceViewHolder viewHolder)
	{
		super.onBindViewHolder(viewHolder);

		final View root = viewHolder.itemView;

		View coloredLabel = root.findViewById(ViewResIds.labelResId);
		View hintLabel = root.findViewById(ViewResIds.hintResId);

		// A color of 0 counts as no color, so a fully transparent black can never be shown as a
		// swatch and shows the hint instead.
		if(color == 0)
		{
			coloredLabel.setVisibility(View.GONE);
			hintLabel.setVisibility(View.VISIBLE);
		}
		else
		{
			coloredLabel.setVisibility(View.VISIBLE);
			// SRC_ATOP tints only the opaque pixels of the label's background, so the drawable's
			// shape is kept.
			coloredLabel.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
			hintLabel.setVisibility(View.GONE);
		}
	}
}
