/*
 * Holds one string resource id constant, set in a static initializer.
 */
package app.launcher;

public final class StringIds {
    public static final int STRING_ID;

    static {
        STRING_ID = 2131100372;
    }
}
