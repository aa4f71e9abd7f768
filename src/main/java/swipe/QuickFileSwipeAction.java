/*
 * Files a swiped item into the quick-file folder set for its profile. applyAction looks up the
 * folder id, resolves it to a folder through the PerspectiveManager, and starts the email service
 * with a quick-file intent under that folder's profile. prepareIntent leaves the intent as it is,
 * and no hide helper is given to the base class.
 */
package swipe;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.garrobex.hub.folders.PimFolder;
import com.garrobex.hub.perspective.Perspective;
import com.garrobex.hub.perspective.PerspectiveManager;
import com.garrobex.hub.perspective.PerspectiveView;
import com.garrobex.menu.RequestedItem;
import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;

import java.util.List;

import app.bootstrap.QuickFileUtils;
import app.list.item.SwipeStateListener;
import app.log.Logger;
import app.menu.MenuItemBuilder;
import app.swipe.callback.SwipeItemListener;

/**
 * Class which allows execution of the quick file action.
 */
public class QuickFileSwipeAction extends UndoableSwipe {
    /**
     * SwipeHandler supplies its own PerspectiveManager here, and it is used only to resolve the
     * destination folder.
     */
    private PerspectiveManager folders;

    public QuickFileSwipeAction(Context context, int action, boolean leftToRight, String itemUri,
            String mimeType, long accountId, ProfileValue profile, List<RequestedItem> items,
            MenuItemBuilder menuItems, SwipeStateListener swipeStateUpdater, SwipeItemListener callback,
            SwipeHandler swipeHandler, PerspectiveView perspectiveHandler, Perspective perspective,
            boolean isUndoable, PerspectiveManager folders) {
        super(context, action, leftToRight, itemUri, mimeType, accountId, profile, items, menuItems,
                swipeStateUpdater, callback, swipeHandler, perspectiveHandler, perspective, null, isUndoable);
        this.folders = folders;
    }

    @Override
    protected void applyAction() {
        long folderId = QuickFileUtils.getQuickFileFolderIdForProfile(context, itemId, profile);
        // A value of -1 means no quick-file folder is set, so nothing is filed and the user sees
        // no error.
        if (folderId == -1) {
            Logger.info( "SwipeToQuickFile", "quick file dest not configured for account:" + itemId);
            return;
        }
        PimFolder destFolder = folders.getFolder(itemId, folderId);
        if (destFolder == null) {
            Logger.warn("SwipeToQuickFile", "specified quick file dest folder not found:" + folderId);
            return;
        }

        // This new local intent shadows the inherited field. this.intent below is the swiped
        // item's intent, which supplies the MIME type and the source folder.
        Intent intent = new Intent("com.garrobex.intent.action.PIM_ITEM_ACTION_QUICK_FILE");
        intent.putExtra("account_id", itemId);
        intent.putExtra("dst_folder_id", folderId);
        intent.putExtra("folder_name", destFolder.getDisplayName());
        intent.putExtra("folder_type", destFolder.getFolderType());
        intent.setDataAndType(Uri.parse(label), this.intent.getType());
        // A missing source folder id is passed on as -1.
        long srcFolderId = this.intent.getLongExtra("src_folder_id", -1);
        intent.putExtra("src_folder_id", srcFolderId);
        intent.setComponent(new ComponentName("com.garrobex.infrastructure", "com.garrobex.email.service.EmailIntentService"));
        // Starts the service under the destination folder's profile rather than the profile field
        // used for the lookup.
        ProfileManager.startForegroundService(context, destFolder.getProfile(), intent);
    }

    @Override
    protected Intent prepareIntent(Intent intent) {
        return intent;
    }

    @Override
    protected String actionName() {
        return " SwipeToQuickFile Action ";
    }
}
