package com.garrobex.hub.perspective;

import com.garrobex.alert.AlertMessage;
import com.garrobex.common.content.query.ContentQuery;
import com.garrobex.common.lbsinvocation.Entity;
import com.garrobex.hub.ui.HubActions;
import com.garrobex.menu.MenuItemDetails;
import com.garrobex.profile.ProfileValue;

import android.content.Intent;

import java.util.List;

import app.hubitem.ActionCallbacks;
import app.reminder.ReminderValue;
import filing.AbstractSnackBarCallback;

/**
 * The screen that shows a perspective's list (the hub activity, remote search): what the list,
 * the drawer, the swipe actions and the item actions call back.
 */
public interface PerspectiveView extends ActionCallbacks, HubActions {

    /** The perspective shown, or null. */
    Perspective getPerspective();

    /** Shows the perspective with this id. */
    void showPerspective(long perspectiveId);

    /** Opens an item of the perspective. */
    void showPerspectiveItem(long id, Perspective perspective);

    void setTitle(String title);

    void setCount(long count, int live);

    /** Shows one folder of a perspective (drawer folder rows). */
    void setRange(long perspectiveId, long folderId);

    void setLoading(boolean isLoading);

    boolean isActive();

    boolean isSelectionMode();

    void onAdapterRefreshed();

    void onAdapterChanged();

    boolean onActionItemSelected(MenuItemDetails item);

    /** Reloads the lists. */
    void refresh();

    void onItemsLoaded(int count, List<Entity> list, boolean suspended, ReminderValue reminderValue);

    boolean isEmpty();

    /** Shows a perspective as a whole ("All folders" drawer row). */
    void setSelectedId(long id);

    void setListener(Perspective.PerspectiveListener listener);

    /** Carries out a delete a swipe asked for, once its undo time has passed. */
    void performDelete(Intent intent, boolean hasDetails, ProfileValue profile);

    void showSnackBar(String message, String actionText, String undoText, AbstractSnackBarCallback callback);

    /** Shows a picker (the snooze picker for type 2) for the entities. */
    void showEntities(int type, List<Entity> entities, boolean multi, ReminderValue reminderValue);

    void showAlert(AlertMessage message);

    /** The query of the view's own list, where it shows no perspective (the remote search). */
    default ContentQuery getQuery() {
        return null;
    }
}
