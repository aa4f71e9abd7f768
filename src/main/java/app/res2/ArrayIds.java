/*
 * Holds two public int constants with consecutive values and no behaviour.
 */
package app.res2;

public final class ArrayIds {
  public static final int ICON_PRIMARY_ID = 2130903051;

  public static final int ICON_SECONDARY_ID = 2130903052;
}
