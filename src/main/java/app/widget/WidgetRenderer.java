/*
 * Fills a widget's RemoteViews for the given app widget id.
 */
package app.widget;

import android.widget.RemoteViews;

public interface WidgetRenderer {
    void updateRemoteViews(RemoteViews rv, int appWidgetId);
}
