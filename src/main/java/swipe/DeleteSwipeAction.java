/*
 * Runs a swipe-to-delete through its undoable base class. If the action is undoable, prepareIntent
 * turns a menu intent aimed at the hub's delete activity into one aimed at the delete service
 * named in that intent's own extras. applyAction then passes the resulting intent and the
 * hasDetails flag to the perspective's delete. SwipeHandler builds this class for action 1, with
 * undoable true and isLocalDelete false.
 */
package swipe;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.garrobex.hub.perspective.Perspective;
import com.garrobex.hub.perspective.PerspectiveView;
import com.garrobex.menu.RequestedItem;
import com.garrobex.profile.ProfileValue;

import java.util.List;

import app.bootstrap.HideUtils;
import app.list.item.SwipeStateListener;
import app.log.Logger;
import app.menu.MenuItemBuilder;
import app.swipe.callback.SwipeItemListener;

/**
 * Class which allows execution of the delete action.
 */
public class DeleteSwipeAction extends UndoableSwipe {
    /**
     * Read only when an intent is redirected, where it becomes the is_local_delete extra.
     */
    private final boolean isLocalDelete;

    public DeleteSwipeAction(Context context, int action, boolean leftToRight, String itemUri,
            String mimeType, long accountId, ProfileValue profile, List<RequestedItem> items,
            MenuItemBuilder menuItems, SwipeStateListener swipeStateUpdater, SwipeItemListener callback,
            SwipeHandler swipeHandler, PerspectiveView perspectiveHandler, Perspective perspective,
            HideUtils hide, boolean undoable, boolean isLocalDelete) {
        super(context, action, leftToRight, itemUri, mimeType, accountId, profile, items, menuItems,
                swipeStateUpdater, callback, swipeHandler, perspectiveHandler, perspective, hide, undoable);
        this.isLocalDelete = isLocalDelete;
    }

    @Override
    protected Intent prepareIntent(Intent intent) {
        return addDeleteExtras(intent);
    }

    /**
     * When undoable, redirect an intent for DeleteIntentActivity to the target delete service.
     */
    private Intent addDeleteExtras(Intent intent) {
        // A non-undoable delete, or an intent aimed at any other component, passes through
        // unchanged and leaves hasDetails as it was.
        if (undoable) {
            ComponentName component = intent.getComponent();

            if (component == null) {
                Logger.warn("SwipeToDelete", "Null componentName");
                return intent;
            }

            // detect intent to DeleteIntentActivity
            if ("com.garrobex.hub".equals(component.getPackageName())
                    && "com.garrobex.hub.ui.DeleteIntentActivity".equals(component.getClassName())) {
                // copy the extras onto a clone aimed at the target service
                Bundle extras = intent.getExtras();
                // Extras are read before cloning because cloneFilter keeps only the action, data,
                // type, component and categories, so the extras are put back on the clone below.
                hasDetails = true;
                String packageName = intent.getStringExtra("target_delete_package");
                String className = intent.getStringExtra("target_delete_service");
                intent = intent.cloneFilter();
                intent.setComponent(new ComponentName(packageName, className));
                intent.putExtras(extras);
                intent.putExtra("is_local_delete", isLocalDelete);
            }
        }
        return intent;
    }

    @Override
    protected void applyAction() {
        // addDeleteExtras sets hasDetails to true on a redirect, and this passes that flag on
        // together with the intent and the profile.
        perspective.performDelete(intent, hasDetails, profile);
    }

    @Override
    protected String actionName() {
        return " SwipeToDelete Action ";
    }
}
