package res;

import com.garrobex.hub.R;

/**
 * Resource ids of the app's own resources, by the names the callers use.
 */
public final class IntegerResources {
    public static final int activationDuration = R.integer.swipe_activation_duration;
    public static final int colorDuration = R.integer.swipe_color_duration;
    public static final int pulseDelay = R.integer.swipe_pulse_delay;
    public static final int pulseDuration = R.integer.swipe_pulse_duration;
    public static final int settleDuration = R.integer.swipe_settle_duration;
    public static final int snapDuration = R.integer.swipe_snap_duration;
}
