package listmodel;

import com.garrobex.common.ui.list.AbstractListNavigator;
import com.garrobex.widget.listview.BBListView;

import app.menu.MenuCallback;

/**
 * Navigator over the date separators of a sectioned list (their raw items are the section
 * titles).
 */
public class ChooserModel extends AbstractListNavigator<String> {

    public ChooserModel(BBListView listView, MenuCallback callback) {
        super(String.class, listView);
    }

    @Override
    protected boolean accepts(String header) {
        return true;
    }
}
