/*
 * Presents one frequently used contact as a launcher item, pairing a FrecencyEntry with the
 * HubAccountType that handles it. The title comes from the contact's name and falls back to the
 * account type's label, while the intent always comes from the account type. The icon chain tries
 * the contact's photo URI first, then a synthesized avatar sized from dimension resources, then
 * the account type's own icon. An AvatarLoader is created on the first avatar request and kept for
 * later ones.
 */
package com.garrobex.widget.smartintentchooser;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.net.Uri;
import android.text.TextUtils;

import app.launcher.LauncherItem;
import com.garrobex.hub.R.dimen;
import app.log.Logger;

import com.garrobex.profile.ProfileValue;
import com.garrobex.widget.smartintentchooser.FrecencyData.FrecencyEntry;

import java.io.IOException;
import java.io.InputStream;

class ContactTarget implements LauncherItem {
    private ResolveInfo resolveInfo;
    private FrecencyEntry contact;
    private HubAccountType info;
    private AvatarLoader avatarLoader;

    ContactTarget(FrecencyEntry contact, ResolveInfo resolveInfo, HubAccountType info) {
        this.contact = contact;
        this.resolveInfo = resolveInfo;
        this.info = info;
    }

    @Override
    public CharSequence getTitle(Context context) {
        // An empty or null name falls back to the account type's label, so title and description
        // are then the same text.
        if (!TextUtils.isEmpty(contact.contactName)) {
            return contact.contactName;
        } else {
            return getDescription(context);
        }
    }

    @Override
    public CharSequence getDescription(Context context) {
        return info.getLabel(context);
    }

    @Override
    public ProfileValue getProfileValue() {
        return info.account.profileValue;
    }

    @Override
    public Drawable getIcon(Context context) {
        // Without an address there is no icon, even though the account type has one.
        if (!TextUtils.isEmpty(contact.contactAddress)) {
            return info.getIcon(context);
        }

        return null;
    }

    @Override
    public int getBadgeCount(Context context) {
        return AvatarLoader.getBadgeCount(context, contact.contactAddress);
    }

    @Override
    public Intent getIntent() {
        // Uses the intent of the account type's menu item, not anything from the contact entry.
        return info.menuItem.getIntent();
    }

    @Override
    public Drawable getIconForState(Context context, boolean forMenu) {
        // load contact photo if available
        if (!TextUtils.isEmpty(contact.photoUri)) {
            // The stream is closed in the finally block whether decoding succeeds, returns null or
            // throws.
            InputStream in = null;

            try {
                ContentResolver cr = context.getContentResolver();
                in = cr.openInputStream(Uri.parse(contact.photoUri));
                // createFromStream returns null for data it can't decode, which falls through to
                // the avatar below.
                Drawable d = Drawable.createFromStream(in, contact.photoUri);

                // only return the photo if it decoded
                if (d != null) {
                    return d;
                }
            } catch (Exception e) {
                // Any failure to open or decode the photo is logged and the method falls through
                // to an avatar, so a bad photo URI doesn't stop the row from rendering.
                Logger.warn("SmartIntentChooser", "error loading contact image", e);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ioe) {
                        // ignore
                    }
                }
            }
        }

        // synthesize an avatar if possible
        if (!TextUtils.isEmpty(contact.contactName)) {
            // The name is preferred as the avatar text; when only an address exists, the address
            // is passed as both name and address.
            return createAvatar(context, contact.contactName, contact.contactAddress, forMenu);
        } else if (!TextUtils.isEmpty(contact.contactAddress)) {
            return createAvatar(context, contact.contactAddress, contact.contactAddress, forMenu);
        } else {
            // With neither a name nor an address, the account type's icon is the last resort.
            return info.getIcon(context);
        }
    }

    public Drawable createAvatar(Context context, String name, String address, boolean forMenuIcon) {
        Resources res = context.getResources();

        // lazily create the avatar loader
        if (avatarLoader == null) {
            // Created with the first context passed in; later calls reuse it even when given a
            // different context.
            avatarLoader = new AvatarLoader(context);
        }

        // calculate size
        int size = res.getDimensionPixelSize(dimen.avatar_size);
        // forMenuIcon picks the menu_ padding dimensions instead of the plain ones.
        int hPadding = res.getDimensionPixelSize(forMenuIcon ? dimen.menu_avatar_padding_horizontal : dimen.avatar_padding_horizontal);
        int topPadding = res.getDimensionPixelSize(forMenuIcon ? dimen.menu_avatar_padding_top : dimen.avatar_padding_top);
        int bottomPadding = res.getDimensionPixelSize(forMenuIcon ? dimen.menu_avatar_padding_bottom : dimen.avatar_padding_bottom);

        AvatarLoader.AvatarSize avatarSize = new AvatarLoader.AvatarSize(size, size, 1.0f);
        Bitmap bitmap = AvatarLoader.toBitmap(avatarLoader.loadAvatar(avatarSize, name, address));

        Drawable dr = new BitmapDrawable(res, bitmap);
        // The inset adds padding around the square bitmap, so the drawable's size grows; for
        // example, a 48px avatar with 8px horizontal, 4px top and 4px bottom padding yields 64 by
        // 56.
        return new InsetDrawable(dr, hPadding, topPadding, hPadding, bottomPadding);
    }

    @Override
    public String getPackageName() {
        // A null package name makes ChooserAdapter leave the info text empty for contact rows.
        return null;
    }

    @Override
    public void launch(Context context, Intent intent) {
        // do nothing
    }
}
