/*
 * Implements ListFilter as a pass-through that reports it is not filtering and ignores the extras
 * intent.
 */
package app.launcher;

import android.content.Context;
import android.content.Intent;

import java.util.List;

/**
 * Filter that leaves the list unchanged.
 */
public class DefaultListFilter implements ListFilter {
    private Context context;

    public DefaultListFilter(Context context) {
        this.context = context;
    }

    @Override
    public boolean isFiltering() {
        return false;
    }

    @Override
    public List<LauncherItem> filter(List<LauncherItem> items, Intent extras) {
        // Returns the caller's own list instance, not a copy.
        return items;
    }
}
