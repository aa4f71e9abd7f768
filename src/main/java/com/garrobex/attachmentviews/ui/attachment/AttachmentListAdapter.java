/*
 * Backs a list view of message attachments: it turns picked URIs or preloaded values into
 * MessageAttachmentValue entries, binds each entry to a recycled row, and mirrors transfer
 * callbacks from the AttachmentOperations controller it owns back into those rows. Added URIs pass
 * through fillAttachmentFromUri, which reads name, type and size and copies the content into the
 * attachment provider. addAttachment then skips duplicates and, in edit mode, enforces a total
 * size cap before handing the entry to listeners and the controller. For large images in edit mode
 * a background GenerateFileSizesTask stores a comma list of original and scaled byte sizes in
 * syncData5, and sizeIndex picks which of those sizes each entry reports. Row clicks go through
 * viewOrDownload, which views, downloads or requests a download depending on the entry's state.
 */
package com.garrobex.attachmentviews.ui.attachment;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.garrobex.message.service.MessageAttachmentValue;

import app.attachment.AttachmentService;
import app.log.Logger;
import provider.AttachmentContract;
import provider.ContactsUris;
import res.R;
import app.theme.ThemeManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * An adapter for a list of attachments. Simply
 * extends BaseAdapter as a starting point for
 * this ListView.
 * This class is an {@link AttachmentTransferListener}
 * of the {@link AttachmentOperations} which this
 * class owns, and updates the rows it provides
 * data for when attachments change state.
 *
 * Note: attachments are added via addFromUri,
 * addPreloadedAttachments or addUris
 */
class AttachmentListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, AttachmentTransferListener {
    private static final String TAG = "AttachmentListAdapter";
    /**
     * Taken from the list view at construction; used for content resolution, resources, toasts and
     * inflation.
     */
    private final Context context;
    /**
     * Backing list in display order; a row's position is its index here, so every click handler
     * reads its index from a view tag and looks the entry up again.
     */
    private final List<MessageAttachmentValue> attachments;
    /**
     * Receivers of added, removed, updated and refresh events; addListener keeps out null and
     * duplicate entries.
     */
    private final List<AttachmentChangeListener> listeners;
    /**
     * Created in the constructor with this adapter as its transfer listener, so progress and state
     * changes come back through the onTransfer* callbacks.
     */
    protected AttachmentOperations controller;
    private final AttachmentListView listView;
    /**
     * Counts every adapter ever constructed in the process; each new instance copies the
     * incremented value into adapterId.
     */
    private static int instanceCount;
    /**
     * Row id of the attachment the user last opened, or -1 for none; onTransferStatusChanged
     * compares against it to open the file once its transfer ends.
     */
    private long selectedAttachmentId = -1;
    /**
     * Distinguishes this adapter in log lines and is passed to the controller.
     */
    private int adapterId = 0;
    /**
     * Copied from listView.isEditable(); true turns on the size cap, the remove button on each row
     * and the scaled-size work for large images.
     */
    private final boolean fileSizeCheck;
    /**
     * Size tasks still pending or running; wrapped with Collections.synchronizedList, and each
     * task removes itself in onPostExecute.
     */
    protected List<GenerateFileSizesTask> sizeTasks;
    /**
     * Which entry of the syncData5 size list entries report: 0 is the original size, 1 to 3 the
     * scaled sizes; 0 also means no resizing.
     */
    protected int sizeIndex;
    /**
     * True only while addPreloadedAttachments is adding, so preloaded entries bypass the per-item
     * size cap; addFromUri and addUris set it back to false.
     */
    private boolean bulkLoading = false;
    /**
     * Read once from the theme; when true, getView paints the cancel icon white.
     */
    private boolean tintIcons;

    public static class EmailFileProvider extends FileProvider {

    }

    /**
     * Must be given a fully built list view, since the constructor reads its context, editable
     * flag and service and registers itself as the view's item click listener.
     */
    public AttachmentListAdapter(AttachmentListView listView) {
        // Incremented before copying so the first adapter gets id 1.
        instanceCount++;
        adapterId = instanceCount;
        Logger.debug(TAG, "%d ALA created", instanceCount);
        this.sizeTasks =  Collections.synchronizedList(new ArrayList<GenerateFileSizesTask>());
        this.attachments = new ArrayList<>();
        this.listeners = new ArrayList<>();
        this.listView = listView;
        this.context = listView.getContext();
        this.fileSizeCheck = listView.isEditable();
        this.sizeIndex = 0;
        listView.setOnItemClickListener(this);
        // The controller is created after every field it could call back into has been set.
        controller = new AttachmentOperations(this, context, listView.getService());
        controller.setAdapterId(adapterId);
        // whether the cancel icon is tinted white
        this.tintIcons = ThemeManager.getInstance(context).isLightFlavourActive(context);
    }

    /**
     * Ids are plain positions, which shift when an entry is removed; hasStableIds reports false to
     * match.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public int getCount() {
        return attachments.size();
    }

    @Override
    public Object getItem(int position) {
        return attachments.get(position);
    }

    /**
     * Fallback size lookup used when the metadata query gives a size of 0. Opens an asset
     * descriptor read-only and asks ContactsUris.getDescriptorSize for its length. A missing file
     * or a SecurityException leaves the size at -1, which the final line clamps to 0, so the
     * caller sees 0 for any failure. The descriptor is closed in finally whether or not the size
     * was read.
     */
    private int queryFileSize(Uri data, ContentResolver resolver) {
        AssetFileDescriptor afd = null;
        long attachmentSize = -1L;

        try {
            afd = resolver.openAssetFileDescriptor(data, "r");
            attachmentSize = ContactsUris.getDescriptorSize(afd);
        } catch (FileNotFoundException e) {
            Logger.warn(TAG, e, "%d Error opening file to obtain size.", adapterId);
        } catch (SecurityException e) {
            Logger.warn(TAG, e, "%d SecurityException opening file to obtain size. Possibly crossing profiles", adapterId);
        } finally {
            if (afd != null) {
                try {
                    afd.close();
                } catch (IOException e) {
                    Logger.warn(TAG, "%d Error closing file opened to obtain size.", adapterId);
                }
            }
        }

        // Clamps -1 to 0 and narrows the long result to int.
        return (int) Math.max(attachmentSize, 0);
    }

