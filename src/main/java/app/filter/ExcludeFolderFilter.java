/*
 * Rejects folders whose type code is 22 and defers everything else to AcceptAllFilter, so all
 * other folders pass.
 */
package app.filter;

import com.garrobex.hub.folders.PimFolder;

public class ExcludeFolderFilter extends AcceptAllFilter<PimFolder> {
    @Override
    public boolean test(PimFolder folder) {
        if (folder.getFolderType() == 22) {
            return false;
        }
        return super.test(folder);
    }
}
