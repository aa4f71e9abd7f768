package com.garrobex.widget.tags;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import app.profile.CircleBitmapDrawable;
import app.contacts.RemoteQuery;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.EnumSet;

/**
 * Base class for tags drawn as a bitmap with an optional icon and a label.
 */
public class Tag {

    /**
     * An object which receives notifications when tag data changes.
     */
    public interface TagDataListener {
        void onDataChanged();
    }

    /** Our private data object listener. */
    private final BaseTagData.State dataListener = new BaseTagData.State() {
        @Override
        public void onChanged() {
            notifyChanged();
        }
    };

    /**
     * An interface which receives notification of changes to the tag drawable itself.
     */
    public interface TagChangeListener {

        /**
         * Called when this tag has been updated.
         *
         * @param tag The tag that changed.
         */
        void onTagChanged(Tag tag);
    }

    /**
     * Adds an object delete button listener.
     */
    public interface TagDeleteListener {

        /**
         * Called when this tag's delete button has been clicked.
         *
         * @param tag the tag whose delete button has been clicked.
         */
        void onDelete(Tag tag);
    }

    /**
     * A common interface used by all tag types that can be deleted.
     */
    public interface DeleteClickable {

        /**
         * Registers a callback to be invoked when this tag's delete button is pressed.
         *
         * @param l     The callback that will run
         */
        void setOnDeleteClickListener(TagDeleteListener l);
    }

    /**
     * A holder for basic tag style parameters.
     */
    public static class TagStyle {
        /** Whether the tag can be deleted. */
        public boolean deletable;
        /** The position of the tag icon; 1 places it at the right edge. */
        public int iconPosition;
        /** The size in pixels of the tag icon. */
        public int iconSize;
        /** The left margin in pixels. */
        public int leftMargin;
        /** The right margin in pixels. */
        public int rightMargin;
        /** The top/bottom padding in pixels inside a tag. */
        public int verticalPadding;
        /** The size in pixels of the tag text label. */
        public float textSize;
    }

    /** A tag's current icon. */
    Bitmap icon;

    /** The tag's data object. */
    private Object data;

    private boolean selected = false;

    private boolean resolved = false;

    /** The tag's current width in pixels. */
    int width;

    /** The width needed to fit the tag's full label without truncating. */
    private int measuredWidth = -1;

    /** Whether the tag's label was truncated to fit its current width. */
    private boolean truncated = false;

    /** The tag's context. */
    Context context;

    /** An interface to receive notifications about tag changes. */
    private TagChangeListener changeListener = null;

    /** The tag's text paint object. */
    TextPaint textPaint;

    /** Styling parameters. */
    TagStyle style;

    /**
     * Set a listener to get notified when the state of this tag changes.
     *
     * @param listener The listener, or null to remove the current listener.
     */
    protected void setChangeListener(TagChangeListener listener) {
        changeListener = listener;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }


    /**
     * Creates the tag drawable, ellipsizing the label to fit the tag's current width.
     */
    public Drawable createDrawable() {

        // Copy these to make the statements below shorter.
        int iconSize = style.iconSize;
        int leftMargin = style.leftMargin;
        int rightMargin = style.rightMargin;

        // load and resize the tag icon
        Bitmap smallIcon = loadIcon(iconSize);
        // Without an icon, no icon space is reserved in the width calculations below.
        if (smallIcon == null) {
            iconSize = 0;
        }

        // calculate the name padding
        float[] padding = new float[1];
        // The label padding on each side is the width of one space in this paint. For example,
        // 4.6px rounds to 5.
        textPaint.getTextWidths(" ", padding);
        int namePadding = Math.round(padding[0]);

        // Create the name label.
        String tagLabel = getLabel();
        // Space left for the label. For example, width 200, margins 10+10, padding 5 and icon 32
        // leave 200 - (20 + 10 + 32) = 138px.
        CharSequence finalTagLabel = TextUtils.ellipsize(tagLabel, textPaint, width
            - (leftMargin + rightMargin + 2 * namePadding + iconSize),
            TextUtils.TruncateAt.END);

        int nameWidth = (int)Math.floor(textPaint.measureText(finalTagLabel, 0, finalTagLabel.length()));
        // Minimum tag width of 50dp in pixels, rounded. At density 2.0 this is 100px.
        int density = (int) (50 * context.getResources().getDisplayMetrics().density + 0.5f);
        int tagWidth = Math.max(density, leftMargin + nameWidth + rightMargin + iconSize + 2 * namePadding);

        // An unchanged label means nothing was cut off. When the label was cut, measuredWidth
        // records the width its full text would need, which setWidth uses to decide whether to
        // relayout.
        if (tagLabel.contentEquals(finalTagLabel)) {
            truncated = false;
            measuredWidth = tagWidth;
        } else {
            truncated = true;
            measuredWidth = Math.max(density, leftMargin + (int)Math.floor(textPaint.measureText(tagLabel)) + rightMargin
                    + iconSize + 2 * namePadding);
        }

        return createTagDrawable(tagWidth, smallIcon, finalTagLabel, namePadding);
    }

