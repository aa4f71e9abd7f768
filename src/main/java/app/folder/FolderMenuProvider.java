package app.folder;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.garrobex.common.ui.folder.FolderTreeNode;
import com.garrobex.common.ui.list.AbstractMenuSelection;
import com.garrobex.menu.MenuItemDetails;
import com.garrobex.menu.RequestedItem;

import java.util.List;

/**
 * Menu selection for the nodes of the folder tree.
 */
public class FolderMenuProvider extends AbstractMenuSelection {
	private FolderTreeAdapter adapter;

	FolderMenuProvider(Context context, FolderTreeAdapter adapter) {
		super(context);
		this.adapter = adapter;
	}

	/**
	 * Return a RequestedItem based on the passed in selection. A null selection raises an exception. A folder node
	 * yields an item describing that folder; any other selection yields null.
	 */
	@Override
	public RequestedItem toRequestedItem(Object selection) {
		RequestedItem ri = null;
		FolderTreeNode selectedNode;
		if (selection == null) {
			throw new IllegalArgumentException("Selected object is null!");
		} else if (selection instanceof FolderTreeNode) {
			selectedNode = (FolderTreeNode) selection;
			// Node type 1 is a folder node; FolderListHelper treats type 0 as an account node.
			// Every non-folder selection returns null.
			if (adapter.getNodeType(selectedNode) == 1) {
				FolderInfo selectedFolder = adapter.getFolderForNode(selectedNode);
				ri =  new RequestedItem(Uri.parse(selectedFolder.getUri()), selectedFolder.getMimeType(),
						selectedFolder.getCapabilities(), selectedFolder.getAccountId(), selectedFolder.getProfile());
				// The extras record the folder type, sync flag and system state as they are when
				// the selection is converted.
				Bundle map = new Bundle();
				map.putInt("folder_type", selectedFolder.getFolderType());
				map.putBoolean("enable_sync", selectedFolder.isSyncEnabled());
				map.putLong("system_state", selectedFolder.getSystemState());
				ri.setExtras(map);
			}
		}
		return ri;
	}

	@Override
	protected void onItemsBound(List<MenuItemDetails> boundItems) {

	}

	@Override
	protected void onItemsPrepared(List<MenuItemDetails> preparedItems) {

	}

}
