package res;

import com.garrobex.hub.R;

/**
 * Resource ids of the app's own resources, by the names the callers use.
 */
public final class Strings {
    public static final int criticalMessage = R.string.permission_critical_message;
    public static final int criticalRationaleMessage = R.string.permission_critical_rationale_message;
    public static final int message = R.string.permission_message;
    public static final int negativeOverrideButton = R.string.permission_negative_override;
    public static final int negativeRationaleButton = R.string.permission_negative_rationale;
    public static final int negativeSkullButton = R.string.permission_negative_skull;
    public static final int positiveButton = R.string.permission_positive;
    public static final int positiveOverrideButton = R.string.permission_positive_override;
    public static final int rationaleMessage = R.string.permission_rationale_message;
    public static final int singleRationaleMessage = R.string.permission_single_rationale_message;
    public static final int skullMessage = R.string.permission_skull_message;
}