    /**
     * Decides whether a file lies inside this app's own data directory by comparing canonical
     * paths, so links and ".." segments are resolved before the test. The separator suffix keeps a
     * sibling such as "/data/app2" from matching "/data/app". If either path cannot be resolved
     * the method answers true, so the caller refuses the file.
     */
    private boolean isAppPrivateFile(File file) {
        try {
            String canonical = file.getCanonicalPath();
            String dataDir = new File(context.getApplicationInfo().dataDir).getCanonicalPath();
            return canonical.equals(dataDir) || canonical.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            Logger.warn(TAG, e, "%d Unable to resolve attachment file path", adapterId);
            return true;
        }
    }

    /**
     * Builds a destination under ATTACHMENT_URI whose last segment is the current time in
     * milliseconds, an underscore and the name, e.g. 1700000000000_photo.jpg, so two attachments
     * with the same name get separate cache entries unless added in the same millisecond.
     */
    private Uri buildCacheUri(String name) {
        Uri uri = AttachmentContract.ATTACHMENT_URI;
        Date date = new Date();
        long dateLong = date.getTime();
        String finalName = dateLong+"_"+ name;
        uri = uri.buildUpon().appendPath(finalName).build();
        return uri;
    }

    /**
     * Copies the source URI's bytes into the destination through the content resolver and returns
     * the byte count from copyStream, or -1 when opening or copying throws; the caller keeps the
     * original URI on -1.
     */
    private long copyToCache(Uri uri, Uri dest) {
        long count = -1;
        try {
            ContentResolver resolver = context.getContentResolver();
            InputStream in = resolver.openInputStream(uri);
            OutputStream out = resolver.openOutputStream(dest);
            count = app.attachment3.AttachmentUtils.copyStream(in, out);
        } catch (Exception e) {
            Logger.error(TAG, e, "Unable to copy file to auth:%s", "com.garrobex.attachment.provider");
        }
        return count;
    }

    /**
     * Pairs an attachment with the comma-separated size list computed for it, so onPostExecute
     * knows which value to update.
     */
    private class FileSizesResult {
        MessageAttachmentValue value;
        String sizes;

        FileSizesResult(MessageAttachmentValue value, String sizes) {
            this.value = value;
            this.sizes = sizes;
        }

    }

    /**
     * Computes, off the main thread, the compressed byte size of an image at three scale levels
     * and stores them on the attachment as "original,small,medium,large". Started by startSizeTask
     * for images over 700,000 bytes in edit mode that have no size list yet.
     */
    protected class GenerateFileSizesTask extends AsyncTask<MessageAttachmentValue, Integer, FileSizesResult> {

        /**
         * Work stops once the task is cancelled or the compose screen has been sent and closed,
         * since the sizes would no longer be shown.
         */
        private boolean shouldAbort() {
            boolean shouldAbort = false;
            if (listView.getSendClickedAndCloseScreen() || isCancelled()) {
                Logger.debug(TAG, "GenerateFileSizesTask: no longer applicable");
                shouldAbort = true;
            }
            return shouldAbort;
        }

        @Override
        protected FileSizesResult doInBackground(MessageAttachmentValue... val) {
            FileSizesResult result = null;
            if (val != null && val.length >= 1) {
                MessageAttachmentValue value = val[0];
                StringBuilder sb = new StringBuilder();
                try {
                    if (shouldAbort()) return null;

                    Bitmap bmp = loadThumbnail(Uri.parse(value.uri), 3);
                    if (bmp == null) {
                        Logger.warn(TAG, "%s is not scalable", value.name);
                        return null;
                    }

                    if (shouldAbort()) return null;

                    Bitmap.CompressFormat compressFormat = AttachmentImageUtils.getCompressFormat(value.mimeType);

                    if (shouldAbort()) return null;

                    Bitmap small = AttachmentImageUtils.scaleBitmap(bmp, 1);
                    if (shouldAbort()) return null;

                    Bitmap med = AttachmentImageUtils.scaleBitmap(bmp, 2);
                    if (shouldAbort()) return null;

                    Bitmap large = AttachmentImageUtils.scaleBitmap(bmp, 3);
                    if (shouldAbort()) return null;

                    long smallSize = AttachmentImageUtils.compressBitmap(small, compressFormat).length;
                    if (shouldAbort()) return null;

                    long mediumSize = AttachmentImageUtils.compressBitmap(med, compressFormat).length;
                    if (shouldAbort()) return null;

                    long largeSize = AttachmentImageUtils.compressBitmap(large, compressFormat).length;

                    // The first entry is the size already known for the value, so index 0 of the
                    // list always reports the unscaled size. Example: size 900000 and compressed
                    // sizes 120000, 300000, 650000 give "900000,120000,300000,650000".
                    sb.append(value.size).append(",").append(smallSize).append(",")
                            .append(mediumSize).append(",").append(largeSize);
                } catch (IOException e) {
                    Logger.error(TAG, e, "Failed to save image attachment sizes");
                    return null;
                }

                result =  new FileSizesResult(value, sb.toString());
            }
            return result;
        }

        @Override
        protected void onPostExecute(FileSizesResult result) {
            try {
                // check if we should still be updating attachment views
                if (shouldAbort() || result == null) return;
                super.onPostExecute(result);

                MessageAttachmentValue value = result.value;
                value.syncData5 = result.sizes;
                // At index 0 value.size already holds the original size, so only a listener
                // refresh is needed.
                if (sizeIndex != 0) {
                    applySizeIndex(value, sizeIndex);
                    notifyDataSetChanged();
                }

                notifyListenersRefresh();
            } finally {
                // Done in finally so the task leaves sizeTasks even on an early return or an
                // exception.
                sizeTasks.remove(this);
            }
        }
    }

