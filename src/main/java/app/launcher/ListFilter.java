/*
 * A filter over LauncherItem lists: isFiltering reports whether filtering is active, and filter
 * takes the items plus an Intent of extras.
 */
package app.launcher;

import android.content.Intent;

import java.util.List;

public interface ListFilter {
    boolean isFiltering();
    List<LauncherItem> filter(List<LauncherItem> items, Intent extras);
}
