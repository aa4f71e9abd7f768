/*
 * Keeps a shared MessageAttachmentValue in step with its database row and reports what changed.
 * startObserving registers on the row's notifier Uri, directly or through ProfileManager when a
 * profile is set. Each change notification runs a background ReloadTask that re-queries the row,
 * copies the changed fields into the held attachment and fires one abstract callback per changed
 * field group. Callbacks run on the handler when one is given, else on the reload thread.
 * stopObserving must use the same profile path as registration, and the default onDeleted calls
 * it.
 */
package app.data;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.garrobex.message.service.MessageAttachmentValue;
import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;

import provider.AttachmentContract2;

/**
 * ContentObserver for observing the download status for {@link MessageAttachmentValue}
 */
public abstract class AttachmentObserver extends ContentObserver {
    public final Context context;
    /**
     * Columns read back for each reload; the cursor row becomes a fresh attachment value that is
     * compared field by field with the held one.
     */
    private static final String[] PROJECTION = new String[]{
            "state",
            "size",
            "flags",
            "downloaded_size",
            "uri",
            "mime_type",
            "message_id"
    };
    /**
     * May be null: callbacks then run directly on the AsyncTask worker thread, so subclasses must
     * not touch views in that case.
     */
    public final Handler handler;

    /**
     * Mutated in place by reload, so it always holds the last seen values and any other holder of
     * this object sees the updates too.
     */
    public final MessageAttachmentValue attachment;
    public final ProfileValue profile;

    public AttachmentObserver(Context context, MessageAttachmentValue attachment, Handler handler, ProfileValue profile) {
        super(handler);
        this.context = context;
        this.attachment = attachment;
        this.handler = handler;
        this.profile = profile;
    }

