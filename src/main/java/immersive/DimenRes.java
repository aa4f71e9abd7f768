/*
 * Dimension resource id giving ImmersiveHelper's equal padding on all four sides.
 */
package immersive;

public final class DimenRes {
    public static final int dimenRes = 2131165854;
}
