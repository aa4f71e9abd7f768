/*
 * Integer style constants; styleButton themes the navigation bar's button TextViews.
 */
package app.slideshow;

public final class SlideshowStyles {
  public static final int styleButton = 2131886900;
  public static final int styleDialog = 2131886901;
  public static final int styleToolbar = 2131886903;
}
