/*
 * Draws a category's color as a tinted swatch shape with a check mark on top, and flips that check
 * on each click before reporting the category to a listener. bind must run first: it inflates the
 * content and looks up the swatch and check views that setChecked, setColor and onClick use. For
 * an unchecked swatch whose color is in the optional preset list, the check is shown in gray
 * instead of hidden.
 */
package com.garrobex.common.ui.categories;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.garrobex.message.service.CategoryValue;

import app.res2.DrawableResources;
import app.res2.IdResources;
import app.res2.LayoutResources;

/**
 * A Swatch view for use in a color picker.
 */
@SuppressLint("ViewConstructor")
public class ColorPickerSwatch extends FrameLayout implements View.OnClickListener {

  public interface OnSwatchClickListener {
    /**
     * Called when the swatch is clicked.
     *
     * @param category the category value for this swatch.
     */
    void onSwatchClicked(CategoryValue category);
  }

  private OnSwatchClickListener swatchListener;
  private ImageView swatchView;
  private ImageView checkView;
  private CategoryValue category;
  private int color;
  private boolean checked;
  private int[] presetColors;

  public ColorPickerSwatch(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  private void updateCheckTint(boolean checked) {
    if (!checked) { //checked state handled by setChecked.
      // If the color is one of the preset colors, then tint the checkview gray.
      if (color != Color.TRANSPARENT && presetColors != null && isColorInPresets()) {
        checkView.setVisibility(View.VISIBLE);
        Drawable d = checkView.getDrawable().mutate();
        d.setTint(0xFF4C4C4C);
      }
    }
  }

  /**
   * Linear search; callers must have checked presetColors for null first.
   */
  private boolean isColorInPresets() {
    for (int i = 0; i < presetColors.length; i++) {
      if (presetColors[i] == color) {
        return true;
      }
    }
    return false;
  }

  private void setChecked(boolean checked) {
    this.checked = checked;
    if (checked) {
      checkView.setVisibility(View.VISIBLE);
      checkView.getDrawable().setTintList(null); //remove tint.
    } else {
      checkView.setVisibility(View.GONE);
    }
  }

  private void setColor(int color) {
    Drawable[] d = { getContext().getResources().getDrawable(DrawableResources.swatch_shape)};
    SparseArray<PorterDuff.Mode> tintModes = new SparseArray<>();
    // A white category color maps to DST, which keeps the shape's own pixels and ignores the tint;
    // every other color uses the drawable's default SRC_ATOP mode.
    tintModes.put(Color.WHITE, PorterDuff.Mode.DST);
    Drawable background = new TintedLayerDrawable(d, color, tintModes);
    swatchView.setImageDrawable(background);
  }

  public void bind(Context context,
                   CategoryValue category,
                   boolean initChecked,
                   int[] presetColors,
                   OnSwatchClickListener listener) {
    // A null category gives a transparent color, which also rules out the gray preset check.
    this.color = category != null ? category.getColorValue() : Color.TRANSPARENT;
    this.category = category;
    this.swatchListener = listener;
    this.presetColors = presetColors;
    LayoutInflater.from(context).inflate(LayoutResources.color_picker_swatch, this);

    this.swatchView = findViewById(IdResources.swatch);
    this.checkView = findViewById(IdResources.swatch_check);

    setColor(color);
    setChecked(initChecked);
    // Runs after setChecked so that it can show the check again after setChecked has hidden it for
    // an unchecked swatch.
    updateCheckTint(initChecked);
    setOnClickListener(this);
  }

  @Override
  public void onClick(View v) {
    // The local check state flips before the listener is told, so the view already shows the new
    // state when the listener runs.
    setChecked(!checked);
    if (swatchListener != null) {
      swatchListener.onSwatchClicked(category);
    }
  }
}
