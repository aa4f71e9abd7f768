/*
 * Holds three int resource id constants; the class has no logic.
 */
package resources;

/**
 * Resource ids.
 */
public final class StringRes {
    public static final int appNameRes = 2131886268;
    public static final int appTitleRes = 2131886571;
    public static final int appLabelRes = 2131886583;
}
