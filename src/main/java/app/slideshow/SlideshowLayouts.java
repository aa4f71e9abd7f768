/*
 * Groups three integer constants named as layout resource identifiers.
 */
package app.slideshow;

public final class SlideshowLayouts {
  public static final int layoutSlide = 2131493180;
  public static final int layoutSlideCaption = 2131493182;
  public static final int layoutSlideFooter = 2131493183;
}
