/*
 * Color resource id that ImmersiveHelper uses as the overlay background color.
 */
package immersive;

public final class ColorRes {
    public static final int colorRes = 2131100373;
}
