/*
 * Holds a single public int constant and no behaviour of its own.
 */
package app.res2;

public final class ResourceIdsI {
  public static final int LAYOUT_MAIN_ID = 2131558406;
}
