package app.hubitem;

import android.util.SparseBooleanArray;

import java.util.List;

/**
 * Notifies the creator of the result of a count
 */
public interface CountCallback {
    /**
     * Returns the count for a single account; isLoading says whether loading is still in progress.
     */
    int countAccount(long accountId, boolean isLoading);

    /**
     * Constructs the counts for all the selected items
     * @param accountIds to be checked
     * @param perspectives to count for each account
     * @return the total count for the accounts
     */
    int countSelected(List<Long> accountIds,
                       SparseBooleanArray perspectives);
}
