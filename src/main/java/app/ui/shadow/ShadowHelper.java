/*
 * A DrawableWrapper subclass with static shadow-padding helpers. When addPadding is true, both
 * helpers add cornerRadius*(1 - cos 45°), about 0.293 per radius unit. computeSize always scales
 * shadowSize by 1.5.
 */
package app.ui.shadow;

import androidx.appcompat.graphics.drawable.DrawableWrapper;

public class ShadowHelper extends DrawableWrapper {
    static final double cos45 = Math.cos(Math.toRadians(45.0d));

    public static float computeOffset(float shadowSize, float cornerRadius, boolean addPadding) {
        return addPadding ? (float) (shadowSize + (cornerRadius * (1.0d - cos45))) : shadowSize;
    }

    /**
     * Example: shadowSize 4, radius 10, with padding: 6 + 2.93 = 8.93.
     */
    public static float computeSize(float shadowSize, float cornerRadius, boolean addPadding) {
        if (addPadding) {
            return (float) ((shadowSize * 1.5f) + (cornerRadius * (1.0d - cos45)));
        }
        return shadowSize * 1.5f;
    }

    protected ShadowHelper() {
        super(null);
    }
}
