/*
 * Shows up to five icon buttons whose images, titles and visibility mirror the items of a
 * ToolbarMenu by position, and forwards icon clicks as menu item clicks. The constructor inflates
 * the icon layout into this view, binds the icon slots and creates the menu. Callers fill the menu
 * through getMenu and then refresh the icons with updateIcons or invalidate. The show and hide
 * animator sets come from animation resources and carry listeners that switch visibility and move
 * focus.
 */
package com.garrobex.widget.fab.toolbar;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.RippleDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garrobex.widget.fab.DrawableIds;
import com.garrobex.widget.fab.IconIds2;
import com.garrobex.widget.fab.ViewIds;

public class IconsBar extends LinearLayout implements View.OnClickListener {

    /**
     * Makes the bar GONE once hiding ends or is cancelled; these animations are not expected to
     * repeat, so a repeat throws.
     */
    class HideAnimatorListener implements Animator.AnimatorListener {
        @Override
        public void onAnimationCancel(Animator animator) {
            onAnimationEnd(animator);
        }

        @Override
        public void onAnimationEnd(Animator animator) {
            setVisibility(GONE);
        }

        @Override
        public void onAnimationRepeat(Animator animator) {
            throw new IllegalStateException("repeat is unexpected");
        }

        @Override
        public void onAnimationStart(Animator animator) {
        }
    }

    /**
     * Makes the bar VISIBLE before the first frame so the show animation can be seen, then moves
     * focus to the first icon when it ends or is cancelled.
     */
    class ShowAnimatorListener implements Animator.AnimatorListener {
        @Override
        public void onAnimationCancel(Animator animator) {
            onAnimationEnd(animator);
        }

        @Override
        public void onAnimationEnd(Animator animator) {
            focusFirstIcon();
        }

        @Override
        public void onAnimationRepeat(Animator animator) {
            throw new IllegalStateException("repeat is unexpected");
        }

        @Override
        public void onAnimationStart(Animator animator) {
            setVisibility(VISIBLE);
        }
    }

    /**
     * Slot i of the bar always shows menu item i, so the number of ids caps how many items can
     * appear.
     */
    private static int[] iconIds = new int[] {
            IconIds2.icon0, IconIds2.icon1, IconIds2.icon2, IconIds2.icon3, IconIds2.icon4,
    };

    private MenuItem.OnMenuItemClickListener menuItemClickListener;

    private ShowAnimatorListener showListener = new ShowAnimatorListener();
    private HideAnimatorListener hideListener = new HideAnimatorListener();

    private ImageView[] iconViews = new ImageView[iconIds.length];

    private ToolbarMenu menu;

    public IconsBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IconsBar(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public IconsBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        LayoutInflater inflater =
                (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(ViewIds.iconsBar, this, true);
        bindIconViews();
        createMenu(context);
    }

    private CharSequence getItemTitle(MenuItem item) {
        CharSequence title = item.getTitle();
        // Falls back to the condensed title when the full title is null or empty, so accessibility
        // services get the condensed title in that case.
        return title != null && title.length() > 0 ? title : item.getTitleCondensed();
    }

    private void bindIconViews() {
        for (int i = 0; i < iconViews.length; i ++) {
            iconViews[i] = (ImageView) findViewById(iconIds[i]);
            // Slots whose id is absent from the inflated layout stay null and get no click
            // listener.
            if (iconViews[i] != null) {
                iconViews[i].setOnClickListener(this);
            }
        }
    }

    private void createMenu(Context context) {
        menu = new ToolbarMenu(context);
    }

    public void updateIcons() {
        for (int i = 0; i < iconViews.length; i ++) {
            if (i < menu.size()) {
                MenuItem item = menu.getItem(i);
                // Hidden items are INVISIBLE rather than GONE, so they keep their space and later
                // icons do not shift position.
                if (item.isVisible()) {
                    iconViews[i].setVisibility(VISIBLE);
                } else {
                    iconViews[i].setVisibility(INVISIBLE);
                }
                iconViews[i].setImageDrawable(item.getIcon());
                iconViews[i].setContentDescription(getItemTitle(item));
            } else {
                // Slots past the end of the menu are GONE; for example, with a two-item menu,
                // slots 2 to 4 take no space.
                iconViews[i].setVisibility(GONE);
            }
        }
    }

    public void focusFirstIcon() {
        for (View view : iconViews) {
            if (view != null) {
                // Only the first non-null slot gets focus, whether or not its icon is currently
                // visible; the event announces that focus to accessibility services.
                view.requestFocus();
                view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                break;
            }
        }
    }

    AnimatorSet getHideAnimatorSet() {
        AnimatorSet hide_animators = (AnimatorSet) AnimatorInflater.loadAnimator(getContext(),
                DrawableIds.hideIcons);
        hide_animators.setTarget(this);
        hide_animators.addListener(hideListener);
        return hide_animators;
    }

    public Menu getMenu() {
        return menu;
    }

    AnimatorSet getShowAnimatorSet() {
        AnimatorSet show_animators = (AnimatorSet) AnimatorInflater.loadAnimator(getContext(),
                DrawableIds.showIcons);
        show_animators.setTarget(this);
        show_animators.addListener(showListener);
        return show_animators;
    }

    /**
     * Repaint requests on this bar rebuild the icons from the menu's current items.
     */
    @Override
    public void invalidate() {
        updateIcons();
    }

    @Override
    public void onClick(View view) {
        if (menuItemClickListener == null) {
            return;
        }
        // The loop is bounded by both counts, so a slot without a matching item is never looked
        // up; the clicked view is matched by identity to find its index.
        for (int i = 0; i < menu.size() && i < iconViews.length; i ++) {
            if (iconViews[i] == view) {
                menuItemClickListener.onMenuItemClick(menu.getItem(i));
                return;
            }
        }
    }

    public void setIconColor(int color) {
        for (ImageView iconView : iconViews) {
            if (iconView != null) {
                // The filter tints the icon image itself and replaces any filter set earlier.
                iconView.setColorFilter(color);
            }
        }
    }

    public void setIconHighlightColor(int color) {
        ColorStateList state_list = ColorStateList.valueOf(color);
        for (View view : iconViews) {
            // Each bound icon's background must be a RippleDrawable, otherwise the cast throws
            // ClassCastException.
            if (view != null) {
                ((RippleDrawable) view.getBackground()).setColor(state_list);
            }
        }
    }

    public void setOnMenuItemClickListener(MenuItem.OnMenuItemClickListener listener) {
        menuItemClickListener = listener;
    }
}
