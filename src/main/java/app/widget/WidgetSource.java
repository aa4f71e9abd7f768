/*
 * Describes a widget's data query: URI, selection, arguments, sort order.
 */
package app.widget;

import android.net.Uri;

public interface WidgetSource {
    boolean prepare();
    Uri getUri();
    String getSortOrder();
    String getSelection();
    String[] getSelectionArgs();
}
