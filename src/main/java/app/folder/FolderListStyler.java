/*
 * Configures folder tree lists as they are created. Non-tree lists are left unchanged. Tree lists
 * lose their dividers and get the indent dimension, the row layout, the toggle id and two fixed
 * numeric settings.
 */
package app.folder;

import android.widget.ListView;

import com.garrobex.common.ui.list.ListFragment2;
import com.garrobex.common.ui.tree.TreeViewConfig;
import com.garrobex.common.ui.tree.TreeViewList;

import app.res2.DimenResources;
import app.res2.IdResources;
import app.res2.LayoutResources;

public class FolderListStyler extends ListFragment2 {

	@Override
	public void onListViewCreated(ListView listView) {
		// Only tree lists get the folder tree configuration
		if (listView instanceof TreeViewList == false) {
			return;
		}
	    TreeViewList tl = (TreeViewList) listView;
		listView.setDivider(null);
		TreeViewConfig c = tl.getConfig();
		c.setValue(2, tl.getContext().getResources()
			.getDimensionPixelSize(DimenResources.treeIndent));
		c.setValue(128, LayoutResources.folderTreeRow);

		// Only a value of -255 is replaced, so a toggle id already set in the config is kept.
		if (c.getValue(256) == -255) {
			c.setValue(256, IdResources.treeToggle);
	    }

		c.setValue(8, 4);
		c.setValue(1024, 100);

    }
}