    /**
     * Returns the live backing list, not a copy; changes made through it skip the adapter's
     * notifications.
     */
    List<MessageAttachmentValue> getAttachments() {
        return attachments;
    }

    /**
     * Sets value.size to the entry for the given index from its size list, but only for image
     * attachments with a non-empty URI; other attachments keep their size. Without a size list
     * getSizeAt falls back to value.size, so the call leaves it unchanged.
     */
    private void applySizeIndex(MessageAttachmentValue value, int index) {
        if (value.uri != null && !value.uri.isEmpty() && AttachmentImageUtils.isImageMime(value.mimeType)) {
            Uri uri = Uri.parse(value.uri);
            if (uri != null) {
                value.size = getSizeAt(value, index);
            }
        }
    }

    /**
     * Sum of every attachment's size at the current size index.
     */
    public int getTotalSize() {
        return getTotalSizeAt(sizeIndex);
    }

    /**
     * Adds getSizeAt for each attachment at the given index; an empty list gives 0.
     */
    public int getTotalSizeAt(int index) {
        int totalSize = 0;
        for(MessageAttachmentValue val : attachments) {
            totalSize += getSizeAt(val, index);
        }
        return totalSize;
    }

    /**
     * Reads the size at an index from the comma list in syncData5, falling back to val.size when
     * there is no list or the index is outside it. Example: with "900000,120000,300000,650000",
     * index 2 gives 300000 and index 5 gives val.size.
     */
    protected Long getSizeAt(MessageAttachmentValue val, int index) {
        long size = 0;
        if (val.syncData5 == null || val.syncData5.isEmpty()) {
            size = val.size;
        } else {
            String sizes[] = val.syncData5.split(",");
            if (index < sizes.length && index > -1) {
                size =  Long.valueOf(sizes[index]);
            } else {
                size = val.size;
            }
        }
        return size;
    }

    private void showSizeLimitToast(final int attachmentsCount) {
        // Formats the byte cap that canAddAttachment and canAddAttachments enforce, so the message
        // matches the check.
        String formattedMax = AttachmentUtils.formatSize(context, 58720256L);
        // The quantity string picks singular or plural wording from how many attachments were
        // rejected.
        Toast.makeText(context, context.getResources().getQuantityString(
                R.plurals.attachment_total_file_size_limit,
                attachmentsCount,
                formattedMax), Toast.LENGTH_LONG).show();
    }

    /**
     * Checks that the current total at index 0 (original sizes) plus the new attachment's original
     * size stays within the byte cap, showing a toast when it does not. During a bulk preload
     * every attachment is accepted. The newTotal >= 0 test also rejects a negative sum. Example:
     * 50,000,000 bytes already attached plus a 10,000,000 byte file exceeds the cap and is
     * refused.
     */
    private boolean canAddAttachment(final MessageAttachmentValue attachment){
        if (bulkLoading) return true;
        long newTotal = getTotalSizeAt(0) + getSizeAt(attachment, 0);
        boolean canAdd = newTotal >= 0 && newTotal <= 58720256L;
        if (!canAdd) {
            showSizeLimitToast(1);
        }
        return canAdd;
    }

    /**
     * Batch form of canAddAttachment used by addUris: the whole batch is accepted or refused
     * together, using original sizes, and the toast wording uses the batch size.
     */
    private boolean canAddAttachments(List<MessageAttachmentValue> attachments){
        long newTotal = getTotalSizeAt(0);
        for(MessageAttachmentValue val : attachments) {
            newTotal += getSizeAt(val, 0);
        }
        boolean canAdd = newTotal >= 0 && newTotal <= 58720256L;
        if (!canAdd) {
            showSizeLimitToast(attachments.size());
        }
        return canAdd;
    }

    /**
     * Decodes the image at a given size index; the size task and clearSelectedAttachments both
     * call it with index 3.
     */
    protected Bitmap loadThumbnail(Uri uri, int sizeIdx) throws IOException {
        return AttachmentImageUtils.decodeThumbnail(context, uri, sizeIdx);
    }

    /**
     * Each change listener is told in list order; all three notify methods walk the same listener
     * list.
     */
    void notifyAttachmentAdded(MessageAttachmentValue attachment) {
        for (AttachmentChangeListener controller : listeners) {
            controller.onAttachmentAdded(attachment);
        }
    }

    void notifyListenersRefresh() {
        for (AttachmentChangeListener controller : listeners) {
            controller.onAttachmentsChanged();
        }
    }

    void notifyAttachmentRemoved(MessageAttachmentValue attachment) {
        for (AttachmentChangeListener controller : listeners) {
            controller.onAttachmentRemoved(attachment);
        }
    }

    /**
     * Notifies listeners that a user is about to view this attachment.
     *
     * @param messageAttachmentValue attachment to be viewed
     */
    void notifyBeforeView(MessageAttachmentValue messageAttachmentValue) {
        for (AttachmentChangeListener controller : listeners) {
            controller.onAttachmentUpdated(messageAttachmentValue);
        }
    }

    /**
     * Hands an attachment to the controller without adding it to this adapter's list or telling
     * listeners.
     */
    public void sendToController(MessageAttachmentValue messageAttachmentValue) {
        controller.addAttachment(messageAttachmentValue);
	}

    /**
     * Opens the first attachment whose URI string equals the argument, marking it selected exactly
     * as a row click would; nothing happens if none matches.
     */
    public void viewAttachmentByUri(String uri) {
        for (int i = 0; i < attachments.size(); i++) {
            MessageAttachmentValue val = attachments.get(i);
            if (val != null && val.uri != null && val.uri.equals(uri)) {
                selectedAttachmentId = val.rowId;
                if (listView != null) {
                    listView.notifyAttachmentClicked(selectedAttachmentId);
                }
                viewOrDownload(i);
                return;
            }
        }
    }

