package com.garrobex.widget.fab;

/**
 * Stores the resource identifiers of the dimensions used in this library.
 */
public final class DimenIds {
  /**
   * Fixed resource ids; each must match the app's compiled resource table.
   */
  public static final int iconSize = 2131165556;
  public static final int largeSize = 2131165557;
  public static final int smallSize = 2131165559;
}
