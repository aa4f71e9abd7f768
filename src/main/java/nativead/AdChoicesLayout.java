package nativead;

import android.content.Context;
import android.widget.RelativeLayout;

/**
 * Adds no behavior to RelativeLayout and provides only the single-argument constructor.
 */
@Deprecated
public final class AdChoicesLayout extends RelativeLayout {
    public AdChoicesLayout(Context context) {
        super(context);
    }
}
