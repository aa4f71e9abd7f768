/*
 * Holds one installed app's package name, label text and icon, and orders items by case-sensitive
 * label comparison so a sorted set lists them alphabetically by label.
 */
package com.garrobex.hub.settings.applications;

import android.graphics.drawable.Drawable;

class AppListItem implements Comparable {
    final String label;
    final String packageName;
    final Drawable icon;

    AppListItem(final String packageName, final CharSequence label, final Drawable icon) {
        this.label = label.toString();
        this.packageName = packageName;
        this.icon = icon;
    }

    @Override
    public int compareTo(final Object o) {
        final String otherTitle = ((AppListItem) o).label;
        return this.label.compareTo(otherTitle);
    }
}
