package com.garrobex.widget.fab;

/**
 * Stores the resource identifiers of the state animator and drawables used in this library.
 */
public final class DrawableIds {
  /**
   * Fixed resource ids; each must match the app's compiled resource table.
   */
  public static final int buttonStateAnimator = 2130837504;
  public static final int shadowDrawable = 2130837505;
  public static final int highlightDrawable = 2130837512;
  public static final int closeDrawable = 2130837513;
}