	/**
	 * Refreshes all the size labels from the attachments' current item sizes
	 */
	public void refreshSizeLabels() {
	    for (int i = 0; i < attachments.size(); i++) {
	        MessageAttachmentValue val = attachments.get(i);
	        View view = listView.getChildAt(i);
	        if (view == null || val == null) continue;
	        ViewHolder holder = (ViewHolder) view.getTag();
	        if (holder == null) continue;
	        holder.sizeView.setText(AttachmentUtils.formatSize(context, val.size));
	    }
	}

    /**
     * Fill attachment values from a URI
     * @param attachment new attachment instance to fill
     * @param contentUri content URI of attachment
     * @return attachment value object
     */
    protected MessageAttachmentValue fillAttachmentFromUri(MessageAttachmentValue attachment, Uri contentUri) {
        ContentResolver resolver = context.getContentResolver();
        attachment.mimeType = resolver.getType(contentUri);
        attachment.uri = contentUri.toString();
        // The equalsIgnoreCase call is made on the constant, so a null mime type simply fails the
        // test.
        if ("vnd.android.cursor.item/contact".equalsIgnoreCase(attachment.mimeType)) {
            // build a vCard uri from the second-to-last path segment
            List<String> segments = contentUri.getPathSegments();
            // Example: segments [contacts, lookup, abc, 12] give index 2 and the segment "abc",
            // which is encoded and appended to CONTENT_VCARD_URI; fewer than two segments leave
            // the URI as it was.
            int index = segments.size() - 2;
            if (index >= 0) {
                String uriString = segments.get(index);
                uriString = Uri.encode(uriString);
                contentUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, uriString);
                attachment.mimeType = resolver.getType(contentUri);
                attachment.uri = contentUri.toString();
            }
        }

