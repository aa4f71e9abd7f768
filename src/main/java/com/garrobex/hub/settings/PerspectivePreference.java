/*
 * Fills a framework PreferenceCategory with one entry per folder or custom perspective. Each entry
 * shows the perspective's key as its title, the perspective's title or name as its summary, and a
 * grey-tinted copy of its icon, and it opens the perspective's own settings screen when tapped. It
 * uses the android.preference classes, so it belongs in a framework preference hierarchy rather
 * than an androidx one.
 */
package com.garrobex.hub.settings;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.text.TextUtils;

import app.log.Logger;

import com.garrobex.hub.perspective.AbstractPerspective;
import com.garrobex.hub.perspective.CustomPerspective;
import com.garrobex.hub.perspective.FolderPerspective;
import com.garrobex.hub.perspective.Perspective;
import com.garrobex.hub.perspective.PerspectiveManager;

import app.util.AbstractPredicate;

class PerspectivePreference extends Preference {
    /**
     * Built only through addPerspectivePreferences. loadIcon runs after super(context), so
     * getContext() is already available.
     */
    private PerspectivePreference(Context context, Perspective p, PerspectiveManager manager) {
        super(context);

        setIcon(loadIcon(p));
        setTitle(p.getKey());
        // An empty or null title falls back to the perspective name for the summary.
        String title = p.getTitle();
        if (!TextUtils.isEmpty(title)) {
            setSummary(title);
        } else {
            setSummary(p.getName());
        }
        // With an intent set and no click listener, the framework starts this intent when the
        // entry is clicked.
        setIntent(p.createSettingsIntent(context));
    }

    public static void addPerspectivePreferences(final Context context, PerspectiveManager manager, PreferenceCategory category) {
        for (Perspective p : manager.getPerspectives(new AbstractPredicate<AbstractPerspective>() {
            @Override
            public boolean test(final AbstractPerspective abstractPerspective) {
                // app.hubitem.FolderPerspective instances are dropped even when they also pass one
                // of the first two instanceof checks.
                return (abstractPerspective instanceof FolderPerspective
                        || abstractPerspective instanceof CustomPerspective)
                        && !(abstractPerspective instanceof app.hubitem.FolderPerspective);
            }
        })) {
            category.addPreference(new PerspectivePreference(context, p, manager));
        }
    }

    private Drawable loadIcon(Perspective p) {
        // An icon resource id of -1 means no icon.
        int drawableId = p.getIconResId();
        if (drawableId != -1) {
            Drawable d = getContext().getDrawable(drawableId);
            if (d != null) {
                // newDrawable followed by mutate gives this preference its own drawable state, so
                // the grey filter does not tint other users of the same resource.
                d = d.getConstantState().newDrawable();
                d.mutate();
                d.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP);
                return d;
            } else {
                // A missing drawable is logged, and the preference is left with no icon.
                Logger.error("ViewPreference", "Failed to load icon for view: " + p.getId());
            }
        }
        return null;
    }
}
