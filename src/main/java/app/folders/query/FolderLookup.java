/*
 * Finds an account's folders, either all that match a predicate or one by its folder id.
 */
package app.folders.query;

import java.util.Collection;

import app.util.Predicate;
import com.garrobex.hub.folders.PimFolder;

public interface FolderLookup {
    Collection<PimFolder> getFolders(long accountId, Predicate<PimFolder> folderPredicate);

    PimFolder getFolder(long accountId, long folderId);
}
