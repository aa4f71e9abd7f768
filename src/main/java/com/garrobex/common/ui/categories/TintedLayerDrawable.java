/*
 * A layer drawable that always applies one color filter, darkened while pressed or focused, with
 * the blend mode looked up by the tint color.
 */
package com.garrobex.common.ui.categories;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.SparseArray;

public class TintedLayerDrawable extends LayerDrawable {
  private SparseArray<PorterDuff.Mode> tintModes;
  private final int tintColor;

  public TintedLayerDrawable(Drawable[] layers, int tintColor,
                             SparseArray<PorterDuff.Mode> tintModes) {
    super(layers);
    this.tintColor = tintColor;
    this.tintModes = tintModes;
  }

  private int darkenColor(int color) {
    float[] hsv = new float[3];
    Color.colorToHSV(color, hsv);
    // Scales the HSV value, so a color with value 1.0 drops to 0.7.
    hsv[2] *= 0.7f; // darken the color by 30%
    return Color.HSVToColor(hsv);
  }

  @Override
  protected boolean onStateChange(int[] state) {
    // Check if the state includes pressed or focused
    boolean pressedOrFocused = false;

    for (int s : state) {
      if (s == android.R.attr.state_pressed || s == android.R.attr.state_focused) {
        pressedOrFocused = true;
        break;
      }
    }

    // Determine the tint mode (default to SRC_ATOP)
    PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_ATOP;
    if (tintModes != null) {
      // Modes are keyed by the tint color itself, so a color that is not in the map keeps
      // SRC_ATOP.
      PorterDuff.Mode mode = tintModes.get(tintColor);
      if (mode != null) {
        tintMode = mode;
      }
    }

    // Apply the color filter
    int color = pressedOrFocused ? darkenColor(tintColor) : tintColor;
    super.setColorFilter(color, tintMode);

    // Return the default onStateChange behavior
    return super.onStateChange(state);
  }

  @Override
  public boolean isStateful() {
    // Reporting stateful makes the framework pass state changes to onStateChange, which is the
    // only place the filter is applied.
    return true;
  }
}
