/*
 * Holds four public int constants with consecutive values and no behaviour.
 */
package app.res2;

public final class RawIds {
  public static final int MENU_FIRST_ID = 2131755011;

  public static final int MENU_SECOND_ID = 2131755012;

  public static final int MENU_THIRD_ID = 2131755013;

  public static final int MENU_FOURTH_ID = 2131755014;
}
