/*
 * A RelativeLayout that inflates a round button, a clipping container and an icon bar, and morphs
 * between a collapsed button and an expanded full-width bar of menu icons. expand and collapse
 * each build one AnimatorSet that scales and recolors the button, runs the clipping container's
 * and icon bar's own animators and swaps the button icon, while the expanded and mIsTransitioning
 * flags keep a second transition from starting until the shared listener clears them. The expand
 * width is the window's visible display width, which is only read after a measure, so an early
 * expand is parked in pendingExpand and replayed from onMeasure. Colors, icon, menu, button
 * position and initial state come from XML attributes in the constructor and can be changed later
 * through the setters. Each layout pass also moves a shadow strip to the side opposite the parent
 * edge the toolbar is aligned to.
 */
package com.garrobex.widget.fab.toolbar;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import com.garrobex.widget.fab.FloatingActionButton;
import com.garrobex.widget.fab.R;

public class FloatingToolbar extends RelativeLayout {

    /**
     * Position and state constants are compared against the ints read from the
     * fabToolbarButtonPosition and fabToolbarInitialState attributes in the constructor.
     */
    public static final int POSITION_CENTER = 1;
    public static final int POSITION_LEFT = 0;
    public static final int POSITION_RIGHT = 2;
    public static final int STATE_COLLAPSED = 1;
    public static final int STATE_EXPANDED = 0;

    private ClippingRect clippingRect;
    private FloatingActionButton button;
    private IconsBar iconsBar;
    private View shadowTop;
    private View shadowBottom;

    private int buttonPosition;
    private int initialState;
    private boolean expanded;
    /**
     * True from the start of an expand or collapse animation until TransitionListener sees it end;
     * while set, both transitions return false without starting.
     */
    private boolean mIsTransitioning;
    /**
     * Width the button scales to cover, taken from the window's visible display frame; -1 means
     * not read yet, and it is only replaced in onMeasure.
     */
    private int mMaxWidth;
    /**
     * Set when expand is called before mMaxWidth is known; onMeasure consumes it and replays the
     * expand, and collapse clears it. endImmediately carries the requested immediacy across that
     * delay.
     */
    private boolean pendingExpand;
    private boolean endImmediately;

    private int expandedColor;
    private int collapsedColor;
    private int expandedIconColor;
    private int collapsedIconColor;
    private int expandedHighlightColor;
    /**
     * Records whether the clipping container's top padding currently includes the shadow height,
     * so the shift is undone exactly once.
     */
    private boolean shadowShown = false;
    /**
     * mOnClickListener receives button clicks while expanded and collapsedClickListener while
     * collapsed; buttonClickListener does the routing.
     */
    private View.OnClickListener mOnClickListener;
    private View.OnClickListener collapsedClickListener;

    public FloatingToolbar(Context context) {
        this(context, null);
    }

