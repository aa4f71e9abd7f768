/*
 * Shows perspectives in the drawer list and keeps the row of the selected perspective checked.
 * Once the list view is created it is set up as a tree with drawer layouts and a theme-dependent
 * selection colour, and the adapter is set again so that it picks up that setup. A click checks
 * the row and forwards the item to the controller. The check is restored from PerspectiveManager's
 * selection on resume and after an error is shown.
 */
package app.hubitem;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import app.theme.ThemeManager;
import ixtevex.PerspectiveAdapter;
import com.garrobex.common.ui.list.ListFragment2;
import com.garrobex.common.ui.tree.TreeViewConfig;
import com.garrobex.common.ui.tree.TreeViewList;
import com.garrobex.hub.R;
import com.garrobex.hub.perspective.PerspectiveManager;

public class PerspectiveDrawerFragment
	extends ListFragment2
{

    /**
     * Left empty so the base class's clear and restore scheduling does nothing here.
     */
    @Override
    protected void scheduleClear()
    {
    }

    @Override
    protected void scheduleRestore()
    {
    }
    
    /**
     * Scans the adapter rows in order and checks the first one whose item id equals the selected
     * perspective id; with no match, or an adapter of another type, the checks stay as they were.
     */
    private void checkCurrentPerspective()
    {
        if(getController().getAdapter() instanceof PerspectiveAdapter)
        {
            PerspectiveAdapter adapter = (PerspectiveAdapter)getController().getAdapter();
            adapter.getPerspectives();
            long selectedId = PerspectiveManager.getSelection().getSelectedPerspectiveId();
            int count = adapter.getCount();
            for(int i = 0; i < count; ++i) {
                if(adapter.getItemId(i) == selectedId) {
                    listView.setItemChecked(i, true);
                    break;
                }
            }
        }
    }
    
    @Override
    public void showError(String message) {
    	super.showError(message);

        checkCurrentPerspective();
    }

    private class ItemClickListener
        implements AdapterView.OnItemClickListener
    {
        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {
            ListView listView = (ListView)parent;

            Object object = parent.getItemAtPosition(position);
            // The row is checked even for a null item, but only a non-null item reaches the
            // controller.
            listView.setItemChecked(position, true);

            if(object != null)
            {
                getController().onItemClicked(object);
            }
        }
    }
    
    @Override
    public void onListViewCreated(ListView listView) {
        if(listView instanceof TreeViewList)
        {
	        TreeViewConfig treeViewConfig = ((TreeViewList)listView).getConfig();
	        // Removes the entry for key 1 before storing the unread text id under it.
	        treeViewConfig.removeValue(1);
	        treeViewConfig.setValue(1, R.id.unread_text);
	        treeViewConfig.setValue(2, -255);
	        treeViewConfig.setValue(128, R.layout.drawer_tree_list_item_wrapper);
	        treeViewConfig.setValue(256, R.id.drawer_tree_list_item_container);
	        // choose color based on the theme
	        if (ThemeManager.getInstance(getActivity()).isLightFlavourActive(getActivity()))
	        {
	        	treeViewConfig.setValue(512, R.color.commonui_pressed_state_inverse);
	        }
	        else
	        {
	        	treeViewConfig.setValue(512, R.color.commonui_selected_state);
	        }
	        listView.setSelector(R.color.commonui_transparent);
	        listView.setDivider(null);
	        // The adapter keeps a copy of the list's configuration, taken when it was set: set it
	        // again so that the copy holds the values above.
	        listView.setAdapter(getController().getAdapter());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        listView.setOnItemClickListener(new ItemClickListener());
        // Clearing the listener turns off long-click handling for drawer rows.
        listView.setOnItemLongClickListener(null);

        return view;
    }
    
    @Override
    public void onResume()
    {
    	super.onResume();
    	
    	// Re-checks the selected row after resume, since the selection may have changed while
    	// paused.
    	checkCurrentPerspective();
    }
}
