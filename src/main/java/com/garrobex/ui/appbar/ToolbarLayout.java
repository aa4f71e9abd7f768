package com.garrobex.ui.appbar;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.ActionBar;
import android.content.Context;
import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.AppCompatTextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Lays out the contents of a Toolbar or ActionBar: tracks the navigation button
 * and menu view of the parent ViewGroup, manages a title container with title and
 * subtitle views and runs the inline action mode animations.
 */
public class ToolbarLayout {

    /**
     * Animator listener carrying a boolean flag, only onAnimationEnd is left to implement
     */
    protected abstract static class BooleanAnimatorListener implements Animator.AnimatorListener {

        protected final boolean show;

        public BooleanAnimatorListener(boolean show) {
            this.show = show;
        }

        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }
    }

    /**
     * Static, so it is shared by every instance; saveRtlState writes it and startInlineActionMode
     * disables animation while it is true.
     */
    protected static boolean lastRtl;

    protected final AppBarView toolbar;
    protected ViewGroup parentView;
    protected ViewGroup menuView;
    protected ViewGroup titleContainer;
    protected TextView titleView;
    protected TextView subtitleView;
    protected ImageView navigationButton;

    protected int navigationButtonWidth;
    protected int navigationButtonHeight;

    protected final ViewGroup.OnHierarchyChangeListener hierarchyListener = new ViewGroup.OnHierarchyChangeListener() {

        @Override
        public void onChildViewAdded(View parent, View child) {
            // One listener serves both the parent and the menu view; the caller's parent decides
            // which callback runs.
            if (parent == parentView) {
                onParentChildAdded(child);
            } else if (parent == menuView) {
                onMenuChildAdded(child);
            }
        }

        @Override
        public void onChildViewRemoved(View parent, View child) {
            if (parent == parentView) {
                onParentChildRemoved(child);
            } else if (parent == menuView) {
                onMenuChildRemoved(child);
            }
        }
    };

    protected final View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            onInlineActionClick();
        }
    };

    protected final Set<TextView> menuTextViews = new HashSet<>();
    protected final Set<View> hiddenViews = new HashSet<>();
    protected Pair<BarItem, Boolean> inlineActionMode;
    protected boolean inlineActionClicked;
    protected boolean rtl;

    public ToolbarLayout(AppBarView toolbar) {
        this.toolbar = toolbar;
    }

    /**
     * Set a nullable charsequence to a view that is gone if null
     *
     * @param view view in charge
     * @param text text to set
     */
    public static void setTextOrHide(TextView view, CharSequence text) {
        view.setText(text);
        // Null or empty text hides the view; the text is still set.
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    /**
     * Applies the text appearance to a text view
     *
     * @param view      view
     * @param textAppearanceResId text appearance to apply
     */
    public static void applyTextAppearance(TextView view, int textAppearanceResId) {
        view.setTextAppearance(view.getContext(), textAppearanceResId);
    }

    /**
     * Applies the text color to a view
     *
     * @param view         view
     * @param textColor       color to apply
     */
    public static void applyTextColor(TextView view, int textColor) {
        view.setTextColor(textColor);
    }

    /**
     * Applies the drawable tint to a view
     *
     * @param view         view
     * @param menuItemTint color to apply
     *
     */
    public static void applyDrawableTint(TextView view, int menuItemTint) {
        // One tint for every state of the compound drawables.
        view.setCompoundDrawableTintList(ColorStateList.valueOf(menuItemTint));
    }

    public static void setBottomMargin(FrameLayout.LayoutParams layoutParams, int titleBottomMargin) {
        layoutParams.bottomMargin = titleBottomMargin;
    }

    public static void setEndMargin(FrameLayout.LayoutParams layoutParams, int titleEndMargin) {
        layoutParams.setMarginEnd(titleEndMargin);
    }

    /**
     * Applies the title gravity onto the toolbar layout params, according to their
     * type, and onto the target layout params.
     *
     * @param toolbar       toolbar whose layout params are updated
     * @param target        title container layout params
     * @param titleGravity  gravity
     */
    public static void applyTitleGravity(AppBarView toolbar, FrameLayout.LayoutParams target, int titleGravity) {
        android.view.ViewGroup.LayoutParams source = toolbar.getLayoutParams();
        // 2 centers the container, 1 puts it at the end, any other value at the start. The
        // toolbar's own params are changed only for these three types; the target gravity is
        // always replaced.
        if (titleGravity == 2) {
            if (source instanceof Toolbar.LayoutParams) {
                ((Toolbar.LayoutParams) source).gravity = Gravity.CENTER_HORIZONTAL;
            } else if (source instanceof android.widget.Toolbar.LayoutParams) {
                ((android.widget.Toolbar.LayoutParams) source).gravity = Gravity.CENTER_HORIZONTAL;
            } else if (source instanceof ActionBar.LayoutParams) {
                ((ActionBar.LayoutParams) source).gravity = Gravity.CENTER_HORIZONTAL;
            }
            target.gravity = Gravity.CENTER;
        } else if (titleGravity == 1) {
            if (source instanceof Toolbar.LayoutParams) {
                ((Toolbar.LayoutParams) source).gravity = Gravity.END;
            } else if (source instanceof android.widget.Toolbar.LayoutParams) {
                ((android.widget.Toolbar.LayoutParams) source).gravity = Gravity.END;
            } else if (source instanceof ActionBar.LayoutParams) {
                ((ActionBar.LayoutParams) source).gravity = Gravity.END;
            }
            target.gravity = Gravity.CENTER_VERTICAL | Gravity.END;
        } else {
            if (source instanceof Toolbar.LayoutParams) {
                ((Toolbar.LayoutParams) source).gravity = Gravity.START;
            } else if (source instanceof android.widget.Toolbar.LayoutParams) {
                ((android.widget.Toolbar.LayoutParams) source).gravity = Gravity.START;
            } else if (source instanceof ActionBar.LayoutParams) {
                ((ActionBar.LayoutParams) source).gravity = Gravity.START;
            }
            target.gravity = Gravity.CENTER_VERTICAL | Gravity.START;
        }
    }

    public static void setStartMargin(FrameLayout.LayoutParams layoutParams, int titleStartMargin) {
        layoutParams.setMarginStart(titleStartMargin);
    }

    public static void setTopMargin(FrameLayout.LayoutParams layoutParams, int titleTopMargin) {
        layoutParams.topMargin = titleTopMargin;
    }

    /**
     * Apply on a title or subtitle view the gravity indicated
     *
     * @param view    target
     * @param gravity gravity to apply
     */
    public static void applyViewGravity(View view, int gravity) {
        // The view must already have LinearLayout params, otherwise this cast throws.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
        if (gravity == 2) {
            layoutParams.gravity = Gravity.CENTER;
        } else if (gravity == 1) {
            layoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.END;
        } else {
            layoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.START;
        }
    }
    /**
     * Returns the list of all the toolbar's textviews that is attached to
     * the toolbar menu.
     *
     * @return never null
     */
    public List<TextView> getMenuTextViews() {
        // A copy, so callers may change it without touching the tracked set.
        return new ArrayList<>(menuTextViews);
    }

    /**
     * Returns the navigation button imageview of the toolbar
     *
     * @return
     *      Toolbar imageview holding the navigation icon, may be null
     */
    public ImageView getNavigationButton() {
        return navigationButton;
    }

    /**
     * Returns the subtitle view from the parent toolbar
     *
     * @return
     *      toolbar's subtitle view
     */
    public TextView getSubtitleView() {
        return subtitleView;
    }

    /**
     * Returns the title container from the this layout
     * child elements
     *
     * @return view, may be null
     */
    public ViewGroup getTitleContainer() {
        return titleContainer;
    }

    /**
     * Returns the textview instance that represents the
     * toolbar title.
     *
     * @return textview, may be null
     */
    public TextView getTitleView() {
        return titleView;
    }

    /**
     * Returns true if this toolbar layout was requested to start
     * with an inline action mode from a BarItem
     *
     * @return boolean
     */
    public boolean hasInlineActionMode() {
        return inlineActionMode != null;
    }

    /**
     * Called to attach to a toolbar to start customization, is responsible to
     * extract inner layout elements and start a pending inline action mode
     */
    protected void attach() {
        parentView = (ViewGroup) toolbar.getParent();
        // A ViewGroup keeps a single hierarchy listener, so this replaces any listener set before
        // on the parent.
        parentView.setOnHierarchyChangeListener(hierarchyListener);
        applyStatusBarPadding(toolbar.getContext());
        // The hierarchy listener only reports later additions, so children present already are
        // replayed; the toolbar itself is skipped.
        for (int i = 0, c = parentView.getChildCount(); i < c; i++) {
            View child = parentView.getChildAt(i);
            if (child != toolbar) {
                onParentChildAdded(child);
            }
        }
        // A pending request whose layout is not in a window is started here without animation.
        if (inlineActionMode != null && !inlineActionMode.first.getLayout().isAttachedToWindow()) {
            performStartInlineActionMode(false);
        }
        // rtl is assigned only here; layoutInlineActionMode and getAvailableHeight read it.
        rtl = AppBarView.isInMultiWindow(toolbar.getContext());
    }

    /**
     * Stores the current rtl state in the shared static state
     */
    protected void saveRtlState() {
        lastRtl = rtl;
    }

    /**
     * Callback not for directly calling for verifying if added
     * child is relevant to this layout.
     *
     * @param child target
     */
    protected void onParentChildAdded(View child) {
        // Only the first ImageButton and the first menu view seen are kept; later ones are ignored
        // until the tracked one is removed.
        if (null == navigationButton && child instanceof ImageButton) {
            ImageView button = (ImageView) child;
            attachNavigationButton(button);
            navigationButton = button;
        } else if (null == menuView &&
                (child instanceof ActionMenuView || child instanceof android.widget.ActionMenuView)) {
            ViewGroup menuView = (ViewGroup) child;
            attachMenuView(menuView);
            this.menuView = menuView;
        }
    }

    /**
     * Called when a child is being removed from the
     * parent views component, this callback is here to detach
     * the menuView or the navigation button if they are backed.
     *
     * @param child child
     */
    protected void onParentChildRemoved(View child) {
        if (child == menuView) {
            // Only this layout's listener is removed; menuTextViews keeps its entries.
            menuView.setOnHierarchyChangeListener(null);
            menuView = null;
        } else if (child == navigationButton) {
            detachNavigationButton();
        }
    }

    /**
     * Called to attach this layout to listen to the view menu
     *
     * @param viewGroup the menu view
     */
    protected void attachMenuView(ViewGroup viewGroup) {
        viewGroup.setOnHierarchyChangeListener(hierarchyListener);
        for (int i = 0, n = viewGroup.getChildCount(); i < n; i++) {
            onMenuChildAdded(viewGroup.getChildAt(i));
        }
        // The menu is recorded in hiddenViews so the reverse path of animateToolbarChildren makes
        // it visible again.
        if (inlineActionMode != null) {
            // an inline action mode is active, keep the menu hidden until it ends
            viewGroup.setVisibility(View.GONE);
            hiddenViews.add(viewGroup);
        }
    }

    /**
     * Called when a menu view in the layout is added to the
     * menuview. Not meant to be called directly
     *
     * @param child menu view child
     */
    protected void onMenuChildAdded(View child) {
        if (child instanceof TextView) {
            TextView textView = (TextView) child;
            int menuItemTint = toolbar.getMenuItemTint();
            // A tint of 0 means none is set and the drawables are left as they are.
            if (menuItemTint != 0) {
                applyDrawableTint(textView, menuItemTint);
            }
            menuTextViews.add(textView);
        }
    }

    /**
     * @see #onMenuChildAdded(View)
     *
     * @param child removed child
     */
    protected void onMenuChildRemoved(View child) {
        if (child instanceof TextView) {
            menuTextViews.remove(child);
        }
    }

    /**
     * Called when a navigation button imageview is detected on children layout.
     * Not meant to be called directly
     *
     * @param target target image button to apply tint on
     */
    protected void attachNavigationButton(ImageView target) {
        int navigationButtonTint = toolbar.getNavigationButtonTint();
        if (navigationButtonTint != 0) {
            target.setColorFilter(navigationButtonTint);
        }
        if (inlineActionMode != null) {
            BarItem barItem = inlineActionMode.first;
            ImageView barItemIcon = barItem.getIcon();
            if (barItemIcon != null) {
                // matchSize reads the target's measured size, which is 0 before the first measure
                // pass, and then leaves the icon unchanged.
                matchSize(target, barItemIcon);
            }
        }
    }

    protected void detachNavigationButton() {
        if (null != navigationButton) {
            // The measured size is cached so matchSize can still size the bar icon after the
            // button is gone.
            navigationButtonHeight = navigationButton.getMeasuredHeight();
            navigationButtonWidth = navigationButton.getMeasuredWidth();
        }
        navigationButton = null;
    }

    /**
     * Replaces the subtitle view inside the title container
     *
     * @param currentSubtitle   current subtitle : may be null
     * @param nextSubtitle
     * @param layoutParams      required layout params to add nextSubtitle to its parent
     */
    protected void addSubtitleView(TextView currentSubtitle, TextView nextSubtitle,
            ViewGroup.LayoutParams layoutParams) {
        // prepare the title container views
        Context context = toolbar.getContext();
        // The old subtitle is removed from the container only; ensureTitleContainer runs
        // afterwards and creates a container when none exists.
        if (null != titleContainer && null != currentSubtitle) {
            titleContainer.removeView(currentSubtitle);
        }
        ensureTitleContainer();
        // apply toolbar default subtitle
        CharSequence toolbarTitle = toolbar.getSubtitle();
        // Empty toolbar text leaves the view's own text; appearance and color of 0 mean unset.
        if (!TextUtils.isEmpty(toolbarTitle)) {
            nextSubtitle.setText(toolbarTitle);
        }
        int titleTextAppearance = toolbar.getSubtitleTextAppearance();
        if (titleTextAppearance != 0) {
            nextSubtitle.setTextAppearance(context, titleTextAppearance);
        }
        int titleTextColour = toolbar.getSubtitleTextColor();
        if (titleTextColour != 0) {
            nextSubtitle.setTextColor(titleTextColour);
        }

        // MATCH_PARENT is -1 here as the child index, which addView treats as append, so the
        // subtitle goes after the title.
        titleContainer.addView(nextSubtitle, LinearLayout.LayoutParams.MATCH_PARENT, layoutParams);
        // Runs after addView because it casts the params the view now holds.
        applyViewGravity(nextSubtitle, toolbar.getSubtitleViewGravity());
    }

    /**
     * Add title container to its parent
     *
     * @param currentTitleContainer
     * @param nextTitleContainer
     * @param layoutParams
     */
    protected void addTitleContainer(ViewGroup currentTitleContainer,
            ViewGroup nextTitleContainer, FrameLayout.LayoutParams layoutParams) {
        if (currentTitleContainer != null) {
            toolbar.removeView(currentTitleContainer);
        }
        // Gravity and all four margins overwrite whatever the given params carried.
        applyTitleGravity(toolbar, layoutParams, toolbar.getTitleContainerGravity());
        setStartMargin(layoutParams, toolbar.getTitleStartMargin());
        setTopMargin(layoutParams, toolbar.getTitleTopMargin());
        setEndMargin(layoutParams, toolbar.getTitleEndMargin());
        setBottomMargin(layoutParams, toolbar.getTitleBottomMargin());
        toolbar.addView(nextTitleContainer, layoutParams);
    }

    /**
     * Replaces the title view inside the title container
     *
     * @param currentTitle
     * @param nextTitle
     * @param layoutParams required layout params to add nextTitle view to its parent
     */
    protected void addTitleView(TextView currentTitle, TextView nextTitle,
            ViewGroup.LayoutParams layoutParams) {
        if (null != titleContainer && null != currentTitle) {
            titleContainer.removeView(currentTitle);
        }
        ensureTitleContainer();
        // apply toolbar default title
        CharSequence toolbarTitle = toolbar.getTitle();
        if (!TextUtils.isEmpty(toolbarTitle)) {
            nextTitle.setText(toolbarTitle);
        }
        int titleTextAppearance = toolbar.getTitleTextAppearance();
        if (titleTextAppearance != 0) {
            Context context = toolbar.getContext();
            nextTitle.setTextAppearance(context, titleTextAppearance);
        }
        int titleTextColour = toolbar.getTitleTextColor();
        if (titleTextColour != 0) {
            nextTitle.setTextColor(titleTextColour);
        }
        // attach default toolbar title layout
        titleContainer.addView(nextTitle, 0, layoutParams);

        applyViewGravity(nextTitle, toolbar.getTitleViewGravity());
    }

    protected void layoutInlineActionMode() {
        if (hasInlineActionMode()) {
            int extraTop = 0;
            int rightBottom = getAvailableHeight();
            // Same condition as getAvailableHeight, so the layout fills exactly the available
            // height. Example: parent measured 200, status bar 50 gives top 50 and bottom 200.
            if (toolbar.isBehindStatusBar() && (!rtl || !toolbar.isDisplayCutoutPresent())) {
                int statusBarHeight = toolbar.getStatusBarHeight();
                extraTop += statusBarHeight;
                rightBottom += statusBarHeight;
            }
            inlineActionMode.first.getLayout().layout(0, extraTop, parentView.getMeasuredWidth(), rightBottom);
        }
    }

    protected void measureInlineActionMode(int wSize, int hSize) {
        if (hasInlineActionMode()) {
            BarItem barItem = inlineActionMode.first;
            ImageView barItemIcon = barItem.getIcon();
            if (barItemIcon != null) {
                matchSize(getNavigationButton(), barItemIcon);
            }
            int widthSpec = View.MeasureSpec.makeMeasureSpec(wSize, View.MeasureSpec.EXACTLY);
            // Height is always the available height; the layout is measured to the given width,
            // exactly.
            int heightSpec = View.MeasureSpec.makeMeasureSpec(getAvailableHeight(), View.MeasureSpec.EXACTLY);
            barItem.getLayout().measure(widthSpec, heightSpec);
        }
    }

    /**
     * Starts the requested inline action mode, either from
     * #startInlineActionMode(BarItem, boolean) or when the layout is attached again.
     *
     * @param animate true if we want to animate the mode
     */
    protected void performStartInlineActionMode(boolean animate) {
        if (null == inlineActionMode) {
            // Throws when no request is stored; startInlineActionMode and attach only call this
            // after storing one.
            throw new IllegalStateException("performStartInlineActionMode(): no inline action mode request to start");
        }
        // attach the barItem icon to the navigation slot
        BarItem barItem = inlineActionMode.first;
        ImageView barIcon = barItem.getIcon();
        // The icon takes the navigation button's size, or the size cached when the button was
        // detached, and a click on it ends the mode through onInlineActionClick.
        if (barIcon != null) {
            matchSize(getNavigationButton(), barIcon);
            barIcon.setOnClickListener(clickListener);
        }
        animateToolbarChildren(false, animate);
    }

    /**
     * Used to set the toolbar subtitle view.
     *
     * @param view
     */
    public void setSubtitleView(TextView view) {
        setSubtitleViewWithParams(view, null);
    }

    /**
     * Used to set the subtitle view with extra layout params
     *
     * @param view      main subtitle view
     * @param layoutParams  extra layout params
     */
    public void setSubtitleViewWithParams(TextView view, ViewGroup.LayoutParams layoutParams) {
        TextView previous = this.subtitleView;
        // The field is set before addSubtitleView, which may create the title container first.
        subtitleView = view;
        if (null == layoutParams) {
            layoutParams = createSubtitleLayoutParams();
        }
        addSubtitleView(previous, view, layoutParams);
    }

    /**
     * Used to set the container for title and subtitle
     *
     * @param view  view
     */
    public void setTitleContainer(ViewGroup  view) {
        setTitleContainerWithParams(view, null);
    }

    /**
     * Used to set the container holding title and subtitle
     *
     * @param view          container
     * @param layoutParams  extra layout params
     */
    public void setTitleContainerWithParams(ViewGroup view, FrameLayout.LayoutParams layoutParams) {
        ViewGroup previous = this.titleContainer;
        // Title and subtitle views stay in the previous container; they are not moved into the new
        // one.
        titleContainer = view;
        if (null == layoutParams) {
            layoutParams = createTitleContainerLayoutParams();
        }
        addTitleContainer(previous, view, layoutParams);
    }

    /**
     * Used to set the title of the toolbar
     *
     * @param view  title
     */
    public void setTitleView(TextView view) {
        setTitleViewWithParams(view, null);
    }

    /**
     * Used to set the title view with extra layout params
     *
     * @param view          title
     * @param layoutParams  extra layout params
     */
    public void setTitleViewWithParams(TextView view, ViewGroup.LayoutParams layoutParams) {
        TextView previous = this.titleView;
        titleView = view;
        if (null == layoutParams) {
            layoutParams = createTitleLayoutParams();
        }
        addTitleView(previous, view, layoutParams);
    }

    /**
     * Can be called to start an inline action mode from a actionItem
     *
     * @param item item that will become an inline
     * @param animate true if to animate toolbar and views for this transaction
     *
     * @see #performStartInlineActionMode(boolean)
     */
    public void startInlineActionMode(BarItem item, boolean animate) {
        // Only one inline action mode at a time, and only once every child hidden by the previous
        // one has been shown again.
        if (inlineActionMode != null) {
            throw new IllegalStateException(
                    "startInlineActionMode(): Already started an inline action mode");
        }
        if (!hiddenViews.isEmpty()) {
            throw new IllegalStateException(
                    "startInlineActionMode(): Already has hidden children");
        }
        // The request is stored even while detached; attach starts it later if its layout is not
        // attached to a window.
        inlineActionMode = Pair.create(item, animate);
        if (parentView != null && parentView.isAttachedToWindow()) {
            // in case toolbar is currently detached the inline action mode
            // is started once we reattach
            boolean inMultiWindow = AppBarView.isInMultiWindow(toolbar.getContext());
            // Only this call skips the animation; the flag stored in the pair keeps the caller's
            // value and is the one used when the mode is closed by a click.
            if (inMultiWindow || lastRtl) {
                animate = false;
            }
            performStartInlineActionMode(animate);
        }
    }

    /**
     * Hides the toolbar children for an inline action mode, or shows them again
     *
     * @param reverse true to show the hidden children again
     * @param animate true to animate the change
     */
    protected void animateToolbarChildren(boolean reverse, boolean animate) {
        List<Animator> animators;
        if (reverse) {
            animators = new ArrayList<>();
            for (View child : hiddenViews) {
                if (animate) {
                    child.setAlpha(0f);
                    animators.add(ObjectAnimator.ofFloat(child, "alpha", 1f));
                }
                child.setVisibility(View.VISIBLE);
            }
            // Cleared before the set starts, so a later startInlineActionMode passes its empty-set
            // check once the children are shown again.
            hiddenViews.clear();
        } else {
            animators = collectChildAnimators(animate);
        }
        if (!animators.isEmpty()) {
            AnimatorSet set = new AnimatorSet();
            // In this listener show equals reverse: true means the hidden children were faded back
            // in, false means they were faded out. The Animator contract calls onAnimationEnd
            // after a cancel as well, so this chain still runs when the set is cancelled.
            set.addListener(new BooleanAnimatorListener(reverse) {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (show) {
                        finishInlineActionMode();
                    } else {
                        // Children faded to alpha 0 still count as VISIBLE, so they are made
                        // INVISIBLE before the inline layout is faded in.
                        for (View child : hiddenViews) {
                            child.setVisibility(View.INVISIBLE);
                        }
                        animateInlineActionMode(true, true);
                    }
                }
            });
            set.playTogether(animators);
            set.start();
        } else {
            // No animators means either animate was false, where collectChildAnimators already set
            // the children INVISIBLE, or there was nothing visible to fade. The next step then
            // runs at once.
            if (reverse) {
                finishInlineActionMode();
            } else {
                animateInlineActionMode(true, animate);
            }
        }
    }

    protected void animateInlineActionMode(final boolean reverse, boolean animate) {
        // Returns silently without a request or before attach, so no end callback or state change
        // happens in that case.
        if (inlineActionMode == null || parentView == null) {
            return;
        }
        final View actionModeLayout = inlineActionMode.first.getLayout();
        if (reverse) {
            // addView throws if the view already has a parent, so the inline layout is first
            // detached from wherever it is now.
            ViewParent parent = actionModeLayout.getParent();
            if (parent instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) parent;
                viewGroup.removeView(actionModeLayout);
            }
            actionModeLayout.setVisibility(View.VISIBLE);
            if (animate) {
                actionModeLayout.setAlpha(0f);
            }
            // Added last with MATCH_PARENT on both axes, so it draws over the toolbar children it
            // replaces.
            parentView.addView(actionModeLayout, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        if (animate) {
            Animator animator = ObjectAnimator.ofFloat(actionModeLayout, "alpha", reverse ? 1f : 0f);
            // show equals reverse: true means the layout was faded in and the bar item is
            // notified, false means it was faded out and the toolbar children are restored, which
            // ends with finishInlineActionMode.
            animator.addListener(new BooleanAnimatorListener(reverse) {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (show) {
                        onInlineActionModeStarted();
                    } else {
                        actionModeLayout.setVisibility(View.GONE);
                        animateToolbarChildren(true, true);
                    }
                }
            });
            animator.start();
        } else if (reverse) {
            onInlineActionModeStarted();
        } else {
            actionModeLayout.setVisibility(View.GONE);

            animateToolbarChildren(true, false);
        }
    }

    protected void matchSize(View original, View changeRef) {
        // Falls back to the size cached by detachNavigationButton when there is no button.
        int width = navigationButtonWidth, height = navigationButtonHeight;
        if (original != null) {
            width = original.getMeasuredWidth();
            height = original.getMeasuredHeight();
        }
        // Sizes are applied only when both are positive, and only to the layout params; changeRef
        // must already have layout params.
        if (width > 0 && height > 0) {
            ViewGroup.LayoutParams params = changeRef.getLayoutParams();
            params.width = width;
            params.height = height;
        }
    }

    /**
     * Creates an empty text view that will be added in toolbar children.
     *
     * @return instance of a TextView, must be unique so other tasks won't try
     *      to add it twice
     */
    protected TextView createSubtitleView() {
        return new AppCompatTextView(toolbar.getContext());
    }

    protected ViewGroup createTitleContainer() {
        LinearLayout linearLayout = new LinearLayout(toolbar.getContext());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        return linearLayout;
    }

    /**
     * Creates an empty text view that will be added in toolbar children.
     *
     * @return instance of a TextView, must be unique so other tasks won't try
     *      to add it twice
     */
    protected TextView createTitleView() {
        return new AppCompatTextView(toolbar.getContext());
    }

    protected void applyStatusBarPadding(Context context) {
        if (parentView != null && toolbar.isBehindStatusBar()) {
            WindowInsets rootInsets = AppBarView.rootInsetsOf(toolbar);
            int addPadding;
            // Three cases: cutout in multi-window gives the root top inset, only when hosted by
            // the action bar in portrait with insets known, otherwise 0; all other cases give the
            // status bar height.
            if (toolbar.isDisplayCutoutPresent() && AppBarView.isInMultiWindow(context)) {
                if (toolbar.isActionBarHostingThis() && AppBarView.isPortrait(context) && rootInsets != null) {
                    addPadding = rootInsets.getSystemWindowInsetTop();
                } else {
                    addPadding = 0;
                }
            } else {
                addPadding = toolbar.getStatusBarHeight();
            }
            // Start, end and bottom padding are reset to 0.
            parentView.setPaddingRelative(0, addPadding, 0, 0);
        }
    }

    protected void ensureSubtitleView() {
        // The container comes first so addSubtitleView adds the new view into it.
        ensureTitleContainer();
        if (subtitleView == null) {
            subtitleView = createSubtitleView();
            addSubtitleView(null, subtitleView, createSubtitleLayoutParams());
        }
    }

    protected void ensureTitleContainer() {
        if (titleContainer == null) {
            titleContainer = createTitleContainer();
            addTitleContainer(null, titleContainer, createTitleContainerLayoutParams());
        }
    }

    protected void ensureTitleView() {
        ensureTitleContainer();
        if (titleView == null) {
            titleView = createTitleView();
            addTitleView(null, titleView, createTitleLayoutParams());
        }
    }

    /**
     * Ends the current inline action mode and removes its layout
     */
    protected void finishInlineActionMode() {
        if (inlineActionMode == null) {
            throw new IllegalStateException("onActionModeFinished(): current inline action mode is null");
        }
        BarItem barItem = inlineActionMode.first;
        // The bar item is notified before its layout leaves the parent; both fields are reset
        // afterwards so a new mode can start.
        barItem.notifyDetach();
        if (null != parentView) {
            parentView.removeView(barItem.getLayout());
        }
        inlineActionMode = null;
        inlineActionClicked = false;
    }

    /**
     * Perform inline menu item click
     */
    public void onInlineActionClick() {
        // inlineActionClicked blocks repeated clicks until finishInlineActionMode clears it.
        if (hasInlineActionMode() && !inlineActionClicked) {
            inlineActionClicked = true;
            inlineActionMode.first.performAction();
            // item has been clicked, start hiding the inline action mode
            animateInlineActionMode(false, inlineActionMode.second);
            // Clears the shared static flag, so the next startInlineActionMode on any instance may
            // animate again.
            lastRtl = false;
        }
    }

    /**
     * Notifies the bar item once its inline action mode is shown
     */
    protected void onInlineActionModeStarted() {
        if (inlineActionMode == null) {
            throw new IllegalStateException("onActionModeStarted(): current inline action mode is null");
        }
        inlineActionMode.first.notifyAttach();
    }

    protected List<Animator> collectChildAnimators(boolean animate) {
        List<Animator> animators = new ArrayList<>();
        int count = parentView == null ? 0 : parentView.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = parentView.getChildAt(i);
            // Only VISIBLE children are hidden and recorded; children that are INVISIBLE or GONE
            // stay so and are not restored later.
            if (child.getVisibility() == View.VISIBLE) {
                if (animate) {
                    animators.add(ObjectAnimator.ofFloat(child, "alpha", 0f));
                } else {
                    child.setVisibility(View.INVISIBLE);
                }
                hiddenViews.add(child);
            }
        }
        return animators;
    }

    /**
     * Create the layout params for the subtitle view, override
     * if layout params is not LinearLayout.LayoutParams instance
     *
     * @return LinearLayout.LayoutParams instance by default
     */
    public ViewGroup.LayoutParams createSubtitleLayoutParams() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Create the layout params for title container (either group of two text views or single)
     *
     * @return FrameLayout.LayoutParams instance
     */
    public FrameLayout.LayoutParams createTitleContainerLayoutParams() {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity |= Gravity.CENTER_VERTICAL;
        applyTitleGravity(toolbar, lp, toolbar.getTitleContainerGravity());
        return lp;
    }

    /**
     * Create the layout params for the title view, override
     * if layout params is not LinearLayout.LayoutParams instance
     *
     * @return LinearLayout.LayoutParams instance by default
     */
    public ViewGroup.LayoutParams createTitleLayoutParams() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Gets the parent view of the toolbar, whose direct children
     * are managed by this layout
     *
     * @return the parent view, may be null
     */
    public ViewGroup getParentView() {
        return parentView;
    }

    public int getAvailableHeight() {
        int parentHeight = parentView == null ? 0 : parentView.getMeasuredHeight();
        // Example: parent measured 200 with a 50 status bar gives 150; with no parent the start
        // value is 0.
        if (toolbar.isBehindStatusBar() && (!rtl || !toolbar.isDisplayCutoutPresent())) {
            parentHeight -= toolbar.getStatusBarHeight();
        }
        return parentHeight;
    }

    /**
     * Getter for menu view
     *
     * @return view or null.
     */
    public ViewGroup getMenuView() {
        return menuView;
    }
}
