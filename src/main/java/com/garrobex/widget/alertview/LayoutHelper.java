package com.garrobex.widget.alertview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.text.BreakIterator;

/**
 * Helper for styling image views and resolving text and drawable resources.
 * Instances of this class should not be retained to avoid holding a reference to Context
 */
final class LayoutHelper {

  private final static String TAG = "i";
  private final Context context;

  LayoutHelper(Context context) {
    if (context == null) {
      throw new IllegalArgumentException(
          "LayoutHelper cannot be instantiated with null Context");
    }
    this.context = context;
  }

  /**
   * Tests whether the text is a single word
   *
   * @param text Text to test
   * @return True if the text contains one and only one word
   */
  static boolean isSingleWord(CharSequence text) {
    // True when the first word boundary after the start is the end of the text. Example: "Hello"
    // gives 5 of 5, while "Hello!" gives 5 of 6. Empty text gives false.
    BreakIterator boundary = BreakIterator.getWordInstance();
    boundary.setText(text.toString());
    return boundary.next() == text.length();
  }

  void styleIconButton(ImageButton iconButton) {
    styleImageView(iconButton);
    iconButton.setBackgroundColor(Color.TRANSPARENT);
  }

  void styleImageView(ImageView iconView) {
    // setMaxHeight only takes effect with adjustViewBounds enabled, so both calls are needed.
    iconView.setMaxHeight(100);
    iconView.setAdjustViewBounds(true);
    iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
  }

  CharSequence resolveText(CharSequence text, int resId) {
    if (text == null) {
      // An explicit text wins. The resource is loaded only when text is null and resId is
      // positive; otherwise null is returned.
      if (resId > 0) {
        text = context.getString(resId);
        if (text == null) {
          Log.e(TAG, "Failed to load CharSequence with resource id " + resId);
          throw new IllegalArgumentException("Could not resolve string with id " + resId);
        }
      }
    }
    return text;
  }

  Drawable resolveDrawable(Drawable drawable, int resId) {
    if (drawable == null) {
      if (resId > 0) {
        drawable = context.getDrawable(resId);
      }
    }
    return drawable;
  }
}
