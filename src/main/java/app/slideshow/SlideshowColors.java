/*
 * Integer color constants; colorTint supplies SlideshowHelper's background color.
 */
package app.slideshow;

public final class SlideshowColors {
  public static final int colorPrimary = 2131100074;
  public static final int colorTint = 2131100378;
}
