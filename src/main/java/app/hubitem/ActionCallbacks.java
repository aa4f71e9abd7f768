/*
 * Groups what an item view asks of its host: handling a chosen menu item, starting an intent with
 * a profile value, showing a prompt or a two-title dialog that answers through a snackbar
 * callback, ending selection, and applying a profile value to a set of ids.
 */
package app.hubitem;

import android.content.Intent;

import com.garrobex.menu.MenuItemDetails;
import com.garrobex.profile.ProfileValue;
import filing.AbstractSnackBarCallback;

/**
 * Interface to pass back actions to the hosting activity.
 */
public interface ActionCallbacks {
    boolean onMenuItemSelected(MenuItemDetails menuItem);

    void startIntent(Intent intent,
                     boolean isService,
                     ProfileValue profileValue);

    void showPrompt(String title,
                    String message,
                    AbstractSnackBarCallback callback);

    void finishSelection();

    void showDialog(String action,
                    String title1,
                    String title2,
                    AbstractSnackBarCallback callback);

    void applyProfile(String[] ids,
                      ProfileValue value);

}
