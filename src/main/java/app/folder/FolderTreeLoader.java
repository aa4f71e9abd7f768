package app.folder;

import android.os.AsyncTask;
import android.os.Handler;

import com.garrobex.common.ui.folder.FolderTreeNode;
import com.garrobex.common.ui.tree.InMemoryTreeStateManager;
import com.garrobex.common.ui.tree.TreeEditor;
import com.garrobex.common.ui.tree.TreeNodeWrapper;

import java.lang.ref.WeakReference;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Utility class for loading the complete folder hierarchy.
 */
public class FolderTreeLoader {
    private long accountId;
    private Collection<? extends FolderInfo> folders;
    private FolderTreeListener listener;
    private FolderTreeLoadTask loadTask;
    /**
     * new Handler() binds to the Looper of the thread that builds the loader. waitForUiThread
     * posts here, so the loader has to be created on a thread that has a Looper, normally the UI
     * thread.
     */
    private Handler handler = new Handler();

    /**
     * Create an instance of the FolderTreeLoader.
     *
     * @param accountId ID for the account whose folders are being loaded.
     * @param folders   List of the folders that need to be added to the tree.
     * @param listener  Loading events of the tree will be reported here.
     */
    public FolderTreeLoader(long accountId, Collection<? extends FolderInfo> folders, FolderTreeListener listener) {
        this.accountId = accountId;
        this.folders = folders;
        this.listener = listener;
    }

    /**
     * Throws if the given data is missing, meaning the helper can't be used.
     */
    private void checkValid(Object data) {
        if (data == null) {
            throw new RuntimeException("Helper isn't valid and can't be used.");
        }
    }

    /**
     * Sorts the folders based on their display names.
     * The sort will also consider the folder status.
     *
     * @param folders List of folders that will be sorted.
     */
    public static void sortFolders(List<FolderInfo> folders) {
        // Folders with a sort index (anything but -1) come first, in ascending index order. Folders
        // without one go last, ordered by name. For example, indexes [3, -1, 1] sort as 1, 3, -1.
        Collections.sort(folders, new Comparator<FolderInfo>() {
            @Override
            public int compare(FolderInfo lhs, FolderInfo rhs) {
                int leftIndex = lhs.getSortIndex();
                int rightIndex = rhs.getSortIndex();
                boolean noIndex = ((leftIndex == -1) && (rightIndex == -1));
                String leftName = lhs.getDisplayName().toLowerCase();
                String rightName = rhs.getDisplayName().toLowerCase();
                // Names are lowercased and then compared with a Collator for the default locale,
                // so the order follows that locale rather than raw char codes.
                Collator col = Collator.getInstance();
                int result;
                // If neither folder has a sort index, then compare their names case-insensitively.
                if (noIndex) {
                    result = col.compare(leftName,rightName);
                // Folders with a sort index are sorted before ones without.
                } else if (leftIndex == -1) {
                    result = 1;
                } else {
                    if (rightIndex == -1) {
                        result = -1;
                    // Both folders have a sort index, so sort them using that.
                    } else {
                        result = leftIndex - rightIndex;
                    }

                }
                return result;
            }
        });
    }

    /**
     * Free up all resources from this instance.
     */
    public void reset() {
        // reset() throws only while a load is still running and has not been cancelled.
        if ((loadTask != null) && !loadTask.isCancelled()
                && (loadTask.getStatus() != AsyncTask.Status.FINISHED)) {
            throw new RuntimeException("Helper still running in background. Need to stop it before clearing.");
        }
        accountId = -1;
        folders = null;
        listener = null;
        loadTask = null;
    }

    /**
     * Starts loading the folders on a background thread.
     */
    public void start() {
        // Throws if folders is null, which is the case after reset().
        checkValid(folders);
        // Cancel any previous task before replacing it, so only one task reports to the listener.
        cancelLoad();
        loadTask = new FolderTreeLoadTask(this);
        loadTask.execute();
    }

    /**
     * Cancels the loading task.
     */
    public void cancelLoad() {
        if (loadTask != null) {
            // cancel(true) interrupts the worker thread. The interrupt may land in
            // waitForUiThread's await, which catches it and returns early.
            loadTask.cancel(true);
        }
    }

    /**
     * Task that loads the folders on a background thread and add it to the tree.
     */
    private static final class FolderTreeLoadTask extends AsyncTask<Void, TreeNodeWrapper<FolderTreeNode>, Boolean> {
        private ArrayList<FolderInfo> folderList;
        private TreeEditor<FolderTreeNode> treeBuilder;
        private InMemoryTreeStateManager<FolderTreeNode> treeState;
        /**
         * The task holds the loader only weakly, and every step rechecks it. If the loader is
         * collected, the work stops quietly instead of keeping it alive.
         */
        private WeakReference<FolderTreeLoader> ownerRef;

        public FolderTreeLoadTask(FolderTreeLoader owner) {
            this.ownerRef = new WeakReference<>(owner);
            // The folders are copied on the calling thread. foldersWithParent removes matched
            // entries from this copy only, so each folder is placed at most once and the caller's
            // collection is left untouched.
            this.folderList = new ArrayList<>(owner.folders);
            treeState = new InMemoryTreeStateManager<>();
            treeBuilder = new TreeEditor<>(treeState);
        }

