/*
 * Text view for styled app bar items that applies the styled title and subtitle text appearances.
 * Each shorter constructor delegates to the four-argument one, passing null attributes and zero
 * default styles, so every construction path ends with the same styling.
 */
package appbar.styled;

import android.content.Context;
import android.util.AttributeSet;

import com.garrobex.ui.appbar.AppBarTextView;

public class StyledAppBarTextView extends AppBarTextView {
    public StyledAppBarTextView(final Context context) {
        this(context, null);
    }

    @SuppressWarnings("deprecation")
    public StyledAppBarTextView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @SuppressWarnings("deprecation")
    public StyledAppBarTextView(final Context context, final AttributeSet attrs,
            final int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public StyledAppBarTextView(final Context context, final AttributeSet attrs,
            final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        // Runs after the base constructor, so these appearances replace whatever text appearance
        // it gave the two views.
        subtitleView.setTextAppearance(context, StyledAppBarStyles.STYLE_SUBTITLE);
        titleView.setTextAppearance(context, StyledAppBarStyles.STYLE_TITLE);

    }
}
