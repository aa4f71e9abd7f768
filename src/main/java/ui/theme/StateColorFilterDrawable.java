/*
 * A layer drawable that always reports itself stateful. On each state change it sets one color
 * filter over its layers: the base color normally, or a darker shade of it while pressed or
 * focused. The blend mode is looked up in colorModes by the base color, with SRC_ATOP as the
 * fallback.
 */
package ui.theme;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.SparseArray;

/**
 * Layer drawable that tints itself with a color filter, darkened while pressed or focused.
 */
public class StateColorFilterDrawable extends LayerDrawable {
    private final int baseColor; // The color applied as the color filter
    private SparseArray<PorterDuff.Mode> colorModes;

    public StateColorFilterDrawable(Drawable[] layers, int baseColor, SparseArray<PorterDuff.Mode> colorModes) {
        super(layers);
        this.baseColor = baseColor;
        this.colorModes = colorModes;
    }

    @Override
    public boolean isStateful() {
        return true;
    }

    @Override
    protected boolean onStateChange(int[] state) {
        boolean focused = false;
        for (int attr : state) {
            if (attr == android.R.attr.state_pressed || attr == android.R.attr.state_focused) {
                focused = true;
                break;
            }
        }

        // colorModes is keyed by color, not by state, so the mode stays the same whether pressed
        // or not.
        PorterDuff.Mode mode = PorterDuff.Mode.SRC_ATOP;
        if (colorModes != null) {
            PorterDuff.Mode m = colorModes.get(baseColor);
            if (m != null) {
                mode = m;
            }
        }

        super.setColorFilter(focused ? darkenColor(baseColor) : baseColor, mode);
        return super.onStateChange(state);
    }

    /**
     * Scales the HSV value by 0.7 and keeps hue and saturation, e.g. a value of 1.0 becomes 0.7;
     * HSVToColor returns a fully opaque color.
     */
    private int darkenColor(int argb) {
        float[] hsv = new float[3];
        Color.colorToHSV(argb, hsv);
        hsv[2] *= 0.70f;
        return Color.HSVToColor(hsv);
    }
}
