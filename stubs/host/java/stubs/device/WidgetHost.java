/*
 * Stand-in for the part of the launcher's widget host that Robolectric lacks, a shadow of
 * AppWidgetManager: Robolectric's ShadowAppWidgetManager shows a placed widget and fills its lists
 * from the app's RemoteViewsService once, but notifyAppWidgetViewDataChanged reaches the missing
 * widget service. Here, as a host does, it has the list's factory reload its data (onDataSetChanged),
 * so the list shows the rows as they are now.
 */
package stubs.device;

import android.appwidget.AppWidgetManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.RemoteViewsService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

@Implements(AppWidgetManager.class)
public class WidgetHost extends ShadowAppWidgetManager {

    @Implementation
    protected void notifyAppWidgetViewDataChanged(int appWidgetId, int viewId) {
        notifyAppWidgetViewDataChanged(new int[] {appWidgetId}, viewId);
    }

    @Implementation
    protected void notifyAppWidgetViewDataChanged(int[] appWidgetIds, int viewId) {
        for (int id : appWidgetIds) {
            View widget = getViewFor(id);
            View list = widget == null ? null : widget.findViewById(viewId);
            if (!(list instanceof AdapterView) || ((AdapterView<?>) list).getAdapter() == null) {
                continue;
            }
            // ShadowRemoteViewsAdapter's rows: an adapter over the factory the service handed it
            BaseAdapter rows = ReflectionHelpers.getField(Shadow.extract(((AdapterView<?>) list).getAdapter()), "adapter");
            if (rows != null) {
                ReflectionHelpers.<RemoteViewsService.RemoteViewsFactory>getField(rows, "val$remoteViewsFactory").onDataSetChanged();
                rows.notifyDataSetChanged();
            }
        }
    }
}
