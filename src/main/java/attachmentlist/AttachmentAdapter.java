package attachmentlist;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.garrobex.attachmentviews.ui.attachment.AttachmentTransferListener;
import com.garrobex.attachmentviews.ui.attachment.AttachmentUtils;
import com.garrobex.attachmentviews.ui.attachment.AttachmentOperations;
import com.garrobex.common.content.query.ContentQuery;
import com.garrobex.emailviews.ui.compose.controllers.ComposeActivity;
import com.garrobex.hub.R;
import com.garrobex.hub.ui.hubattachment.HubAttachmentShareActivity;
import com.garrobex.message.service.MessageAttachmentValue;
import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;
import com.garrobex.widget.listview.BBListView;

import app.attachment.AttachmentService;
import app.intent2.DateFormatUtils;
import app.log.Logger;

import data.query.ContentQueryBuilder;
import app.query.QueryClauses;

import provider.MessageContract;
import provider.MessageUris;


import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@SuppressLint("useSparseArrays")
public class AttachmentAdapter extends BBListView.SelectableAdapter<RowHolder> implements AttachmentTransferListener {

    /**
     * Columns read from the message row by openMessage.
     */
    private static final String[] PROJECTION = {
        "entity_uri", "state"
    };
    /**
     * Used to ensure that the activity fragment can recreate any relevant state when the activity is restarted
     */
    public static class StateFragment extends Fragment {
        private MessageAttachmentValue attachment;
        private HashMap<Integer, String> headerTitles;
        private SelectionSet viewSelection;
        private SelectionSet downloadSelection;
        private HashMap<Long, ProfileValue> profiles;
        private Long touchedId;
        private String sortKey;
        private boolean restored = false;

        public MessageAttachmentValue getAttachment() {
            return attachment;
        }

        public SelectionSet getViewSelection() {
            return viewSelection;
        }

        public HashMap<Integer, String> getHeaderTitles() {
            return headerTitles;
        }

        public Long getTouchedId() {
            return touchedId;
        }

        public HashMap<Long, ProfileValue> getProfiles() {
            return profiles;
        }

        public String getSortKey() {
            return sortKey;
        }

        public SelectionSet getDownloadSelection() {
            return downloadSelection;
        }

        public boolean isRestored() {
            return restored;
        }

        public void setAttachment(MessageAttachmentValue attachment) {
            this.attachment = attachment;
        }

        public void setViewSelection(SelectionSet viewSelection) {
            this.viewSelection = viewSelection;
        }

        public void setHeaderTitles(HashMap<Integer, String> headerTitles) {
            this.headerTitles = headerTitles;
        }

        public void setTouchedId(Long touchedId) {
            this.touchedId = touchedId;
        }

        public void setProfiles(HashMap<Long, ProfileValue> profiles) {
            this.profiles = profiles;
        }

        public void setRestored(boolean restored) {
            this.restored = restored;
            // Clearing drops the kept state, so the next adapter built with this fragment starts
            // fresh and pushes its own objects into it. sortKey is kept.
            if (!restored) {
                headerTitles = null;
                viewSelection = null;
                downloadSelection = null;
                profiles = null;
                attachment = null;
                touchedId = null;
            }
        }

        public void setSortKey(String sortKey) {
            this.sortKey = sortKey;
        }

        // Keep this fragment across configuration changes
        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Logger.debug("HubAttachFragment", "onCreate");
            // Retaining the instance keeps these fields in memory across configuration changes.
            // They are never written to the Bundle, so they do not survive process death.
            setRetainInstance(true);
        }