        String scheme = contentUri.getScheme();
        if (scheme.compareTo(ContentResolver.SCHEME_FILE) == 0) {
            File file = new File(contentUri.getPath());
            // The name and size stay unset here, so createAttachment rejects the result if the
            // size is still 0.
            if (isAppPrivateFile(file)) {
                Logger.warn(TAG, "%d Refusing to attach file from application data directory", adapterId);
                return attachment;
            }
            attachment.name = contentUri.getLastPathSegment();
            // Refines the mime type from the file name, passing the resolver's answer along.
            attachment.mimeType = app.attachment3.AttachmentUtils.getMimeType(attachment.name, attachment.mimeType);
            attachment.size = file.length();
        } else {
            Cursor metaCursor = null;

            // query for content:// and android.resource:// URIs for display name and size
            try {
                // The inner try closes the cursor in every case; the outer one turns any query
                // failure into a log line and leaves name and size as they were.
                try {
                    metaCursor = resolver.query(contentUri, new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null);
                    if (metaCursor != null && metaCursor.moveToFirst()) {
                        attachment.name = metaCursor.getString(0);
                        attachment.size = metaCursor.getLong(1);
                    }
                } finally {
                    if (metaCursor != null) {
                        metaCursor.close();
                    }
                }
            } catch (SecurityException e) {
                Logger.warn(TAG, e, "%d SecurityException opening file to obtain size. Possibly crossing profiles", adapterId);
            } catch (Exception e) {
                Logger.warn(TAG, e, "Unable to get attachment display name and size");
            }

            // Providers may report no size, so the file is opened directly; a failure there still
            // leaves 0.
            if (attachment.size == 0){
                attachment.size = queryFileSize(contentUri, resolver);
            }

            if (attachment.name == null) {
                // Names without a dot get an extension from the mime type, e.g. last segment
                // "1234" with type image/png becomes "1234.png".
                StringBuilder fileName = new StringBuilder(contentUri.getLastPathSegment());
                if (attachment.mimeType != null && fileName.indexOf(".") == -1) {
                    String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(attachment.mimeType);
                    if (extension != null) {
                        fileName.append('.');
                        fileName.append(extension);
                    }
                }
                attachment.name = fileName.toString();
            }

            Uri cacheUri = buildCacheUri(attachment.name);
            long count = copyToCache(contentUri, cacheUri);
            // Only a completed copy switches the attachment to the cache URI and re-reads its mime
            // type from there; on -1 the source URI is kept.
            if (count >= 0) {
                attachment.uri = cacheUri.toString();
                attachment.mimeType = resolver.getType(cacheUri);
            }
        }
        return attachment;
    }

    /**
     * Set the preferred size index for image resizing.
     * @param index 0 disables resizing
     */
    public void setSizeIndex(int index) {
        List<MessageAttachmentValue> attachments = this.attachments;
        int prevIndex = sizeIndex;
        if (prevIndex != index) {
            sizeIndex = index;
            if(fileSizeCheck) {
                for (MessageAttachmentValue val : attachments) {
                    applySizeIndex(val, index);
                }
                notifyListenersRefresh();
                notifyDataSetChanged();
            }
        }
    }

    public void setSelectedAttachmentId(long attachmentId) {
        this.selectedAttachmentId = attachmentId;
    }

    /**
     * Forward attachment view events to the controller.
     *
     * @param event event to forward
     */
    void forwardEvent(AttachmentService event) {
        controller.dispatchEvent(event);
    }

    /**
     * Returns true if any image attachment is larger than 700,000 bytes
     * @return boolean of the big image check
     */
    public boolean hasLargeImage() {
        boolean result = false;
        List<MessageAttachmentValue> attachments = this.attachments;
        for (MessageAttachmentValue val : attachments) {
            if (AttachmentImageUtils.isImageMime(val.mimeType)) {
                long size = getSizeAt(val, 0);
                if (val.uri != null && !val.uri.isEmpty()) {
                    if (size > 700 * 1000) { // 700KB
                        result = true;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Caches a row's child views on its tag so getView and updateRowViews do not search the view
     * tree on every bind; position is the list index last bound to the row, read by onItemClick.
     */
    static class ViewHolder {
        public int position;
        public LinearLayout cancelLayout;
        public LinearLayout openLayout;
        public ImageView statusView;
        public ImageView iconView;
        public TextView nameView;
        public TextView sizeView;
        public ProgressBar progressBar;
        public TextView hintView;
        public ImageView actionButton;
        public Space spacer;
        /**
         * Kept so a recycled row can remove the listener added for its previous attachment before
         * adding a new one.
         */
        public View.OnLayoutChangeListener nameLayoutListener;
    }

    @Override
    public void onTransferProgress(MessageAttachmentValue value, long downloadedSize, long totalSize) {
        Logger.debug(TAG, "%d onDownloadedSizeChange  attId: %d  progress: %f", adapterId, value.rowId, (double) downloadedSize * 100 / (double) totalSize);
        refreshRow(value.rowId, value.state, value.messageId, value.uri, value.flags, downloadedSize, totalSize, null);
    }

    @Override
    public void onTransferStatusChanged(MessageAttachmentValue value, int state) {
        Logger.debug(TAG, "%d onStateChange  attId: %d  newState: %d", adapterId, value.rowId, state);
        // 3 = SAVED, 1 = FAILED
        if (state == 3 || state == 1) {
            if (selectedAttachmentId != -1 && selectedAttachmentId == value.rowId) {
                notifyBeforeView(value);
                controller.updateAttachment(value);
            }

            if (fileSizeCheck && AttachmentImageUtils.isImageMime(value.mimeType) && value.uri != null &&
                    !value.uri.isEmpty() && value.size > 700 * 1000) { // 700KB
                if (value.syncData5 == null || value.syncData5.isEmpty()) {
                    // Same rule as addAttachment: a large image with no size list gets a size
                    // task, one with a list has the current index applied.
                    startSizeTask(value);
                } else {
                    applySizeIndex(value, sizeIndex);
                }
            }

            if (state == 3) {
                listView.notifyAttachmentValueClicked(value);
            }
        }
        // Passes the callback's state rather than value.state, since the two can differ when this
        // runs.
        refreshRow(value.rowId, state, value.messageId, value.uri, value.flags, value.downloadedSize, value.size, null);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View itemView;
        if (convertView == null) {
            holder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(context);
            // Inflated with a null parent, which also lets measureHeight call getView without a
            // parent.
            itemView = inflater.inflate(R.layout.attachment_item, null);
            holder.iconView       = itemView.findViewById(R.id.attachment_status_icon);
            holder.nameView       = itemView.findViewById(R.id.attachment_name);
            holder.sizeView       = itemView.findViewById(R.id.attachment_size);
            holder.statusView     = itemView.findViewById(R.id.attachment_status);
            holder.openLayout     = itemView.findViewById(R.id.open_attachment_button);
            holder.progressBar    = itemView.findViewById(R.id.progress);
            holder.actionButton   = (ImageButton) itemView.findViewById(R.id.cancel_button);
            holder.cancelLayout   = itemView.findViewById(R.id.cancel_download_button);
            holder.spacer         = itemView.findViewById(R.id.attachment_spacer);
            holder.hintView       = itemView.findViewById(R.id.info_icon);
            itemView.setTag(holder);
            // The hint text is set once at inflation; updateRowViews only toggles its visibility.
            holder.hintView.setText("- "+context.getString(R.string.download_state_DOWNLOAD));

        } else {
            holder = (ViewHolder) convertView.getTag();
            itemView = convertView;
        }

        MessageAttachmentValue val = attachments.get(position);
        holder.position = position;

        holder.iconView.setImageResource(AttachmentUtils.getIconRes(val.mimeType, true));
        // A fresh drawable is loaded on each bind, so tinting does not touch one shared by other
        // rows.
        Drawable img = context.getDrawable(R.drawable.ic_cancel);
        if(tintIcons){
            img.setTint(Color.WHITE);
            holder.actionButton.setImageDrawable(img);
        }

        if (holder.nameLayoutListener != null) {
            holder.nameView.removeOnLayoutChangeListener(holder.nameLayoutListener);
        }
        // Sets the name again after every layout pass of the name view, e.g. after its width
        // changes; the previous listener was removed first so listeners do not pile up on a
        // recycled row.
        holder.nameLayoutListener = new View.OnLayoutChangeListener()
        {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom)
            {
                holder.nameView.setText(val.name);
            }
        };
        holder.nameView.addOnLayoutChangeListener(holder.nameLayoutListener);
        
        holder.nameView.setText(val.name);
        holder.sizeView.setText(AttachmentUtils.formatSize(context, val.size));

        holder.openLayout.setTag(position);
        holder.openLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Integer index = (Integer) view.getTag();
                if (index != null && listView != null) {
                    AttachmentController attController = listView.getAttachmentController();
                    // The list view's controller gets first chance to handle the open action; only
                    // when it returns false does the adapter view or download it itself. No action
                    // is taken when there is no controller.
                    if (attController != null && !attController.onAttachmentAction(R.id.action_open_attachment, attachments.get(index))) {
                        viewOrDownload(index);
                    }
                }
            }
        });

        holder.cancelLayout.setTag(position);
        holder.cancelLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Integer index = (Integer) view.getTag();
                // The log uses the attachment captured at bind time, while the cancel acts on the
                // attachment at the tag's index.
                Logger.debug(TAG, "%d onClick  cancel  index: %d  attId: %d", adapterId, index, val.rowId);
                controller.cancelDownload(attachments.get(index));
            }
        });


        // Edit mode rows always show the remove control instead of transfer state views.
        if (fileSizeCheck) {
            setupEditableRow(position, holder);
        } else {
            updateRowViews(itemView, val, false);
        }

        // Hides the separator above the first row only.
        if (position == 0) {
            View topSeparator = itemView.findViewById(R.id.attachment_top_separator);
            topSeparator.setVisibility(View.GONE);
        }

        return itemView;
    }


    /**
     * Turns the status icon into a remove button for the row. Its click removes the attachment at
     * the tagged index, redraws the list and tells listeners; the controller is not told here. The
     * borderless ripple is read from the theme and the TypedArray is recycled in finally, as
     * Android requires.
     */
    private void setupEditableRow(final int position, final ViewHolder holder)
    {
        holder.statusView.setImageResource(R.drawable.ic_cancel);
        holder.statusView.setVisibility(View.VISIBLE);
        holder.statusView.setTag(position);
        holder.statusView.setContentDescription(context.getResources().getText(R.string.attachment_remove_cont_desc));
        holder.statusView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);

        holder.statusView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Integer index = (Integer) view.getTag();
                if (index != null){
                    MessageAttachmentValue removed = attachments.remove((int) index);
                    Logger.debug(TAG, "updateEditableAttachmentStateView removing attId: %d", removed.rowId);
                    notifyDataSetChanged();
                    notifyAttachmentRemoved(removed);
                }
            }
        });

        //hook up the click action with the feedback
        final int[] attrs = new int[] {android.R.attr.selectableItemBackgroundBorderless};
        TypedArray ta = null;
        try {
            ta = context.obtainStyledAttributes(attrs);
            Drawable selectableItemBg = ta.getDrawable(0);
            holder.statusView.setBackground(selectableItemBg);
        } finally {
            if (ta!=null){
                ta.recycle();
            }
        }
    }

    /**
     * Finds the attachment by row id, stores all given fields on it, and redraws its row only when
     * the row is on screen. A null mime type leaves the stored type and icon alone. Example: first
     * visible position 4 with 1 header gives 3, so the attachment at index 5 maps to child 2. An
     * unknown row id changes nothing.
     */
    private void refreshRow(long attachmentId, int state, long messageId, String uri, int flags, long downloadedSize, long totalSize, String mimeType) {
        Logger.verbose(TAG, "%d updateView  size: %d  attId: %d  state: %d  flags: %d  downloadedSize: %d  totalSize: %d  msgId: %d  mimeType : %s  dataUri: %s",
                adapterId, attachments.size(), attachmentId, state, flags, downloadedSize, totalSize, messageId, mimeType, uri);
        for (int i = 0; i < attachments.size(); i ++) {
            MessageAttachmentValue val = attachments.get(i);
            if (val.rowId == attachmentId) {
                int firstVisible = listView.getFirstVisiblePosition() - listView.getHeaderViewsCount();
                int adjustedIndex = i - firstVisible;
                Logger.verbose(TAG, "%d updateView  firstVisible: %d  adjustedIndex: %d  parent child count: %d", adapterId, firstVisible, adjustedIndex, listView.getChildCount());
                // The stored value is always updated, but the row views only while the row is on
                // screen. An attachment scrolled out of view shows its new state when getView
                // rebinds it.
                val.messageId = messageId;
                val.uri = uri;
                val.state = state;
                val.flags = flags;
                val.downloadedSize = downloadedSize;
                val.size = totalSize;
                if (mimeType != null) {
                    val.mimeType = mimeType;
                }
                if ((adjustedIndex >= 0) && (adjustedIndex < listView.getChildCount())) {
                    updateRowViews(listView.getChildAt(adjustedIndex), val, (mimeType != null));
                }
                // Row ids are treated as unique, so the search stops at the first match.
                break;
            }
        }
    }

    /**
     * Shows or hides the status icon, open button, cancel button, spacer, progress bar and hint to
     * match the attachment's state. The state is read from val, so callers must store the new
     * state on it first. States above 3 match no case and leave the views as they were.
     */
    private void updateRowViews(View view, MessageAttachmentValue val, boolean updateIcon) {
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.statusView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // True only for NOT_SAVED attachments with flag bit 2 set; viewOrDownload reads the same
        // bit in the DOWNLOADING case.
        boolean canBeDownloaded = (val.state == 0) && ((val.flags & 2) != 0);

        if (Logger.isLoggable(TAG, 3)) {
            String[] attStates = new String[]{"NOT_SAVED", "FAILED", "DOWNLOADING", "SAVED"};
            // Only checked against the upper bound, so a negative state would index outside the
            // array.
            String stateName = (val.state <= 3) ? attStates[val.state] : "Unknown_State!!!";
            Logger.debug(TAG, "%d ALA.uASV  attId: %d  state: %s  flags: %d  downloadPending: %s",
                    adapterId, val.rowId, stateName, val.flags, String.valueOf(canBeDownloaded));
        }

        if (updateIcon) {
            int icon = AttachmentUtils.getIconRes(val.mimeType, true);
            holder.iconView.setImageResource(icon);
        }

        switch (val.state) {
            case 3: // SAVED
                holder.statusView.setImageResource(R.drawable.attachment_open);
                holder.statusView.setVisibility(View.VISIBLE);
                holder.openLayout.setVisibility(View.VISIBLE);
                holder.spacer.setVisibility(View.GONE);
                holder.cancelLayout.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.GONE);
                holder.hintView.setVisibility(View.GONE);
                break;
            case 1: // FAILED
                holder.statusView.setImageResource(R.drawable.attachment_failed);
                holder.statusView.setVisibility(View.VISIBLE);
                holder.openLayout.setVisibility(View.GONE);
                holder.spacer.setVisibility(View.VISIBLE);
                holder.cancelLayout.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.GONE);
                holder.hintView.setVisibility(View.GONE);
                break;
            case 2: // DOWNLOADING
                int progress = 0;
                if (val.size > 0) {
                    // Example: 250 of 1000 bytes gives 25. With no known total, progress stays 0.
                    progress = (int) ((val.downloadedSize * 100) / val.size);
                }
                // Zero progress shows the hint instead of an empty bar.
                boolean noProgress = progress == 0;

                holder.progressBar.setProgress(progress);
                holder.statusView.setVisibility(View.GONE);
                holder.openLayout.setVisibility(View.GONE);

                holder.spacer.setVisibility(View.VISIBLE);
                // INVISIBLE rather than GONE keeps the cancel area's space in the layout.
                holder.cancelLayout.setVisibility(View.INVISIBLE);
                holder.progressBar.setVisibility((noProgress)? View.GONE : View.VISIBLE);
                holder.hintView.setVisibility((noProgress)? View.VISIBLE : View.GONE);
                break;
            case 0: // NOT_SAVED
                holder.statusView.setVisibility(View.GONE);
                holder.openLayout.setVisibility(View.GONE);
                holder.spacer.setVisibility(View.VISIBLE);
                holder.cancelLayout.setVisibility(canBeDownloaded? View.VISIBLE : View.GONE);
                holder.progressBar.setVisibility(View.GONE);
                holder.hintView.setVisibility(canBeDownloaded? View.VISIBLE : View.GONE);
                if(canBeDownloaded){
                    holder.progressBar.setProgress(0);
                }

            // The NOT_SAVED case has no break and falls into default, which does nothing.
            default:
                break;
        }
    }

    @Override
    public void onTransferError(MessageAttachmentValue value, int flags) {
        Logger.debug(TAG, "%d onFlagsChange  attId: %d  flags: %d", adapterId, value.rowId, flags);
        refreshRow(value.rowId, value.state, value.messageId, value.uri, flags, value.downloadedSize, value.size, null);
    }

    @Override
    public void onTransferFileNamed(MessageAttachmentValue value, String mimeType) {
        refreshRow(value.rowId, value.state, value.messageId, value.uri, value.flags, value.downloadedSize, value.size, mimeType);
    }

    /**
     * Creates an attachment from the uri and adds it to the adapter
     *
     * @param uri data Uri of candidate attachment
     */
    void addFromUri(Uri uri) {
        if (uri == null ||
                uri.equals(Uri.EMPTY)) {
            return;
        }
        bulkLoading = false;
        addAttachment(createAttachment(uri));
        notifyDataSetChanged();
    }

    /**
     * Skips null and already-present entries, applies the size cap in edit mode, then appends and
     * tells listeners and the controller. A rejected attachment reaches neither. Large images in
     * edit mode also get their scaled sizes started or applied. Callers redraw the list
     * themselves.
     */
    protected void addAttachment(MessageAttachmentValue attachment){
        if (attachment != null && !containsAttachment(attachment)) {
            Logger.debug(TAG, "%d addAttachment  adding attId: %d  msgId: %d", adapterId, attachment.rowId, attachment.messageId);
            if (!fileSizeCheck || canAddAttachment(attachment)) {
                attachments.add(attachment);
                if (fileSizeCheck && AttachmentImageUtils.isImageMime(attachment.mimeType) && attachment.uri != null
                        && !attachment.uri.isEmpty() && attachment.size > 700 * 1000) { // 700KB
                    if (attachment.syncData5 == null || attachment.syncData5.isEmpty()) {
                        startSizeTask(attachment);
                    } else {
                        applySizeIndex(attachment, sizeIndex);
                    }
                }
                notifyAttachmentAdded(attachment);
                controller.addAttachment(attachment);
            }
        }
    }

    /**
     * Adds values that already exist, such as a saved message's attachments, without the size cap.
     * An unnamed message/rfc822 attachment gets a placeholder name. bulkLoading stays true
     * afterwards until a URI add resets it.
     */
    void addPreloadedAttachments(List<MessageAttachmentValue> preloadedAttachments) {
        if (preloadedAttachments != null) {
            bulkLoading = true;
            for (MessageAttachmentValue att : preloadedAttachments) {
                if (TextUtils.isEmpty(att.name) &&
                        "message/rfc822".equals(att.mimeType)) {
                    att.name = "temp.eml";
                }
                addAttachment(att);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Builds all attachments first, warning once per URI that cannot be attached (null or size 0).
     * The cap is then checked for the whole batch; if it fails nothing is added. Each accepted
     * value still passes the per-item checks in addAttachment.
     */
    void addUris(List<Uri> uris) {
        if (uris != null) {
            List<MessageAttachmentValue> values = new ArrayList<>();
            for (Uri uri : uris) {
                MessageAttachmentValue att = createAttachment(uri);
                if (att == null) {
                    Toast.makeText(context, context.getString(R.string.attachment_cannot_be_attached) , Toast.LENGTH_LONG).show();
                } else {
                    values.add(att);
                }
            }
            if (canAddAttachments(values)) {
                bulkLoading = false;
                for(MessageAttachmentValue value : values) {
                    addAttachment(value);
                }
                notifyDataSetChanged();
            }
        }
    }

    void addListener(AttachmentChangeListener listener) {
        if(listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }


    /**
     * Respond to user generated item click events.
     * @param adapterView single adapter this receives
     *                    this event from
     * @param view one of the view terms managed by the
     *             list adapter
     * @param id position of the clicked item
     * @param l row id of the clicked item
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int id, long l) {
        ViewHolder holder = (ViewHolder) view.getTag();
        if (holder != null) {
            MessageAttachmentValue val = attachments.get(holder.position);
            // Treats a null entry as no selection.
            selectedAttachmentId = val != null ? val.rowId : -1;
            if (listView != null) {
                listView.notifyAttachmentClicked(selectedAttachmentId);
            }
            viewOrDownload(holder.position);
        }
    }

    private void viewOrDownload(final int position) {
        boolean downloadPending;

        MessageAttachmentValue val = attachments.get(position);
        notifyBeforeView(val);

        // In edit mode, new file:// attachments are exposed through the FileProvider before viewing
        if(fileSizeCheck && TextUtils.isEmpty(val.remoteId)) {
            if (val.rowId == -1L && val.uri.startsWith("file")){
                String authority = context.getResources().getString(R.string.file_provider_authority);

                Uri uri = Uri.parse(val.uri);
                File file = new File(uri.getPath());

                android.net.Uri defaultContentUri = FileProvider.getUriForFile(context, authority, file);

                // The content URI is stored back on the value, so later opens skip the conversion.
                val.uri = defaultContentUri.toString();
            }
            controller.updateAttachment(val);
        } else {
            if (val.state == 3) {
                controller.updateAttachment(val);
            } else if (val.state == 0) {
                controller.downloadAttachment(val);
            } else if (val.state == 1) {
                controller.downloadAttachment(val);
            } else if (val.state == 2) {
                downloadPending =  (val.flags & 2) != 0;
                Logger.info(TAG, "%d viewOrDownloadAttachment still downloading attId:%d userReq:%b", adapterId, val.rowId, downloadPending);

                if (!downloadPending) {
                    controller.requestDownload(val);
                }
            }
        }
    }

    /**
     * Matches on row id only; -1 marks an attachment with no stored row, so such attachments never
     * count as duplicates of each other.
     */
    boolean containsAttachment(MessageAttachmentValue attachment) {
        for (MessageAttachmentValue value : attachments) {
            if ((value.rowId == attachment.rowId) && (attachment.rowId != -1)) {
                Logger.debug(TAG, "attachmentExists in adapter already: %d", attachment.rowId);
                return true;
            }
        }

        return false;
    }

    /**
     * Removes from the front one at a time so each listener sees every removal, then clears the
     * controller and redraws. An empty list returns before the controller is touched.
     */
    void clearAttachments() {
        Logger.debug(TAG, "%d clearAttachments  childItems: %d", adapterId, attachments.size());
        if(attachments.size() == 0) {
            return;
        }
        while(attachments.size() > 0) {
            notifyAttachmentRemoved(attachments.remove(0));
        }
        controller.clearAll();
        notifyDataSetChanged();
    }

    /**
     * Clears the controller's attachments but keeps this adapter's list.
     */
    public void resetController() {
        controller.clearAll();
    }

    public void clearSelection() {
        selectedAttachmentId = -1;
    }

    /**
     * Despite the name, this always starts a download through the controller.
     */
    public void refreshAttachment(MessageAttachmentValue value) {
        controller.downloadAttachment(value);
    }

    /**
     * For each image with a size list, writes a re-encoded copy scaled to the current size index
     * and points the attachment at it. The fields are reset to those of a new, unsent attachment
     * in state 0 with no remote id, and syncData5 is cleared so the old size list is not applied
     * to the new file. Does nothing at index 0. A decode failure is logged and that attachment is
     * left unchanged.
     */
    public void clearSelectedAttachments() {
        if (sizeIndex == 0) return;
        List<MessageAttachmentValue> attachments = this.attachments;
        for (MessageAttachmentValue val : attachments) {
            if (val.uri == null) continue;
            Uri uri = Uri.parse(val.uri);
            if (uri == null) continue;
            if (val.syncData5 != null && !val.syncData5.isEmpty()) {
                if (AttachmentImageUtils.isImageMime(val.mimeType)) {
                    try {
                        // The image is decoded at level 3, as in the size task, before scaling to
                        // the chosen level.
                        Bitmap bmp = loadThumbnail(uri, 3);
                        bmp = AttachmentImageUtils.scaleBitmap(bmp, sizeIndex);
                        if (bmp != null) {
                            Bitmap.CompressFormat compressFormat = AttachmentImageUtils.getCompressFormat(val.mimeType);
                            byte[] bytes = AttachmentImageUtils.compressBitmap(bmp, compressFormat);
                            if (bytes != null) {
                                val.accountId = 0;
                                val.downloadedSize = 0;
                                val.messageId = 0;
                                val.remoteId = null;
                                val.state = 0;
                                val.uri = app.attachment3.AttachmentUtils.writeAttachment(context, val, new ByteArrayInputStream(bytes));
                                val.syncData5 = null;
                            }
                        }
                    } catch (IOException e) {
                        Logger.error(TAG, e, "%d Failed to load image attachment", adapterId);
                    }
                }
            }
        }
    }

    /**
     * Measures the first row once and assumes every row has that height, capping the count at the
     * list view's maximum rows. Example: 72 px rows, 5 items and a cap of 3 give 216. With no
     * items it returns 0 without inflating a row.
     */
    public int measureHeight(int widthSpec, int heightSpec) {
        int itemCountToMeasure = getCount();
        if (itemCountToMeasure > 0) {
            int maxRows = listView.getMaxRows();
            // Binds a throwaway row for position 0 with no recycled view and no parent.
            View singleRow = getView(0, null, null);
            singleRow.measure(widthSpec, heightSpec);
            int rowHeight = singleRow.getMeasuredHeight();

            if (itemCountToMeasure > maxRows){
                return rowHeight * maxRows;
            }

            return rowHeight * itemCountToMeasure;
        }
        return 0;
    }

    /**
     * Returns null when the filled attachment has a size of 0, which covers refused app-private
     * files and sizes that could not be read.
     */
    protected MessageAttachmentValue createAttachment(Uri contentUri){
        MessageAttachmentValue attachment = new MessageAttachmentValue();
        attachment = fillAttachmentFromUri(attachment, contentUri);
        if (attachment.size != 0){
            return attachment;
        } else {
            return null;
        }
    }

    /**
     * Iterates over a copy because finishing tasks remove themselves from sizeTasks during the
     * loop. Only tasks in RUNNING status are cancelled, with interruption; a task that refuses to
     * cancel stays in the list. Every other task is removed from the list.
     */
    public void cancelSizeTasks() {
        if (sizeTasks != null && sizeTasks.size() > 0) {
            Logger.debug(TAG, "cancelling generate file sizes tasks");
            List<GenerateFileSizesTask> clonedTasks = new ArrayList<>(sizeTasks);
            for(GenerateFileSizesTask task : clonedTasks) {
                if (task != null) {
                    if (task.getStatus() == AsyncTask.Status.RUNNING) {
                        boolean canceled = task.cancel(true);
                        if (!canceled) {
                            Logger.error(TAG, "couldn't cancel generate file sizes task");
                            continue;
                        }
                    }
                    sizeTasks.remove(task);
                }
            }
        }
    }

    /**
     * The task is registered before it starts so cancelSizeTasks can reach it; AsyncTask requires
     * execute to be called on the main thread.
     */
    private void startSizeTask(MessageAttachmentValue value) {
        GenerateFileSizesTask task = new GenerateFileSizesTask();
        sizeTasks.add(task);
        task.execute(value);
    }
}
