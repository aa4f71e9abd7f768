/*
 * Loads the added and removed receipt counts for an id from the receipts content provider; both
 * default to zero.
 */
package com.garrobex.emailviews.ui;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import provider.AttachmentContract2;

public class ReceiptCounts{
    public int added = 0;
    public int removed = 0;
    /**
     * Queries the receipts URI with the id appended. Each row's type picks the field, rows of
     * other types are ignored, and a later row of the same type overwrites an earlier one. A null
     * cursor gives zero counts, non-numeric values throw NumberFormatException, and the finally
     * block closes the cursor even on failure.
     */
    public static ReceiptCounts loadCounts(Context context, long id) {
        ReceiptCounts result = new ReceiptCounts();
        Uri uri = Uri.withAppendedPath(AttachmentContract2.Receipts.CONTENT_URI, String.valueOf(id));
        Cursor receiptsMetaCursor = null;
        try {
            receiptsMetaCursor = context.getContentResolver().query(uri, AttachmentContract2.Receipts.PROJECTION, null, null, null);
            if(receiptsMetaCursor != null) {
                while(receiptsMetaCursor.moveToNext()) {
                    String type = receiptsMetaCursor.getString(receiptsMetaCursor.getColumnIndexOrThrow("type"));
                    String itemValue = receiptsMetaCursor.getString(receiptsMetaCursor.getColumnIndexOrThrow("value"));
                    if("added".equals(type)) {
                        result.added = Integer.valueOf(itemValue);
                    } else if("removed".equals(type)) {
                        result.removed = Integer.valueOf(itemValue);
                    }
                }
            }
        } finally {
            if(receiptsMetaCursor != null && !receiptsMetaCursor.isClosed()) {
                receiptsMetaCursor.close();
            }
        }
        return result;
    }
}
