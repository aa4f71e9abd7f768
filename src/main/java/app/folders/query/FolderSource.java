/*
 * A set of folders that can list them, fetch one by id and test whether a folder belongs to it.
 */
package app.folders.query;

import com.google.common.collect.ImmutableCollection;

import com.garrobex.hub.folders.PimFolder;

public interface FolderSource {
    ImmutableCollection<PimFolder> getFolders();

    PimFolder getFolder(long folderId);

    boolean isInAccount(PimFolder pimFolder);
}
