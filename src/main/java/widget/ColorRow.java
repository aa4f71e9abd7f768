package widget;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;

/**
 * One row of colour buttons, laid out side by side and centred.
 */
public class ColorRow extends LinearLayout {

    public ColorRow(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }
}
