package app.settings.ui;

/**
 * Tells whether the options A through E are set.
 */
public interface OptionFlags {

  /**
   * Each flag is reported on its own; no option depends on another.
   */
  boolean isOptionA();

  boolean isOptionB();

  boolean isOptionC();

  boolean isOptionD();

  boolean isOptionE();

  boolean isRowsSwapped();

  boolean isOutgoing();

  boolean useAlternateLayout();

  boolean showPriorityIndicator();

  boolean showInlineGraphics();

  boolean showCategoryIcons();
}
