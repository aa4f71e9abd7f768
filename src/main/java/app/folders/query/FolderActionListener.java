/*
 * Callbacks for folder lifecycle events (creation, rename, move, deletion and load), each given
 * the FolderChange that describes it.
 */
package app.folders.query;

import com.garrobex.hub.folders.FolderChange;

public interface FolderActionListener {
    void onCreated(FolderChange change);

    void onRenamed(FolderChange change);

    void onMoved(FolderChange change);

    void onDeleted(FolderChange change);

    void onLoaded(FolderChange change);
}