        public void setDownloadSelection(SelectionSet downloadSelection) {
            this.downloadSelection = downloadSelection;
        }
    }

    public interface AttachmentListener {
        void onAttachmentStateChanged(MessageAttachmentValue attachment);
    }

    private Cursor cursor;
    private HashMap<Long, AttachmentOperations> attachmentViewers = new HashMap<>();
    private HashMap<Long, AttachmentService> messagingServices = new HashMap<>();
    private HashMap<Integer, String> headerTitles = new HashMap<>();
    private SelectionSet viewSelection = new SelectionSet();
    private SelectionSet downloadSelection = new SelectionSet();
    private HashMap<Long, ProfileValue> profiles = new HashMap<>();
    private Context context;
    private MessageAttachmentValue saveAttachment;
    private Long touchedAttachmentId = -1L;
    private AttachmentListener listener;
    private String sortKey = null;

    /**
     * A set of selected attachments, referenced by account and row id together with their
     * (possibly changing) list position.  It holds the following:
     * account_id -> attachment_row_id -> SelectedItem -> MessageAttachmentValue
     *                                                 -> position (might change)
     */
    class SelectionSet {
        /**
         * The outer key is the account id and the inner key the attachment row id, so the same row
         * id under two accounts is two entries. The stored attachment is the copy passed to add,
         * and its state is only as current as the last add.
         */
        HashMap<Long, HashMap<Long, SelectedItem>> entries;

        SelectionSet() {
            entries = new HashMap<>();
        }

        /**
         * Adds an attachment to the SelectionSet
         */
        public void add(MessageAttachmentValue attachment, int position) {
            // Adding an attachment already present replaces its copy and position rather than
            // duplicating it.
            SelectedItem item = new SelectedItem(attachment, position);

            HashMap<Long, SelectedItem> attMap = entries.get(attachment.accountId);
            if (attMap == null) {
                attMap = new HashMap<>();
            }

            attMap.put(attachment.rowId, item);
            entries.put(attachment.accountId, attMap);
        }

        /**
         * If the attachment RowId, and AccountId are set the method will return its position in the
         * list.  Returns -1 if not found
         */
        int getPosition(MessageAttachmentValue attachment) {
            HashMap<Long, SelectedItem> attMap = entries.get(attachment.accountId);

            if (attMap != null) {
                SelectedItem item = attMap.get(attachment.rowId);
                if (item != null) {
                    return item.position;
                }
            }

            // -1 is the value updateSelection and downloadAttachment treat as "no row to refresh".
            return -1;
        }

        /**
         * Gets all the attachments in the SelectionSet
         */
        public ArrayList<MessageAttachmentValue> getAttachments() {
            ArrayList<MessageAttachmentValue> attachments = new ArrayList<>();
            Iterator<Map.Entry<Long, HashMap<Long, SelectedItem>>> entries = this.entries.entrySet().iterator();
            while (entries.hasNext()) {
                Map.Entry<Long, HashMap<Long, SelectedItem>> entry = entries.next();
                // loop through each
                Iterator<Map.Entry<Long, SelectedItem>> items = entry.getValue().entrySet().iterator();
                while (items.hasNext()) {
                    Map.Entry<Long, SelectedItem> item = items.next();
                    attachments.add(item.getValue().attachment);
                }
            }

            return attachments;
        }

        /**
         * Returns the only attachment in the set if the count is 1, otherwise null
         * @return a single attachment if the selection size is 1, otherwise null
         */
        public MessageAttachmentValue getSingleAttachment() {
            MessageAttachmentValue item = null;

            if (size() == 1) {
                Map.Entry<Long, HashMap<Long, SelectedItem>> entry = this.entries.entrySet().iterator().next();
                item = entry.getValue().entrySet().iterator().next().getValue().attachment;
            }

            return item;
        }

        /**
         * Returns true if the SeletionSet contains this attachment
         */
        boolean contains(MessageAttachmentValue attachment) {
            HashMap<Long, SelectedItem> attMap = entries.get(attachment.accountId);
            if (attMap != null) {
                return attMap.containsKey(attachment.rowId);
            }
            return false;
        }

        /**
         * Remove an attachment from the SelectionSet
         */
        public void remove(MessageAttachmentValue attachment) {
            HashMap<Long, SelectedItem> attMap = entries.get(attachment.accountId);
            if (attMap != null) {
                // The account's inner map stays in entries even when emptied. size counts only
                // inner entries, so an empty inner map adds 0.
                attMap.remove(attachment.rowId);
            }
        }

        /**
         *  Remove all attachments from the SelectionSet
         */
        void clear() {
            entries.clear();
        }

        /**
         * Return the number of attachments in the SelectionSet
         */
        public int size() {
            int size = 0;

            Iterator<Map.Entry<Long, HashMap<Long, SelectedItem>>> entries = this.entries.entrySet().iterator();
            while (entries.hasNext()) {
                Map.Entry<Long, HashMap<Long, SelectedItem>> entry = entries.next();
                size += entry.getValue().size();
            }
            return size;
        }

        /**
         * Update the position of a given attachment in the SelectionSet
         */
        void updatePosition(MessageAttachmentValue att, int position) {
            HashMap<Long, SelectedItem> attMap = entries.get(att.accountId);
            // Only attachments already in the set are updated; nothing is added.
            if ((attMap != null) && attMap.containsKey(att.rowId)) {
                attMap.get(att.rowId).position = position;
            }
        }

        private class SelectedItem {
            MessageAttachmentValue attachment;
            int position;

            SelectedItem(MessageAttachmentValue att, int pos) {
                this.attachment = att;
                this.position = pos;
            }
        }
    }

    public AttachmentAdapter(Context context, Cursor cursor, String sortKey, StateFragment sf) {
        super();
        this.context = context;
        // The context must implement AttachmentListener, or this cast throws ClassCastException.
        // Elsewhere it is also cast to Activity to start activities and to run the save task.
        this.listener = (AttachmentListener) context;
        this.cursor = cursor;
        this.sortKey = sortKey;

        // Creates the viewer for the first row's profile up front. This moves the cursor to row 0.
        if ((cursor != null) && (getItemCount() > 0)) {
            Logger.info(TAG, "create adapater, cursor size = %d", getItemCount());
            initializeViewerFromPosition(0);
        }

        // On a restart the fragment's maps and selection sets are adopted as the same instances.
        // Otherwise this adapter's fresh ones are handed to the fragment. Either way both share
        // these objects by reference, so later changes to them survive a configuration change.
        // saveAttachment and touchedAttachmentId are copied only as the values they hold at this
        // point.
        if (sf.isRestored()) {
            headerTitles = sf.getHeaderTitles();
            viewSelection = sf.getViewSelection();
            downloadSelection = sf.getDownloadSelection();
            profiles = sf.getProfiles();
            saveAttachment = sf.getAttachment();
            touchedAttachmentId = sf.getTouchedId();
        } else {
            sf.setHeaderTitles(headerTitles);
            sf.setViewSelection(viewSelection);
            sf.setDownloadSelection(downloadSelection);
            sf.setProfiles(profiles);
            sf.setAttachment(saveAttachment);
            sf.setTouchedId(touchedAttachmentId);
            sf.setRestored(true);
        }

        Logger.info(TAG, "constructor completed");
    }

    @Override
    public int getItemCount() {
        if (cursor != null) {
            int count = cursor.getCount();
            Logger.debug(TAG, "getItemCount = %d", count);
            return count;
        } else {
            return 0;
        }
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    /**
     * Only the first position is a section header.
     */
    @Override
    public boolean isSectionHeader(int pos) {
        return pos == 0;
    }

    /**
     * The list widget's own selection is off for every row. Selection lives in downloadSelection
     * and changes through toggleSelection.
     */
    @Override
    public boolean isItemSelectable(int pos) {
        return false;
    }

    public boolean isEnabledPosition(int position) {
        return false;
    }

    /**
     * Returns the largest header position strictly below filterPos, or 0 if there is none. With
     * headers at 0, 4 and 9, filterPos 9 gives 4 and filterPos 3 gives 0. Relies on
     * getHeaderPositions being sorted.
     */
    @Override
    public int findPreviousPinned(int filterPos) {
        int previousPos = 0;

        List<Integer> headerPositions = getHeaderPositions();

        for (Integer header : headerPositions) {
            if (header >= filterPos) {
                break;
            }

            previousPos = header;
        }

        return previousPos;
    }

    @Override
    public boolean isPinnedHeader(int pos) {
        return isSectionHeader(pos);
    }

    @Override
    public int getItemViewType(int pos) {
        // sortKey must not be null, because a switch on a null String throws NullPointerException.
        // View type 0 marks a row that opens a section and carries a header; 1 is a plain row. A
        // name sort gives every row type 1.
        switch (sortKey) {
            case "name":
                return 1;
            case "sender":
                return computeSenderHeader(pos);
            case "message_timestamp":
                return computeDateHeader(pos);
            default:
                Logger.error(TAG, "Unknown sort type %s, sort on Date instead", sortKey);
                return computeDateHeader(pos);
        }
    }

    /**
     * Select which action set should be used based on the selected states
     * @return the action state for the current selection
     */
    public int getShareMode() {
        // Result values: 0 means no action set. That covers an empty selection, any attachment not
        // in state 3, or, with a single profile, the last attachment's profile or the lowest
        // profile being unknown. 1 means all downloaded and forwardable. 2 means all downloaded
        // from a profile other than the lowest one while cross-profile sharing is on. 3 means all
        // downloaded across more than one profile serial number. Example: two downloaded
        // attachments whose profiles have serial numbers 0 and 10 give 3. A single one in profile
        // 10, with the lowest profile at 0 and cross-profile sharing enabled, gives 2.
        ArrayList<MessageAttachmentValue> selectedAttachments = downloadSelection.getAttachments();
        final int MULTI_DOWNLOADED = 3;
        final int ALL_DOWNLOADED = 2;
        final int ALL_DOWNLOADED_ALLOW_FORWARD = 1;
        final int NOT_ALL_DOWNLOADED = 0;
        int result = (selectedAttachments.size() > 0) ? ALL_DOWNLOADED_ALLOW_FORWARD : NOT_ALL_DOWNLOADED;
        boolean isCrossProfileShareEnabled = ProfileManager.isCrossProfileEnabled(this.context);
        ProfileValue curProfile = null;
        ProfileValue owningProfile = ProfileManager.getLowestProfile(this.context);
        boolean multipleProfiles = false;
        long profileId = -1;

        for (MessageAttachmentValue att : selectedAttachments) {
            // result is never 0 on entry because the list is non-empty here, so the state test
            // alone ends the scan. One attachment not in state 3 yields 0.
            if ((result == 0) || (att.state != 3)) {
                result = NOT_ALL_DOWNLOADED;
                break;
            }
            // curProfile ends up holding the profile of the last attachment looked at, and the
            // single-profile branch below tests that one. Attachments with no known profile do not
            // count toward multipleProfiles.
            curProfile = profiles.get(att.accountId);
            if (curProfile != null) {
                if (profileId == -1) {
                    profileId = curProfile.serialNumber;
                } else if (curProfile.serialNumber != profileId) {
                    multipleProfiles = true;
                }
            }
        }


        if (multipleProfiles && (result == ALL_DOWNLOADED_ALLOW_FORWARD)) {
            result = MULTI_DOWNLOADED;
        } else if ((owningProfile != null) && (curProfile != null) && (result == ALL_DOWNLOADED_ALLOW_FORWARD)) {
            if (isCrossProfileShareEnabled && (curProfile.serialNumber != owningProfile.serialNumber)) {
                result = ALL_DOWNLOADED;
            }
        } else {
            result = NOT_ALL_DOWNLOADED;
        }

        return result;
    }

    /**
     * Get the current number of selected attachments.
     * @return number selected
     */
    public int getSelectionCount() {
        return downloadSelection.size();
    }

    @Override
    public void onBindViewHolder(final RowHolder holder, final int pos) {
        // A full bind carries no payload, so the attachment is read from the cursor row.
        bindViewHolder(holder, pos, null);
    }

    // Override the default implementation to capture attachment updates from notifyItemChanged().
    @Override
    public void onBindViewHolder(final RowHolder holder, final int pos, List<Object> payloads) {
        // Several payloads can arrive for one bind. The first MessageAttachmentValue among them
        // wins, and with none the row is read from the cursor.
        MessageAttachmentValue attachment = null;

        // Search through the list of payloads for changes to the attachment associated with this view.
        Iterator<Object> iter = payloads.iterator();
        while (iter.hasNext()) {
            Object payload = iter.next();
            if (payload instanceof MessageAttachmentValue) {
                attachment = (MessageAttachmentValue) payload;
                break;
            }
        }

        bindViewHolder(holder, pos, attachment);
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createListViewHolder(parent, viewType);
    }

    public void openMessage() {
        if (getSelectionCount() != 1) {
            Logger.error(TAG, "Open Message not applicable for %d selected items", getSelectionCount());
            return;
        }

        // Open the message for the single selected attachment
        MessageAttachmentValue attachment = downloadSelection.getSingleAttachment();

        if (attachment != null) {
            Uri uri = MessageUris.withMessageAuthority(MessageContract.Message.BASE_MESSAGE_URI);
            ContentQueryBuilder qb = new ContentQueryBuilder();
            qb.setProjection(PROJECTION).setUri(uri).where(QueryClauses.equal("_id", attachment.messageId));
            ContentQuery qry = qb.build();
            // The cursor is closed when openMessage returns.
            try (Cursor cursor = context.getContentResolver().query(qry.getUri(), qry.getProjection(), qry.getSelection(), qry.getSelectionArgs(),
                    null, null)) {
                openMessage(attachment, cursor);
            }
        }
    }

    /**
     * Callback for the result of the CREATE_DOCUMENT intent
     * @param resultCode result code from the intent
     * @param data intent associated with the result
     */
    public void handleActivityResult(int resultCode, Intent data) {
        if ((resultCode == Activity.RESULT_OK) && (data != null)) {
            Uri uri = data.getData();
            String debugUri = (uri != null) ? uri.toString() : "NULL";
            // A file selection activity has returned a uri.  We will save our attachment there
            Logger.debug(TAG, "handleSaveAsResult %d %s", resultCode, debugUri);
            saveAttachmentAsync(data.getData());
        }
    }

    /**
     * Saves the single selected attachment, asking for the storage permission first where needed.
     */
    public void saveSelection() {
        int selectedSize = downloadSelection.size();
        boolean hasWriteStoragePermission = true;

        if (selectedSize != 1) {
            Logger.error(TAG, "saveAttachments not applicable for %d selected items", downloadSelection.size());
            return;
        }

        //ask for write storage permission up to Android Q if we don't have permission
        if ((Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) &&
                (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
            hasWriteStoragePermission = false;
        }

        // When the permission is missing this call only requests it, with code 2001, and returns
        // without saving.
        if (!hasWriteStoragePermission) {
            ((Activity) context).requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2001);

        } else {

            MessageAttachmentValue attachment = downloadSelection.getSingleAttachment();

            if (attachment != null) {
                // Kept in a field so the write started later from handleSaveAsResult knows which
                // attachment to copy.
                saveAttachment = attachment;
                ProfileValue profile = profiles.get(attachment.accountId);
                String contentType = attachment.mimeType;
                String docName = attachment.name;

                if (ProfileManager.isCurrentProfile(context, profile)) {
                    // Let the user pick a save location with the document picker
                    Intent createDocumentIntent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                    createDocumentIntent.addCategory(Intent.CATEGORY_OPENABLE);
                    createDocumentIntent.setType(contentType);
                    createDocumentIntent.putExtra(Intent.EXTRA_TITLE, docName);

                    ProfileManager.startActivityForProfile((Activity)context, profile, createDocumentIntent,
                            5000, null);
                } else {
                    // Hand the attachment to the save activity in the attachment's profile
                    Intent intentShare = new Intent();

                    intentShare.setType(contentType);
                    intentShare.putExtra(Intent.EXTRA_TITLE, docName);
                    intentShare.putExtra(Intent.EXTRA_STREAM, saveAttachment.uri);
                    intentShare.setComponent(new ComponentName("com.garrobex.hub",
                            "com.garrobex.hub.ui.hubattachment.HubAttachmentSaveActivity"));
                    ProfileManager.startActivity(context, profile, intentShare);
                }
            }
        }
    }

    /**
     * Launch the email app compose window with the selected attachments
     */
    public void shareSelection() {
        ArrayList<MessageAttachmentValue> attachments = downloadSelection.getAttachments();

        // getAttachments walks HashMaps, so which attachment is first, and hence whose profile is
        // used, follows hash order rather than the order of selection.
        AttachmentSharer sharer = new AttachmentSharer(context, getFirstProfile(attachments), true);

        sharer.share(attachments);
    }

    /**
     * Forwards the selected attachments whose profile has serial number 0
     */
    public void shareSelectionPersonal() {
        // Only attachments whose profile serial number is 0 are forwarded, using the profile of
        // the last one matched. With no match nothing happens. getAttachmentsWithAccount takes the
        // other known profiles.
        ArrayList<MessageAttachmentValue> attachments = downloadSelection.getAttachments();
        ArrayList<MessageAttachmentValue> accountAttachments = new ArrayList<>();
        ProfileValue forwardingProfile = null;

        for (MessageAttachmentValue attachment : attachments) {
            ProfileValue profile = profiles.get(attachment.accountId);

            if ((profile != null) && (profile.serialNumber == 0)) {
                accountAttachments.add(attachment);
                forwardingProfile = profile;
            }
        }

        if (forwardingProfile != null) {
            AttachmentSharer sharer = new AttachmentSharer(context, forwardingProfile, true);
            sharer.share(accountAttachments);
        }
    }

    /**
     * Shares the selected attachments through the hub share activity
     */
    public void shareSelectionWork() {
        ArrayList<MessageAttachmentValue> attachments = this.getAttachmentsWithAccount();

        AttachmentSharer sharer = new AttachmentSharer(context, getFirstProfile(attachments), false);

        sharer.shareToComponent(attachments, HubAttachmentShareActivity.class.getName());
    }

    /**
     * Opens the compose activity with the selected attachments
     */
    public void shareSelectionWorkToHub() {
        ArrayList<MessageAttachmentValue> attachments = this.getAttachmentsWithAccount();

        AttachmentSharer sharer = new AttachmentSharer(context, getFirstProfile(attachments), false);

        sharer.shareToComponent(attachments, ComposeActivity.class.getName());
    }

    public boolean selectionNeedsDownload() {
        // True when any selected attachment is not in state 3. An empty selection gives false.
        boolean isDownloading = false;
        ArrayList<MessageAttachmentValue> attachments = downloadSelection.getAttachments();

        for (MessageAttachmentValue attachment : attachments) {
            if (attachment.state != 3) {
                isDownloading = true;
                break;
            }
        }
        return isDownloading;
    }

    /**
     * If true the attachment can be opened, otherwise not.
     */
    public boolean canSaveSelection() {
        return ((downloadSelection.size() == 1) && !selectionNeedsDownload());
    }

    /**
     * Replaces the cursor and returns the old one, or null if the cursor is unchanged.
     */
    public Cursor swapCursor(Cursor newCursor) {
        // Returning null for an unchanged cursor keeps a caller that closes the returned cursor
        // from closing the one in use.
        if (newCursor == cursor) {
            return null;
        }

        Logger.debug(TAG, "swapCursor");

        final Cursor oldCursor = cursor;

        cursor = newCursor;

        if (newCursor != null) {
            //Changing the datasource must refresh the list
            notifyDataSetChanged();
        } else {
            Logger.info(TAG, "swapCursor: new cursor was null");
            notifyDataSetChanged();
        }

        return oldCursor;
    }

    /**
     * Called onDown when it's possible for onClick() to follow.
     * @param pos Position of the item that was touched.
     */
    public void openAttachment(int pos) {
        // Moves the cursor to pos and creates the viewer for its profile. getAttachmentAt leaves
        // the cursor on pos, so the profile read below is this row's.
        initializeViewerFromPosition(pos);
        MessageAttachmentValue attachment = getAttachmentAt(pos);
        boolean userRequestedDownload;

        Logger.info(TAG, "itemTouched state=%d id:%d", attachment.state, attachment.rowId);

        // Remembered so that onTouchActionComplete opens only the attachment that was touched.
        touchedAttachmentId = attachment.rowId;

        ProfileValue profile = ProfileManager.getProfileFromCursor(context, cursor);

        // States 0 and 1 start a download. State 2 is already downloading; it is only tracked and
        // requested again while flag bit 2 is unset. State 3 goes to the listener when a viewer
        // exists. attachmentViewers is keyed by profile serial number, not account id.
        switch (attachment.state) {
            case 0:
            case 1:
                downloadAttachment(attachment, pos);
                break;
            case 2:
                userRequestedDownload = ((attachment.flags & 2) != 0);
                Logger.info(TAG, "itemTouched already downloading attId:%d userReq:%b", attachment.rowId, userRequestedDownload);

                // Not requested by the user yet: track it in the view selection and request it
                if (!userRequestedDownload) {
                    viewSelection.add(attachment, pos);
                    if ((attachmentViewers != null) && attachmentViewers.containsKey(profile.serialNumber)) {
                        attachmentViewers.get(profile.serialNumber).requestDownload(attachment);
                    }
                }
                break;
            case 3:
                if ((attachmentViewers != null) && attachmentViewers.containsKey(profile.serialNumber)) {
                    listener.onAttachmentStateChanged(attachment);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Cancels any pending touch action.
     */
    public void dismissPopups() {
        Logger.debug(TAG, "cancelPendingTouchAction for attId %d", touchedAttachmentId);
        touchedAttachmentId = -1L;
    }

    public void updateAttachment(MessageAttachmentValue attachment) {
        // -1 means no touch is pending. Once one is pending, it is cleared whichever attachment
        // arrives, so a touch opens a viewer at most once.
        if (touchedAttachmentId != -1L) {
            if ((attachment != null) && (touchedAttachmentId == attachment.rowId)) {
                if (attachment.state == 3) {
                    ProfileValue profile = profiles.get(attachment.accountId);

                    if ((profile != null) && attachmentViewers.containsKey(profile.serialNumber)) {
                        attachmentViewers.get(profile.serialNumber).updateAttachment(attachment);
                    }
                }
            }

            touchedAttachmentId = -1L;
        }

    }

    @Override
    public void onTransferProgress(MessageAttachmentValue attachment, long currentSize, long totalSize) {
        if (downloadSelection.contains(attachment)) {
            int pos = downloadSelection.getPosition(attachment);
            Logger.debug(TAG, "onDownloadedSizeChange attId:%d, pos:%d, curSize:%d totalSize:%d",
                    attachment.rowId, pos, currentSize, totalSize);
            updateSelection(attachment, pos);
        }
    }

    @Override
    public void onTransferStatusChanged(MessageAttachmentValue attachment, int newState) {
        Logger.debug(TAG, "onStateChange attId: %d newState: %d, msgAttachState: %d",
                attachment.rowId, newState, attachment.state);

        // Only new states 1 and 3 drop the attachment from its viewer, refresh the row and notify
        // the listener.
        if ((newState == 1) || (newState == 3)) {
            ProfileValue profile = profiles.get(attachment.accountId);

            if ((profile != null) && attachmentViewers.containsKey(profile.serialNumber)) {
                attachmentViewers.get(profile.serialNumber).removeAttachment(attachment.rowId);
            }
            updateSelection(attachment, downloadSelection.getPosition(attachment));

            if ((profile != null) && attachmentViewers.containsKey(profile.serialNumber)) {
                listener.onAttachmentStateChanged(attachment);
            }
        }
    }

    public void release() {
        if (messagingServices != null) {
            Iterator<AttachmentService> iter = messagingServices.values().iterator();

            while (iter.hasNext()) {
                iter.next().release();
            }
        }
    }

    /**
     * Releases the messaging services and cancels any pending touch action
     */
    public void destroy() {
        Logger.info(TAG, "cleanup called");
        release();
        touchedAttachmentId = -1L;
    }

    /**
     * Simply Clears the attachment selection.  Refreshes the list to signal the view change
     */
    public void clearSelection() {
        downloadSelection.clear();
        // The cursor must not be null here. Every row is rebound, since any of them may have been
        // drawn as selected.
        notifyItemRangeChanged(0, cursor.getCount());
    }

    @Override
    public void onTransferError(MessageAttachmentValue attachment, int flags) {
        if (downloadSelection.contains(attachment)) {
            int pos = downloadSelection.getPosition(attachment);
            Logger.debug(TAG, "onFlagsChange attId:%d flags=0x%x",
                    attachment.rowId, flags);
            updateSelection(attachment, pos);
        }
    }

    @Override
    public void onTransferFileNamed(MessageAttachmentValue attachment, String mimeType) {
        if (downloadSelection.contains(attachment)) {
            int pos = downloadSelection.getPosition(attachment);
            Logger.debug(TAG, "onMimeTypeChange attId:%d mimeType=0x%x",
                    attachment.rowId, mimeType);
            updateSelection(attachment, pos);
        }
    }

    public void downloadSelection() {
        Logger.info(TAG, "Download all selected attachments");
        for (MessageAttachmentValue attachment : downloadSelection.getAttachments()) {
            // Viewers are created first because downloadAttachment does nothing for a profile
            // without one. Attachments in states 2 and 3 are not downloaded again.
            initializeViewer(attachment.accountId, profiles.get(attachment.accountId));
            if (attachment.state == 0 || attachment.state == 1) {
                int pos = downloadSelection.getPosition(attachment);
                downloadAttachment(attachment, pos);
            }
        }
    }

    public ArrayList<MessageAttachmentValue> getSelectedAttachments() {
        return downloadSelection.getAttachments();
    }

    private static final String TAG = "HubAttachmentAdapter";

    public int toggleSelection(int pos) {
        // Update the download selection to match
        MessageAttachmentValue attachment = getAttachmentAt(pos);

        // Toggle selection for download (download all button)
        if (downloadSelection.contains(attachment)) {
            downloadSelection.remove(attachment);
        } else {
            downloadSelection.add(attachment, pos);
        }

        // Refresh this position and the ones before and after it
        notifyItemChanged(pos);
        // Neighbours are rebound as well, because their dividers depend on whether the row next to
        // them is selected.
        if (pos > 0) {
            notifyItemChanged(pos - 1);
        }
        if (pos < getItemCount() - 1) {
            notifyItemChanged(pos + 1);
        }

        return getSelectionCount();
    }

    /**
     * Transfer callbacks land here. viewSelection always takes the new copy, so the row shows its
     * download state. downloadSelection is only refreshed, never extended, so a transfer never
     * selects a row, but a selected one gets the new state that getSelectionActionState reads. A
     * pos of -1 means the attachment is not in downloadSelection, and no row is notified.
     */
    private void updateSelection(MessageAttachmentValue attachment, int pos) {
        viewSelection.add(attachment, pos);
        if (downloadSelection.contains(attachment)) {
            downloadSelection.add(attachment, pos);
        }
        if (pos != -1) {
            notifyItemChanged(pos, attachment);
        }
    }

    private void openMessage(@NonNull MessageAttachmentValue att, @Nullable Cursor cursor) {
        // Only the first row of the message cursor is read. A missing row, an empty entity_uri or
        // an unknown profile opens nothing.
        if (cursor != null && cursor.moveToFirst()) {
            String uriStr = cursor.getString(cursor.getColumnIndex("entity_uri"));
            if (!TextUtils.isEmpty(uriStr)) {
                Uri uri = Uri.parse(uriStr);

                // Figure out which profile the message is in
                ProfileValue profile = profiles.get(att.accountId);

                if (profile != null) {
                    Intent intent = new Intent();
                    int requestCode;
                    // If this is a drafts messages open the draft for editing
                    if ((cursor.getLong(cursor.getColumnIndex("state")) & 1L) != 0) {
                        intent.setAction("com.garrobex.email.COMPOSE");
                        intent.setComponent(new ComponentName(context.getPackageName(),
                                "com.garrobex.emailviews.ui.compose.controllers.ComposeActivity"));
                        requestCode = 5;

                    } else { // open the message
                        intent.setAction(android.content.Intent.ACTION_VIEW);
                        intent.setComponent(new ComponentName(context.getPackageName(),
                                "com.garrobex.emailviews.activity.SwipeableEmailActivity"));
                        requestCode = 2000;
                    }
                    intent.putExtra("account_id", att.accountId);
                    intent.setDataAndType(uri, "vnd.android.cursor.item/vnd.bb.email-message");

                    ProfileManager.startActivityForProfile((Activity) context, profile, intent, requestCode, null);
                } else {
                    Logger.error(TAG, "Can't open message, Unable to find profile in mapfor attId:%d", att.rowId);
                }
            }
        }
    }

    /**
     * Copies the attachment being saved to the given location.
     */
    private void writeAttachment(Uri fileSaveLocation) throws IOException {
        Logger.debug(TAG, "write.%s", fileSaveLocation);
        if (fileSaveLocation != null) {
            // With no saveAttachment the method returns without writing or throwing.
            if (saveAttachment != null) {
                Logger.debug(TAG, "write.%s", saveAttachment.uri);
                if (saveAttachment.uri != null) {
                    InputStream in = null;
                    ContentResolver resolver = context.getContentResolver();
                    if (saveAttachment.uri.startsWith("content://")) {
                        in = resolver.openInputStream(Uri.parse(saveAttachment.uri));
                    } else {
                        URL url = new URL(saveAttachment.uri);
                        in = (InputStream) url.getContent();
                    }
                    // The target is opened in "w" mode. The input is closed in finally, so it is
                    // released even when opening the output or copying throws.
                    try (OutputStream out = resolver.openOutputStream(fileSaveLocation, "w")) {
                        if ((in != null) && (out != null)) {
                            app.attachment3.AttachmentUtils.copyStream(in, out);
                            out.flush();
                        }
                    } finally {
                        if (in != null) {
                            in.close();
                        }
                    }
                } else {
                    throw new FileNotFoundException("attachment uri is null");
                }
            }
        } else {
            throw new FileNotFoundException("save location uri is null");
        }
    }

    private void saveAttachmentAsync(Uri saveLoc) {
        new AsyncTask<Uri, Void, CharSequence>() {
            Activity activity = (Activity) context;

            @Override
            protected CharSequence doInBackground(Uri... params) {
                // Runs off the UI thread. A null message means success. On IOException the partly
                // written document is deleted, so no broken file is left at the chosen location.
                CharSequence message = null;
                Uri resultantPath = params[0];
                try {
                    writeAttachment(resultantPath);

                } catch (final IOException e) {
                    Logger.error(TAG, e, "Failed to save attachment");
                    message = activity.getText(R.string.attachment_save_failed);

                    // delete the file if there's an error during writing
                    if (resultantPath != null) {
                        try {
                            DocumentsContract.deleteDocument(activity.getContentResolver(), resultantPath);
                        } catch (FileNotFoundException ex) {
                            Logger.warn(TAG, "unable to delete document. File not found");
                        }
                    }
                }

                return message;
            }

            @Override
            protected void onPostExecute(CharSequence message) {
                if (message != null) {
                    Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(activity, R.string.hubattachment_save_succeeded, Toast.LENGTH_SHORT).show();
                }
                // Cleared on the UI thread after either outcome, once the background write no
                // longer reads the field.
                saveAttachment = null;
            }

        }.execute(saveLoc);
    }

    @NonNull
    private GroupRowHolder createCursorViewHolder(@NonNull View view) {

        GroupRowHolder holder = new GroupRowHolder(view);
        holder.container = holder.itemView.findViewById(R.id.list_item_container);
        holder.card = holder.itemView.findViewById(R.id.list_item_card);
        holder.divider = holder.itemView.findViewById(R.id.list_item_divider);
        holder.selectionLayout = holder.itemView.findViewById(R.id.list_item_card_content);
        holder.actionsView = holder.itemView.findViewById(R.id.hubattachment_list_item_background);
        holder.icon = holder.itemView.findViewById(R.id.attachment_image);
        holder.stateView = holder.itemView.findViewById(R.id.attachment_name);
        holder.footer = view.findViewById(R.id.timestampContainer);
        holder.subjectView = view.findViewById(R.id.timestampDate);
        holder.dateView = view.findViewById(R.id.timestampSeparator);
        holder.sizeView = view.findViewById(R.id.timestampTime);
        holder.countView = holder.itemView.findViewById(R.id.attachment_sender);
        holder.senderView = holder.itemView.findViewById(R.id.attachment_subject);
        holder.nameView = holder.itemView.findViewById(R.id.attachment_download_pending);
        holder.progressBar = holder.itemView.findViewById(R.id.attachment_progress_bar);

        return holder;
    }

    /**
     * Sorts out dividers, paddings, and then fills in the item views for sender, time received, and subject
     */
    private void bindCursorViewHolder(@NonNull GroupRowHolder holder, @Nullable MessageAttachmentValue attachment, int passedPosition,
                                      boolean observeCustomDividerResource) {

        // From here on, values come from the attachment copy rather than the cursor, because
        // updatePadding and updateDividers move the cursor to neighbouring rows.
        attachment = validateCursorItem(attachment, passedPosition);
        if (attachment == null) {
            //this is not the item we are expecting
            return;
        }

        //manage view paddings and dividers
        updatePadding(holder, passedPosition);

        //bind name and image
        holder.stateView.setText(attachment.name);
        // updatePadding has already called getItemViewType for pos + 1, which records whether a
        // header starts there. updateDividers below reads that from headerTitles, so these calls
        // must stay in this order.
        updateImage(holder, attachment);

        //bind cardview dividers
        updateDividers(holder, attachment, passedPosition, observeCustomDividerResource);

        //bind the message timestamp
        DateFormatUtils.bindDateLabels(context, attachment.messageTimestamp, holder.subjectView, holder.sizeView, holder.dateView,
                                       !sortKey.equals("message_timestamp"));

        //bind other column fields
        holder.countView.setText(attachment.sender);
        holder.senderView.setText(attachment.messageSubject);

        if (!viewSelection.contains(attachment)) {
            Logger.debug(TAG, "onBindCursorViewHolder: not DL");
            holder.nameView.setVisibility(View.GONE);
            holder.progressBar.setVisibility(View.GONE);
            holder.senderView.setVisibility(View.VISIBLE);
            holder.countView.setVisibility(View.VISIBLE);
        } else {
            // update the selection with our new position so we find the selected attachment from the position requested by the view
            viewSelection.updatePosition(attachment, passedPosition);
            downloadSelection.updatePosition(attachment, passedPosition);

            switch (attachment.state) {
                case 0:
                    updateDownloadState(holder, attachment);
                    break;
                case 2:
                    updateProgress(holder, attachment);
                    Logger.debug(TAG, "onBindCursorViewHolder: DONE");
                    return;
                case 1:
                case 3:
                    holder.nameView.setVisibility(View.GONE);
                    holder.progressBar.setVisibility(View.GONE);
                    holder.senderView.setVisibility(View.VISIBLE);
                    holder.countView.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
        }

        Logger.debug(TAG, "onBindCursorViewHolder: DONE");
    }

    private MessageAttachmentValue validateCursorItem(@Nullable MessageAttachmentValue attachment, int passedPosition) {
        // A payload attachment comes from notifyItemChanged and may belong to a row that has since
        // moved. bindViewHolder has already put the cursor on passedPosition, so comparing _id
        // tells whether the payload still belongs here. On a mismatch null is returned and the
        // whole bind is skipped, leaving the view as it was.
        if (attachment == null) {
            attachment = getAttachmentAt(passedPosition);
        } else {
            //check if the passed in attachment is the same one we got from the cursor
            if (attachment.rowId != cursor.getLong(cursor.getColumnIndex("_id"))) {
                //uh-oh... our attachment is not the one we expected.
                return null;
            }
        }

        Logger.debug(TAG, "onBindCursorViewHolder: pos %d", passedPosition);

        //make sure we are pointing to the correct position
        initializeViewerFromPosition(passedPosition);
        Logger.debug(TAG, "onBindCursorViewHolder: id=%d %s state=%d", attachment.rowId, attachment.name, attachment.state);

        ProfileValue profile = ProfileManager.getProfileFromCursor(context, cursor);
        // profiles is filled here as rows are bound. Lookups by accountId elsewhere return null
        // for an account none of whose rows has been bound.
        profiles.put(attachment.accountId, profile);

        Logger.debug(TAG, "onBindCursorViewHolder: profile %d", profile.serialNumber);

        return attachment;
    }

    /**
     * Updates the divider views of the given card from the selection state of the card and its neighbours.
     * It will also handle setting the views to activated, so that any selected items are highlighted.
     *
     * @param holder            View holder for the item to be updated
     * @param attachment        The attachment corresponding to the item
     * @param pos               The position of the item within the adapter
     * @param showDividersAbove True when the item is bound under a section header; the item above is then ignored
     */
    private void updateDividers(@NonNull GroupRowHolder holder, @NonNull MessageAttachmentValue attachment, int pos, boolean showDividersAbove) {
        // Look at the attachments above & below the current one and check if they are in the selected set
        boolean hasSelectedItemAbove = false;
        boolean hasSelectedItemBelow = false;
        MessageAttachmentValue itemAbove;
        MessageAttachmentValue itemBelow;

        // Check for a selected item above
        if (pos > 0) {
            itemAbove = getAttachmentAt(pos - 1);
            // A row bound under its own header ignores the selection of the row above, since the
            // header separates them.
            if (!showDividersAbove && downloadSelection.contains(itemAbove)) {
                hasSelectedItemAbove = true;
            }
        }

        // Check for a selected item below
        if (pos < getItemCount() - 1) {
            itemBelow = getAttachmentAt(pos + 1);
            // A header starting at pos + 1 separates this card from the next, so the two
            // selections are not joined.
            if (headerTitles.get(pos + 1) == null && downloadSelection.contains(itemBelow)) {
                hasSelectedItemBelow = true;
            }
        }

        // Get the selection state
        boolean selected = downloadSelection.contains(attachment);

        holder.actionsView.setActivated(selected);
        holder.setEdges(selected, hasSelectedItemAbove, hasSelectedItemBelow);

    }

    /**
     * Updates the card view and divider padding, using sort and position/type information.
     *
     * @param holder The view holder which contains the view to be updated
     * @param pos    The position of the item within the adapter
     */
    private void updatePadding(@NonNull GroupRowHolder holder, int pos) {
        // Check which section type we're in, as well as the section type of the item below.
        // The last item is treated as if a section starts below it.
        int type = getItemViewType(pos);
        // typeBelow defaults to 0, so the last row is laid out as the end of a section and gets
        // the bottom shadow.
        int typeBelow = 0;
        if (pos < getItemCount() - 1) {
            typeBelow = getItemViewType(pos + 1);
        }
        int horizontalPadding = (int) context.getResources().getDimension(R.dimen.commonui_cardview_horizontal_padding);
        int topPaddingShadow = (int) context.getResources().getDimension(R.dimen.commonui_cardview_vertical_shadow_padding_top);
        int bottomPaddingShadow = (int) context.getResources().getDimension(R.dimen.commonui_cardview_vertical_shadow_padding_bottom);
        int topPaddingContent = (int) context.getResources().getDimension(R.dimen.commonui_cardview_content_padding_top);
        int bottomPaddingContent = Math.round(context.getResources().getDimension(R.dimen.commonui_cardview_content_padding_bottom));

        if (type == 1 && (pos == 0) && (sortKey.equals("name"))) {
            // Don't divide the top item if you're in a name list... but do show the shadow
            holder.divider.setVisibility(View.GONE);
            holder.container.setPadding(horizontalPadding, bottomPaddingShadow, horizontalPadding, 0);
            holder.card.setContentPadding(0, 0, 0, bottomPaddingContent);
        } else if (type == 0 && typeBelow == 0) {
            // A section start followed by another section start: a single card with shadows on both sides
            holder.divider.setVisibility(View.GONE);
            holder.container.setPadding(horizontalPadding, topPaddingShadow, horizontalPadding, bottomPaddingShadow);
            holder.card.setContentPadding(0, 0, 0, 0);
        } else {
            if (type == 0) {
                // In this case we're the top card with the shadow above
                holder.divider.setVisibility(View.GONE);
                holder.container.setPadding(horizontalPadding, topPaddingShadow, horizontalPadding, 0);
                holder.card.setContentPadding(0, 0, 0, bottomPaddingContent);
            } else if (typeBelow == 0) {
                // In this case we're the last card with the shadow below
                holder.divider.setVisibility(View.VISIBLE);
                holder.container.setPadding(horizontalPadding, 0, horizontalPadding, bottomPaddingShadow);
                holder.card.setContentPadding(0, topPaddingContent, 0, 0);
            } else {
                // No shadows, just a regular card
                holder.divider.setVisibility(View.VISIBLE);
                holder.container.setPadding(horizontalPadding, 0, horizontalPadding, 0);
                holder.card.setContentPadding(0, topPaddingContent, 0, bottomPaddingContent);
            }
        }

    }

    /**
     * Updates the image view for the given holder by swapping the drawable and a
     * default {@link android.graphics.ColorMatrix} to render the "image" in grey, unless it has been downloaded.
     */
    private void updateImage(@NonNull GroupRowHolder holder, @NonNull MessageAttachmentValue attachment) {
        holder.icon.setImageResource(getAttachmentIcon(attachment));

        //If we haven't downloaded the image we render in grey.
        if (attachment.state != 3) {
            ColorMatrix matrix = new ColorMatrix();
            // State 3 is treated as downloaded throughout this class; every other state is drawn
            // grey.
            matrix.setSaturation(0);
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
            holder.icon.setColorFilter(filter);
        } else {
            ColorMatrix matrix = new ColorMatrix();
            // Saturation 1 is the identity matrix. It resets a grey filter that a recycled view
            // may still carry from an earlier row.
            matrix.setSaturation(1);
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
            holder.icon.setColorFilter(filter);
        }
        Logger.debug(TAG, "onBindCursorViewHolder: imageSet");
    }

    private void updateDownloadState(GroupRowHolder holder, MessageAttachmentValue attachment) {
        // The pending label shows only for state 0 with flag bit 2 set, the bit that onItemTouched
        // reads as a user request.
        if (attachment.state == 0
                && (attachment.flags & 2) != 0) {
            holder.nameView.setVisibility(View.VISIBLE);
            holder.progressBar.setVisibility(View.GONE);
            holder.progressBar.setProgress(0);
            holder.senderView.setVisibility(View.INVISIBLE);
            holder.countView.setVisibility(View.INVISIBLE);
        } else {
            holder.nameView.setVisibility(View.GONE);
            holder.progressBar.setVisibility(View.GONE);
            holder.senderView.setVisibility(View.VISIBLE);
            holder.countView.setVisibility(View.VISIBLE);
        }
    }

    private void updateProgress(GroupRowHolder holder, MessageAttachmentValue attachment) {
        // Update the download progress bar
        int progress = 0;

        // A size of 0 or less keeps progress at 0 and avoids dividing by zero. Example:
        // downloadedSize 512 with size 2048 gives 25. At 0 the pending label shows instead of the
        // bar.
        if (attachment.size > 0) {
            progress = (int) ((attachment.downloadedSize * 100) / attachment.size);
        }

        holder.nameView.setVisibility((progress == 0) ? View.VISIBLE : View.GONE);
        holder.progressBar.setVisibility((progress == 0) ? View.GONE : View.VISIBLE);
        holder.progressBar.setProgress(progress);

        // INVISIBLE keeps the space of the sender and subject, so the row height does not change
        // while the download state shows.
        holder.senderView.setVisibility(View.INVISIBLE);
        holder.countView.setVisibility(View.INVISIBLE);
    }

    private void bindHeaderViewHolder(@NonNull ChildRowHolder vh, int pos) {
        View linearL = (RelativeLayout) vh.titleView.getParent();
        LinearLayout.LayoutParams rlLP = (LinearLayout.LayoutParams) linearL.getLayoutParams();

        // Deal with very first header
        if (pos == 0) {
            // Only the first header gets the extra top margin. Others are reset to 0 because
            // header views are recycled.
            rlLP.topMargin = Math.round(context.getResources().getDimension(R.dimen.commonui_std_item_section_first_margin));
        } else {
            rlLP.topMargin = 0;
        }

        linearL.setLayoutParams(rlLP);

        String text = headerTitles.get(pos);
        if (text != null) {
            vh.titleView.setText(text);
            Logger.debug(TAG, "onBindHeaderViewHolder.pos=%d %s", pos, text);
        }
    }

    private RowHolder createListViewHolder(@NonNull ViewGroup parent, int viewType) {
        View listView = LayoutInflater.from(parent.getContext()).inflate(R.layout.hubattachment_listview, parent, false);
        GroupRowHolder holder = createCursorViewHolder(listView);
        Logger.debug(TAG, "onCreateListViewHolder: viewType=%d", viewType);

        // Type 0 rows wrap the normal row in the header layout, at index 1 of its LinearLayout.
        // They are bound through ChildRowHolder, with the wrapped row as its group.
        if (viewType == 0) {
            //inflate header view and create ChildRowHolder
            View headerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.hubattachment_listview_header, parent, false);
            ChildRowHolder headerHold = new ChildRowHolder(headerView, holder);
            headerHold.titleView = headerHold.itemView.findViewById(R.id.title);

            //next add our listview as a child to our linear layout
            ((LinearLayout) headerHold.itemView).addView(holder.itemView, 1);

            //the header holder wraps the list holder
            return headerHold;
        }
        return holder;
    }

    private void bindViewHolder(final RowHolder holder, final int passedPosition, @Nullable MessageAttachmentValue cursorItem) {
        // Binding reads the cursor in place, so it is moved to passedPosition first. A position it
        // cannot reach is treated as an error rather than a skipped row.
        if (cursor == null) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }

        //make sure the cursor is moved to the passed position
        if (cursor.moveToPosition(passedPosition) == false) {
            throw new IllegalStateException("couldn't move cursor to position " + passedPosition);
        }

        //bind cursor information shared by both header and child view holders
        if (holder.isChild()) {
            //bind header view holder
            bindHeaderViewHolder((ChildRowHolder) holder, passedPosition);
            //flag to bind common cursor row items, true if child item
            bindCursorViewHolder(holder.getGroup(), cursorItem, passedPosition, true);
        } else {
            //flag to bind common cursor row items, false if not-child item (header)
            bindCursorViewHolder((GroupRowHolder) holder, cursorItem, passedPosition, false);
        }

    }

    private int getAttachmentIcon(@NonNull MessageAttachmentValue attachment) {

        if (ProfileManager.isManagedProfile(context, profiles.get(attachment.accountId))) {
            return AttachmentUtils.getIconRes(attachment.mimeType, true);
        }

        return AttachmentUtils.getIconRes(attachment.mimeType, false);
    }

    /**
     * Returns a copy of the attachment for the given position from the cursor,
     * with the values filled in from the current cursor row
     *
     * @param pos Position for the attachment to get information for
     * @return A copy of the attachment populated from the cursor
     */
    private MessageAttachmentValue getAttachmentAt(int pos) {
        // Moves the cursor as a side effect; callers that read the cursor afterwards see row pos.
        cursor.moveToPosition(pos);
        return new MessageAttachmentValue(cursor);
    }

    /**
     * Calculate the positions where headers will be shown, based on headerTitles that have been calculated
     *
     * @return A list of positions where headers will be shown
     */
    private List<Integer> getHeaderPositions() {
        List<Integer> positions = new ArrayList<>(headerTitles.size());

        positions.addAll(headerTitles.keySet());
        Collections.sort(positions);

        return positions;
    }

    private String formatTimestamp(final Cursor cursor) {
        final String timeStamp = cursor.getString(cursor.getColumnIndex("message_timestamp"));
        // The column holds milliseconds as a string, and a non-numeric value throws
        // NumberFormatException. The flags give weekday, date and year with no time, so rows from
        // the same day share one title.
        final long timeStampLong = Long.parseLong(timeStamp);
        return DateUtils.formatDateTime(context, timeStampLong,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY);
    }

    /**
     * Updates the mapping of positions to formatted timestamps for headers, if the timestamp has changed from last position, and
     * returns the viewType for the passed position.
     *
     * @param pos The position to check if it should include a header, as well as the viewType
     * @return Will return 0 if we need to have a header, 1 otherwise
     */
    private int computeDateHeader(int pos) {
        // This is called from getItemViewType, so besides returning the type it records or drops
        // the header title for pos, and it leaves the cursor on pos or pos - 1. headerTitles
        // therefore only holds positions whose view type has already been asked for.
        cursor.moveToPosition(pos);
        int type = 0;
        final String title = formatTimestamp(cursor);
        String previousTitle = null;

        if ((pos != 0) && (pos < cursor.getCount())) {
            cursor.moveToPosition(pos - 1);
            previousTitle = formatTimestamp(cursor);
        }

        // At position 0 previousTitle stays null, so equals is false and the first row always gets a
        // header. A row shares the title of the row above only when both fall on the same
        // formatted day. In that case its entry is removed, so a title recorded earlier for this
        // position is not kept.
        if (title.equals(previousTitle)) {
            headerTitles.remove(pos);
            type = 1;
        } else {
            headerTitles.put(pos, title);
        }

        return type;
    }

    /**
     * Updates the mapping of positions to sender titles for headers, if the sender has changed from last position, and
     * returns the viewType for the passed position
     *
     * @param pos The position to check if it shoud include a header, as well as the viewType
     * @return Will return 0 if we need to have a header, 1 otherwise
     */
    private int computeSenderHeader(int pos) {
        // Same contract as computeDateHeader, keyed on the exact sender string instead of the day.
        // It returns 0 and records a title when the sender differs from the row above, and 1
        // otherwise. The cursor is left moved.
        final int senderColumnIndex = cursor.getColumnIndex("sender");

        //set to indicate no header by defauult
        int viewType = 1;

        cursor.moveToPosition(pos);
        final String sender = cursor.getString(senderColumnIndex);
        String previousSender = null;

        //check for if it's the first position of we already moved beyond our last cursor position
        if (pos != 0 && (pos < cursor.getCount())) {
            cursor.moveToPosition(pos - 1);
            previousSender = cursor.getString(senderColumnIndex);
        }

        //check if we need a header or not
        if (sender.equals(previousSender)) {
            headerTitles.remove(pos);
        } else {
            viewType = 0;
            headerTitles.put(pos, sender);
        }

        return viewType;
    }

    /**
     * Returns the ProfileValue of the first MessageAttachmentValue in the given list
     *
     * @param attachments List of attachments to check for a valid ProfileValue
     * @return The ProfileValue for the first MessageAttachmentValue in the given list, can be null
     */
    private ProfileValue getFirstProfile(ArrayList<MessageAttachmentValue> attachments) {
        // Find the first profile
        if (!attachments.isEmpty() && (attachments.get(0) != null)) {
            return profiles.get(attachments.get(0).accountId);
        }
        return null;
    }

    /**
     * Create MessagingService and AttachmentViewer for the profile
     */
    private void initializeViewer(long accountId, ProfileValue curProfile) {
        if (curProfile == null) {
            Logger.warn(TAG, "Can't initialize viewer for account:%d,  null profile", accountId);
        } else {
            if (!messagingServices.containsKey(curProfile.serialNumber)) {
                Logger.info(TAG, "initializeViewerFromPosition, new MessagingService for profile %d, accountId %d", curProfile.serialNumber, accountId);
                // There is one service and one viewer per profile serial number. The service is
                // created with the account id of the first row seen for that profile and is reused
                // for that profile's other accounts.
                messagingServices.put(curProfile.serialNumber, new AttachmentService(accountId, context));
            }
            if (!attachmentViewers.containsKey(curProfile.serialNumber)) {
                Logger.info(TAG, "initializeViewerFromPosition, new AttachmentViewer for profile %d, accountId %d", curProfile.serialNumber, accountId);
                attachmentViewers.put(curProfile.serialNumber,
                        new AttachmentOperations(this, context,
                                messagingServices.get(curProfile.serialNumber)));
            }
        }
    }

    /**
     * Checks whether this cursor position has any existing AttachmentViewers and
     * initializes them if necessary.
     */
    private void initializeViewerFromPosition(int cursorPosition) {
        this.cursor.moveToPosition(cursorPosition);
        ProfileValue curProfile = ProfileManager.getProfileFromCursor(context, cursor);
        initializeViewer(cursor.getLong(cursor.getColumnIndex("account_id")), curProfile);
    }

    private void downloadAttachment(@NonNull MessageAttachmentValue attachment, int pos) {
        //track the attachment in the view selection
        viewSelection.add(attachment, pos);

        ProfileValue profile = profiles.get(attachment.accountId);
        Logger.info(TAG, "downloadAttachment: profileId: %d", profile != null ? profile.serialNumber : 99L);

        // Without a known profile and its viewer, the attachment stays in viewSelection, but no
        // download starts and the row is not refreshed.
        if ((profile != null) && (attachmentViewers != null) && attachmentViewers.containsKey(profile.serialNumber)) {
            attachmentViewers.get(profile.serialNumber).downloadAttachment(attachment);

            if (pos != -1) {
                notifyItemChanged(pos, attachment);
            }
        }
    }

    /**
     * Returns the selected attachments whose profile is known and has a non-zero serial number
     *
     * @return attachments with profile
     */
    private ArrayList<MessageAttachmentValue> getAttachmentsWithAccount() {
        // Unknown profiles and serial number 0 are both left out, so share and compose act only on
        // the remaining attachments. An empty result is still passed to the sharer.
        ArrayList<MessageAttachmentValue> attachments = downloadSelection.getAttachments();
        ArrayList<MessageAttachmentValue> finalAttachments = new ArrayList<>();

        for (MessageAttachmentValue attachment : attachments) {
            ProfileValue profile = profiles.get(attachment.accountId);

            if (profile != null && profile.serialNumber != 0) {
                finalAttachments.add(attachment);
            }
        }

        return finalAttachments;
    }
}
