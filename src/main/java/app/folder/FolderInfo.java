/*
 * Read access to one folder's identity, account, URI, MIME type, type, capabilities, profile and
 * display data; the sync flag is its only setter.
 */
package app.folder;

import com.garrobex.profile.ProfileValue;

public interface FolderInfo  {
    long getId();
    long getAccountId();
    String getUri();
    void setSyncEnabled(boolean value);
    boolean isSyncEnabled();
    boolean isEditable();
    long getFolderId();
    long getSystemState();
    String getMimeType();
    int getSortIndex();
    int getFolderType();
    String getDisplayName();
    com.garrobex.profile.ProfileValue getProfile();
    int getCapabilities();
}
