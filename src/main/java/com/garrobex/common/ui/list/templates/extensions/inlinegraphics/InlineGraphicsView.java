/*
 * Inline thumbnail strip that opens a tapped attachment in an external viewer. createAdapter
 * builds an InlineGraphicsAdapter from URI/profile pairs and a bitmap cache.
 * getOnItemTouchListener wires an InlineGraphicsTouchListener whose tap callback stamps the parent
 * list and calls showAttachment. showAttachment looks up the file's display name, then starts an
 * ACTION_VIEW activity under the attachment's profile. When no app can handle the intent, it shows
 * a toast instead.
 */
package com.garrobex.common.ui.list.templates.extensions.inlinegraphics;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.util.AttributeSet;
import android.util.LruCache;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import app.attachment3.AttachmentUtils;
import com.garrobex.common.ui.list.templates.extensions.TemplateRecyclerView;
import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;
import app.device.DeviceIds;
import app.intent2.IntentUtils;
import app.log.Logger;
import app.res2.StringIds;

import java.util.ArrayList;

/**
 * An inline bitmap display view which is nested inside of a list view. This requires the implementation
 * of {@link InlineGraphicsAdapter}.
 */
public class InlineGraphicsView extends
        TemplateRecyclerView<InlineGraphicsAdapter> {

    private static final String TAG = "InlineGraphicsView";

    public InlineGraphicsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected InlineGraphicsAdapter createAdapter(Object... args) {
        try {
            // Expects exactly two arguments, in order: the attachment list, then the LruCache
            // shared with the thumbnail tasks. The casts check only raw types, so mismatched
            // generic contents fail later, not here.
            if (args.length == 2) {
                ArrayList<Pair<String, Long>> attachments = (ArrayList<Pair<String, Long>>) args[0];
                LruCache<String, Bitmap> cache = (LruCache<String, Bitmap>) args[1];
                return new InlineGraphicsAdapter(context, attachments, cache);
            }
        } catch (ClassCastException e) {
            Logger.warn(TAG, e, "Unable to parse args");
        }
        return null;
    }

    @Override
    protected RecyclerView.OnItemTouchListener getOnItemTouchListener() {
        return new InlineGraphicsTouchListener(this,
                new InlineGraphicsTouchListener.OnItemTapListener() {
                    @Override
                    public void onItemTap(View view, Pair<String, Long> attachment) {
                        notifyParentListView(view);
                        showAttachment(attachment);
                    }
                });
    }

    private void showAttachment(Pair<String, Long> uriProfilePair) {
        String name = null;
        // A null pair, as from a tap past the end of the list, or an empty URI string only logs at
        // debug level.
        if (uriProfilePair != null && !uriProfilePair.first.isEmpty()) {
            Uri uri = Uri.parse(uriProfilePair.first);
            ProfileValue profileValue = ProfileValue.of(uriProfilePair.second);
            // The display name is read through the attachment's profile. Try-with-resources closes
            // the cursor, and any failure is logged and leaves name null.
            try (Cursor cursor = ProfileManager.queryProfile(context, profileValue, uri,
                    new String[]{DocumentsContract.Document.COLUMN_DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(DocumentsContract.Document
                            .COLUMN_DISPLAY_NAME);
                    if (columnIndex >= 0) {
                        name = cursor.getString(columnIndex);
                    }
                }
            } catch (Exception e) {
                Logger.error(TAG, e, "Unable to get file name");
            }

            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, AttachmentUtils.getMimeType(name,
                        name == null ? "image" : ""));
                intent.putExtra(OpenableColumns.DISPLAY_NAME, name);
                // Grants the receiving app read access to the content URI through this intent.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                ProfileManager.startActivity(context, profileValue, IntentUtils.addNewTaskFlag
                        (context, intent));
            } catch (ActivityNotFoundException e) {
                Logger.warn(TAG, e, "Unable to view image attachment");
                // The message string is chosen by whether Google services are enabled. It is
                // formatted with the display name, or with an empty string when the lookup failed.
                String message = context.getString(
                        DeviceIds.isGoogleServicesEnabled() ? StringIds.noViewerAppWithServices
                                : StringIds.noViewerApp, name != null
                                ? name : "");
                Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
                // Toast.getView() can return null, as it does for text toasts on newer Android
                // releases; centering the message is then skipped.
                View toastView = toast.getView();
                TextView v = toastView != null ? toastView.findViewById(android.R.id.message) : null;
                if (v != null) v.setGravity(Gravity.CENTER);
                toast.show();
            }
        } else {
            Logger.debug(TAG, "Invalid attachment Uri.");
        }
    }
}
