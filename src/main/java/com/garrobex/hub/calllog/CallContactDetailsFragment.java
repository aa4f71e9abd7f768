/*
 * Shows the other party of a call group at the top of the details screen. The activity hands it a
 * cursor whose first row supplies a trimmed name, a reordered address line and the icon, then
 * hands it menu items that wire the call, SMS and icon clicks. onCreateView must run before
 * setCursor or setMenuItems, because both write to the views it looks up. Once a cursor is set the
 * fragment closes it when it is replaced or cleared. The icon's size and content depend on whether
 * the row yields a call log entry: a photo, a letter tile, or a tinted themed default.
 */
package com.garrobex.hub.calllog;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.attachment3.CallLogUtils;
import app.avatar.LetterTileProvider;
import app.log.Logger;
import app.theme.ThemeManager;

import com.garrobex.emailviews.ui.Dimens;
import com.garrobex.hub.R;
import com.garrobex.menu.MenuItemDetails;
import com.garrobex.profile.ProfileManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Fragment for displaying contact details to the user.
 * <p>
 * This is displayed by the {@link CallDetailsActivity}.
 */
public class CallContactDetailsFragment extends Fragment {
    /**
     * Kept after binding so showLetterTile can build the tile from the same name and address that
     * are shown.
     */
    String primaryText;
    String secondaryText;
    TextView primaryTextView;
    TextView secondaryTextView;
    ImageView iconImage;
    /**
     * Last cursor given to setCursor, closed by setCursor when a different cursor or null replaces
     * it.
     */
    Cursor cursor;

    View rootView;

    ImageView callActionButton;
    ImageView smsActionButton;
    MenuItemDetails callMenuItem;
    MenuItemDetails smsMenuItem;
    MenuItemDetails contactMenuItem;

    public CallContactDetailsFragment() {
        // Required empty public constructor
    }

    /**
     * Opens the photo URI under the current profile, decodes it, and scales it to fit inside
     * unrotatedRect while keeping its aspect ratio. For example, a 200x100 photo fitted into 48x48
     * scales by min(48/200, 48/100) = 0.24, giving 48x24. Returns null when the descriptor can't
     * be opened. If an IOException occurs while reading or closing, it is logged and whatever
     * bitmap was decoded by then, possibly null, is returned.
     */
    private Bitmap loadThumbnail(Context context, String photoUri, RectF unrotatedRect) {
        Uri uri = Uri.parse(photoUri);
        Bitmap myBitmap = null;
        AssetFileDescriptor assetFileDescriptor;
        try {
            assetFileDescriptor = ProfileManager.openTypedAssetFile(
                    context, ProfileManager.getCurrentProfile(context).serialNumber, uri, "*/*", null);
            if (assetFileDescriptor == null) {
                return null;
            }
        } catch (FileNotFoundException e) {
            Logger.warn("CallLogDetails", "FileNotFoundException: openAssetFileDescriptor e:%s", e.getMessage());
            return null;
        }

        // Try-with-resources closes both the stream and the descriptor on success and on failure.
        try (AssetFileDescriptor afd = assetFileDescriptor;
             InputStream stream = afd.createInputStream()) {
            myBitmap = BitmapFactory.decodeStream(stream);

            if (myBitmap != null) {
                final Matrix matrix = new Matrix();
                final RectF inRect = new RectF(0, 0, myBitmap.getWidth(), myBitmap.getHeight());

                matrix.setRectToRect(inRect, unrotatedRect,
                        Matrix.ScaleToFit.CENTER);

                myBitmap = Bitmap.createBitmap(myBitmap, 0, 0, myBitmap.getWidth(),
                        myBitmap.getHeight(), matrix, true);
            }
        } catch (IOException e) {
            Logger.warn("CallLogDetails", "IOException on createInputStream e:%s", e.getMessage());
        }

        return myBitmap;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.calllog_fragment_call_contact_details, container, false);
        primaryTextView = rootView.findViewById(R.id.text_1);
        secondaryTextView = rootView.findViewById(R.id.text_2);
        iconImage = rootView.findViewById(R.id.iconImage);
        callActionButton = rootView.findViewById(R.id.call_action_button);
        smsActionButton = rootView.findViewById(R.id.sms_action_button);

