/*
 * The choices are the XML entry values that ThemeManager also knows, kept in XML order and
 * labelled with each flavour's label. On attach the current flavour is selected, and every
 * setValue replaces the summary with the chosen label.
 */
package com.garrobex.pim.settings.custom;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

import app.links.LinkStrings;
import app.theme.ThemeFlavour;
import app.theme.ThemeManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * A {@link ListPreference} that lets the user pick one of the application's theme flavours.
 */
public final class ThemeListPreference extends ListPreference {

    private final ThemeManager themeManager;
    private final List<CharSequence> themeNames;

    public ThemeListPreference(Context context) {
        this(context, null);
    }

    public ThemeListPreference(Context context, AttributeSet attrs) {
        // Falls back to the platform dialog preference style when no style attribute is given.
        this(context, attrs, android.R.attr.dialogPreferenceStyle);
    }

    public ThemeListPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public ThemeListPreference(
            final Context context,
            final AttributeSet attrs,
            final int defStyleAttr,
            final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        themeManager = ThemeManager.getInstance(context);
        // The XML entry values are captured before loadThemeEntries may replace them, and
        // themeNames stays the original list.
        themeNames = Arrays.asList(getEntryValues());
        // Only a placeholder: the first setValue call replaces it with the selected entry's label.
        setSummary(LinkStrings.infoMessage);
        setDialogMessage(LinkStrings.warningMessage);
        loadThemeEntries();
    }

    // populate the list of flavours shown as options by the ListPreference
    private void loadThemeEntries() {
        Context context = getContext();
        Set<String> ourThemes = themeManager.getFlavourNames();

        // With no flavour names, the XML entries and values are left as they are.
        if (ourThemes == null) {
            return;
        }
        List<CharSequence> themeEntries = new ArrayList<>();
        List<CharSequence> themeEntryValues = new ArrayList<>();

        for (CharSequence key : themeNames) {
            // remove returns true only the first time a name is seen, so a name listed twice in
            // XML appears once, and names unknown to the manager are skipped.
            if (ourThemes.remove(key.toString())) {
                ThemeFlavour flavour = themeManager.getApplicationFlavour(key.toString());
                // A name whose flavour lookup returns null is dropped, so entries and values stay
                // the same length.
                if (flavour != null) {
                    themeEntryValues.add(key.toString());
                    themeEntries.add(flavour.getLabel(context));
                }
            }
        }

        // If nothing matched, the XML entries stay and no default is set.
        if (themeEntryValues.size() > 0) {
            // the first flavour becomes the default value
            setDefaultValue(themeEntryValues.get(0));
            setEntries(themeEntries.toArray(new String[0]));
            setEntryValues(themeEntryValues.toArray(new String[0]));
        }
    }

    @Override
    public void onAttached() {
        Set<String> ourThemes = themeManager.getFlavourNames();

        // select the current flavour if it is one of ours
        if (ourThemes != null && ourThemes.contains(themeManager.getCurrentFlavour())) {
            // When the current flavour is not among the known names, the value is left unchanged.
            setValue(themeManager.getCurrentFlavour());
        }

        super.onAttached();
    }

    @Override
    public void setValue(String value) {
        super.setValue(value);

        // ListPreference.getEntry returns null when the value matches no entry value, so the
        // summary is then set to null.
        setSummary(getEntry());
    }
}