    public FloatingToolbar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FloatingToolbar(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    public FloatingToolbar(Context context, AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // Field defaults are set before any setter runs; setButtonPosition compares against
        // buttonPosition, so a center position from XML leaves the inflated layout rules
        // untouched.
        buttonPosition = POSITION_CENTER;
        mMaxWidth = -1;
        initialState = STATE_COLLAPSED;

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the inflated views become children of this layout and
        // findViewById on either the container or this finds them.
        View container = inflater.inflate(R.layout.toolbar, this, true);

        clippingRect = (ClippingRect) container.findViewById(R.id.clipping_rect);
        button = (FloatingActionButton) container.findViewById(R.id.circle_instance);
        iconsBar = (IconsBar) container.findViewById(R.id.icons_bar_instance);
        shadowTop = findViewById(R.id.shadow_top);
        shadowBottom = findViewById(R.id.shadow_bottom);

        // Library default colors are applied first so each a.getColor call below can fall back to
        // the current field value when its attribute is absent.
        setExpandedColor(getResources().getColor(R.color.fab_default_expanded_color));
        setCollapsedColor(getResources().getColor(R.color.fab_default_collapsed_color));
        setExpandedIconColor(getResources().getColor(R.color.fab_default_expanded_icon_color));
        setCollapsedIconColor(getResources().getColor(R.color.fab_default_collapsed_icon_color));
        setCollapsedHighlightColor(getResources().getColor(R.color.fab_toolbar_default_collapsed_highlight));
        setExpandedHighlightColor(getResources().getColor(R.color.fab_toolbar_default_expanded_highlight));

        TypedArray a = null;
        boolean focusable = true;
        if (attrs != null) {
            a = context.obtainStyledAttributes(attrs, R.styleable.FloatingToolbar, defStyleAttr, defStyleRes);
            // Read straight from the android namespace, defaulting to true, and applied to the
            // inner button rather than to this layout.
            focusable = attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res/android", "focusable", true); // button focusable on by default
        }

        int buttonIcon = 0;
        int menuResId = 0;
        int position = POSITION_CENTER;
        int state = STATE_COLLAPSED;

        if (a != null) {
            buttonIcon = a.getResourceId(R.styleable.FloatingToolbar_fabToolbarButtonIcon, 0);
            menuResId = a.getResourceId(R.styleable.FloatingToolbar_fabToolbarMenu, 0);

            setExpandedColor(a.getColor(R.styleable.FloatingToolbar_fabToolbarExpandedColor, expandedColor));
            setCollapsedColor(a.getColor(R.styleable.FloatingToolbar_fabToolbarCollapsedColor, collapsedColor));
            setExpandedIconColor(a.getColor(R.styleable.FloatingToolbar_fabToolbarExpandedIconColor, expandedIconColor));
            setCollapsedIconColor(a.getColor(R.styleable.FloatingToolbar_fabToolbarCollapsedIconColor, collapsedIconColor));
            setCollapsedHighlightColor(a.getColor(R.styleable.FloatingToolbar_fabToolbarCollapsedHighlightColor, getCollapsedHighlightColor()));
            setExpandedHighlightColor(a.getColor(R.styleable.FloatingToolbar_fabToolbarExpandedHighlightColor, getExpandedHighlightColor()));

            position = a.getInt(R.styleable.FloatingToolbar_fabToolbarButtonPosition, POSITION_CENTER);
            state = a.getInt(R.styleable.FloatingToolbar_fabToolbarInitialState, STATE_COLLAPSED);
            a.recycle();
        }

        button.setFocusable(focusable);
        setIcon(buttonIcon);
        button.setOnClickListener(buttonClickListener);
        // The menu is inflated into the icon bar's Menu, and refreshMenu then rebuilds the icons
        // from it.
        if (menuResId != 0) {
            MenuInflater mMenuInflater = new MenuInflater(context);
            mMenuInflater.inflate(menuResId, getMenu());
            refreshMenu();
        }

        // The content description the super constructor set on this layout moves to the button and
        // is cleared here, so it is exposed on the button rather than on the container.
        button.setContentDescription(getContentDescription());
        setContentDescription(null);
        setButtonPosition(position);
        // Runs last, after colors and position are set; the view is not attached yet, so the state
        // is applied immediately, and an expanded state is deferred until the first measure
        // because mMaxWidth is still -1.
        setInitialState(state);
    }

    public int getButtonPosition() {
        return buttonPosition;
    }

    /**
     * Set position of button within container
     *
     * @param position with values {@link #POSITION_LEFT}, {@link #POSITION_CENTER} and {@link #POSITION_RIGHT}
     */
    public void setButtonPosition(int position) {
        // Only the start, center and end rules are toggled; left and right rules are stripped so
        // they cannot conflict with start and end. Any value other than left or right is laid out
        // centered.
        if (buttonPosition != position) {
            buttonPosition = position;
            LayoutParams layoutParams = (LayoutParams) clippingRect.getLayoutParams();
            layoutParams.removeRule(ALIGN_PARENT_LEFT);
            layoutParams.removeRule(ALIGN_PARENT_RIGHT);

            switch (buttonPosition) {
                case POSITION_LEFT:
                    layoutParams.addRule(ALIGN_PARENT_START);
                    layoutParams.removeRule(CENTER_HORIZONTAL);
                    layoutParams.removeRule(ALIGN_PARENT_END);
                    break;
                case POSITION_CENTER:
                default:
                    layoutParams.removeRule(ALIGN_PARENT_START);
                    layoutParams.addRule(CENTER_HORIZONTAL);
                    layoutParams.removeRule(ALIGN_PARENT_END);
                    break;
                case POSITION_RIGHT:
                    layoutParams.removeRule(ALIGN_PARENT_START);
                    layoutParams.removeRule(CENTER_HORIZONTAL);
                    layoutParams.addRule(ALIGN_PARENT_END);
                    break;
            }
            // Setting the params again makes the parent lay out with the changed rules.
            clippingRect.setLayoutParams(layoutParams);
        }
    }

    public boolean isExpanded() {
        return expanded;
    }

    public int getExpandedColor() {
        return expandedColor;
    }

    /**
     * Change color of toolbar when expanded state
     * @param expandedColor ARGB color
     * @see #getExpandedColor()
     */
    public void setExpandedColor(int expandedColor) {
        // Pushed to the button only while expanded; otherwise the next expand's color animator
        // picks it up, since that animator reads the field when it is built.
        if (this.expandedColor != expandedColor) {
            this.expandedColor = expandedColor;
            if (isExpanded()) {
                button.setColor(this.expandedColor);
            }
        }
    }

    public int getCollapsedColor() {
        return collapsedColor;
    }

    /**
     * Change color of toolbar when collapsed state
     * @param collapsedColor ARGB color
     * @see #getCollapsedColor()
     */
    public void setCollapsedColor(int collapsedColor) {
        if (this.collapsedColor != collapsedColor) {
            this.collapsedColor = collapsedColor;
            // Mirrors setExpandedColor: applied now only while collapsed, otherwise used as the
            // end color of the next collapse.
            if (!isExpanded()) {
                button.setColor(this.collapsedColor);
            }
        }
    }

    public int getExpandedIconColor() {
        return expandedIconColor;
    }

    /**
     * Change icon color of toolbar when expanded state
     * @param expandedIconColor ARGB color
     * @see #getExpandedIconColor()
     */
    public void setExpandedIconColor(int expandedIconColor) {
        if (this.expandedIconColor != expandedIconColor) {
            this.expandedIconColor = expandedIconColor;
            // Forwarded to the icon bar at once, whatever the current state.
            iconsBar.setIconColor(this.expandedIconColor);
        }
    }

    public int getCollapsedIconColor() {
        return collapsedIconColor;
    }

    /**
     * Change icon color of toolbar when collapsed state
     * @param collapsedIconColor ARGB color (but in collapsed state alpha can be only 0 or 255)
     * @see #getCollapsedIconColor()
     */
    public void setCollapsedIconColor(int collapsedIconColor) {
        // The caller's alpha is discarded: it becomes 0 while expanded and 255 otherwise, so
        // 0x80FF0000 set while collapsed is stored as 0xFFFF0000. The comparison below uses this
        // normalized value.
        collapsedIconColor = Color.argb(isExpanded() ? 0 : 255, Color.red(collapsedIconColor), Color.green(collapsedIconColor), Color.blue(collapsedIconColor));
        if (this.collapsedIconColor != collapsedIconColor) {
            this.collapsedIconColor = collapsedIconColor;
            button.setIconColor(this.collapsedIconColor);
        }
    }

    /**
     * Change highlight color when collapsed state
     * @param collapsedHighlightColor ARGB color
     * @see #getCollapsedHighlightColor()
     */
    public void setCollapsedHighlightColor(int collapsedHighlightColor) {
        // No field backs this color; the button holds it and getCollapsedHighlightColor reads it
        // back from there.
        button.setHighlightColor(collapsedHighlightColor);
    }

    public int getCollapsedHighlightColor() {
        return button.getHighlightColor();
    }

    /**
     * Change highlight color when expanded state
     * @param expandedHighlightColor ARGB color
     * @see #getExpandedHighlightColor()
     */
    public void setExpandedHighlightColor(int expandedHighlightColor) {
        if (this.expandedHighlightColor != expandedHighlightColor) {
            this.expandedHighlightColor = expandedHighlightColor;
            iconsBar.setIconHighlightColor(expandedHighlightColor);
        }
    }

    public int getExpandedHighlightColor() {
        return expandedHighlightColor;
    }

    /**
     * Change icon on button
     * @param res resource id of icon
     * @see #loadIcon(Resources, int)
     * @see #getIcon()
     */
    public void setIcon(int res) {
        button.setIcon(res);
    }

    /**
     * Change icon on button from resources object
     * @param r resources
     * @param resId id of resource
     * @see #setIcon(int)
     * @see #getIcon()
     */
    public void loadIcon(Resources r, int resId) {
        button.loadIcon(r, resId);
    }

    public int getIcon() {
        return button.getIcon();
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        // Registers nothing on this layout itself; the listener is kept and called by
        // buttonClickListener when the button is clicked while expanded.
        this.mOnClickListener = listener;
    }

    /**
     * Routes the single button click by the expanded flag, which flips as soon as a transition
     * starts, not when it ends.
     */
    private OnClickListener buttonClickListener = new OnClickListener() {

        @Override
        public void onClick(View view) {
            if (!expanded) {
                if (collapsedClickListener != null) {
                    collapsedClickListener.onClick(view);
                }
            } else {
                if (mOnClickListener != null) {
                    mOnClickListener.onClick(view);
                }
            }
        }
    };

    /**
     *  Add listener to receive click events when toolbar is collapsed
     */
    public void setOnCollapsedButtonClickListener(OnClickListener listener) {
        this.collapsedClickListener = listener;
    }

    public Menu getMenu() {
        return iconsBar.getMenu();
    }

    public void refreshMenu() {
        // The constructor calls this after inflating a menu resource into getMenu so the icon bar
        // rebuilds its icons from the new items.
        iconsBar.updateIcons();
    }

    public void setOnMenuItemClickListener(MenuItem.OnMenuItemClickListener listener) {
        iconsBar.setOnMenuItemClickListener(listener);
    }

    private Animator createExpandAnimator() {
        // create all animations at once
        AnimatorSet animatorSet =  new AnimatorSet();

        // The scale factor is the target width over the button width, rounded, plus one so the
        // scaled circle overshoots: mMaxWidth 1080 with a 168 px button gives round(6.43) + 1 = 7,
        // a circle 1176 px across. It needs a measured, nonzero button width.
        int size = (int) Math.round((float) mMaxWidth / button.getMeasuredWidth()) + 1;
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(button, "scaleX", size);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(button, "scaleY", size);
        ObjectAnimator color  = ObjectAnimator.ofArgb(button, "color", collapsedColor, expandedColor);

        // Centered, both axes grow for 350 ms; off-center, scaleX waits 75 ms and runs 275 ms so
        // both axes still finish at 350 ms while scaleY leads. The color animator has no duration
        // set and keeps the animator default.
        if (buttonPosition == POSITION_CENTER) {
            scaleX.setDuration(350);
            scaleY.setDuration(350);
        } else {
            scaleX.setStartDelay(75);
            scaleX.setDuration(275);
            scaleY.setDuration(275);
        }

        // setTarget on the set passes the button to every child animator.
        animatorSet.setTarget(button);
        animatorSet.play(scaleX).with(scaleY).with(color);

        return animatorSet;
    }

    private Animator createCollapseAnimator() {
        // create all animations at once
        AnimatorSet animatorSet =  new AnimatorSet();

        // A single-value ofFloat animates from the button's current scale, so collapse shrinks
        // from wherever the expand left it.
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(button, "scaleX", 1);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(button, "scaleY", 1);
        ObjectAnimator color  = ObjectAnimator.ofArgb(button, "color", expandedColor, collapsedColor);

        // Collapse takes 375 ms when centered and 275 ms otherwise, with no start delay on either
        // axis.
        if (buttonPosition == POSITION_CENTER) {
            scaleX.setDuration(375);
            scaleY.setDuration(375);
        } else {
            scaleX.setDuration(275);
            scaleY.setDuration(275);
        }

        animatorSet.setTarget(button);
        animatorSet.play(scaleX).with(scaleY).with(color);
        return animatorSet;
    }

    /**
     * Smoothly expand button to show menu
     */
    public boolean expand() {
        return expand(false);
    }

    private boolean expand(final boolean immediately) {
        // Already expanded counts as success; any transition in progress, including a running
        // collapse, is refused with false.
        if (isExpanded()) {
            return true;
        }

        if (mIsTransitioning) {
            return false;
        }

        // mMaxWidth starts at -1, so the first expand is deferred to onMeasure and reports true
        // even though nothing has expanded yet. A layout is requested so that measure comes even
        // when the toolbar is already laid out.
        if (mMaxWidth <= 0) {
            // width not known yet, expand on next measure
            pendingExpand = true;
            endImmediately = immediately;
            requestLayout();
            return true;
        }

        // Cleared only by transitionListener, which is attached to the outer set alone, so the
        // nested sets finishing do not clear it early.
        mIsTransitioning = true;

        // create all animations at once
        AnimatorSet animatorSet =  new AnimatorSet();
        animatorSet.addListener(transitionListener);

        // The clipping container is handed mMaxWidth for its show animation, which runs alongside
        // the button growth.
        AnimatorSet clippingAnimator = clippingRect.getShowAnimatorSet(mMaxWidth);

        AnimatorSet expandAnimatorSet = new AnimatorSet();

        // Same scale and timing computation as createExpandAnimator; see there for the worked
        // numbers.
        int size = (int) Math.round((float) mMaxWidth / button.getMeasuredWidth()) + 1;
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(button, "scaleX", size);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(button, "scaleY", size);
        ObjectAnimator color  = ObjectAnimator.ofArgb(button, "color", collapsedColor, expandedColor);

        if (buttonPosition == POSITION_CENTER) {
            scaleX.setDuration(350);
            scaleY.setDuration(350);
        } else {
            scaleX.setStartDelay(75);
            scaleX.setDuration(275);
            scaleY.setDuration(275);
        }

        expandAnimatorSet.setTarget(button);
        expandAnimatorSet.play(scaleX).with(scaleY).with(color);

        // AnimatorInflater returns a new instance on each call, so no animator is shared between
        // transitions; the cast requires the resource's root to be a set.
        AnimatorSet iconHideAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(getContext(), R.animator.fab_icon_hide);
        iconHideAnimator.setTarget(button);

        AnimatorSet showAnimator = iconsBar.getShowAnimatorSet();

        // All four sets start together, each keeping its own durations and delays.
        animatorSet.play(clippingAnimator)
                .with(expandAnimatorSet)
                .with(showAnimator)
                .with(iconHideAnimator);
        animatorSet.start();

        // The flag flips when the animation starts, so isExpanded and the click routing report the
        // target state during the transition.
        expanded = true;

        // While expanded the button is marked unimportant for accessibility; collapse restores
        // AUTO.
        button.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

        // end() jumps every child to its final value and fires onAnimationEnd synchronously, so
        // mIsTransitioning is cleared before this returns.
        if (immediately) {
            animatorSet.end();
        }

        return true;
    }

    /**
     * Smoothly collapse button to show original background and center icon
     */
    public boolean collapse() {
        return collapse(false);
    }

    /**
     * Returns false only when another transition is running. Collapsing an already collapsed
     * toolbar returns true and only drops a deferred expand.
     */
    private boolean collapse(final boolean immediately) {
        // Clearing this before the early returns means a deferred expand still waiting for a
        // measure does nothing when onMeasure runs.
        pendingExpand = false;

        if (!isExpanded()) {
            return true;
        }

        if (mIsTransitioning) {
            return false;
        }

        mIsTransitioning = true;

        AnimatorSet animatorSet =  new AnimatorSet();
        animatorSet.addListener(transitionListener);

        AnimatorSet clippingAnimator = clippingRect.getHideAnimatorSet();

        AnimatorSet expandAnimatorSet = new AnimatorSet();

        // Scales back to 1 from the current scale and recolors from expandedColor as it is now,
        // not as it was at expand time.
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(button, "scaleX", 1);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(button, "scaleY", 1);
        ObjectAnimator color  = ObjectAnimator.ofArgb(button, "color", expandedColor, collapsedColor);

        if (buttonPosition == POSITION_CENTER) {
            scaleX.setDuration(375);
            scaleY.setDuration(375);
        } else {
            scaleX.setDuration(275);
            scaleY.setDuration(275);
        }

        expandAnimatorSet.setTarget(button);
        expandAnimatorSet.play(scaleX).with(scaleY).with(color);

        AnimatorSet iconShowAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(getContext(), R.animator.fab_icon_show);
        iconShowAnimator.setTarget(button);

        AnimatorSet hideAnimator = iconsBar.getHideAnimatorSet();

        animatorSet.play(clippingAnimator)
                .with(expandAnimatorSet)
                .with(hideAnimator)
                .with(iconShowAnimator);

        animatorSet.start();

        // As in expand, the flag flips at start; onAnimationEnd then makes the button clickable
        // again.
        expanded = false;

        button.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);

        // Same synchronous finish as in expand, used by setInitialState.
        if (immediately) {
            animatorSet.end();
        }

        return true;
    }

