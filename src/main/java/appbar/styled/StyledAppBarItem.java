/*
 * App bar item that defaults to the styled item background and a theme-derived text color, and
 * lays out its contents in a StyledAppBarTextView. The Builder sets both defaults in its
 * constructor, supplies the group view through createGroup, and build passes the collected builder
 * fields to the item's constructor.
 */
package appbar.styled;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.ActionMenuView;

import java.util.Set;

import app.theme.ThemeManager;
import com.garrobex.ui.appbar.AppBarDelegate;
import com.garrobex.ui.appbar.AppBarItem;

public class StyledAppBarItem extends AppBarItem {

    protected StyledAppBarItem(
            final ViewGroup viewGroup,
            final AppBarDelegate.AppBarHost appBarHost,
            @Nullable final View view,
            final Set<Listener> listeners,
            final ActionMenuView menuItem,
            @Nullable final Drawable background, final int inset,
            final int templateSize) {
        super(viewGroup, appBarHost, view, listeners, menuItem, background, inset, templateSize);
    }

    public static class Builder extends AppBarItem.Builder {
        public Builder(final ViewGroup viewGroup, @IdRes final int idRes) {
            super(viewGroup, idRes);

            final Context context = viewGroup.getContext();

            setBackgroundRes(StyledAppBarDrawables.DRAWABLE_BACKGROUND);
            // The color is resolved through ThemeManager for the current context, using ATTR_THEME
            // with COLOR_TEXT passed alongside it.
            setTextColor(ThemeManager.getInstance(context)
                    .getThemedColor(context, StyledAppBarAttrs.ATTR_THEME,
                            StyledAppBarColors.COLOR_TEXT));
        }

        @Override
        @NonNull
        public ViewGroup createGroup(final ViewGroup owner) {
            return new StyledAppBarTextView(owner.getContext());
        }

        public StyledAppBarItem build() {
            // minWidth and minHeight fill the inset and templateSize parameters, in that order.
            return new StyledAppBarItem(group, host, createView(), listeners, menuView, background,
                    minWidth, minHeight);
        }
    }
}
