/*
 * Accepts exactly the folders that report themselves as editable through isEditable.
 */
package app.folders.query;

import app.util.AbstractPredicate;
import com.garrobex.hub.folders.PimFolder;

public class UnreadFolderFilter extends AbstractPredicate<PimFolder> {
    @Override
    public boolean test(PimFolder pimFolder) {
        return pimFolder.isEditable();
    }
}
