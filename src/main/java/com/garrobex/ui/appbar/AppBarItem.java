package com.garrobex.ui.appbar;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.ActionMenuView;

import java.util.HashSet;
import java.util.Set;

/**
 * A bar item for an inline action mode: a title (and subtitle) group followed by an action menu.
 * Menu clicks go to the listeners; finish() ends the mode.
 */
public class AppBarItem extends BarItem<AppBarItem.Listener> {

    public interface Listener extends BarItem.BarItemListener, MenuItem.OnMenuItemClickListener {
    }

    protected final ActionMenuView menuView;

    protected AppBarItem(ViewGroup viewGroup, AppBarDelegate.AppBarHost host, @Nullable View view,
                         Set<Listener> listeners, ActionMenuView menuView, @Nullable Drawable background,
                         int minWidth, int minHeight) {
        super(viewGroup, host, view, listeners, null, 0);
        this.menuView = menuView;
        if (background != null) {
            getLayout().setBackground(background);
        }
        getLayout().setMinimumWidth(minWidth);
        getLayout().setMinimumHeight(minHeight);
        menuView.setOnMenuItemClickListener(new ActionMenuView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                boolean handled = false;
                for (Listener listener : AppBarItem.this.listeners) {
                    handled |= listener.onMenuItemClick(item);
                }
                return handled;
            }
        });
    }

    public Menu getMenu() {
        return menuView.getMenu();
    }

    public void setTitle(CharSequence title) {
        View group = ((ViewGroup) contentView).getChildAt(0);
        if (group instanceof AppBarTextView) {
            ((AppBarTextView) group).setTitle(title);
        }
        notifyUpdate();
    }

    public void finish() {
        contract.collapse();
    }

    public static class Builder {
        protected final Context context;
        protected final Set<Listener> listeners = new HashSet<>();
        protected final ViewGroup group;
        protected final AppBarDelegate.AppBarHost host;
        protected final ActionMenuView menuView;
        protected Drawable background;
        protected int textColor;
        protected int minWidth;
        protected int minHeight;

        /**
         * @param menuRes a menu resource to fill the item's menu with, or 0 for an empty menu
         */
        public Builder(ViewGroup viewGroup, int menuRes) {
            this.context = viewGroup.getContext();
            this.group = viewGroup;
            this.host = (AppBarDelegate.AppBarHost) viewGroup;
            this.menuView = new ActionMenuView(context);
            if (menuRes != 0) {
                new MenuInflater(context).inflate(menuRes, menuView.getMenu());
            }
            this.minHeight = AppBarView.getActionBarHeight(context);
        }

        public Builder setListener(Listener listener) {
            listeners.add(listener);
            return this;
        }

        public Builder setBackgroundRes(int resId) {
            background = resId == 0 ? null : context.getDrawable(resId);
            return this;
        }

        public Builder setTextColor(int color) {
            textColor = color;
            return this;
        }

        /**
         * The group that shows the item's title.
         */
        @NonNull
        public ViewGroup createGroup(ViewGroup owner) {
            return new AppBarTextView(owner.getContext(), null, 0, 0);
        }

        /**
         * The item's content: the title group, then the menu.
         */
        public View createView() {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            ViewGroup titleGroup = createGroup(group);
            if (textColor != 0 && titleGroup instanceof AppBarTextView) {
                ((AppBarTextView) titleGroup).getTitleView().setTextColor(textColor);
                if (menuView.getOverflowIcon() != null) {
                    menuView.getOverflowIcon().setTintList(ColorStateList.valueOf(textColor));
                }
            }
            row.addView(titleGroup, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
            row.addView(menuView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            return row;
        }

        public AppBarItem build() {
            return new AppBarItem(group, host, createView(), listeners, menuView, background, minWidth, minHeight);
        }
    }
}
