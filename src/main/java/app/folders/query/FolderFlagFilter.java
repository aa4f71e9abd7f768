/*
 * Accepts folders whose capability bits share at least one set bit with the mask; BIT_FILTER_ONE
 * tests the lowest bit, so capabilities 5 passes and 4 fails.
 */
package app.folders.query;

import app.util.AbstractPredicate;
import com.garrobex.hub.folders.PimFolder;

public class FolderFlagFilter extends AbstractPredicate<PimFolder> {
    public static final FolderFlagFilter BIT_FILTER_ONE = new FolderFlagFilter(1);

    private final long flagMask;

    FolderFlagFilter(long flagMask) {
        this.flagMask = flagMask;
    }

    @Override
    public boolean test(PimFolder folder) {
        return (folder.getCapabilities() & flagMask) > 0;
    }
}
