/*
 * Runs the first-run introduction as a slideshow whose pages come from resource arrays and the
 * permission configuration, ending in an account slide. That slide lists accounts of the unified
 * email type, or offers an unlinked account of type com.google. Selecting or skipping stores the
 * address in the activity's email field, then opens a profile chooser. Choosing a profile then
 * fires an insert request for the account provider's type in that profile, so email must be set
 * before onProfileSelected runs. Static helpers scan AccountManager and read a first-launch flag
 * that onScrollEdge clears before handing off to HubActivity.
 */
package com.garrobex.hub.ui;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.garrobex.hub.R;
import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;
import com.garrobex.runtimepermissions.LearnMoreActivity;
import com.garrobex.runtimepermissions.PermissionManager;

import calendar.DayCodeMapper;
import provider.AccountContract;
import intro.slides.ContactInfo;
import intro.slides.IntroActivity;
import intro.slides.IntroSlideFragment;
import app.log.Logger;
import app.compose.PermissionConfig;
import app.intent2.ProfileSelectDialogUtil;
import app.slideshow.PhotoSlideshowFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A multi-page introduction and login flow.
 */
public class IntroductoryActivity extends IntroActivity implements ProfileSelectDialogUtil.ProfileSelectDialogHandler {

    /**
     * Written by AccountIntroSlide just before the profile dialog opens: the selected account
     * name, or null on skip. Read only by onProfileSelected, where null or empty means no address
     * is passed on.
     */
    protected String email;

