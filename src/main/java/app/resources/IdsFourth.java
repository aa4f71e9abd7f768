/*
 * Holds four fixed int resource id literals.
 */
package app.resources;

public final class IdsFourth {
    public static final int resIdA = 2131755016;
    public static final int resIdB = 2131755017;
    public static final int resIdC = 2131755018;
    public static final int resIdD = 2131755019;

}
