/*
 * Supplies one account's folders as an ordered list with no duplicates. getFolders first takes the
 * folders accepted by CompositeFolderFilter, sorted by sort index. It then takes the editable
 * folders, sorted by display name ignoring case, and merges both lists through a LinkedHashSet, so
 * a folder already placed in the first group is skipped in the second. Single folders are loaded
 * through the account, and membership is decided by comparing account ids.
 */
package app.folders.query;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import app.account.Account2;
import com.garrobex.hub.folders.PimFolder;

public class AccountFolderSource implements FolderSource {
    private Account2 account;

    public AccountFolderSource(Account2 account) {
        this.account = account;
    }

    /**
     * Returns the editable folders (UnreadFolderFilter) sorted by display name, ignoring case;
     * null folders and null names sort before non-null ones.
     */
    private List<PimFolder> sortedFolders() {
        ArrayList<PimFolder> folders = new ArrayList<>(account.getFilteredFolders(new UnreadFolderFilter()));
        Collections.sort(folders, new Comparator<PimFolder>() {
            private int compareNames(String lhs, String rhs) {
                if ((lhs == null) ^ (rhs == null)) {
                    return (lhs == null) ? -1 : 1;
                } else if (lhs == null && rhs == null) {
                    return 0;
                }

                // Example: "inbox" against "Archive" compares as INBOX against ARCHIVE, which
                // gives a positive result, so Archive comes first.
                return lhs.compareToIgnoreCase(rhs);
            }

            @Override
            public int compare(PimFolder lhs, PimFolder rhs) {
                if ((lhs == null) ^ (rhs == null)) {
                    return (lhs == null) ? -1 : 1;
                } else if (lhs == null && rhs == null) {
                    return 0;
                }

                return compareNames(lhs.getDisplayName(), rhs.getDisplayName());
            }
        });
        return folders;
    }

    @Override
    public ImmutableCollection<PimFolder> getFolders() {
        // Folders passing CompositeFolderFilter come first, in ascending getSortIndex order.
        ArrayList<PimFolder> filteredFolders = new ArrayList<>(account.getFilteredFolders(new CompositeFolderFilter()));
        Collections.sort(filteredFolders, new Comparator<PimFolder>() {
            @Override
            public int compare(PimFolder lhs, PimFolder rhs) {
                if ((lhs == null) ^ (rhs == null)) {
                    return (lhs == null) ? -1 : 1;
                } else if (lhs == null && rhs == null) {
                    return 0;
                }

                return lhs.getSortIndex() - rhs.getSortIndex();
            }
        });
        List<PimFolder> pimFolders = sortedFolders();
        // Insertion order is kept and equal folders are added once, so a folder found by both
        // queries keeps its sort-index position.
        Set<PimFolder> folders = new LinkedHashSet<>();
        folders.addAll(filteredFolders);
        folders.addAll(pimFolders);
        return ImmutableList.copyOf(folders);
    }

    @Override
    public PimFolder getFolder(long id) {
        return account.loadEntity(id);
    }

    @Override
    public boolean isInAccount(PimFolder pimFolder) {
        // pimFolder must be non-null; a folder belongs to this account when its account id equals
        // the account's record id.
        return pimFolder.getAccountId() == account.getRecordId();
    }
}