    /**
     * Initial state of the toolbar, applied at once while the view is not attached to a window
     * @param state Initial state
     */
    public void setInitialState(int state) {
        // Once attached, the new value is only stored and has no visible effect.
        initialState = state;

        if (!isAttachedToWindow()) {
            if (initialState == STATE_EXPANDED) {
                expand(true);
            } else {
                collapse(true);
            }
        }
    }

    public int getInitialState() {
        return initialState;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // pendingExpand is cleared before calling expand so the replay is not parked again by this
        // flag; mMaxWidth is read here once and reused by later expands.
        if (pendingExpand) {
            pendingExpand = false;
            mMaxWidth = getVisibleDisplayWidth();
            expand(endImmediately);
        }
    }

    private int getVisibleDisplayWidth() {
        // Takes the window's visible display frame width, so the bar spans the visible screen area
        // rather than this view's own measured width.
        Rect displayFrame = new Rect();
        getWindowVisibleDisplayFrame(displayFrame);
        return displayFrame.width();
    }

    @Override
    public void invalidate() {
        // Also invalidates the icon bar so its icons redraw together with this view.
        super.invalidate();
        iconsBar.invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Shadow placement depends on this view's own RelativeLayout rules, so it is re-checked
        // after every layout.
        updateShadowVisibility();
    }

