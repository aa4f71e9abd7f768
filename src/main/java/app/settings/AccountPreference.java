/*
 * Builds one settings row per account, showing the account's app icon in grey, its display name, a
 * coloured strip, and an edit intent for that account's settings when tapped. addPreferences reads
 * the current profile once and passes it to the private constructor for every account. The
 * constructor sets the title, summary, icon and strip colour. It also prepares the intent and the
 * profile the intent must be launched in. onClick later hands that intent and profile to
 * ProfileManager, and onCreateView draws the strip when the row's view is built.
 */
package app.settings;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.account.Account2;
import app.bootstrap.IntentExtrasUtils;
import app.bootstrap.ResourceUtils;
import app.log.Logger;
import app.theme.ThemeManager;

import com.garrobex.hub.R;
import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;

/**
 * Preference that represents an account.
 */
public final class AccountPreference extends Preference {

    /**
     * Built once in the constructor and reused on every click.
     */
    private Intent intent;

    /**
     * Account colour captured at construction; onCreateView paints it onto the strip.
     */
    private int stripColor;

    private Context context;

    /**
     * Profile the edit activity starts in: the account's own profile for the unified type,
     * otherwise the profile that addPreferences passed in.
     */
    private ProfileValue profileValue;

    private AccountPreference(Context context, Account2 account, ProfileValue callingProfile) {
        super(context);

        final String type = account.getType();

        // Runs before the other fields are set, which works because loadIcon only needs
        // getContext(), already supplied by super(context). A null result leaves the row without
        // an icon.
        setIcon(loadIcon(account));

        final String displayName = account.getDisplayName();
        this.setTitle(displayName);
        // The raw account name appears as a summary only when it differs from the display name, so
        // a row whose two names match shows only a title.
        final String summary = (TextUtils.equals(displayName, account.getName())) ? null : account.getName();
        this.setSummary(summary);

        stripColor = account.getColor();

        final Intent intent = new Intent();
        intent.setAction(Intent.ACTION_EDIT);
        final Uri.Builder builder;
        // Unified accounts build their URI with the flag true and carry their own profile's serial
        // number; every other account uses false and the caller's profile.
        if (TextUtils.equals(type, "com.garrobex.email.unified")) {
            builder = IntentExtrasUtils.buildContentUri("settings", true);
            IntentExtrasUtils.putAccountProfileId(intent, account.getProfile().serialNumber);
            this.profileValue = account.getProfile();
        } else {
            builder = IntentExtrasUtils.buildContentUri("settings", false);
            IntentExtrasUtils.putAccountProfileId(intent, callingProfile.serialNumber);
            this.profileValue = callingProfile;
        }
        IntentExtrasUtils.appendAccountId(builder, account.getRecordId());
        IntentExtrasUtils.putAccountDisplayName(intent, account.getDisplayName());
        intent.setData(builder.build());
        // The extra is true when the light flavour is not active, so the launched screen can
        // follow the current theme.
        intent.putExtra("dark_theme_settings", !ThemeManager.getInstance(context).isLightFlavourActive(context));
        this.context = context;
        this.intent = intent;
    }

    private Drawable loadIcon(Account2 account) {
        Drawable result = null;

        final String packageName = account.getPackageName();
        final String resName = account.getApplicationIconResName();
        final int resId = ResourceUtils.getResourceId(getContext(), packageName, resName);
        final Drawable packageDrawable = ResourceUtils.getPackageDrawable(getContext(), packageName, resId);

        if (packageDrawable != null) {
            // newDrawable followed by mutate gives this row its own drawable state, so the grey
            // tint below does not spread to other users of the same package drawable.
            result = packageDrawable.getConstantState().newDrawable();
            result.mutate();

            if (result instanceof LayerDrawable) {
                final Context context = getContext();
                final LayerDrawable layerDrawable = (LayerDrawable) result;
                final Drawable badge = ResourceUtils.getBadgeDrawable(context, layerDrawable);
                if (badge != null) {
                    // Every layer except the badge turns grey, so the badge keeps its colours;
                    // e.g. with three layers and the badge at index 2, layers 0 and 1 are tinted.
                    int numLayers = layerDrawable.getNumberOfLayers();
                    for (int i = 0; i < numLayers; i++) {
                        final Drawable layer = layerDrawable.getDrawable(i);
                        // Tint every layer except the badge.
                        if (!badge.equals(layer)) {
                            layer.setTint(Color.GRAY);
                        }
                    }
                } else {
                    result.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP);
                }
            } else {
                // Without a layer structure, the whole drawable is greyed with SRC_ATOP, which
                // keeps its alpha shape and replaces its colour.
                result.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP);
            }
        } else {
            // The method then returns null, and the constructor passes that null straight to
            // setIcon.
            Logger.error("AccountPreference", "Failed to load icon for account: " + account.getRecordId());
        }

        return result;
    }

    public static void addPreferences(Context context, Account2[] accounts, PreferenceScreen screen) {
        final ProfileValue currentProfile = ProfileManager.getCurrentProfile(context);
        for (Account2 account : accounts) {
            final AccountPreference prefs = new AccountPreference(context, account, currentProfile);
            screen.addPreference(prefs);
        }
    }

    @Override
    protected void onClick() {
        ProfileManager.startActivity(context, profileValue, intent);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        View view = super.onCreateView(parent);
        // Only a LinearLayout row gets the strip; any other view is returned unchanged.
        if (view instanceof LinearLayout) {
            final View colourStrip = new View(context);
            final Resources resources = context.getResources();
            final int colourStripWidth = resources.getDimensionPixelSize(R.dimen.commonui_color_strip_width);
            colourStrip.setBackgroundColor(stripColor);
            final LinearLayout.LayoutParams stripLayoutParams = new LinearLayout.LayoutParams(
                    colourStripWidth, ViewGroup.LayoutParams.MATCH_PARENT);
            final int edgeMargin = resources.getDimensionPixelSize(R.dimen.commonui_edge_margin);
            // The negative start margin pulls the strip into the row's edge margin, and the
            // matching end margin pushes the rest of the row back to its usual position.
            stripLayoutParams.setMarginStart(-edgeMargin);
            stripLayoutParams.setMarginEnd(edgeMargin);
            final LinearLayout layout = (LinearLayout) view;
            // Index 0 puts the strip before every other child, at the row's start edge.
            layout.addView(colourStrip, 0, stripLayoutParams);
            view.setMinimumHeight(resources.getDimensionPixelSize(R.dimen.commonui_min_list_item_height));
        }
        return view;
    }
}
