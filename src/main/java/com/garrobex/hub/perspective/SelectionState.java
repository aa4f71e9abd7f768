package com.garrobex.hub.perspective;

/**
 * The hub's current selection: the perspective shown, the folder (thread) chosen inside it, and
 * the filter of the filter bar.
 */
public class SelectionState {

    /**
     * Filters of the filter bar, in the order of its entries (index 0 is no filter).
     */
    public enum FilterType {
        NO_FILTER,
        UNREAD_FILTER,
        IMPORTANCE_FILTER,
        FLAGGED_FILTER,
        MUTED_FILTER,
        SNOOZE_FILTER
    }

    private long selectedPerspectiveId = -1L;
    private long selectedThreadId = -1L;
    private boolean accountSelected;
    private FilterType filter = FilterType.NO_FILTER;

    /**
     * Selects a perspective as a whole; any folder chosen before is dropped.
     *
     * @param perspectiveId the perspective id, -1 for none
     * @param isAccount true when the perspective shows a single account
     */
    public synchronized void selectPerspective(long perspectiveId, boolean isAccount) {
        selectedPerspectiveId = perspectiveId;
        accountSelected = isAccount;
        selectedThreadId = -1L;
    }

    /**
     * Selects one folder of a perspective.
     */
    public synchronized void selectThread(long perspectiveId, boolean isAccount, long threadId) {
        selectPerspective(perspectiveId, isAccount);
        selectedThreadId = threadId;
    }

    public synchronized long getSelectedPerspectiveId() {
        return selectedPerspectiveId;
    }

    public synchronized boolean hasSelectedAccount() {
        return accountSelected;
    }

    public synchronized boolean hasSelectedThread() {
        return selectedThreadId != -1L;
    }

    public synchronized long getSelectedThreadId() {
        return selectedThreadId;
    }

    public synchronized FilterType getFilter() {
        return filter;
    }

    public synchronized void setFilter(FilterType filter) {
        this.filter = filter;
    }
}
