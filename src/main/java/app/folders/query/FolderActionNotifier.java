package app.folders.query;

import com.garrobex.hub.folders.FolderChange;

import app.query.UniqueObservable;

/**
 * The observers of a FolderCache: each folder change is passed to every registered listener.
 */
public class FolderActionNotifier extends UniqueObservable<FolderActionListener> {

    public void notifyFolderAdd(FolderChange change) {
        synchronized (mObservers) {
            for (int i = mObservers.size() - 1; i >= 0; i--) {
                mObservers.get(i).onCreated(change);
            }
        }
    }

    /**
     * A change of parent is a move; any other update is a rename.
     */
    public void notifyFolderUpdate(FolderChange change) {
        synchronized (mObservers) {
            for (int i = mObservers.size() - 1; i >= 0; i--) {
                if (change.hasReason(FolderChange.FolderUpdateReason.FOLDER_UPDATE_PARENT)) {
                    mObservers.get(i).onMoved(change);
                } else {
                    mObservers.get(i).onRenamed(change);
                }
            }
        }
    }

    public void notifyFolderRemove(FolderChange change) {
        synchronized (mObservers) {
            for (int i = mObservers.size() - 1; i >= 0; i--) {
                mObservers.get(i).onDeleted(change);
            }
        }
    }

    public void notifyFoldersLoaded(FolderChange change) {
        synchronized (mObservers) {
            for (int i = mObservers.size() - 1; i >= 0; i--) {
                mObservers.get(i).onLoaded(change);
            }
        }
    }
}
