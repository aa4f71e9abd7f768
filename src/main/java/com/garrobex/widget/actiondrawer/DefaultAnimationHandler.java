/*
 * Grows and shrinks a drawer view so it fits a primary RecyclerView of buttons plus one sub-menu
 * view under it, cross-fading when one sub-menu replaces another and animating the drawer height
 * to zero on close. Button events come in through the two ButtonActionListener strategies and pass
 * through bindClickListener into onDataSelected or onChildClicked. Those update the two selection
 * managers and call applyState, which either waits for a layout pass and then runs openDrawer, or
 * runs closeDrawer. One DrawerState field, changed through setState, gates input: while it holds
 * an animating value, clicks and selections are ignored. After restoring from a Parcel,
 * rebindRecyclerView must run before any other use, because the parcel constructor leaves the
 * views and selection managers unset.
 */
package com.garrobex.widget.actiondrawer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import actiondrawer.ActionDrawerItem;
import actiondrawer.ActionDrawerSelectionManager;
import actiondrawer.DrawerStringIdsA;
import actiondrawer.DrawerStringIdsB;
import ui.actiondrawer.ActionDrawerButton;

import java.util.List;

/**
 * Class that will handle fading between sub-menu actions and also animating the drawer height to
 * match the height of the sub-menu
 */
public class DefaultAnimationHandler implements ActionDrawerItem {
    /**
     * The two animating values exist so input can be refused mid-animation; only OPENED and CLOSED
     * are accepted by applyState or announced to accessibility.
     */
    private enum DrawerState {
        CLOSED,
        OPENED,
        ANIMATING_TO_HEIGHT, // Drawer is animating to open state
        ANIMATING_CLOSED // Drawer is closing
    }

    /**
     * Title resource id of the button whose sub-menu is open, or -1 when there is none;
     * hasSelection and the parcel both rely on -1 meaning "none".
     */
    private int selectedButtonId = -1;
    private DrawerState state = DrawerState.CLOSED;
    /**
     * Sub-menu view currently shown in the drawer, null when closed; its height plus the
     * recycler's height gives the open drawer height.
     */
    private View openedView = null;

    private RecyclerView recyclerView;
    private View drawerView;

    private LayoutWaiter layoutWaiter;
    private ActionDrawerSelectionManager primaryHelper;
    private ButtonSelectionManager subMenuHelper;

    private int animationDuration;
    private int fadeDuration;

    private OpenOnLayoutListener openListener;

    /**
     * The primary strategy routes clicks into onDataSelected and the secondary one into
     * onChildClicked.
     */
    private ButtonActionListener selectedStrategy;
    private ButtonActionListener plainStrategy;

    /**
     * UI state of the highlighted button, kept so its highlight can be cleared when another button
     * is chosen or the drawer closes.
     */
    private ButtonDataUIState selectedUiState;

    /**
     * Title resource ids of the managers' selected and pending buttons, or -1 for none;
     * refreshButtonIds fills them, the parcel carries them, and rebindRecyclerView turns them back
     * into ButtonData.
     */
    private int primaryDataId = -1;
    private int primaryChildId = -1;
    private int subDataId = -1;
    private int subChildId = -1;
    /**
     * Create a new default animation handler for wrapping the ActionDrawer
     *
     * @param recyclerView
     *         the recycler view where the items are located
     * @param drawerView
     *         the drawer view that contains the recyclerview
     * @param animationDuration
     *         the animation duration for how long it takes the drawer to open
     * @param fadeDuration
     *         the fade duration for how long it will take the replacement view to fade in
     */
    public DefaultAnimationHandler(
            RecyclerView recyclerView,
            View drawerView,
            int animationDuration,
            int fadeDuration) {
        this.recyclerView = recyclerView;
        this.drawerView = drawerView;
        this.animationDuration = animationDuration;
        this.fadeDuration = fadeDuration;

        this.primaryHelper = new ActionDrawerSelectionManager(recyclerView);
        this.subMenuHelper = new ButtonSelectionManager(recyclerView);

        this.openListener = new OpenOnLayoutListener();
        this.layoutWaiter = new LayoutWaiter();

        this.selectedStrategy = new SelectedClickStrategy();
        this.plainStrategy = new PlainClickStrategy();
    }

