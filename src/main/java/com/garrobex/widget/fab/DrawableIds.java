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
  /**
   * Animators of the floating toolbar: the clipping bar collapsing, the icon row hiding and showing.
   */
  public static final int collapseToolbar = R.animator.fab_toolbar_collapse;
  public static final int hideIcons = R.animator.fab_icons_hide;
  public static final int showIcons = R.animator.fab_icons_show;
}
