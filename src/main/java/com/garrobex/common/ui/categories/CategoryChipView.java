/*
 * Renders one category as a chip: the background drawable is multiplied by the category color, and
 * the label gets one of two theme text colors, chosen by which gives more contrast against that
 * color's relative luminance. Names longer than 21 characters are cut and given an ellipsis.
 */
package com.garrobex.common.ui.categories;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrobex.message.service.CategoryValue;

import app.res2.BackgroundResources;
import app.res2.IdResources;
import app.res2.LayoutResources;

/**
 * A view presenting a Category as a colored chip.
 */
public class CategoryChipView extends RelativeLayout {

  private TextView labelView;
  private Drawable chipBackground;

  public CategoryChipView(Context context) {
    super(context);
    initViews();
  }

  /**
   * Relative luminance of an ARGB color.
   */
  private static double relativeLuminance(int color) {
    // Expects the eight-digit hex form an opaque color gives; for 0xFF336699, "ff336699" yields
    // r=51, g=102, b=153.
    String hexString = Integer.toHexString(color);
    int r = Integer.parseInt(hexString.substring(2, 4), 16);
    int g = Integer.parseInt(hexString.substring(4, 6), 16);
    int b = Integer.parseInt(hexString.substring(6, 8), 16);

    double linearR = linearizeChannel(r);
    double linearG = linearizeChannel(g);
    double linearB = linearizeChannel(b);

    return 0.2126 * linearR + 0.7152 * linearG + 0.0722 * linearB;
  }

  private int contrastingTextColor(int bg) {
    double bgLum = relativeLuminance(bg);
    // Contrast ratios against white (luminance 1) and black (luminance 0). At luminance 0.5, white
    // gives 1.05/0.55 ≈ 1.9 and black 0.55/0.05 = 11, so the bright-background text color is
    // chosen; the switch falls near luminance 0.18.
    double whiteContrast = (Math.max(bgLum, 1.0) + 0.05) / (Math.min(bgLum, 1.0) + 0.05);
    double blackContrast = (Math.max(bgLum, 0.0) + 0.05) / (Math.min(bgLum, 0.0) + 0.05);

    return whiteContrast < blackContrast ? getTextColorForBrightBg() : getTextColorForDarkBg();
  }

  static double linearizeChannel(int c) {
    double vSrgb = (double) c / 255.0;
    // Converts an 8-bit sRGB channel to linear light: 255 maps to 1.0, while 10 (about 0.039)
    // falls in the linear segment and gives about 0.003.
    return vSrgb <= 0.03928 ? vSrgb / 12.92 : Math.pow((vSrgb + 0.055) / 1.055, 2.4);
  }

  private void initViews() {
    View.inflate(getContext(), LayoutResources.category_chip, this);
    // mutate() gives this chip its own drawable state, so the color filter set later does not tint
    // other views that share the same background.
    chipBackground = findViewById(IdResources.chip_background).getBackground().mutate();
    labelView = findViewById(IdResources.chip_label);
  }

  private int getTextColorForBrightBg() {
    return getContext().getColor(BackgroundResources.chip_text_bright_bg);
  }

  private int getTextColorForDarkBg() {
    return getContext().getColor(BackgroundResources.chip_text_dark_bg);
  }

  private void setChipColor(int color) {
    chipBackground.clearColorFilter();
    chipBackground.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
    labelView.setTextColor(contrastingTextColor(color));
  }

  public void setCategory(CategoryValue category) {
    setChipColor(category.getColorValue());
    if (category.getName().length() > 21) {
      // A 25-character name becomes its first 21 characters, trimmed, plus "...".
      String ellipsizedName = category.getName().substring(0,21).trim() + "...";
      labelView.setText(ellipsizedName);
    } else {
      labelView.setText(category.getName());
    }
  }
}
