package com.garrobex.ui.appbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

/**
 * Does the app bar work of a toolbar: it keeps the AppBarView (title, subtitle, status bar
 * handling) inside the toolbar, applies app bar styles to it, and shows one BarItem (an inline
 * action mode) over the whole toolbar until the item is collapsed.
 */
public class AppBarDelegate {

    /**
     * The toolbar that hosts an AppBarDelegate.
     */
    public interface AppBarHost {
        /**
         * Closes the bar item shown in the toolbar, if any.
         */
        void collapse();

        ViewGroup.LayoutParams createDefaultLayoutParams();

        /**
         * A bar item's action ends the inline mode.
         */
        default void performAction() {
            collapse();
        }
    }

    protected final ViewGroup group;
    protected ViewGroup toolbar;
    protected AppBarView appBarView;
    protected BarItem item;

    public AppBarDelegate(ViewGroup group, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(group, attrs, defStyleAttr, 0);
    }

    public AppBarDelegate(ViewGroup group, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        this.group = group;
        this.appBarView = createAppBarView(group.getContext(), attrs, defStyleAttr, defStyleRes);
    }

    protected AppBarView createAppBarView(Context context, @Nullable AttributeSet attrs, int defStyleAttr,
                                          int defStyleRes) {
        return new AppBarView(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setToolbar(ViewGroup toolbar) {
        this.toolbar = toolbar;
        attachAppBarView();
    }

    private void attachAppBarView() {
        if (toolbar != null && appBarView != null && appBarView.getParent() == null) {
            toolbar.addView(appBarView, ((AppBarHost) toolbar).createDefaultLayoutParams());
        }
    }

    public AppBarView getAppBarView() {
        return appBarView;
    }

    public void setAppBarView(@Nullable AppBarView view) {
        if (appBarView != null && appBarView.getParent() == toolbar && toolbar != null) {
            toolbar.removeView(appBarView);
        }
        appBarView = view;
        attachAppBarView();
    }

    /**
     * Applies an app bar style resource, or the attributes of a layout tag, to the AppBarView.
     */
    public void setupAppBar(Context context, @Nullable AttributeSet attrs, int defStyleRes) {
        appBarView.readStyleAttributes(context, attrs, defStyleRes);
    }

    /**
     * Shows the item over the toolbar; an item already shown is collapsed first.
     */
    public void addItem(BarItem barItem, boolean doAnimateTransition) {
        collapse();
        item = barItem;
        View layout = barItem.getLayout();
        toolbar.addView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        if (appBarView != null) {
            appBarView.setVisibility(View.INVISIBLE);
        }
        if (doAnimateTransition) {
            layout.setAlpha(0f);
            layout.animate().alpha(1f).start();
        }
        barItem.notifyAttach();
    }

    public BarItem getItem() {
        return item;
    }

    public void collapse() {
        BarItem shown = item;
        if (shown != null) {
            item = null;
            toolbar.removeView(shown.getLayout());
            if (appBarView != null) {
                appBarView.setVisibility(View.VISIBLE);
            }
            shown.notifyDetach();
        }
    }

    public int getInlineActionModeHeight() {
        return AppBarView.getActionBarHeight(group.getContext());
    }

    /**
     * The item covers the whole toolbar, whatever place the toolbar gave it.
     */
    public void onMeasure(int width, int height) {
        if (item != null) {
            item.getLayout().measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        }
    }

    public void onLayout() {
        if (item != null) {
            item.getLayout().layout(0, 0, toolbar.getWidth(), toolbar.getHeight());
        }
    }
}