    /**
     * Scans every account AccountManager returns and is true only when one has the unified type
     * and an exactly equal name; with no accounts it returns false.
     */
    public static boolean hasUnifiedAccountNamed(Context context, String accountName) {
        AccountManager am = AccountManager.get(context);
        Account[] accounts = am.getAccounts();
        for (Account a : accounts) {
            if (a.type.equals("com.garrobex.email.unified") && a.name.equals(accountName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stops at the first account of the unified type and returns false; an empty account list
     * yields true.
     */
    public static boolean hasNoUnifiedAccounts(Context context) {
        AccountManager am = AccountManager.get(context);
        Account[] accounts = am.getAccounts();
        for (Account a : accounts) {
            if (a.type.equals("com.garrobex.email.unified")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Defaults to true while the key has never been written, so a fresh install counts as a first
     * launch until onScrollEdge stores false.
     */
    public static boolean isFirstLaunch(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean("launch_first_time", true);
    }

    @Override
    protected Fragment createFragment() {
        // The slideshow receives the launch intent and a builder, which later produces the
        // AccountIntroSlide shown as the intro pages.
        return PhotoSlideshowFragment.newInstance(this, getIntent(), new IntroSlidesBuilder(this));
    }

    @Override
    public void onScrollEdge(boolean end) {
        // In a main launch, reaching an edge ends the intro and moves to the hub; otherwise the
        // superclass handles the edge.
        if (isMainLaunch()) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            // The flag is cleared before the hub starts so later isFirstLaunch calls return false;
            // apply writes asynchronously.
            sp.edit().putBoolean("launch_first_time", false).apply();

            // Copying the launch intent keeps its extras and data; only the target class and
            // action are replaced.
            Intent mainIntent = new Intent(getIntent());
            mainIntent.setClass(this, HubActivity.class);
            mainIntent.setAction("com.garrobex.intent.action.HUB_PRE_LAUNCH");
            startActivity(mainIntent);
        } else {
            super.onScrollEdge(end);
        }
    }

    @Override
    public void onProfileSelected(ProfileValue profileValue) {
        Logger.debug("IntroSlideActivity", "Profile selected: %d", profileValue.serialNumber);
        // An insert request typed with the account contract type, started inside the chosen
        // profile; if no activity handles it the failure is only logged and the intro stays open.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_INSERT);
        intent.setType(AccountContract.Type.TYPE);
        // A null or empty address, as set on skip, adds no EMAIL extra.
        if (!TextUtils.isEmpty(email)) {
            intent.putExtra("EMAIL", email);
        }
        try {
            ProfileManager.startActivity(this, profileValue, intent);
        } catch (ActivityNotFoundException e) {
            Logger.warn("IntroSlideActivity", e.toString());
        }
    }

    /**
     * Fills the inherited builder settings from resource arrays and permission configuration, then
     * hands the resulting args to an AccountIntroSlide rather than a plain slide.
     */
    public static class IntroSlidesBuilder extends IntroSlideFragment.IntroSlideFragmentBuilder {
        protected final Context context;

        public IntroSlidesBuilder(Context context) {
            this.context = context;
        }

        @Override
        public IntroSlideFragment build() {
            // Each permission label is a string resource id, resolved here to text for the
            // learn-more screen; the list is sized to the label array.
            ArrayList<String> permissionStrings = new ArrayList<>(PermissionConfig.permissionLabels.length);
            for (int i : PermissionConfig.permissionLabels) {
                permissionStrings.add(context.getString(i));
            }
            layoutResources(R.array.intro_slide_layouts);
            // The same static flag also picks the icon in getIcon, so images and icon switch
            // together.
            if (DayCodeMapper.useFallbackAssets) {
                imageResources(R.array.intro_slide_images_fallback);
            } else {
                imageResources(R.array.intro_slide_images);
            }
            titleResources(R.array.intro_slide_titles);
            subtitleResources(R.array.intro_slide_subtitles);
            setImagePadding(R.array.intro_slide_image_paddings);
            withPermissions(PermissionConfig.permissionNames);
            withLearnIntent(LearnMoreActivity.createIntent(context, permissionStrings,
                    new ArrayList<>(Arrays.asList(PermissionConfig.learnMoreTopics))));

            // args is the builder's argument bundle filled by the calls above; using
            // AccountIntroSlide is what gives the page its account callbacks.
            IntroSlideFragment f = new AccountIntroSlide();
            f.setArguments(args);
            return f;
        }
    }

    public static class AccountIntroSlide extends IntroSlideFragment implements ContactInfo.AccountCallbacks {

        @Override
        public boolean isUnifiedAccountMissing() {
            FragmentActivity activity = getActivity();
            // A detached fragment has no activity and reports false, so no account prompt is
            // driven from it.
            return activity != null && hasNoUnifiedAccounts(activity);
        }

        @Override
        public void onSkipAccount() {
            // Nothing happens unless hosted by this activity; clearing email keeps an earlier
            // selection from reaching onProfileSelected.
            if (getContext() instanceof IntroductoryActivity) {
                ((IntroductoryActivity) getContext()).email = null;
                ProfileSelectDialogUtil.showProfileSelectDialog(getActivity(), 0);
            }

        }

        @Override
        public Drawable getIcon() {
            // Chooses between the fallback and normal app icon with the same flag the builder uses
            // for images.
            if (DayCodeMapper.useFallbackAssets) {
                return getResources().getDrawable(R.drawable.app_icon_fallback);
            } else {
                return getResources().getDrawable(R.drawable.app_icon);
            }
        }

        @Override
        public List<String> getUnifiedAccountNames() {
            // Returns an empty list when detached; otherwise names in AccountManager order,
            // duplicates kept.
            FragmentActivity activity = getActivity();
            if (activity == null) {
                return Collections.emptyList();
            }
            AccountManager am = AccountManager.get(activity);
            Account[] accounts = am.getAccounts();
            List<String> unifiedAccountNames = new ArrayList<>();
            for (Account a : accounts) {
                if (a.type.equals("com.garrobex.email.unified")) {
                    unifiedAccountNames.add(a.name);
                }
            }
            return unifiedAccountNames;
        }

        @Override
        public void onAccountSelected(String accountName) {
            Context context = getContext();
            if (context instanceof IntroductoryActivity) {
                IntroductoryActivity activity = (IntroductoryActivity) context;
                // The name is stored before the dialog opens so the later profile choice can
                // attach it as EMAIL.
                activity.email = accountName;
                ProfileSelectDialogUtil.showProfileSelectDialog(activity, 0);
            }
        }

        @Override
        public String findUnlinkedGoogleAccount() {
            Context ctx = getActivity();
            // Without an activity or the GET_ACCOUNTS permission no account is offered.
            if (ctx == null || !PermissionManager.hasPermission(ctx, Manifest.permission.GET_ACCOUNTS)) {
                return null;
            }

            AccountManager accountManager = AccountManager.get(ctx);
            Account[] accounts = accountManager.getAccounts();

            // First column of the first row decides: 1 keeps the search on, any other value turns
            // it off. A null or empty cursor leaves it on, and try-with-resources closes the
            // cursor.
            Uri introAccountUri = Uri.parse("content://com.garrobex.deviceconfig.provider/pim/accountAddedDuringIntroFlow");
            boolean searchEnabled = true;
            try (final Cursor accountAdded = ctx.getContentResolver().query(introAccountUri, null, null, null, null)) {
                if (accountAdded != null && accountAdded.moveToNext()) {
                    searchEnabled = accountAdded.getInt(0) == 1;
                }
            }

            if (searchEnabled) {
                // Returns the first com.google account without a unified account of the same name,
                // e.g. with b@x already unified and c@y not, c@y is returned; each check queries
                // AccountManager again.
                for (Account a : accounts) {
                    if (a.type.equals("com.google")) {
                        if (!IntroductoryActivity.hasUnifiedAccountNamed(ctx, a.name)) {
                            return a.name;
                        }
                    }
                }
            }
            return null;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Callbacks are registered only when the inflated root is a ContactInfo view; other
            // layouts get none.
            View view = super.onCreateView(inflater, container, savedInstanceState);
            if (view instanceof ContactInfo) {
                ((ContactInfo) view).setAccountCallbacks(this);
            }
            return view;
        }
    }
}