    /**
     * Delays openDrawer until the target has been through a layout pass, so its getHeight is real
     * when the final drawer height is computed. A visible or GONE target is made INVISIBLE, which
     * keeps it undrawn but still measured, and the first global layout afterwards opens it. The
     * view and listener are single slots: a second call replaces both.
     */
    private class OpenOnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private View view;
        private View.OnClickListener clickListener;

        void openWhenLaidOut(View view, View.OnClickListener clickListener) {
            this.view = view;
            this.clickListener = clickListener;
            if (view.getVisibility() == View.INVISIBLE) {
                // The view is already invisible, so run the listener right away
                onGlobalLayout();
            } else {
                view.getViewTreeObserver().addOnGlobalLayoutListener(this);
                view.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onGlobalLayout() {
            // Unregisters first so the open runs once per request; the fields are cleared
            // afterwards so the listener holds no views between requests.
            view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            openDrawer(view, clickListener);

            view = null;
            clickListener = null;
        }
    }

    /**
     * Single-slot waiter: a new call unregisters from the previous view, so only the latest view's
     * layout triggers refreshDrawerHeight. A view that is already visible and laid out is handled
     * at once.
     */
    private class LayoutWaiter implements ViewTreeObserver.OnGlobalLayoutListener {
        private View view;

        void waitForLayout(View view) {
            if (this.view != null) {
                this.view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            this.view = view;
            if (view.getVisibility() == View.VISIBLE && view.isLaidOut()) {
                onGlobalLayout();
            } else {
                view.getViewTreeObserver().addOnGlobalLayoutListener(this);
            }
        }

        @Override
        public void onGlobalLayout() {
            if (view != null) {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                view = null;
            }
            refreshDrawerHeight();
        }
    }

    /**
     * isInteractive is true while the drawer is open or opening and false while closed or closing.
     * Dismissing and clearing both close the drawer with openedView as the target, which is set to
     * GONE when the close animation ends.
     */
    private abstract class BaseClickStrategy implements ButtonActionListener {
        @Override
        public boolean isInteractive() {
            DrawerState state = getState();
            return state == DrawerState.OPENED || state == DrawerState.ANIMATING_TO_HEIGHT;
        }

        @Override
        public void onDismissed() {
            applyState(DrawerState.CLOSED, openedView, null);
        }

        @Override
        public void onButtonSelected(View anchor, ButtonData data, View view) {
            handleSelection(anchor, data, view);
        }

        @Override
        public boolean hasSelection() {
            return selectedButtonId != -1;
        }

        @Override
        public void clearSelection() {
            applyState(DrawerState.CLOSED, openedView, null);
        }
    }

    private class SelectedClickStrategy extends BaseClickStrategy {
        @Override
        public void onButtonClicked(
                RecyclerView.Adapter adapter,
                View view,
                int position,
                ActionButtonAdapter.ButtonClickListener listener) {
            // true sends the click to onDataSelected, which may open, switch or close the
            // sub-menu.
            bindClickListener(adapter, view, position, listener, true);
        }
    }

    private class PlainClickStrategy extends BaseClickStrategy {
        @Override
        public void onButtonClicked(
                RecyclerView.Adapter adapter,
                View view,
                int position,
                ActionButtonAdapter.ButtonClickListener listener) {
            // false sends the click to onChildClicked, which always ends with the drawer closing.
            bindClickListener(adapter, view, position, listener, false);
        }
    }
    private AccessibilityManager getAccessibilityManager() {
        AccessibilityManager accessibilityManager =
                (AccessibilityManager) recyclerView.getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
        // Null stands for "no announcement", covering both a missing service and accessibility
        // being switched off.
        return accessibilityManager == null || !accessibilityManager.isEnabled() ? null : accessibilityManager;
    }

    /***
     * Get the current drawer state description. This will report the open/closed status of the action drawer for
     * accessibility devices in the even of the user wanting to know the current state of the action drawer
     *
     * @return description of the state of the action drawer
     */
    private String getStateDescription() {
        // Reads the live state field, so when setState calls this the text already describes the
        // new state.
        Resources resources = recyclerView.getContext().getResources();

        if (state == DrawerState.OPENED) {
            String result;
            int subMenuItemCount = 0;
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            // Looks up the selected button by title resource id, counting children only when it
            // has a group. For example, a selected button with three children gives the quantity
            // string for 3; no match, or a button without a group, leaves the count at 0.
            if (adapter instanceof ActionButtonAdapter) {
                List<ButtonData> data = ((ActionButtonAdapter) adapter).getButtons();
                for (ButtonData datum : data) {
                    if (datum != null && datum.getTitleResId() == selectedButtonId && datum.getGroup() != null) {
                        subMenuItemCount = datum.getChildren().size();
                        break;
                    }
                }
            }

            // A count of 0 falls back to the plain opened text, since the quantity string needs a
            // real item count.
            if (subMenuItemCount == 0) {
                result = resources.getString(DrawerStringIdsB.openedText);
            } else {
                result = resources.getQuantityString(DrawerStringIdsA.openedItemsText, subMenuItemCount, subMenuItemCount);
            }
            return result;
        } else {
            return resources.getString(DrawerStringIdsB.closedText);
        }
    }

    private DrawerState getState() {
        return state;
    }

    private boolean isAnimating() {
        DrawerState state = getState();
        return state == DrawerState.ANIMATING_TO_HEIGHT || state == DrawerState.ANIMATING_CLOSED;
    }

    private void bindClickListener(
            RecyclerView.Adapter adapter,
            View view,
            int position,
            ActionButtonAdapter.ButtonClickListener listener,
            boolean isSelection) {
        // Clicks are dropped while animating. The wrapped listener is passed on and runs when the
        // transition the click triggers ends, or at once when there is no transition.
        if (!isAnimating() && adapter != null && adapter instanceof ActionButtonAdapter) {
            final ActionButtonAdapter actionAdapter = (ActionButtonAdapter) adapter;
            final View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener == null) {
                        return;
                    }
                    listener.onButtonClick(view, actionAdapter, position);
                }
            };

            if (isSelection) {
                onDataSelected(actionAdapter.getButton(position), view, clickListener);
            } else {
                // The local name hides the recyclerView field: this is the view the clicked
                // adapter reports as its own RecyclerView, and closeDrawer sets it to GONE when
                // the close animation ends.
                View recyclerView = actionAdapter.getRecyclerView();
                onChildClicked(actionAdapter.getButton(position), recyclerView, view, clickListener);
            }

        }
    }

    /**
     * The state is stored before the announcement is built so the description matches the new
     * state. Only real changes into OPENED or CLOSED are announced, so the animating states and
     * repeated sets stay silent.
     */
    private void setState(DrawerState newState) {
        DrawerState oldState = this.state;
        this.state = newState;

        // Update accessibility when called to open or close
        if (this.recyclerView != null
                && oldState != newState
                && (newState == DrawerState.OPENED || newState == DrawerState.CLOSED)) {
            AccessibilityManager accessibilityManager = getAccessibilityManager();
            if (accessibilityManager == null) {
                return;
            }

            AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_ANNOUNCEMENT);
            event.getText().add(getStateDescription());
            accessibilityManager.sendAccessibilityEvent(event);
        }
    }

    /**
     * The animating states are set only by animateDrawerHeight, so any other value here throws.
     * Closing clears the primary selection first, even when the drawer is already closed.
     */
    private void applyState(DrawerState newState, View view, View.OnClickListener clickListener) {
        if (newState == DrawerState.OPENED) {
            openListener.openWhenLaidOut(view, clickListener);
        } else if (newState == DrawerState.CLOSED) {
            if (primaryHelper != null) {
                primaryHelper.deselect();
            }
            closeDrawer(view, clickListener);
        } else {
            throw new IllegalArgumentException("Unhandled drawer state : " + newState);
        }
    }

    /**
     * A null target returns before any state change, so the drawer stays as it was.
     */
    private void openDrawer(final View target, final View.OnClickListener listener) {
        if (target == null) {
            return;
        }

        View recyclerView = this.recyclerView;
        // Example: a recycler 120 px tall and a sub-menu 200 px tall give a final drawer height of
        // 320 px. The target's height is valid because OpenOnLayoutListener waited for layout.
        final int finalDrawerHeight = recyclerView.getHeight() + target.getHeight();

        boolean refreshSize;

        // When replacing a shown sub-menu, the height is animated only if the two heights differ;
        // with equal heights the state is left as it is and the listener runs immediately.
        if (this.openedView != null) {
            refreshSize = openedView.getHeight() != target.getHeight();
            crossFade(this.openedView, target);
        } else {
            target.setVisibility(View.VISIBLE);
            refreshSize = true;
        }

        // Stored before the animation starts, so a close or refreshDrawerHeight that runs next
        // works on the new sub-menu.
        this.openedView = target;
        if (refreshSize) {
            animateDrawerHeight(finalDrawerHeight, DrawerState.ANIMATING_TO_HEIGHT, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // OPENED is set before the focus event and listener, so a listener that starts
                    // another selection is not rejected as mid-animation.
                    setState(DrawerState.OPENED);

                    // For a recycler view the event is fired on its first item, otherwise on the view itself
                    if (target instanceof RecyclerView) {
                        // Position 0 may have no bound holder yet; in that case no focus event is
                        // sent.
                        RecyclerView.ViewHolder holder =
                                ((RecyclerView) target).findViewHolderForAdapterPosition(0);
                        if (holder != null) {
                            View view = holder.itemView;
                            if (view != null) {
                                view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                            }
                        }
                    } else {
                        target.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                    }
                    runClickListener(target, listener);
                }
            });
        } else {
            runClickListener(target, listener);
        }
    }

    /**
     * The state is set before the animator starts, so isAnimating blocks input for the whole run.
     * The start value is the drawer's current height, so an interrupted size is animated from
     * where it is.
     */
    private void animateDrawerHeight(
            final int finalDrawerHeight,
            final DrawerState newDrawerState,
            final AnimatorListenerAdapter listener) {
        setState(newDrawerState);
        final ValueAnimator heightAnimator = ValueAnimator.ofInt(drawerView.getHeight(), finalDrawerHeight);

        heightAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Removing the listeners before calling back means the finished animator keeps no
                // references to the callers' objects.
                heightAnimator.removeAllListeners();
                listener.onAnimationEnd(animation);
            }
        });

        heightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Set the height of the drawer
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) drawerView.getLayoutParams();
                // The cast requires the drawer's layout params to be FrameLayout.LayoutParams; any
                // other parent layout type fails here with a ClassCastException.
                params.height = (Integer) animation.getAnimatedValue();
                drawerView.setLayoutParams(params);
            }
        });

        // Fast out, slow in: the height changes quickly at first and eases into its final size.
        heightAnimator.setInterpolator(new androidx.interpolator.view.animation.FastOutSlowInInterpolator());
        heightAnimator.setDuration(animationDuration);
        heightAnimator.start();
    }

    /**
     * Sets the height directly with no animation, for use after a restore. With no opened sub-menu
     * it changes nothing.
     */
    private void refreshDrawerHeight() {
        if (openedView != null) {
            openedView.setVisibility(View.VISIBLE);
            final int height = openedView.getHeight() + recyclerView.getHeight();
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) drawerView.getLayoutParams();
            layoutParams.height = height;
            drawerView.setLayoutParams(layoutParams);
        }
    }

    private void closeDrawer(final View target, final View.OnClickListener listener) {
        // Already closed: nothing animates and the listener runs right away, for example after a
        // click on a button that has no sub-menu.
        if (getState() == DrawerState.CLOSED) {
            runClickListener(target, listener);
            return;
        }

        animateDrawerHeight(0, DrawerState.ANIMATING_CLOSED, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (target != null) {
                    target.setVisibility(View.GONE);
                }
                // Both the given target and openedView are hidden, because the target may be a
                // different view from the sub-menu that is actually shown.
                if (openedView != null && openedView.getVisibility() == View.VISIBLE) {
                    openedView.setVisibility(View.GONE);
                }

                openedView = null;

                selectedButtonId = -1;

                if (selectedUiState != null) {
                    selectedUiState.setHighlighted(false);
                }

                // CLOSED is set before the listener so the listener sees a closed, idle drawer.
                setState(DrawerState.CLOSED);
                runClickListener(target, listener);
            }
        });
    }

    /**
     * A null listener is allowed and simply skipped.
     */
    private void runClickListener(View target, View.OnClickListener listener) {
        if (listener != null) {
            listener.onClick(target);
        }
    }

    private void crossFade(final View fromView, final View toView) {
        toView.setAlpha(0f);
        toView.setVisibility(View.VISIBLE);
        // Each view reuses one ViewPropertyAnimator, so clearing its listener stops a hide
        // listener left from an earlier fade, when this view was fading out, from hiding it again.
        toView.animate().alpha(1f).setDuration(fadeDuration).setListener(null);

        final ViewPropertyAnimator fromAnimator = fromView.animate();
        fromAnimator.alpha(0f).setDuration(fadeDuration).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                fromView.setVisibility(View.GONE);
                // Alpha is reset after hiding so the view is opaque the next time it is made
                // visible without a fade.
                fromView.setAlpha(1f);
                fromAnimator.setListener(null);
            }
        });
    }

    public void onDataSelected(ButtonData data, View selectedView, View.OnClickListener listener) {
        // Blocks selection until the animation completes, so the state field and the managers
        // cannot change mid-animation.
        if (isAnimating()) { // don't select the data until the animation completes
            return;
        }

        // If there is a non-null group the button has sub-menu items
        ActionButtonAdapter buttonAdapter = data.getGroup();
        // Null when the button has no group; the drawer then closes rather than opens.
        View selectedSubMenuView = buttonAdapter != null ? buttonAdapter.getRecyclerView() : null;

        // Check to see if this is a no selection button and update the selection accordingly
        if (selectedView instanceof ActionDrawerButton) {
            ActionDrawerButton button = (ActionDrawerButton) selectedView;
            // The button order picks the selection rule: a no-selection button goes to the
            // sub-menu manager, a toggle button flips its selected flag without touching the
            // drawer, and any other button becomes the primary selection. Views that are not
            // ActionDrawerButton skip this step.
            if (data.getOrder() == ActionButtonAdapter.ButtonType.BAR_NO_SELECTION.getValue()) {
                primaryHelper.clearPending();
                subMenuHelper.selectButton(data, button, data.getOrder());
            } else if (data.getOrder() == ActionButtonAdapter.ButtonType.BAR_TOGGLE.getValue()) {
                // Toggle the button, call the listener and return
                button.setSelected(!button.isSelected());
                runClickListener(selectedView, listener);
                return;
            } else {
                subMenuHelper.clearSelection();
                primaryHelper.select(data, button, selectedSubMenuView != null);
            }
        }

        // Example: with the drawer open on button A's menu, tapping B, whose menu is GONE, opens
        // it with a cross-fade, while tapping A again, whose menu is visible, closes the drawer.
        boolean openDrawer = shouldOpenDrawer(data, selectedSubMenuView);

        if (selectedUiState != null) {
            // Clear out the current state
            selectedUiState.setHighlighted(false);
        }
        // If the drawer is not opening update the button state to not selected
        if (openDrawer) {
            // The id and UI state are stored only when opening, which keeps selectedButtonId at -1
            // whenever no sub-menu is shown.
            selectedButtonId = data.getTitleResId();
            selectedUiState = data.getUiState();
            selectedUiState.setHighlighted(true);
        } else {
            selectedButtonId = -1;
            selectedUiState = null;
        }

        // Determine if the drawer should be opened or closed
        applyState(openDrawer ? DrawerState.OPENED : DrawerState.CLOSED, selectedSubMenuView, listener);
    }

    /**
     * Sends the child's selection to the sub-menu manager when it already has a selected view,
     * otherwise to the primary manager. It always closes the drawer, using view as the target to
     * hide.
     */
    public void onChildClicked(ButtonData parent, View view, final View childView, View.OnClickListener listener) {
        if (isAnimating()) { // don't allow any changes to the selection until the animation completes
            return;
        }

        if (childView instanceof ActionDrawerButton) {
            ActionDrawerButton button = (ActionDrawerButton) childView;
            if (subMenuHelper.getSelectedView() != null) {
                /// The user selected an item in the sub-menu for further selection
                subMenuHelper.refreshSelection(parent, button, selectedButtonId);
            } else {
                primaryHelper.selectAtIndex(parent, button, selectedButtonId);
            }
        }

        applyState(DrawerState.CLOSED, view, listener);
    }

    /**
     * Sets the recycler view associated with this animation handler
     */
    @Override
    public void attachToRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        if (primaryHelper != null) {
            primaryHelper.setRecyclerView(recyclerView);
        }
        if (subMenuHelper != null) {
            subMenuHelper.setRecyclerView(recyclerView);
        }
    }

    @Override
    public ButtonActionListener getPrimaryButton() {
        return selectedStrategy;
    }

    @Override
    public ButtonActionListener getSecondaryButton() {
        return plainStrategy;
    }

    /**
     * Applies the same order-based selection rules as onDataSelected, but leaves the drawer as it
     * is and does not check for animation. The child's ButtonData is found by matching each
     * child's title resource id against childView's view id. When nothing matches, null goes to
     * the manager; when data is null, selectedButtonId keeps its old value.
     */
    public void handleSelection(View view, ButtonData data, View childView) {
        if (view instanceof ActionDrawerButton) {
            ActionDrawerButton button = (ActionDrawerButton) view;
            if (data.getOrder() == ActionButtonAdapter.ButtonType.BAR_NO_SELECTION.getValue()) {

                // Button has no selection and calls the custom click listener callback
                primaryHelper.clearPending();
                subMenuHelper.selectButton(data, button, data.getOrder());
            } else if (data.getOrder() == ActionButtonAdapter.ButtonType.BAR_TOGGLE.getValue()) {
                button.setSelected(!button.isSelected());
            } else {
                subMenuHelper.clearSelection();
                primaryHelper.select(data, button, false);
            }
        }

        if (data != null) {
            selectedButtonId = data.getTitleResId();
        }

        if (selectedButtonId != -1 && data != null) {
            this.selectedUiState = data.getUiState();
        }

        if (!(childView instanceof ActionDrawerButton)) {
            return;
        }

        ActionDrawerButton childActionDrawerButton = (ActionDrawerButton) childView;

        ButtonData childButtonData = null;

        if (data != null && data.getChildren() != null) {
            for (ButtonData buttonData : data.getChildren()) {
                if (buttonData.getTitleResId() == childView.getId()) {
                    childButtonData = buttonData;
                    break;
                }
            }
        }

        if (subMenuHelper.getSelectedView() != null) {
            // The user selected an item in the sub-menu for further selection
            subMenuHelper.refreshSelection(childButtonData, childActionDrawerButton, selectedButtonId);
        } else {
            primaryHelper.selectItem(childButtonData,
                    childActionDrawerButton,
                    selectedButtonId, true);
        }

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so the two must change
     * together. recyclerView, drawerView and both selection managers stay null until
     * rebindRecyclerView is called.
     */
    protected DefaultAnimationHandler(Parcel in) {
        openListener = new OpenOnLayoutListener();
        selectedStrategy = new SelectedClickStrategy();
        plainStrategy = new PlainClickStrategy();

        selectedButtonId = in.readInt();
        animationDuration = in.readInt();
        fadeDuration = in.readInt();
        state = DrawerState.valueOf(in.readString());
        // No animator survives the restore, so an animating state is taken as the state it was heading to.
        if (state == DrawerState.ANIMATING_TO_HEIGHT) {
            state = DrawerState.OPENED;
        } else if (state == DrawerState.ANIMATING_CLOSED) {
            state = DrawerState.CLOSED;
        }
        primaryDataId = in.readInt();
        primaryChildId = in.readInt();
        subDataId = in.readInt();
        subChildId = in.readInt();
        layoutWaiter = new LayoutWaiter();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The four ids written below are the values last set by refreshButtonIds or read from a
        // parcel, so refreshButtonIds should run first to save the current selection.
        dest.writeInt(selectedButtonId);
        dest.writeInt(animationDuration);
        dest.writeInt(fadeDuration);
        dest.writeString(state.name());
        dest.writeInt(primaryDataId);
        dest.writeInt(primaryChildId);
        dest.writeInt(subDataId);
        dest.writeInt(subChildId);
    }

    @Override
    public int describeContents() {
        // 0: the parcel holds no file descriptors.
        return 0;
    }

    /**
     * Required by Parcelable; it builds instances through the parcel constructor.
     */
    public static final Parcelable.Creator<DefaultAnimationHandler> CREATOR =
            new Parcelable.Creator<DefaultAnimationHandler>() {
                @Override
                public DefaultAnimationHandler createFromParcel(Parcel in) {
                    return new DefaultAnimationHandler(in);
                }

                @Override
                public DefaultAnimationHandler[] newArray(int size) {
                    return new DefaultAnimationHandler[size];
                }
            };

    /**
     * Scans the new adapter's buttons and their direct children, one level only, for the saved
     * ids; when an id appears more than once the last match wins. A button that is highlighted and
     * has a group restores openedView. Ids with no match give null data to the new managers.
     */
    protected void rebindRecyclerView(RecyclerView recyclerView, View drawerView) {
        this.recyclerView = recyclerView;
        this.drawerView = drawerView;
        ButtonData primary = null;
        ButtonData primaryChild = null;
        ButtonData sub = null;
        ButtonData subChild = null;

        if (recyclerView.getAdapter() instanceof ActionButtonAdapter) {

            List<ButtonData> data = ((ActionButtonAdapter) recyclerView.getAdapter()).getButtons();

            for (ButtonData buttonData : data) {
                if (primaryDataId == buttonData.getTitleResId()) {
                    primary  = buttonData;
                }

                if (subDataId == buttonData.getTitleResId()) {
                    sub  = buttonData;
                }

                if (selectedButtonId == buttonData.getTitleResId()) {
                    selectedUiState = buttonData.getUiState();
                }

                // A highlighted button with a group has its sub-menu opened
                if (buttonData.getUiState() != null
                        && buttonData.getUiState().isHighlighted()
                        && buttonData.getGroup() != null) {
                    openedView = buttonData.getGroup().getRecyclerView();
                }

                if (buttonData.getChildren() == null) {
                    continue;
                }

                for (ButtonData item : buttonData.getChildren()) {
                    if (primaryChildId == item.getTitleResId()) {
                        primaryChild  = item;
                    }

                    if (subChildId == item.getTitleResId()) {
                        subChild = item;
                    }
                }
            }
        }

        // The managers are rebuilt rather than reattached because the parcel constructor never
        // created them.
        primaryHelper = new ActionDrawerSelectionManager(recyclerView, primary, primaryChild);
        subMenuHelper = new ButtonSelectionManager(recyclerView, sub, subChild);

        // Restore the drawer height once the recycler view is laid out
        layoutWaiter.waitForLayout(this.recyclerView);
    }

    protected void refreshButtonIds() {
        // Resets everything to -1 first, so a manager with no selection saves -1 rather than a
        // stale id. Both managers must exist, which holds after the public constructor or
        // rebindRecyclerView.
        primaryDataId = -1;
        primaryChildId = -1;
        subDataId = -1;
        subChildId = -1;

        if (primaryHelper.getSelectedButton() != null) {
            primaryDataId = primaryHelper.getSelectedButton().getTitleResId();
        }

        if (primaryHelper.getPendingButton() != null) {
            primaryChildId = primaryHelper.getPendingButton().getTitleResId();
        }

        if (subMenuHelper.getSelectedButton() != null) {
            subDataId = subMenuHelper.getSelectedButton().getTitleResId();
        }

        if (subMenuHelper.getPendingButton() != null) {
            subChildId = subMenuHelper.getPendingButton().getTitleResId();
        }
    }

    /**
     * Convenience method for determining whether the drawer should be opened
     */
    public boolean shouldOpenDrawer(ButtonData data, View selectedSubMenuView) {
        DrawerState state = getState();
        // A button counts as having a sub-menu when its group is non-null, whatever its children
        // list holds.
        boolean hasSubMenuItems = data.getGroup() != null;

        // Only open the sub-menu if there are items
        boolean openDrawerClosed = hasSubMenuItems && state == DrawerState.CLOSED;
        // The state and group checks come before selectedSubMenuView is read, so a null view is
        // read only if a button with a group reports no RecyclerView. The animating states yield
        // false in both branches.
        boolean openDrawerWithShow = state == DrawerState.OPENED
                && hasSubMenuItems
                && (selectedSubMenuView.getVisibility() == View.GONE
                || selectedSubMenuView.getVisibility() == View.INVISIBLE);

        return openDrawerClosed || openDrawerWithShow;
    }
}
