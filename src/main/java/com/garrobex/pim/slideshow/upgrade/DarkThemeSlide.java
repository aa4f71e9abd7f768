/*
 * A feature slide that adds a settings check box, labeled from a string resource, into the
 * inflated layout's settings container and shows its image zoomed. The box is built on a context
 * that layers the toolbar style over the theme named by the current theme's slideshowTheme
 * attribute. Its button tint is the color ThemeManager returns for the tintColor attribute and
 * colorPrimary.
 */
package com.garrobex.pim.slideshow.upgrade;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.widget.LinearLayout;

import com.garrobex.pim.slideshow.FeatureSlide;
import com.garrobex.ui.slideshow.Slideshow;

import resources.ThemeAttrs;
import app.slideshow.ResourceIds;
import app.slideshow.SettingsCheckBox;
import app.slideshow.SlideshowAttrs;
import app.slideshow.SlideshowColors;
import slideshow.SlideshowStrings;
import app.slideshow.SlideshowStyles;
import app.theme.ThemeManager;

public class DarkThemeSlide extends FeatureSlide {

    public DarkThemeSlide(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DarkThemeSlide(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public DarkThemeSlide(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        LinearLayout container = (LinearLayout)findViewById(ResourceIds.settingsContainer);

        Context wrapper;
        wrapper = new ContextThemeWrapper(context, Slideshow.resolveAttributeResource(context, ThemeAttrs.slideshowTheme));
        // The second wrapper's style is applied over the first, so toolbar values win where both
        // define an attribute.
        wrapper = new ContextThemeWrapper(wrapper, SlideshowStyles.styleToolbar);

        SettingsCheckBox checkBox = new SettingsCheckBox(wrapper, null, 0);
        checkBox.setText(SlideshowStrings.upgradeSettingsLabel);
        checkBox.setButtonTintList(ColorStateList.valueOf(
            ThemeManager.getInstance(context).getAttributeColor(context, SlideshowAttrs.tintColor, SlideshowColors.colorPrimary)));

        container.addView(checkBox, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // Runs after the superclass constructor, so it overrides any zoom given in XML and applies
        // the stored shifts.
        setZoom(1);
    }
}
