/*
 * Connects the drawer's tree adapter to the hosting list and to the perspective view. It builds a
 * PerspectiveAdapter, loads it through reset only when there is no saved state, and turns row
 * clicks into calls on the perspective view: folders set a range, All Folders selects the parent
 * perspective, and perspectives are shown. The nested DrawerActionListener, which is handed to the
 * adapter, handles the add icons on the Accounts and Views headers. It dispatches an action to run
 * when the drawer closes and then refreshes the view.
 */
package ixtevex;

import android.app.LoaderManager;
import android.content.Context;
import android.os.Bundle;
import android.widget.BaseAdapter;

import com.garrobex.common.ui.list.ListHost;
import com.garrobex.common.ui.tree.TreeNodeInfo;
import com.garrobex.hub.perspective.PerspectiveManager;
import com.garrobex.hub.perspective.PerspectiveTreeNode;
import com.garrobex.hub.perspective.PerspectiveView;
import com.garrobex.hub.settings.SettingsPreferences;
import com.garrobex.hub.ui.HubActions;

import app.adapter.CursorFactory;
import app.adapter.DefaultCursorFactory;
import app.log.Logger;

public class PerspectiveController implements ListHost {
    private PerspectiveAdapter adapter;

    private PerspectiveView perspectiveList;
    /**
     * When true, the first-item selection and the initial load are skipped, and the adapter relies
     * on the state it restored.
     */
    private boolean hasSavedState = false;

    public PerspectiveController(Bundle savedInstanceState, Context context, PerspectiveView perspectiveList, PerspectiveManager perspectives, SettingsPreferences settings) {
        this.perspectiveList = perspectiveList;

        if (null != savedInstanceState) {
            this.hasSavedState = true;
        }

        adapter = new PerspectiveAdapter(savedInstanceState, context, perspectives, settings, new DrawerActionListener());

        if (!hasSavedState) {
            // Select the first item in the tree.
            adapter.selectItem(0);
        }
    }

    @Override
    public void onItemClicked(Object item) {
        // A null item is rejected. Items that are not tree nodes are ignored.
        if (item == null) {
            throw new IllegalArgumentException("Selected cursor is null!");
        } else if (item instanceof PerspectiveTreeNode) {
            PerspectiveTreeNode treeNode = (PerspectiveTreeNode) item;
            TreeNodeInfo<PerspectiveTreeNode> node = adapter.getTreeNode(treeNode);
            long id = -1;

            int type = adapter.getNodeType(treeNode);

            switch (type) {
                case PerspectiveAdapter.TYPE_FOLDER:
                    Logger.debug("HUB-KPI", "User clicked on folder for perspective");

                    id = adapter.getNodeId(treeNode);

                    // A folder node's parent is its perspective node, so this yields the
                    // perspective id for the range.
                    long perspectiveId = adapter.getNodeId(node.getParent());

                    perspectiveList.setRange(perspectiveId, id);
                    break;
                case PerspectiveAdapter.TYPE_ALL_FOLDERS:
                    Logger.debug("HUB-KPI", "User clicked on 'All Folders'");

                    // An All Folders node's parent is its perspective, so the click selects that
                    // perspective.
                    id = adapter.getNodeId(node.getParent());

                    perspectiveList.setSelectedId(id);
                    break;
                case PerspectiveAdapter.TYPE_PERSPECTIVE:
                    Logger.debug("HUB-KPI", "User clicked on perspective");

                    id = adapter.getNodeId(treeNode);

                    perspectiveList.showPerspective(id);
                default:
                    break;
            }

        }
    }


    @Override
    public void setSelectionActive(boolean enabled) {
        // Do nothing, selection is not active anymore
    }

    @Override
    public void onItemLongPressed(Object item) {
        // no op
    }

    public void saveState(Bundle outState) {
        adapter.saveState(outState);
    }

    @Override
    public void initLoader(LoaderManager loaderManager, int loaderId) {
        // The initial load runs only on a fresh start. loadData ignores its loader arguments and
        // rebuilds the tree directly.
        if (!hasSavedState) {
            loadData(loaderManager, loaderId);
        }
    }

    @Override
    public void loadData(LoaderManager loaderManager, int loaderId) {
        adapter.reset();
    }

    @Override
    public ViewType getViewType() {
        return ViewType.TREE;
    }

    @Override
    public BaseAdapter getAdapter() {
        return adapter;
    }

    @Override
    public CursorFactory getSelection() {
        // A new default cursor factory is returned on each call.
        return new DefaultCursorFactory();
    }

    public class DrawerActionListener {

        /**
         * The type is the section header's node type passed from the add-icon click in
         * updateNodeView. Other values do nothing.
         */
        public void onActionSelected(int type) {
            switch (type) {
                case PerspectiveAdapter.TYPE_ACCOUNTS:
                    Logger.debug("HUB-KPI", "User clicked on Add Account");

                    perspectiveList.dispatch(HubActions.Action.OpenNewAccount, HubActions.Trigger.OnDrawerClosed, null, null);

                    perspectiveList.refresh();
                    break;
                case PerspectiveAdapter.TYPE_VIEWS:
                    Logger.debug("HUB-KPI", "User clicked on Add View");

                    perspectiveList.dispatch(HubActions.Action.OpenNewView, HubActions.Trigger.OnDrawerClosed, null, null);

                    perspectiveList.refresh();
                    break;
                default:
                    break;
            }
        }
    }
}
