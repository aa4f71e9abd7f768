/*
 * A FolderSource with nothing in it: the folder list is an empty immutable list, every id lookup
 * returns null, and no folder counts as in the account.
 */
package app.folders.query;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;

import com.garrobex.hub.folders.PimFolder;

public class EmptyFolderSource implements FolderSource {
    @Override
    public ImmutableCollection<PimFolder> getFolders() {
        return ImmutableList.of();
    }

    @Override
    public PimFolder getFolder(long folderId) {
        return null;
    }

    @Override
    public boolean isInAccount(PimFolder pimFolder) {
        return false;
    }
}
