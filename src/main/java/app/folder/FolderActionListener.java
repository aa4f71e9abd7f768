package app.folder;

import app.account2.AccountRecord;

/**
 * This interface defines the callbacks that deliver content back
 * to the context activity.
 */
public interface FolderActionListener {
    /**
     * Notifies when a folder is selected by the user.
     * @param folder selected folder
     */
    void onFolderSelected(final FolderInfo folder);

    /**
     * Set the selection mode, multi-select
     * @param selected selection mode
     */
    void setSelectionMode(boolean selected);

    /**
     * The callback for when an account is picked.
     *
     * @param account The AccountRecord that the user picked.
     */
    void onAccountPicked(final AccountRecord account);
}