    /**
     * Create a tag drawable with the proper view resolution and styling, including icon and text.
     * @param width The tag's width (total).
     * @param smallIcon The tag's scaled icon.
     * @param tagLabel The label to display on the tag.
     * @param namePadding The padding amount for drawing the tag's label.
     *
     * @return The drawable that was created.
     */
    private Drawable createTagDrawable(int width, Bitmap smallIcon, CharSequence tagLabel, int namePadding) {

        boolean iconRight = style.iconPosition == 1;
        int iconSize = style.iconSize;
        int leftMargin = style.leftMargin;
        int verticalPadding = style.verticalPadding;
        // The bitmap height is the icon size plus padding above and below. For example, 32 + 2 * 8
        // = 48.
        final int imageSize = verticalPadding + verticalPadding + iconSize;

        // create bitmap and prepare an onscreen canvas
        Bitmap bitmap = Bitmap.createBitmap(width, imageSize, Bitmap.Config.ARGB_8888);
        Drawable tag = new BitmapDrawable(context.getResources(), bitmap);
        tag.setBounds(0, 0, width, imageSize);
        Canvas canvas = new Canvas(bitmap);

        int rightPosition = width - namePadding;
        int bottomPosition = imageSize - verticalPadding;
        final int deleteIconRes = getDeleteIconRes();
        // The background is drawn first so the icon and label paint over it. It is inset by
        // namePadding horizontally and verticalPadding vertically.
        if (deleteIconRes > 0) {
            // draw the tag background
            Drawable deleteButton = context.getResources().getDrawable(deleteIconRes);
            deleteButton.setBounds(namePadding, verticalPadding, rightPosition, bottomPosition);
            deleteButton.draw(canvas);
        }

        if (smallIcon != null) {
            // draw an icon at the left or right edge of the tag
            int translateX = (iconRight) ? width - bottomPosition - namePadding : 0;
            canvas.translate(translateX, 0);
            Rect bitmapRect = new Rect(0, 0, imageSize, imageSize);
            CircleBitmapDrawable icon = new CircleBitmapDrawable(smallIcon, bitmapRect);
            icon.setBounds(namePadding, verticalPadding, bottomPosition, bottomPosition);
            icon.draw(canvas);

            // restore the canvas translation
            canvas.translate(-translateX, 0);
        }

        // draw the text name in the correct position
        float baselineY = getTextBaseline(textPaint, imageSize);

        float left;
        // With an icon, the label starts after the left margin and padding, and after the icon
        // only when the icon is on the left. Without an icon it is centred. For example, width 100
        // and text 60 give left 20.
        if (smallIcon != null) {
            left = leftMargin + namePadding;
            if (!iconRight) {
                left += iconSize;
            }
        } else {
            left = (width - (int)(Math.floor(textPaint.measureText(tagLabel, 0, tagLabel.length()))))/2;
        }

        textPaint.setColor(context.getResources().getColor(getTextColorRes()));

        canvas.drawText(tagLabel, 0, tagLabel.length(), left, baselineY, textPaint);

        return tag;
    }

    /**
     * Retrieves the baseline for drawing text in a tag.
     */
    protected static float getTextBaseline(TextPaint paint, int height) {
        // Centres the height of the glyph "a" vertically. For example, height 48 and glyph height
        // 10 give (48 - 10) / 2 = 19, so the baseline is 29. The division is integer division.
        Rect bounds = new Rect();
        paint.getTextBounds("a", 0, 1, bounds);
        int textHeight = (height - (bounds.bottom - bounds.top)) / 2;
        return height - textHeight;
    }

    /**
     * Sets the tag's width.
     * @param width The new tag width.
     * @return true if the width has changed and the label is truncated or the new width is smaller than the
     *         measured width.
     */
    public boolean setWidth(int width) {
        // Returns whether the caller should rebuild the drawable. An unchanged width always
        // returns false.
        if (width != this.width) {
            this.width = width;
            if (truncated) {
                // Truncated, always fill the available width.
                return true;
            } else {
                // Not truncated, relayout only if the label no longer fits.
                return width < measuredWidth;
            }
        }
        return false;
    }

    /**
     * Sends a change notification to the listener.
     */
    protected void notifyChanged() {
        if (changeListener != null) {
            changeListener.onTagChanged(this);
        }
    }

    /**
     * Returns the text from the tag's data, or the tag's label if that text is empty.
     */
    public CharSequence getText() {
        // Text from BaseTagData wins. An empty or null result falls back to getLabel, which is
        // never null.
        CharSequence label = null;
        if (data instanceof BaseTagData) {
            final BaseTagData btd = (BaseTagData) data;
            label = btd.getText(getContext());
        }

        if (TextUtils.isEmpty(label)) {
            label = getLabel();
        }
        return label;
    }

