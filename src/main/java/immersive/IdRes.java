/*
 * View id of the padded container in which ImmersiveActivity hosts its fragment.
 */
package immersive;

public final class IdRes {
    public static final int idRes = 2131297114;
}