    private void updateShadowVisibility() {
        // The cast requires the parent to be a RelativeLayout; other parents supply other
        // LayoutParams types and this throws ClassCastException.
        LayoutParams fabBarLayoutParams = (LayoutParams) getLayoutParams();
        // getRules() holds TRUE (-1) at a verb's index when that rule is set without an anchor
        // view.
        boolean isAtTop = fabBarLayoutParams.getRules()[ALIGN_PARENT_TOP] == TRUE;
        boolean isAtBottom = fabBarLayoutParams.getRules()[ALIGN_PARENT_BOTTOM] == TRUE;
        // Each branch is guarded by the visibility of the shadow it hides, so it acts once per
        // change of edge and not on every layout; when neither edge rule is set, nothing changes.
        if (isAtTop && shadowTop.getVisibility() != View.GONE) { //at top
            shadowTop.setVisibility(View.GONE);
            shadowBottom.setVisibility(View.VISIBLE);
            if (shadowShown) {
                adjustClippingPadding(-(int) getResources().getDimension(R.dimen.fab_toolbar_shadow_height));
                shadowShown = false;
            }
        } else if (isAtBottom && shadowBottom.getVisibility() != View.GONE) { //at bottom
            shadowTop.setVisibility(View.VISIBLE);
            shadowBottom.setVisibility(View.GONE);
            // The top shadow takes space inside the layout, so the clipping container's top
            // padding grows by the shadow height, e.g. 0 to 12 with a 12 px shadow, and
            // shadowShown lets the top branch subtract it later.
            adjustClippingPadding((int) getResources().getDimension(R.dimen.fab_toolbar_shadow_height));
            shadowShown = true;
        }
    }

    private void adjustClippingPadding(int shift) {
        // Only the top padding moves; a negative shift undoes an earlier positive one.
        clippingRect.setPadding(clippingRect.getPaddingLeft(), clippingRect.getPaddingTop() + shift, clippingRect.getPaddingRight(), clippingRect.getPaddingBottom());
    }

    /**
     * One listener instance serves both expand and collapse, since it reads the state from
     * isExpanded rather than from the animation.
     */
    private TransitionListener transitionListener = new TransitionListener();

    private class TransitionListener implements Animator.AnimatorListener {

        @Override
        public void onAnimationStart(Animator animation) {
            // do nothing here
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // isExpanded already holds the target state, so the button becomes clickable after a
            // collapse finishes and stays unclickable after an expand.
            button.setClickable(!isExpanded());
            mIsTransitioning = false;
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            // Android's cancel calls onAnimationCancel and then onAnimationEnd, so this body runs
            // twice on cancel and sets the same values both times.
            onAnimationEnd(animation);
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
            // No animator here is set to repeat, so a repeat callback is treated as a programming
            // error.
            throw new IllegalStateException("repeat is unexpected");
        }
    }
}
