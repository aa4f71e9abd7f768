/*
 * Title layout for the styled app bar that limits both the title and subtitle views to one line
 * and ends overflowing text with an ellipsis. StyledAppBar installs it through createDecorManager.
 */
package appbar.styled;

import android.text.TextUtils;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.garrobex.ui.appbar.AppBarView;
import com.garrobex.ui.appbar.ToolbarLayout;

public class SingleLineAppBarTitle extends ToolbarLayout {

    public SingleLineAppBarTitle(AppBarView appBarView) {
        super(appBarView);
    }

    @Override
    @NonNull
    protected TextView createSubtitleView() {
        final TextView subtitleView = super.createSubtitleView();
        subtitleView.setMaxLines(1);
        subtitleView.setEllipsize(TextUtils.TruncateAt.END);

        return subtitleView;
    }

    @Override
    @NonNull
    protected TextView createTitleView() {
        final TextView titleView = super.createTitleView();
        titleView.setMaxLines(1);
        titleView.setEllipsize(TextUtils.TruncateAt.END);

        return titleView;
    }
}
