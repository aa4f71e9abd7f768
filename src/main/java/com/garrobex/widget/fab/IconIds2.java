package com.garrobex.widget.fab;

/**
 * The five icon slots of the floating toolbar's icon row.
 */
public final class IconIds2 {
  public static final int icon0 = R.id.fab_toolbar_icon_0;
  public static final int icon1 = R.id.fab_toolbar_icon_1;
  public static final int icon2 = R.id.fab_toolbar_icon_2;
  public static final int icon3 = R.id.fab_toolbar_icon_3;
  public static final int icon4 = R.id.fab_toolbar_icon_4;
}
