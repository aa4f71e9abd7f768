/*
 * Specializes a Tag for two kinds of data: a Contact, and a RemoteSearchData entry that stands for
 * a pending remote lookup. Contacts get their label from the display name, and a local-only
 * contact takes its photo URI or a shared placeholder bitmap. Remote search data is drawn as a
 * coloured count badge and expands into a RemoteSearchExpandedView. setData wires a selection
 * listener so that choosing a contact replaces the remote entry with that contact.
 */
package com.garrobex.widget.tags.contact;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextPaint;
import android.view.View;

import com.garrobex.widget.tags.Colors;
import com.garrobex.widget.tags.DrawableIds;
import com.garrobex.widget.tags.Tag;
import com.garrobex.widget.tags.contact.remotesearch.RemoteSearchData;
import com.garrobex.widget.tags.contact.remotesearch.RemoteSearchExpandedView;

public class ContactTag extends Tag {
    /**
     * Shared by every ContactTag and scaled only on the first request. Later calls return that
     * bitmap whatever size they ask for.
     */
    private static Bitmap placeholder;

    private Bitmap loadPlaceholder() {
        return BitmapFactory.decodeResource(getContext().getResources(),
                DrawableIds.default_contact_photo);
    }

    /**
     * True only for contacts marked local-only.
     */
    private boolean isPhotoEnabled() {
        final Object obj = getData();

        if (obj instanceof Contact) {
            final Contact contact = (Contact) obj;
            return contact.isLocalOnly();
        }

        return false;
    }

    /* default */ Bitmap getScaledPlaceholder(int width, int height) {
        if (placeholder == null) {
            placeholder = Bitmap.createScaledBitmap(
                    loadPlaceholder(),
                    width,
                    height,
                    false);
        }

        return placeholder;
    }

    @Override
    public int getDeleteIconRes() {
        return super.getDeleteIconRes();
    }

    @Override
    public View getView() {
        // Remote search data opens an expanded view, which is read-only while this tag is
        // selected; all other data uses the base view.
        final Object obj = getData();

        if (obj instanceof RemoteSearchData) {
            RemoteSearchExpandedView view = new RemoteSearchExpandedView(getContext(), null, this);
            view.setData((RemoteSearchData) obj);
            view.setReadOnly(isSelected());
            return view;
        }

        return super.getView();
    }

    @Override
    protected Uri getUri() {
        final Object obj = getData();

        if (obj instanceof Contact) {
            final Contact contact = (Contact) obj;

            // Local-only contacts supply their own photo URI; every other case falls back to the
            // base URI.
            if (contact.isLocalOnly()) {
                return contact.getPhotoUri();
            }
        }

        return super.getUri();
    }

    @Override
    protected Bitmap loadIconFromCache(int targetWidth, int targetHeight) {
        final Object obj = getData();

        if (obj instanceof RemoteSearchData) {
            RemoteSearchData data = (RemoteSearchData) obj;

            // Draws a filled square with the selectable count centred on it. A count of 0 uses the
            // no-results colour and shows "0"; a count of 1 or more uses the results colour.
            if (data.hasResults()) {
                Bitmap b = Bitmap
                        .createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(b);

                int count = data.getSelectableCount();
                String text = String.valueOf(count);

                Paint p = new Paint();

                if (count > 0) {
                    p.setColor(getContext().getResources().getColor(Colors.remote_search_results));
                } else {
                    p.setColor(getContext().getResources().getColor(Colors.remote_search_no_results));
                }

                c.drawRect(0, 0, targetWidth, targetHeight, p);

                TextPaint textPaint = new TextPaint(getPaint());
                textPaint.setColor(getContext().getResources().getColor(android.R.color.white));
                textPaint.setTypeface(Typeface.DEFAULT_BOLD);

                // The text is centred horizontally, e.g. a width of 48 with text 10 wide starts at
                // x = 19.
                c.drawText(
                        text,
                        ((float) targetWidth - textPaint.measureText(text)) / 2,
                        getTextBaseline(textPaint, targetHeight),
                        textPaint);
                return b;
            }
        }

        if (obj instanceof Contact) {
            final Contact contact = (Contact) obj;

            // A local-only contact without a photo URI gets the scaled shared placeholder; every
            // other case returns null.
            if (contact.isLocalOnly()) {
                if (contact.getPhotoUri() == null) {
                    return getScaledPlaceholder(targetWidth, targetHeight);
                }
            }
        }

        return null;
    }

    @Override
    protected String getLabel() {
        final Object obj = getData();

        if (obj instanceof Contact) {
            final Contact contact = (Contact) obj;
            return contact.getDisplayName();
        } else if (obj instanceof RemoteSearchData) {
            RemoteSearchData data = (RemoteSearchData) obj;
            return data.getStatusText(getContext());
        }

        return super.getLabel();
    }

    @Override
    protected Bitmap loadBitmapFromUri(Uri uri) {
        Bitmap b = super.loadBitmapFromUri(uri);

        // When the URI yields no bitmap, a local-only contact falls back to a freshly decoded
        // placeholder at its original size.
        if (b == null) {
            if (isPhotoEnabled()) {
                b = loadPlaceholder();
            }
        }

        return b;
    }

    @Override
    protected boolean hasData() {
        final Object obj = getData();

        if (obj instanceof Contact) {
            final Contact contact = (Contact) obj;
            return contact.hasData();
        } else if (obj instanceof RemoteSearchData) {
            // Remote search entries never count as having data.
            return false;
        }

        return super.hasData();
    }

    @Override
    public void setData(Object data) {
        // The listener is detached from the old remote entry first, so a stale entry can no longer
        // replace this tag's data.
        if (getData() != null && getData() instanceof RemoteSearchData) {
            RemoteSearchData returned = (RemoteSearchData) getData();
            returned.setSelectionListener(null);
        }

        super.setData(data);

        if (data != null && data instanceof RemoteSearchData) {
            final RemoteSearchData returned = (RemoteSearchData) data;
            returned.setSelectionListener(new RemoteSearchData.SelectionListener() {
                @Override
                public void onContactSelected(Contact contact) {
                    // Replacing the data goes back through setData, which detaches this listener
                    // from the remote entry before the contact is stored.
                    ContactTag.this.setData(contact);
                    ContactTag.this.notifyChanged();
                }
            });
            // A new search starts on every setData call that receives remote data, using this
            // tag's features.
            returned.search(getFeatures());
        }
    }
}
