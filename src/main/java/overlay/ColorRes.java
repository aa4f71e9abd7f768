package overlay;

import com.garrobex.hub.R;

/**
 * Colour resources of the Tooltip card.
 */
final class ColorRes {
    static final int gradientStart = R.color.tooltip_gradient_start;
    static final int gradientEnd = R.color.tooltip_gradient_end;
    static final int titleText = R.color.tooltip_title_text;
    static final int bodyText = R.color.tooltip_body_text;
    static final int divider = R.color.tooltip_divider;
    static final int lightBackground = R.color.tooltip_light_background;
}
