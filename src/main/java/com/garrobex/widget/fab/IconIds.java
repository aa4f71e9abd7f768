package com.garrobex.widget.fab;

/**
 * Stores the resource identifiers of the icons used in this library.
 */
public final class IconIds {
  /**
   * Fixed resource ids; each must match the app's compiled resource table.
   */
  public static final int fallbackIcon = 2131231241;
  public static final int closeIcon = 2131231258;
}
