/*
 * Immutable theme flavour record holding a non-empty key, a required style resource, and optional
 * label, night, night-alternate and alternate style resources, where 0 means not set. Instances
 * come only from ThemeFlavourBuilder, whose setters reject 0, so an unset value stays 0 and
 * ThemeManager can test for it.
 */
package app.theme;

import android.content.Context;
import android.text.TextUtils;

import com.google.common.base.Preconditions;

public class ThemeFlavour {
    private String key = "";
    private int styleRes;
    private int labelRes;
    private int nightStyleRes;
    private int nightAltStyleRes;
    private int altStyleRes;

    public int getStyleRes() {
        return styleRes;
    }

    /**
     * Falls back to the key when no label resource was set, so a label is always available; the
     * context is touched only when a label resource exists.
     */
    public String getLabel(Context context) {
        if (labelRes == 0) {
            return getKey();
        }
        return context.getResources().getString(labelRes);
    }

    public String getKey() {
        return key;
    }

    public int getNightAltStyleRes() {
        return nightAltStyleRes;
    }

    public int getNightStyleRes() {
        return nightStyleRes;
    }

    public int getAltStyleRes() {
        return altStyleRes;
    }

    private ThemeFlavour() {

    }

    /**
     * Key and base style are fixed at construction; build copies the current values, so one
     * builder can produce several flavours.
     */
    public static class ThemeFlavourBuilder {
        private final String key;
        private final int styleRes;
        private int labelRes = 0;
        private int nightStyleRes = 0;
        private int nightAltStyleRes = 0;
        private int altStyleRes = 0;

        /**
         * Throws IllegalArgumentException for a null or empty key or a style of 0.
         */
        public ThemeFlavourBuilder(String key, int styleRes) {
            Preconditions.checkArgument(!TextUtils.isEmpty(key));
            Preconditions.checkArgument(styleRes != 0);
            this.key = key;
            this.styleRes = styleRes;
        }

        public ThemeFlavour build() {
            ThemeFlavour flavour = new ThemeFlavour();
            flavour.key = key;
            flavour.styleRes = styleRes;
            flavour.labelRes = labelRes;
            flavour.nightStyleRes = nightStyleRes;
            flavour.nightAltStyleRes = nightAltStyleRes;
            flavour.altStyleRes = altStyleRes;
            return flavour;
        }

        public ThemeFlavourBuilder setLabelRes(int labelRes) {
            Preconditions.checkArgument(labelRes != 0);
            this.labelRes = labelRes;
            return this;
        }

        public ThemeFlavourBuilder setNightStyleRes(int nightStyleRes) {
            Preconditions.checkArgument(nightStyleRes != 0);
            this.nightStyleRes = nightStyleRes;
            return this;
        }

        /**
         * ThemeManager uses this style instead of the base style when the activity's action bar is
         * hidden.
         */
        public ThemeFlavourBuilder setAlternateStyle(int altStyleRes) {
            Preconditions.checkArgument(altStyleRes != 0);
            this.altStyleRes = altStyleRes;
            return this;
        }
    }
}
