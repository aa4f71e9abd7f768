/*
 * Holds two public int constants with consecutive values and no behaviour.
 */
package app.res2;

public final class ResourceIdsJ {
  public static final int STRING_PRIMARY_ID = 2131689484;

  public static final int STRING_SECONDARY_ID = 2131689485;
}