    /**
     * All the post methods share this shape: capture the old and new values in finals so the
     * Runnable reports the values seen at reload time, not later ones.
     */
    private void postProgress(final long previousProgress, final long progress, final long size) {
        if (handler == null) {
            onProgressChanged(previousProgress, progress, size);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onProgressChanged(previousProgress, progress, size);
                }
            });
        }
    }

    private void postState(final int previousState, final int flags) {
        if (handler == null) {
            onStateChanged(previousState, flags);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onStateChanged(previousState, flags);
                }
            });
        }
    }

    private void postUri(final String previousUri, final String uri) {
        if (handler == null) {
            onUriChanged(previousUri, uri);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onUriChanged(previousUri, uri);
                }
            });
        }
    }

    private void postDeleted() {
        if (handler == null) {
            onDeleted();
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onDeleted();
                }
            });
        }
    }

    private void postStatus(final int previousStatus, final int status) {
        if (handler == null) {
            onStatusChanged(previousStatus, status);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onStatusChanged(previousStatus, status);
                }
            });
        }
    }

    /**
     * A rowId of -1 means there is no row yet; the null result makes onChange(boolean) ignore the
     * notification.
     */
    private Uri attachmentUri() {
        return attachment.rowId == -1 ? null :
                ContentUris.withAppendedId(AttachmentContract2.MessageAttachmentColumns.CONTENT_URI, attachment.rowId);
    }

    /**
     * Runs off the main thread. Example: held downloadedSize 0 and size 2048, row now 512, so
     * onProgressChanged(0, 512, 2048) is posted and both fields are updated. The state column goes
     * to onStatusChanged and also refreshes messageId and uri. The flags column goes to
     * onStateChanged, and the mime type to onUriChanged.
     */
    private void reload() {
        Cursor cursor = null;
        try {
            if (profile != null) {
                cursor = ProfileManager.queryByProfileId(context, profile.serialNumber, attachmentUri(), PROJECTION, null, null
                        , null);
            } else {
                cursor = context.getContentResolver().query(attachmentUri(), PROJECTION, null, null, null);
            }
            if (cursor != null && cursor.moveToFirst()) {
                MessageAttachmentValue newAttachment = new MessageAttachmentValue(cursor);
                long progress = newAttachment.downloadedSize;

                // The total size is only copied when progress moves, so a size change alone is
                // never reported.
                if (progress != attachment.downloadedSize) {
                    long previousProgress = attachment.downloadedSize;
                    attachment.downloadedSize = progress;
                    attachment.size = newAttachment.size;
                    postProgress(previousProgress, progress, attachment.size);
                }

                int state = newAttachment.state;
                if (state != attachment.state) {
                    int previousState = attachment.state;
                    attachment.messageId = newAttachment.messageId;
                    attachment.state = state;
                    attachment.uri = newAttachment.uri;
                    postStatus(previousState, state);
                }

                int flags = newAttachment.flags;
                if (flags != attachment.flags) {
                    int previousFlags = attachment.flags;
                    attachment.flags = flags;
                    postState(previousFlags, flags);
                }

                // TextUtils.equals treats two nulls as equal, so a mime type that stays null fires
                // nothing.
                if (!TextUtils.equals(newAttachment.mimeType, attachment.mimeType)) {
                    String previousMimeType = attachment.mimeType;
                    attachment.mimeType = newAttachment.mimeType;
                    postUri(previousMimeType, attachment.mimeType);
                }
            } else {
                // A query with no row, or a null cursor, is reported as deletion.
                postDeleted();
            }
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * A subclass that overrides this without calling super stays registered after the row is gone.
     */
    public void onDeleted() {
        stopObserving();
    }

    /**
     * Start observing the attachment for updates.
     *
     * @return true if observing has started, else false if there is no valid attachment Uri.
     */
    public boolean startObserving() {
        Log.d("MessageAttachmentDownloadObserver", "startObserving - att.mId : " + attachment.rowId);

        // Registration uses NOTIFIER_CONTENT_URI, while reload queries CONTENT_URI; both carry the
        // same row id.
        if (attachment.rowId != -1) {
            Uri uri = ContentUris.withAppendedId(AttachmentContract2.MessageAttachmentColumns.NOTIFIER_CONTENT_URI,
                    attachment.rowId);
            // set up an observer to listen to the attachment change.
            if (profile != null) {
                ProfileManager.registerContentObserver(context, profile.serialNumber, uri, false, this);
            } else {
                context.getContentResolver().registerContentObserver(uri, false, this);
            }

            // in state 2, re-check the attachment after a short delay.
            if (attachment.state == 2) {
                (handler != null ? handler : new Handler(Looper.getMainLooper())).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The delayed recheck for state 2 reuses the normal reload path. Without a
                        // handler, it is posted to the main looper instead.
                        AttachmentObserver.this.onChange(true);
                    }
                }, 1000);
            }
            return true;
        }

        return false;
    }

    /**
     * Stop observing the attachment  for updates.
     */
    public void stopObserving() {
        // Unregistering an observer that was never registered goes to the same call, so this is
        // reached from onDeleted even when startObserving returned false.
        Log.d("MessageAttachmentDownloadObserver", "stopObserving - att.mId : " + attachment.rowId);
        if (profile != null) {
            ProfileManager.unregisterContentObserver(context, profile.serialNumber, this);
        } else {
            context.getContentResolver().unregisterContentObserver(this);
        }
    }

    @Override
    public void onChange(boolean selfChange) {
        // Reached from the delayed recheck and from platform callbacks that carry no Uri.
        Uri uri = attachmentUri();
        if (uri != null) {
            onChange(selfChange, uri);
        }
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        // The Uri argument is ignored; each notification starts its own task. AsyncTask.execute
        // runs tasks one after another, so reloads do not overlap.
        new ReloadTask().execute();
    }

    /**
     * Called when the downloaded size of the attachment changes.
     *
     * @param previousProgress previous downloaded data size
     * @param progress         current downloaded data size
     * @param size             total attachment data size
     */
    abstract public void onProgressChanged(long previousProgress, long progress, long size);

    /**
     * Receives the previous and current flags column values.
     */
    abstract public void onStateChanged(int previousState, int flags);

    /**
     * Receives the previous and current mime type values.
     */
    abstract public void onUriChanged(String previousUri, String uri);

    /**
     * Receives the previous and current state column values.
     */
    abstract public void onStatusChanged(int previousStatus, int status);

    /**
     * The inner task holds the observer, keeping it alive until the reload finishes.
     */
    @SuppressLint("StaticFieldLeak")
    private class ReloadTask extends AsyncTask<Uri, Void, Void> {
        @Override
        protected Void doInBackground(Uri... params) {
            AttachmentObserver.this.reload();
            return null;
        }
    }
}