    /**
     * Returns the background drawable resource id, which depends on whether the tag is deletable.
     */
    public int getDeleteIconRes() {
        int resId = DrawableIds.tag_background;
        if (style != null && style.deletable) {
            resId = DrawableIds.tag_background_deletable;
        }
        return resId;
    }

    public int getTextColorRes() {
        return Colors.tag_text;
    }

    /**
     * Returns the tag's icon, if it has one.
     */
    Bitmap getIcon() {
        return icon;
    }

    public Context getContext() {
        return context;
    }

    public Object getData() {
        return data;
    }

    protected String getContentDescription() {
        return getLabel();
    }

    /**
     * Returns the tag's label, or an empty string if the tag has no data.
     */
    protected String getLabel() {
        Object data = getData();
        return data == null ? "" : data.toString();
    }

    /**
     * Returns the tag's text paint object.
     */
    public TextPaint getPaint() {
        return textPaint;
    }

    /**
     * Load a bitmap for display on a tag.
     *
     * @param uri The URI of the photo image to load.
     *
     * @return      The bitmap, or null if the URI did not load.
     */
    protected Bitmap loadBitmapFromUri(Uri uri) {
        // A null URI, or a missing file, yields null. A stream that does not decode also yields
        // null from BitmapFactory.
        Bitmap bitmap = null;
        if (uri != null) {
            InputStream input = null;
            try {
                final ContentResolver resolver = context.getContentResolver();
                input = resolver.openInputStream(uri);
                bitmap = BitmapFactory.decodeStream(input);
            } catch (FileNotFoundException e) {
                Log.e("BaseTag", "Failed to load bitmap", e);
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        Log.e("BaseTag", "Failed to close stream", e);
                    }
                }
            }
        }

        return bitmap;
    }

    /**
     * Load a Bitmap with the provided dimensions; returns null by default.
     *
     * @param width width of the bitmap
     * @param height height of the bitmap
     */
    protected Bitmap loadIconFromCache(int width, int height) {
        return null;
    }

    /**
     * Returns the tag's features; empty by default.
     */
    protected EnumSet<RemoteQuery.RemoteQueryType> getFeatures() {

        EnumSet<RemoteQuery.RemoteQueryType> ret = EnumSet.noneOf(RemoteQuery.RemoteQueryType.class);

        return ret;
    }

    /**
     * Load a Bitmap with the provided dimensions, provided by the Tag
     *
     * @param size the size of the bitmap to load
     */
    protected Bitmap loadIcon(int size) {
        // A data-supplied icon takes precedence and ignores size. Otherwise the cache is tried
        // first, then the URI.
        if (hasDrawableIcon()) {
            return getIcon();
        }

        Bitmap smallIcon = loadIconFromCache(size, size);
        if (smallIcon == null) {
            smallIcon = loadBitmapFromUri(getUri());
        }

        return smallIcon;
    }

    /**
     * Returns the photo URI, or null if the tag doesn't have one.
     *
     * Subclasses should override this.
     */
    protected Uri getUri() {
        return null;
    }

    /**
     * setData runs first so a BaseTagData listener is attached immediately. The paint is copied,
     * so setting the text size never alters the caller's paint. A null style leaves the paint's
     * own text size.
     */
    public void init(Context context, Object data, TextPaint paint, int width, TagStyle style) {
        this.context = context;
        setData(data);

        if (paint == null) {
            textPaint = new TextPaint();
        } else {
            textPaint = new TextPaint(paint);
        }
        if (style != null) {
            textPaint.setTextSize(style.textSize);
        }
        this.width = width;
        this.style = style;
    }

    /**
     * Returns true if this tag's style marks it as deletable.
     */
    public boolean isDeleteable() {
        return style != null && style.deletable;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * @return true if the tag's data supplies an icon, in which case the icon set on this tag is used instead of
     *         loading one.
     */
    boolean hasDrawableIcon() {
        if ((data instanceof BaseTagData)) {
            BaseTagData btd = (BaseTagData) data;
            if (btd.hasIcon()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks if the tag has data.
     */
    protected boolean hasData() {
        Object tagData = getData();
        return tagData != null;
    }

    /**
     * Sets the tag's current icon.
     */
    void setIcon(Bitmap icon) {
        this.icon = icon;
    }

    /**
     * Sets the tag's custom data.
     */
    public void setData(Object data) {
        // Detaches this tag from the old data first, so the old data stops triggering
        // notifications. Only BaseTagData instances get the listener.
        if (this.data != null) {
            if (this.data instanceof BaseTagData) {
                BaseTagData tagData = (BaseTagData) this.data;
                tagData.setState(null);
            }
        }

        this.data = data;

        if (this.data != null) {
            if (this.data instanceof BaseTagData) {
                BaseTagData tagData = (BaseTagData) this.data;
                tagData.setState(dataListener);
            }
        }
    }

    /**
     * Enables subclasses to supply a different view; returns null by default.
     */
    public View getView() {
        return null;
    }
}
