/*
 * Accepts folders for which isOfType reports the wrapped type value. Each constant wraps the
 * number its name spells, and the constructor is package-private, so other type filters can only
 * be made inside this package.
 */
package app.folders.query;

import app.util.AbstractPredicate;
import com.garrobex.hub.folders.PimFolder;

public class FolderTypeFilter extends AbstractPredicate<PimFolder> {
    public static final FolderTypeFilter TYPE_ONE = new FolderTypeFilter(1);
    public static final FolderTypeFilter TYPE_FOUR = new FolderTypeFilter(4);
    public static final FolderTypeFilter TYPE_TWO = new FolderTypeFilter(2);
    public static final FolderTypeFilter TYPE_THREE = new FolderTypeFilter(3);
    public static final FolderTypeFilter TYPE_FIVE = new FolderTypeFilter(5);
    private final int folderType;

    FolderTypeFilter(int folderType) {
        this.folderType = folderType;
    }

    @Override
    public boolean test(PimFolder pimFolder) {
        return pimFolder.isOfType(folderType);
    }
}
