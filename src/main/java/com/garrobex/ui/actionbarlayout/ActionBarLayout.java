package com.garrobex.ui.actionbarlayout;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A class that can perform drawer-style actionbar behavior.
 *
 * If a child is of type ActionBarLayout it is considered to be a "drawer".  It will not be visible
 * and can be opened/closed/animated.
 *
 * If a child is not of type ActionBarLayout it is considered to be "content".
 */
public class ActionBarLayout extends FrameLayout {

    /**
     * The owning ActionBarLayout's orientation
     */
    protected int orientation;
    /**
     * The content view, if this contains a non-ActionBarLayout child
     */
    protected View contentView;
    /**
     * The drawers, expected to be a child of this layout, keyed by id
     */
    protected SparseArray<ActionBarLayout> drawers = new SparseArray<ActionBarLayout>();
    /**
     * The currently open drawer, if any
     */
    protected ActionBarLayout openDrawer;
    /**
     * The visual animator that animates opening/closing a drawer
     */
    protected DrawerAnimator animator;
    /**
     * Listeners that are notified when drawers are opened or closed
     */
    protected Set<DrawerListener> drawerListeners = new HashSet<DrawerListener>();
    /**
     * The listener set on the drawer handle: it opens this drawer in the parent, or closes it when
     * it is the open one, through the parent's animator
     */
    protected View.OnClickListener drawerHandleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View handle) {
            ActionBarLayout parent = (ActionBarLayout)getParent();
            if (parent.openDrawer == ActionBarLayout.this) {
                parent.closeDrawer(ActionBarLayout.this, true);
            } else {
                parent.openDrawer(ActionBarLayout.this, true);
            }
        }
    };
    /**
     * The id of the drawer handle to assign the listener to, from the parent
     */
    protected int drawerHandleId = View.NO_ID;

    /**
     * Our own SavedState that also keeps track of the drawer ids
     */
    public static class SavedState extends View.BaseSavedState {

        /**
         * Keys of the drawers map at save time, in the map's ascending key order. openDrawerId is
         * -1 when no drawer was open.
         */
        protected final int[] drawerIds;
        protected final int openDrawerId;

        public SavedState(Parcelable superState, int drawerCount, int openDrawerId) {
            super(superState);

            // Created empty; the caller fills the ids in afterwards.
            drawerIds = new int[drawerCount];
            this.openDrawerId = openDrawerId;
        }

        public SavedState(Parcel parcel) {
            super(parcel);

            // Read order must mirror writeToParcel: length, then the ids, then the open id. The
            // array is sized first because readIntArray needs the written length.
            drawerIds = new int[parcel.readInt()];
            parcel.readIntArray(drawerIds);
            openDrawerId = parcel.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);

            dest.writeInt(drawerIds.length);
            dest.writeIntArray(drawerIds);
            dest.writeInt(openDrawerId);
        }

        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {

            @Override
            public SavedState createFromParcel(Parcel parcel) {
                return new SavedState(parcel);
            }

            @Override
            public SavedState[] newArray(int count) {
                return new SavedState[count];
            }
        };
    }

    /**
     * Given a RelativeLayout.LayoutParams, figure out the gravity this ActionBarLayout should
     * fill from, based on its layout rules.
     *
     * If ALIGN_PARENT_BOTTOM = TRUE -> Gravity.BOTTOM
     * If ALIGN_PARENT_TOP = TRUE -> Gravity.TOP
     * If ALIGN_BOTTOM = TRUE -> Gravity.BOTTOM
     * If ALIGN_TOP = TRUE -> Gravity.TOP
     * Else -> Gravity.TOP
     */
    protected static int getRelativeGravity(RelativeLayout.LayoutParams layoutParams) {
        int[] rules = layoutParams.getRules();

        // RelativeLayout stores a boolean rule as -1 (RelativeLayout.TRUE). Parent alignment is
        // checked before sibling alignment, and bottom before top, so ALIGN_PARENT_BOTTOM with
        // ALIGN_PARENT_TOP gives BOTTOM.
        if (rules[RelativeLayout.ALIGN_PARENT_BOTTOM] == -1) {
            return Gravity.BOTTOM;
        }

        if (rules[RelativeLayout.ALIGN_PARENT_TOP] == -1) {
            return Gravity.TOP;
        }

        if (rules[RelativeLayout.ALIGN_BOTTOM] != 0) {
            return Gravity.BOTTOM;
        }

        if (rules[RelativeLayout.ALIGN_TOP] != 0) {
            return Gravity.TOP;
        }

        return Gravity.TOP;
    }

    /**
     * Given a linear layout and layout params, figure out the gravity this ActionBarLayout should
     * fill from.
     *
     * If vertical layout and this layout is the last one in the layout, fill from bottom
     * If vertical layout and this layout is not the last one in the layout, fill from top
     * If horizontal layout and GRAVITY_BOTTOM is set, fill from bottom
     * If horizontal layout and gravity is not set, fill from top
     */
    protected static int getLinearGravity(LinearLayout parent, LinearLayout.LayoutParams layoutParams, ActionBarLayout drawer) {
        if (parent.getOrientation() == LinearLayout.VERTICAL) {
            // Compared by identity; only the very last child fills from the bottom.
            if (parent.getChildAt(parent.getChildCount() - 1) == drawer) {
                return Gravity.BOTTOM;
            } else {
                return Gravity.TOP;
            }
        }

        // Horizontal layout

        if (layoutParams.gravity == Gravity.BOTTOM) {
            return Gravity.BOTTOM;
        } else {
            return Gravity.TOP;
        }
    }

    /**
     * Given a FrameLayout.LayoutParams, figure out the gravity this ActionBarLayout should
     * fill from.
     *
     * If the gravity is Gravity.BOTTOM then fill from bottom
     * else fill from top
     */
    protected static int getFrameGravity(FrameLayout.LayoutParams layoutParams) {
        // Exact match only, as in getLinearGravity.
        if (layoutParams.gravity == Gravity.BOTTOM) {
            return Gravity.BOTTOM;
        } else {
            return Gravity.TOP;
        }
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        // Runs after super so the new child already has this as its parent and is not treated as
        // stale.
        onChildAdded(child, params);
    }

    /**
     * Open the drawer with the given id, if we have it.
     * @param drawerId The id of the drawer to open
     * @param doAnimate True to animate opening the drawer, false to not bother
     */
    public void openDrawerById(int drawerId, boolean doAnimate) {
        // Drawers are keyed by view id, which is the id given by ensureViewId or by state restore.
        ActionBarLayout drawer = drawers.get(drawerId);
        if (drawer == null) {
            throw new IllegalArgumentException("openDrawerById(): don't have this id: " + drawerId);
        }

        openDrawer(drawer, doAnimate);
    }

    /**
     * Set the animator that can animate this drawer.  Should be a class implementing
     * ActionBarLayout.DrawerAnimator interface.
     * @param animator The animator to use when animating this drawer
     */
    public void setAnimator(DrawerAnimator animator) {
        this.animator = animator;
    }

    /**
     * Sets a ID of a drawer handle within the parent ActionBarLayout
     * @param drawerHandleId A view id within the parent ActionBarLayout to assign an OnClickListener to
     */
    public void setDrawerHandleId(int drawerHandleId) {
        this.drawerHandleId = drawerHandleId;

        // If the parent is there already, try to assign the onclick listener
        if (isAttachedToWindow()) {
            // If not yet attached, onAttachedToWindow sets up the handle later.
            setupDrawerHandle();
        }
    }

    /**
     * Returns the top-most ActionBarLayout parent.
     * @return The parent ActionBarLayout that has no ActionBarLayout parent
     */
    public ActionBarLayout getRootActionBarLayout() {
        ActionBarLayout root = this;
        ViewParent parent = getParent();
        // Stops at the first ancestor that is not an ActionBarLayout, so the root can sit inside
        // any other view group.
        while (parent instanceof ActionBarLayout) {
            root = (ActionBarLayout)parent;
            parent = root.getParent();
        }

        return root;
    }

    /**
     * Returns the content view
     * @return The content view, if any (contentView not an ActionBarLayout)
     */
    public View getContentView() {
        return contentView;
    }

    /**
     * Returns the drawer handle ID that someone set
     * @return The drawer handle ID that was set
     */
    public int getDrawerHandleId() {
        return drawerHandleId;
    }

    /**
     * Returns the orientation of the highest ActionBarLayout parent.  Do not look to this to be
     * the orientation of the "current" layout.
     *
     * @return The orientation, either 0, Gravity.TOP or Gravity.BOTTOM
     */
    public int getOrientation() {
        return orientation;
    }

    /**
     * Returns true if there is a drawer open, false otherwise
     */
    public boolean isDrawerOpen() {
        // A drawer counts as open only while it is VISIBLE, so an animated open reads as closed
        // until the animator shows the drawer.
        return openDrawer != null && openDrawer.getVisibility() == View.VISIBLE;
    }

    /**
     * Returns the animator, if any, that was set for this layout
     * @return The drawer animator if one was set, or null otherwise
     */
    public DrawerAnimator getAnimator() {
        return animator;
    }

    @Override
    protected boolean addViewInLayout(View child, int index, ViewGroup.LayoutParams params, boolean preventRequestLayout) {
        boolean added = super.addViewInLayout(child, index, params, preventRequestLayout);
        onChildAdded(child, params);
        return added;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        ActionBarLayout root = getRootActionBarLayout();
        // Android attaches parents before children, so the root has its orientation before nested
        // layouts copy it.
        if (root == this) {
            // Determine our orientation from our layout params
            if (orientation == 0) {
                ViewGroup parent = (ViewGroup)getParent();
                ViewGroup.LayoutParams params = getLayoutParams();

                if (params instanceof RelativeLayout.LayoutParams) {
                    orientation = getRelativeGravity((RelativeLayout.LayoutParams)params);
                } else if (parent instanceof LinearLayout && params instanceof LinearLayout.LayoutParams) {
                    orientation = getLinearGravity((LinearLayout)parent, (LinearLayout.LayoutParams)params, this);
                } else if (params instanceof FrameLayout.LayoutParams) {
                    orientation = getFrameGravity((FrameLayout.LayoutParams)params);
                }
            }
        } else {
            orientation = root.getOrientation();
        }

        // A handle id needs an ActionBarLayout parent: setupDrawerHandle throws otherwise.
        if (drawerHandleId != -1) {
            setupDrawerHandle();
        }
    }

    /**
     * With a drawer open, height is content plus drawer stacked; width stays as measured by
     * FrameLayout. For example, content 100 and drawer 40 give 140.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Do the laying out first
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // If we have an open drawer, adjust our measured dimensions
        if (isDrawerOpen()) {

            // Add the measured height of the drawer
            int height = openDrawer.getMeasuredHeight();

            // And if we have content, add that as well
            if (contentView != null) {
                height += contentView.getMeasuredHeight();
            }

            setMeasuredDimension(getMeasuredWidth(), height);
        }

        // The animator is called on every pass, so one must be set before the first measure.
        animator.onMeasured(this);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // If we have an open drawer, lay it out below the content
        if (isDrawerOpen()) {
            int contentHeight = 0;
            if (contentView != null) {
                contentHeight = contentView.getMeasuredHeight();
                contentView.layout(0, 0, contentView.getMeasuredWidth(), contentHeight);
            }

            // The drawer sits directly below the content. With content 100 and drawer 40, the
            // drawer spans 100 to 140.
            openDrawer.layout(0, contentHeight, openDrawer.getMeasuredWidth(), contentHeight + openDrawer.getMeasuredHeight());
        } else {
            // Closed drawers are GONE, so FrameLayout lays out only the content.
            super.onLayout(changed, left, top, right, bottom);
        }

        animator.onLayouted(this);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        // With no drawers the plain super state is saved, and restore then takes the
        // non-SavedState path.
        int drawerCount = drawers.size();

        if (drawerCount > 0) {
            // The open drawer's id is also its key in drawers, so the restore can look it up by
            // that id.
            SavedState ss = new SavedState(superState, drawerCount, openDrawer == null ? -1 : openDrawer.getId());

            for (int index = 0; index < drawerCount; ++index) {
                ss.drawerIds[index] = drawers.keyAt(index);
            }

            return ss;
        } else {
            return superState;
        }
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Make sure we're changing states
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        // Cast to our SavedState and retrieve the drawer id array
        SavedState ss = (SavedState)state;
        super.onRestoreInstanceState(ss.getSuperState());
        int[] drawerIds = ((SavedState)state).drawerIds;
        int count = drawerIds.length;

        // Take the current drawers in key order, then re-add them under the saved ids
        ActionBarLayout[] oldDrawers = new ActionBarLayout[drawers.size()];
        for (int index = 0; index < oldDrawers.length; ++index) {
            oldDrawers[index] = drawers.valueAt(index);
        }
        drawers.clear();

        // Assign the saved ids to the current drawers
        for (int index = 0; index < oldDrawers.length; ++index) {
            ActionBarLayout drawer = oldDrawers[index];
            if (index < count) {
                drawer.setId(drawerIds[index]);
            }
            drawers.put(drawer.getId(), drawer);
        }

        // Now reopen the previously open drawer, if any
        if (ss.openDrawerId != -1) {
            // Reopened without animation. Throws IllegalArgumentException if the id is not among
            // the drawers.
            openDrawerById(ss.openDrawerId, false);
        }
    }

    /**
     * Called whenever a child is added.  Will correctly assign the child as a drawer or content.
     * Drawers and content that are no longer children are dropped first.
     * @param child The child that just added
     * @param params The layout params that were set on this child.  Also can be found via getLayoutParams()
     */
    protected void onChildAdded(View child, ViewGroup.LayoutParams params) {
        // Cleanup anytime we add children
        removeStaleDrawers();

        if (child instanceof ActionBarLayout) {
            addDrawer((ActionBarLayout)child);
        } else {
            onContentChildAdded(child);
        }
    }

    /**
     * Checks all the current drawers to ensure we still have them as children.
     */
    protected void removeStaleDrawers() {
        // Check all the drawers
        int drawerCount = drawers.size();
        // Ids are collected first and removed afterwards so removal doesn't shift the SparseArray
        // indices during the scan.
        List<Integer> staleDrawerIds = new ArrayList<Integer>(drawerCount);
        for (int index = 0; index < drawerCount; ++index) {
            if (drawers.valueAt(index).getParent() != this) {
                staleDrawerIds.add(drawers.keyAt(index));
            }
        }

        // Clean up the stale drawers
        for (int drawerId : staleDrawerIds) {
            removeDrawer(drawers.get(drawerId));
        }
        staleDrawerIds.clear();

        // Now check the content child, if we have one
        if (contentView != null && contentView.getParent() != this) {
            // Clears contentView so a replacement content child can be added.
            onContentChildRemoved(contentView);
        }
    }

    protected int ensureViewId(View view) {
        int id = view.getId();
        if (id == View.NO_ID) {
            // A generated id lets the drawer be keyed and saved like any other.
            id = generateViewId();
            view.setId(id);
        }
        return id;
    }

    /**
     * Called when a drawer is added.  If that child doesn't have a valid id, we generate one and
     * assign it to that child.
     * @param drawer The drawer to add
     */
    protected void addDrawer(ActionBarLayout drawer) {
        // Drawers start hidden; only openDrawer or the animator makes one visible.
        drawer.setVisibility(View.GONE);
        drawers.put(ensureViewId(drawer), drawer);

        if (contentView != null) {
            // Moves content to the end of the child list so FrameLayout draws it above the
            // drawers.
            contentView.bringToFront();
        }
    }

    /**
     * Called when a non-drawer is added.  Only 1 non-drawer child is allowed.  Adding a second
     * throws an IllegalStateException.
     * @param content The content that was added
     */
    protected void onContentChildAdded(View content) {
        // Make sure we only have one child
        if (contentView != null) {
            // Only one content child is allowed at a time.
            throw new IllegalStateException("onContentChildAdded(): ActionBarLayout only supports 1 non-ActionBarLayout child at a time");
        }

        contentView = content;
    }

    /**
     * A drawer was removed.  Remove it from our data structures here.
     * @param drawer The drawer to remove
     */
    protected void removeDrawer(ActionBarLayout drawer)  {
        // Removes by the drawer's current id, which is the key it was stored under.
        drawers.remove(drawer.getId());
    }

    /**
     * Content was removed.  Clear it from our data structures, or throw an exception if we're not
     * aware we had a content child.
     * @param content The content that was removed
     */
    protected void onContentChildRemoved(View content)  {
        if (contentView == null) {
            throw new IllegalStateException("onContentChildRemoved(): don't have a content child");
        }

        contentView = null;
    }

    /**
     * Open the given drawer.  Throws an IllegalStateException if this is not an immediate child.
     * If there is a currently open drawer closes that one - the new drawer then becomes the current
     * drawer.
     * @param drawer The drawer to open
     * @param doAnimate True to animate the opening
     */
    protected void openDrawer(ActionBarLayout drawer, boolean doAnimate) {
        if (drawer.getParent() != this) {
            throw new IllegalStateException("openDrawer(): given actionBarLayout is not a child");
        }

        // Reopening the current drawer is a no-op and does not notify listeners again.
        if (openDrawer == drawer) {
            return;
        }

        if (openDrawer != null) {
            // The previous drawer is closed first with the same doAnimate, so listeners see its
            // close before the new open.
            closeDrawer(openDrawer, doAnimate);
        }

        if (doAnimate) {
            animator.animateOpen(this, drawer);
        } else {
            drawer.setVisibility(View.VISIBLE);
        }

        // Set right away, even while an animation is still running.
        openDrawer = drawer;

        // Notify everyone that we have opened the drawer.
        for (DrawerListener listener : drawerListeners) {
            listener.onDrawerOpened(this, drawer);
        }
    }

    /**
     * Close the given drawer.  Throws an IllegalStateException if this is not an immediate child.
     * If there is no open drawer, this does nothing
     * @param drawer The drawer to close
     * @param doAnimate True to animate the close.  When done, the drawer is not visible.
     */
    protected void closeDrawer(ActionBarLayout drawer, boolean doAnimate) {
        if (drawer.getParent() != this) {
            throw new IllegalStateException("closeDrawer(): given actionBarLayout is not a child");
        }

        // Returns when no drawer is set as open; one not yet made VISIBLE is still closed.
        if (openDrawer == null) {
            return;
        }

        if (doAnimate) {
            animator.animateClose(this, drawer);
        } else {
            drawer.setVisibility(View.GONE);
        }

        openDrawer = null;

        for (DrawerListener listener : drawerListeners) {
            listener.onDrawerClosed(this, drawer);
        }
    }

    /**
     * Assigns the drawer handle click listener to the handle view found in the parent
     * ActionBarLayout.
     */
    protected void setupDrawerHandle() {
        ViewParent parent = getParent();
        // Throws unless the direct parent is an ActionBarLayout.
        if (!(parent instanceof ActionBarLayout)) {
            throw new IllegalArgumentException("setupDrawerHandle(): called when this ActionBarLayout doesn't have an ActionBarLayout parent");
        }

        // Searches the parent's subtree. A missing handle is skipped; a null listener clears any
        // click listener on the handle.
        View view = ((ActionBarLayout)parent).findViewById(drawerHandleId);
        if (view != null) {
            view.setOnClickListener(drawerHandleClickListener);
        }
    }

    protected ActionBarLayout() {
        super(null);
    }

    public ActionBarLayout(Context context) {
        super(context);
    }

    public ActionBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The interface that ActionBarLayout uses to animate opening/closing of drawers
     */
    public interface DrawerAnimator {

        /**
         * Given the current layout and a child drawer that is now open, animate it open
         * @param parent The parent layout, not the drawer layout
         * @param drawer The drawer that is to be opened
         */
        public void animateOpen(ActionBarLayout parent, ActionBarLayout drawer);

        /**
         * Given the current layout and an open child drawer, animate it closed
         * @param parent The parent layout, not the drawer layout
         * @param drawer The drawer that is to be closed
         */
        public void animateClose(ActionBarLayout parent, ActionBarLayout drawer);

        /**
         * Called after the layout's onMeasure() is finished
         * @param parent The parent being measured
         */
        public void onMeasured(ActionBarLayout parent);

        /**
         * Called after the layout's onLayout() is finished
         * @param parent The parent being laid out
         */
        public void onLayouted(ActionBarLayout parent);
    }

    /**
     * The interface that ActionBarLayout uses to notify listeners when a drawer is opened or
     * closed.
     */
    public interface DrawerListener {

        /**
         * Called when a drawer is opened
         * @param parent The parent layout, not the drawer layout
         * @param drawer The drawer that has opened
         */
        public void onDrawerOpened(ActionBarLayout parent, ActionBarLayout drawer);

        /**
         * Called when a drawer is closed
         * @param parent The parent layout, not the drawer layout
         * @param drawer The drawer that has closed
         */
        public void onDrawerClosed(ActionBarLayout parent, ActionBarLayout drawer);
    }
}
