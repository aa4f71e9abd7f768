/*
 * Folder predicate that delegates to one chained filter, built by joining four FolderTypeFilter
 * constants with or, so a folder of any of those types passes.
 */
package app.folders.query;

import app.util.AbstractPredicate;
import app.util.Predicate;
import com.garrobex.hub.folders.PimFolder;

public class CompositeFolderFilter extends AbstractPredicate<PimFolder> {
    Predicate<PimFolder> filter = FolderTypeFilter.TYPE_ONE
            .or(FolderTypeFilter.TYPE_FOUR)
            .or(FolderTypeFilter.TYPE_THREE)
            .or(FolderTypeFilter.TYPE_FIVE);

    @Override
    public boolean test(PimFolder pimFolder) {
        return filter.test(pimFolder);
    }
}
