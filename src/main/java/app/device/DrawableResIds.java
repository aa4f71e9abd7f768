/*
 * Holds four drawable resource ids, three as integer literals and one from the generated R class.
 */
package app.device;

public final class DrawableResIds {
  public static final int iconLargeId;
  public static final int iconSmallId;
  public static final int iconId;
  public static final int placeholderId;

  static {
    iconId = 2131230968;
    iconSmallId = 2131230967;
    iconLargeId = 2131230966;
    placeholderId = app.pro1.R.drawable.ic_user_un;
  }
}
