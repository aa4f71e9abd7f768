package app.overlay;

import android.view.View;

public interface OverlayHost {
    /**
     * True only while an overlay exists and holds a callout.
     */
    boolean isShowing();

    /**
     * Creates a callout that points to the view.
     *
     * @param view view to point the callout to
     * @param text text to display in the callout
     */
    void show(View view, String text);
}
