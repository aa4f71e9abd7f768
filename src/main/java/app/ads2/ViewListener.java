/*
 * Hooks for attaching an implementer to a view, detaching it and dismissing it.
 */
package app.ads2;

import android.view.View;

public interface ViewListener {
    void attach(View view);
    void detach();
    void dismiss();
}
