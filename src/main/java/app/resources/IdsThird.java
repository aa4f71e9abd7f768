/*
 * Holds two fixed int resource id literals.
 */
package app.resources;

public final class IdsThird {
	public static final int resIdA = 2131689491;
	public static final int resIdB = 2131689497;

}
