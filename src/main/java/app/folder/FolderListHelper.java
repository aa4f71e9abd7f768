/*
 * Feeds a FolderTreeAdapter into a horizontally scrolling tree list and routes the user's actions
 * to a FolderActionListener. A click on an account node (type 0) reports the account; a click on a
 * folder node (type 1) reports the folder. Loading only resets the adapter, and the first load is
 * skipped when the helper was created with saved state. The menu provider is built on first
 * request. Its filter, on sync enable or disable items, updates the sync flag of every folder in
 * the adapter.
 */
package app.folder;

import android.app.LoaderManager;
import android.content.Context;
import android.os.Bundle;
import android.widget.BaseAdapter;

import com.garrobex.common.ui.folder.FolderTreeNode;
import com.garrobex.common.ui.list.ListHost;
import com.garrobex.menu.MenuItemDetails;

import app.account2.AccountRecord;
import app.adapter.CursorFactory;

/**
 * Implementation of ListHost to provide lists with a list of folders.
 * 
 */
public class FolderListHelper implements ListHost {
	private FolderActionListener listener;
	private FolderMenuProvider menuProvider;
	private FolderTreeAdapter adapter;
	/**
	 * Set only from a non-null icicle and never cleared, so every initLoader call after a restore
	 * skips the reset.
	 */
	private boolean hasSavedState;
	private Context context;

	public FolderListHelper(Context context, FolderActionListener listener, FolderTreeAdapter adapter, Bundle icicle) {
		this.context = context;
		this.listener = listener;
		this.adapter = adapter;
		if (icicle != null) {
			hasSavedState = true;
		}
	}

	private void initMenu() {
		if(menuProvider == null) {
			menuProvider = new FolderMenuProvider(context, adapter);
			// The filter is used for its side effect. For the enable-sync or disable-sync action
			// it sets the flag on each node's folder from getAllNodes and refreshes the list. It
			// returns false for every item.
			menuProvider.addFilter(new MenuItemDetails.MenuItemFilter() {
				@Override
				public boolean matches(MenuItemDetails details) {
					String action = details.getIntent().getAction();
					if(action.equals("com.garrobex.intent.action.PIM_FOLDER_ACTION_ENABLE_SYNC") ||
							action.equals("com.garrobex.intent.action.PIM_FOLDER_ACTION_DISABLE_SYNC")) {
						for(FolderTreeNode rootNode : adapter.getAllNodes()) {
							adapter.getFolderForNode(rootNode).setSyncEnabled("com.garrobex.intent.action.PIM_FOLDER_ACTION_ENABLE_SYNC".equals(action));
						}
						adapter.notifyDataSetChanged();
					}
					return false;
				}
			});

		}

	}

	@Override
	public BaseAdapter getAdapter() {
		return adapter;
	}

	@Override
	public ListHost.ViewType getViewType() {
		return ListHost.ViewType.TREEHSCROLL;
	}

	@Override
	public void initLoader(LoaderManager loaderManager, int loaderId) {
		// After a restore, the adapter is not reset, so its restored nodes are kept.
		if(!hasSavedState)
			loadData(loaderManager, loaderId);
	}

	@Override
	public void loadData(LoaderManager loaderManager, int loaderId) {
		adapter.reset();
	}

	@Override
	public void onItemClicked(Object item) {
		FolderTreeNode selected;
		AccountRecord account;
		// A null item throws; other item types and other node types are ignored.
		if (item == null) {
			throw new IllegalArgumentException("Selected object is null!");
		} else if (item instanceof FolderTreeNode) {
			selected = (FolderTreeNode) item;
			int nodeType = adapter.getNodeType(selected);
			if (nodeType == 0) {
				account = adapter.getAccountForNode(selected);
				listener.onAccountPicked(account);
			} else if (nodeType == 1) {
				FolderInfo folderInfo = adapter.getFolderForNode(selected);

				listener.onFolderSelected(folderInfo);
			}
		}
	}

	@Override
	public void onItemLongPressed(Object item) {
	}

	@Override
	public void setSelectionActive(boolean active) {
		if (listener != null) {
			listener.setSelectionMode(active);
		}
	}

	@Override
	public CursorFactory getSelection() {
		// The provider and its filter are created once and reused on later calls.
		initMenu();
		return menuProvider;
	}

	public void saveState(Bundle outState) {
		adapter.saveState(outState);
	}
}
