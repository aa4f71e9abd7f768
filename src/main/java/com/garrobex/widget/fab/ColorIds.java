package com.garrobex.widget.fab;

/**
 * Stores the resource identifiers of the colors used in this library.
 */
public final class ColorIds {
  /**
   * Fixed resource ids; each must match the app's compiled resource table.
   */
  public static final int closePaintColor = 2131100233;
  public static final int rippleBackground = 2131100236;
  public static final int rippleColor = 2131100239;
}