        /**
         * Block the thread until some work on the UI thread is done.
         */
        private void waitForUiThread() {
            FolderTreeLoader owner = ownerRef.get();
            if (owner != null) {
                try {
                    // When the loader was created on the UI thread, this runnable queues behind
                    // the message from publishProgress. The latch therefore opens only after
                    // onProgressUpdate has handed the wrapped node to the listener, and only then
                    // does loadTree clear the tree state for the next batch.
                    final CountDownLatch waiter = new CountDownLatch(1);
                    owner.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            waiter.countDown();
                        }
                    });
                    waiter.await();
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        }

        /**
         * Adds the children of the specified folder to the given tree parent node.
         *
         * @param folder     Parent folder whose children will be added.
         * @param treeParent Corresponding tree node for the parent folder.
         */
        private void addChildren(FolderTreeNode folder, FolderTreeNode treeParent) {
            FolderTreeLoader owner = ownerRef.get();
            if (owner != null) {
                // A null folder stands for the root. -1 matches folders whose getFolderId()
                // reports no parent.
                long parentFolderId = (folder == null ? -1L : folder.folderId);
                // Children are taken out of folderList before recursing. Each folder is therefore
                // visited once, and the recursion ends even if parent ids form a cycle.
                for (FolderInfo child : foldersWithParent(parentFolderId)) {
                    // Bail out if task is cancelled.
                    if (isCancelled()) {
                        return;
                    }
                    FolderTreeNode childFolder = new FolderTreeNode(owner.accountId, child.getId());
                    treeBuilder.addChild(treeParent, childFolder);
                    // See if the child has its own children, and add them to the tree.
                    addChildren(childFolder, childFolder);
                }
            }
        }

        /**
         * Loads the folders and their hierarchy and adds them to the tree.
         *
         * @return Always true.
         */
        private boolean loadTree() {
            // Loading happens in two phases. First, all top-level folders are published together
            // as one batch. Then, for each top-level folder, its descendants are published as a
            // separate batch.
            FolderTreeLoader owner = ownerRef.get();
            if (owner == null) {
                return true;
            }
            // Get all the top-level folders, i.e. ones with no parent.
            List<FolderInfo> topLevelFolders = foldersWithParent(-1L);

            // Add the top-level folders to the tree first.
            ArrayList<FolderTreeNode> folderNodes = new ArrayList<>();
            for (FolderInfo topLevelChild : topLevelFolders) {
                if (isCancelled()) {
                    break;
                }
                FolderTreeNode parentFolder = new FolderTreeNode(owner.accountId, topLevelChild.getId());
                // Pass in a null parent, since we are adding root top-level folders.
                treeBuilder.addChild(null, parentFolder);
                folderNodes.add(parentFolder);
            }

            if (!isCancelled()) {
                publishNode(null);
            }
            for (FolderTreeNode topLevelChild : folderNodes) {
                // Bail out if task is cancelled.
                if (isCancelled()) {
                    return true;
                }
                // Clearing the builder drops the previous batch, so each published wrapper holds
                // the descendants of a single top-level folder.
                treeBuilder.clear();
                // A null tree parent makes the direct children roots of the cleared builder;
                // deeper levels hang under their own nodes.
                addChildren(topLevelChild, null);
                // A top-level folder with no children publishes nothing in the second phase.
                if (treeState.getNodeCount() != 0) {
                    publishNode(topLevelChild);
                }
            }
            return true;
        }

        /**
         * Gets the list of folders associated with a given parent folder.
         *
         * @param parentId ID of the parent folder whose children need to be found.
         */
        private List<FolderInfo> foldersWithParent(long parentId) {
            // Each call scans every remaining folder, so building the whole tree costs roughly n²
            // comparisons for n folders. If the task is cancelled mid-scan, the partial result is
            // still removed and returned.
            ArrayList<FolderInfo> result = new ArrayList<>();
            for (FolderInfo folder : folderList) {
                // Bail out if cancelled.
                if (isCancelled()) {
                    break;
                }
                if (folder.getFolderId() == parentId) {
                    result.add(folder);
                }
            }
            folderList.removeAll(result);
            sortFolders(result);
            return result;
        }

        /**
         * Notifies the UI to load a node in the tree.
         *
         * @param node Node that needs to be added to the UI.
         */
        private void publishNode(FolderTreeNode node) {
            FolderTreeLoader owner = ownerRef.get();
            if (owner != null) {
                // A null node wraps the whole current tree state, which is how the top-level batch
                // is sent.
                publishProgress(treeState.getSubtree(node, node));
                waitForUiThread();
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return loadTree();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // AsyncTask skips onPostExecute once the task is cancelled, so onLoadFinished is
            // reported only for loads that ran to the end.
            FolderTreeLoader owner = ownerRef.get();
            if ((owner != null) && (owner.listener != null)) {
                owner.listener.onLoadFinished(owner.accountId);
            }
        }

        @SafeVarargs
        @Override
        protected final void onProgressUpdate(TreeNodeWrapper<FolderTreeNode>... value) {
            FolderTreeLoader owner = ownerRef.get();
            if ((owner != null) && (owner.listener != null)) {
                // publishNode always passes exactly one wrapper.
                owner.listener.onNodeLoaded(owner.accountId, value[0]);
            }
        }
    }
}
