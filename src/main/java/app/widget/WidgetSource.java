package app.widget;

import android.net.Uri;

/**
 * Supplies the state, icon, texts and entity URIs for a widget.
 */
public interface WidgetSource {
    boolean isEnabled();
    Uri getIconUri();
    String getTitle();
    String getSubtitle();
    String[] getEntityUris();
}
