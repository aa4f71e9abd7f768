package app.settings.ui;

/**
 * The options with none of them set, for lists that follow no user setting (the call log).
 */
public class DefaultOptionFlags implements OptionFlags {
  public boolean isOptionA() { return false; }

  public boolean isOptionB() { return false; }

  public boolean isOptionC() { return false; }

  public boolean isOptionD() { return false; }

  public boolean isOptionE() { return false; }

  public boolean isRowsSwapped() { return false; }

  public boolean isOutgoing() { return false; }

  public boolean useAlternateLayout() { return false; }

  public boolean showPriorityIndicator() { return false; }

  public boolean showInlineGraphics() { return false; }

  public boolean showCategoryIcons() { return false; }
}
