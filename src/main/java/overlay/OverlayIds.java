/*
 * Holds one fixed integer resource id, set once in a static initializer.
 */
package overlay;

public final class OverlayIds {
    public static final int textResId;

    static {
        textResId = 2131231249;
    }

}
