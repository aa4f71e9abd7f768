package app.slideshow;

import android.content.Context;
import android.util.AttributeSet;

import app.theme.ThemeManager;

/**
 * Checkbox that switches between the light and dark theme flavours.
 *
 */

public class SettingsCheckBox extends androidx.appcompat.widget.AppCompatCheckBox {

    protected final ThemeManager settings;

    /**
     * @param context Context
     * @param attrs AttributeSet
     * @param defStyle Default style definition
     */
    public SettingsCheckBox(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        settings = ThemeManager.getInstance(context);

        String current = settings.getCurrentFlavour();
        String light = settings.getLightFlavour();
        // The box starts checked only when the light flavour is current. This compares ignoring
        // case, as setChecked does.
        setChecked(current.equalsIgnoreCase(light));
    }

    /**
     * Checking selects the light flavour and unchecking selects the dark one. After a switch, the
     * box disables itself, and nothing in this class enables it again.
     */
    @Override
    public void setChecked(boolean checked) {
        boolean isNew = checked != isChecked();

        super.setChecked(checked);

        // Setting the same value again does nothing, so re-applying the current state never writes
        // a flavour.
        if (!isNew) {
            return;
        }

        String current = settings.getCurrentFlavour();
        String dark = settings.getDarkFlavour();
        String light = settings.getLightFlavour();
        boolean isLight = current.equalsIgnoreCase(light);

        // No write happens when the requested flavour is already current.
        if (checked && !isLight) {
            setEnabled(false);
            // Switch to the light theme
            settings.setCurrentFlavour(light);
        } else if (!checked && isLight){
            setEnabled(false);
            settings.setCurrentFlavour(dark);
        }
    }
}
