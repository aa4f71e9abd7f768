/*
 * Integer attribute constants used as background and color defaults in PhotoSlideshowFragment.
 */
package app.slideshow;

public final class SlideshowAttrs {
  public static final int attrBackground = 2130968840;
  public static final int attrSize = 2130968711;
}