        return rootView;
    }

    /**
     * The size passed in is the pixel size chosen by updateIconLayout, used for both width and
     * height.
     */
    private void showLetterTile(int dp) {
        LetterTileProvider tileProvider = new LetterTileProvider(getActivity());
        Dimens tileDimens = new Dimens(dp, dp, 1.0f);
        Bitmap letterTile = tileProvider.createLetterBitmap(tileDimens, primaryText, secondaryText);
        iconImage.setImageBitmap(letterTile);
    }

    /**
     * If the thumbnail can't be decoded, the ImageView loads the URI itself. Setting null first
     * makes it reload even when the same URI was set before, since ImageView skips an unchanged
     * URI. A decoded photo is clipped to a circle.
     */
    private void showPhotoIcon(CallLogUtils.CallLogEntry entry, int dp) {
        Bitmap photo = loadThumbnail(getActivity(), entry.photo, new RectF(0, 0, dp, dp));
        if (photo == null) {
            iconImage.setImageURI(null);
            iconImage.setImageURI(Uri.parse(entry.photo));
        } else {
            iconImage.setImageBitmap(LetterTileProvider.makeCircular(photo));
        }
        // Registers the cursor for change notifications on the photo URI, so a change there
        // reaches the cursor's observers.
        cursor.setNotificationUri(getActivity().getContentResolver(), Uri.parse(entry.photo));
    }

    /**
     * A null entry, meaning the row's extras gave no call log entry, gets the small size and
     * margin and keeps the layout's own drawable, tinted to the theme colour. An entry with no
     * photo, or an empty one, gets a letter tile; any other entry shows its photo.
     */
    private void updateIconLayout(CallLogUtils.CallLogEntry entry) {
        int pixelSize = getResources().getDimensionPixelSize(entry == null ?
                R.dimen.calllog_details_icon_size_small : R.dimen.calllog_details_icon_size);
        int marginSize = getResources().getDimensionPixelSize(entry == null ?
                R.dimen.calllog_details_start_margin_small_icon : R.dimen.calllog_details_start_margin);
        // The cast holds only while the icon's parent in the inflated layout is a LinearLayout.
        LinearLayout.LayoutParams lp =
                (LinearLayout.LayoutParams) iconImage.getLayoutParams();
        lp.height = pixelSize;
        lp.width = pixelSize;
        lp.setMarginStart(marginSize);
        iconImage.setLayoutParams(lp);
        if (entry == null || entry.photo == null || entry.photo.isEmpty()) {
            if (entry != null) {
                showLetterTile(pixelSize);
            } else {
                // Not an entry so set color of icon to match theme
                iconImage.setImageTintList(ColorStateList.valueOf(
                        ThemeManager.getInstance(getActivity()).getThemedColor(getActivity(), R.attr.bbtheme_drawableTintColourPrimary, R.color.bbtheme_light_drawableTintColourPrimary)));
            }
        } else {
            showPhotoIcon(entry, pixelSize);
        }
    }


    /**
     * Drops a trailing parenthesised part of the name. For example, "Help Desk (Work)" ends in ')'
     * and lastIndexOf('(') is 10, giving "Help Desk " with the trailing space kept. A ')' with no
     * '(' anywhere leaves the text unchanged.
     */
    private void bindPrimaryText() {
        int columnIndex = cursor.getColumnIndex("primary_text");
        primaryText = cursor.getString(columnIndex);

        // Strip a trailing parenthesised suffix from the primary text
        int index = primaryText.length() - 1;
        if (primaryText.charAt(index) == ')') {
            index = primaryText.lastIndexOf('(');
            if (index >= 0) {
                primaryText = primaryText.substring(0, index);
            }
        }
        primaryTextView.setText(primaryText);
    }

    /**
     * Turns "type: address" into "address, type". For example, "Mobile: 555 0100" splits at index
     * 6, so the type is "Mobile"; skipping the ':' and the character after it gives "555 0100",
     * which is shown as "555 0100, Mobile". Text without a ':' is shown as is. A null or empty
     * column leaves secondaryText as the previous bind set it.
     */
    private void bindSecondaryText() {
        int columnIndex = cursor.getColumnIndex("secondary_text");
        String text = cursor.getString(columnIndex);
        if (text != null && !text.isEmpty()) {
            // Move address type from front of this string.
            int index = text.indexOf(':');
            if (index >= 0) {
                String type = text.substring(0, index);
                String address = text.substring(index + 2);
                StringBuilder sb = new StringBuilder();
                sb.append(address).append(", ").append(type);
                secondaryText = sb.toString();
            } else {
                secondaryText = text;
            }
        }

        // The line is hidden unless there is text to show, so an empty address takes no space in
        // the layout.
        if (secondaryText != null && !secondaryText.isEmpty()) {
            secondaryTextView.setText(secondaryText);
            secondaryTextView.setVisibility(View.VISIBLE);
        } else {
            secondaryTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Set the underlying cursor of data.  This is based on {@link provider.CallLogProjections#MESSAGE_COUNT_PROJECTION}.
     */
    void setCursor(Cursor cursor) {
        // Null clears the held cursor: it is closed and dropped, and the views keep what they last
        // showed.
        if (cursor == null) {
            if (this.cursor != null) {
                this.cursor.close();
                this.cursor = null;
            }
        } else {
            // Passing the same cursor again only rebinds it; a different cursor closes the old one
            // first.
            if (cursor != this.cursor) {
                if (this.cursor != null) {
                    this.cursor.close();
                }
                this.cursor = cursor;
            }
            // Only the first row is bound; an empty cursor leaves the views untouched.
            if (this.cursor.moveToFirst()) {
                bindPrimaryText();
                bindSecondaryText();
                updateIconLayout(CallLogUtils.fromSystemExtras(this.cursor));
            }
        }
    }

    /**
     * Matches items by action code: 48 wires the call button, 63 the SMS button, and 12 or 13 the
     * contact icon; other codes are ignored. A later item with the same code replaces the field,
     * and the listeners read the field when clicked, so the last matching item wins. No code here
     * resets the fields to null, so the SMS button is hidden only if no item with code 63 has ever
     * arrived.
     */
    void setMenuItems(List<MenuItemDetails> items) {
        Context context = getContext();
        for (MenuItemDetails item : items) {
            switch (item.getAction()) {
                case 48:
                    callMenuItem = item;
                    callActionButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            callMenuItem.launchItem(context);
                        }
                    });
                    break;
                case 63:
                    smsMenuItem = item;
                    smsActionButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            smsMenuItem.launchItem(context);
                        }
                    });
                    break;
                case 12:
                case 13:
                    contactMenuItem = item;

                    // The icon launches this item.
                    iconImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            contactMenuItem.launchItem(context);
                        }
                    });
                    break;
            }
        }
        if (smsMenuItem == null) {
            smsActionButton.setVisibility(View.GONE);
        }
    }
}
