package swipe;

import android.content.Context;
import android.os.AsyncTask;

import com.garrobex.hub.perspective.Perspective;
import com.garrobex.hub.perspective.PerspectiveView;
import com.garrobex.menu.RequestedItem;
import com.garrobex.profile.ProfileValue;

import java.util.List;

import app.log.Logger;
import app.menu.MenuItemBuilder;
import app.list.item.SwipeStateListener;
import app.swipe.callback.SwipeItemListener;

/**
 * Base class for all swipe actions.
 */
public abstract class SwipeAction implements SwipeActionListener {

    /** The current application context. */
    protected final Context context;
    /** The swiped item's position in the list view adapter. */
    protected final int position;
    /** Whether the swipe action is left to right or right to left. */
    protected final boolean leftToRight;
    /** The label corresponding to the item being swiped. */
    protected final String label;
    /** The subtitle corresponding to the item being swiped. */
    protected final String subtitle;
    /** The database item id corresponding to the item being swiped. */
    protected final long itemId;
    /** The profile value the item belongs to. */
    protected final ProfileValue profile;
    /** The requested items. */
    protected final List<RequestedItem> items;

    /** Whether the menu item of the swipe action is started as a service. */
    protected boolean hasDetails;

    /** Can be used to load menu items for this swipe action. */
    protected final MenuItemBuilder menuItems;
    /** A callback that can be used to communicate with the view and set states. */
    protected SwipeStateListener callback;
    /** A listener for this action to notify the list view when an update is complete. */
    protected final SwipeItemListener pending;
    /** Used to keep track of pending actions. */
    protected final SwipeHandler undoManager;
    /** Notified of the perspective item of the swiped item, if set. */
    protected final PerspectiveView perspective;

    /**
     * Passed along with itemId when the perspective view is notified.
     */
    protected final Perspective perspectiveItem;

    /**
     * Constructor requires all relevant fields.
     *  @param context The current application context.
     * @param position The swiped item's position in the list view adapter.
     * @param leftToRight Whether the swipe action is left to right or right to left.
     * @param label The label corresponding to the item being swiped.
     * @param id The database item id corresponding to the item being swiped.
     * @param profile The profile associated with the swipe action.
     * @param items The items that were requested to be loaded.
     * @param menuItems Can be used to load menu items for this swipe action.
     * @param callback A callback that can be used to communicate with the view and set states.
     * @param pending A listener for this action to notify the list view when an update is complete.
     */
    protected SwipeAction(Context context, int position, boolean leftToRight, String label,
                          String subject, long id, ProfileValue profile, List<RequestedItem> items,
                          boolean hasDetails, MenuItemBuilder menuItems, SwipeStateListener callback,
                          SwipeItemListener pending, SwipeHandler undoManager, PerspectiveView perspective, Perspective perspectiveItem) {
        this.context = context;
        this.position = position;
        this.leftToRight = leftToRight;
        this.label = label;
        // The subject argument is stored as subtitle, and id is stored as itemId.
        this.subtitle = subject;
        this.itemId = id;
        this.profile = profile;
        this.items = items;
        this.hasDetails = hasDetails;
        this.menuItems = menuItems;
        this.callback = callback;
        this.pending = pending;
        this.undoManager = undoManager;
        this.perspective = perspective;
        this.perspectiveItem = perspectiveItem;
    }

    /**
     * Does nothing when no perspective view was given.
     */
    private void notifyPerspective(final long itemId, final Perspective perspectiveItem) {
        if (perspective != null) {
            perspective.showPerspectiveItem(itemId, perspectiveItem);
        }
    }

    @Override
    public void finish() {
        // onPreExecute runs onSwipeStart on the thread that calls finish. doInBackground then runs
        // on a pool thread, and onPostExecute runs onSwipeComplete on the main thread. The thread
        // pool executor lets this task run alongside other tasks instead of queuing behind them.
        new AsyncTask<Void, Void, Void> () {
            @Override
            protected Void doInBackground(Void... params) {
                // The perspective is told about the item before performSwipe runs, and both calls
                // happen off the main thread.
                notifyPerspective(itemId, perspectiveItem);

                performSwipe();

                return null;
            }

            @Override
            protected void onPreExecute() {
                onSwipeStart();
            }

            @Override
            protected void onPostExecute(final Void aVoid) {
                onSwipeComplete();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // This is logged right after the task is queued, so it may appear before the swipe work
        // has run.
        Logger.info("AbstractSwipeAction", "Swiping %s (%s, %d) from %s", label, subtitle, position,
                leftToRight ? "left to right" : "right to left");
    }

    /**
     * Called on a background thread, between onSwipeStart and onSwipeComplete.
     */
    public abstract void performSwipe();

    @Override
    public void bindTo(SwipeStateListener listener) {
        // callback is not final so a recycled row view can be bound to a running action.
        this.callback = listener;
    }

    @Override
    public boolean isPending() {
        // An action stays pending until a menu item started as a service is found.
        return !hasDetails;
    }

    @Override
    public boolean canUndo() {
        // Only left-to-right swipes can be undone.
        return leftToRight;
    }

    public abstract void onSwipeStart();

    public abstract void onSwipeComplete();
}
