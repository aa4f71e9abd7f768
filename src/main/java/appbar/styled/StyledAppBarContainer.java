package appbar.styled;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.garrobex.ui.appbar.AppBarDelegate;

/**
 * A class which extends the base AppBar Container to allow for the usage of styled AppBarViews.
 */
public class StyledAppBarContainer extends AppBarDelegate {
    public StyledAppBarContainer(ViewGroup group, AttributeSet attrs, int appBarStyle, int appBarSize) {
        super(group, attrs, appBarStyle, appBarSize);
    }

    /**
     * Every app bar this delegate creates is a StyledAppBar, so the styled attributes are read and
     * titles stay on a single line.
     */
    @Override
    protected StyledAppBar createAppBarView(
            final Context context, @Nullable final AttributeSet attrs, final int appBarStyle,
            final int appBarSize) {
        return new StyledAppBar(context, attrs, appBarStyle, appBarSize);
    }
}
