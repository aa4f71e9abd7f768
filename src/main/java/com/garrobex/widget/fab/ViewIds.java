package com.garrobex.widget.fab;

/**
 * Stores the resource identifiers of the views used in this library.
 */
public final class ViewIds {
  /**
   * Fixed resource id; it must match the app's compiled resource table.
   */
  public static final int floatingButton = 2131493084;
  /**
   * Layout of the floating toolbar\'s row of menu icons.
   */
  public static final int iconsBar = R.layout.fab_icons_bar;
}
