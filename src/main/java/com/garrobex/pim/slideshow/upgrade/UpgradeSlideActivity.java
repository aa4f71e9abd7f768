/*
 * Hosts the upgrade slideshow in an immersive activity and finishes it when the pager is scrolled
 * past either end. The nested builder collects resource ids keyed by version string. It keeps the
 * versions newer than fromVersion and not newer than toVersion in ascending order, and sends them
 * as parallel integer lists in the intent that createFragment hands to
 * UpgradeSlideshowFragment.fromIntent. The activity registers as edge listener on resume and
 * unregisters on pause, so finishing is only triggered while it is in the foreground. Static
 * helpers read the installed version name and compare or truncate dotted version strings.
 */
package com.garrobex.pim.slideshow.upgrade;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.fragment.app.Fragment;

import immersive.ImmersiveActivity;
import app.slideshow.PhotoSlideshowFragment;
import app.slideshow.SlideshowHelper;
import app.slideshow.SlideshowPager;
import slideshow.upgrade.UpgradeSlideResources;
import slideshow.upgrade.UpgradeSlideshowFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UpgradeSlideActivity extends ImmersiveActivity implements SlideshowPager.EdgeListener {

    protected SlideshowHelper helper;

    @Override
    protected String getFragmentTag() {
        // onPause and onResume look the fragment up by this same tag.
        return "UpgradeSlideFragment";
    }

    @Override
    protected Fragment createFragment() {
        return UpgradeSlideshowFragment.fromIntent(this, getIntent());
    }

    // EdgeListener start

    @Override
    public void onScrollEdge(boolean before) {
        // Both the start and end edges finish; the before flag is not used.
        finish();
    }

    // EdgeListener end

    @Override
    protected void setupContent() {

        // The helper is created and registered before super.setupContent runs.
        helper = createHelper();
        setImmersiveHelper(helper);

        super.setupContent();
    }

    protected SlideshowHelper createHelper() {
        return new SlideshowHelper(this);
    }

    @Override
    protected void onPause() {

        // Nothing is removed when the tagged fragment is not a PhotoSlideshowFragment or has no
        // pager yet.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(getFragmentTag());
        if (fragment instanceof PhotoSlideshowFragment) {
            PhotoSlideshowFragment slideshowFragment = (PhotoSlideshowFragment) fragment;
            SlideshowPager slideshowView = slideshowFragment.getSlideshowView();
            if (slideshowView != null) {
                slideshowView.removeEdgeListener(this);
            }
        }

        super.onPause();
    }

    @Override
    protected void onResume() {

        // super.onResume runs first; then the listener is added and the pager is reset on every
        // resume.
        super.onResume();

        Fragment fragment = getSupportFragmentManager().findFragmentByTag(getFragmentTag());
        if (fragment instanceof PhotoSlideshowFragment) {
            PhotoSlideshowFragment slideshowFragment = (PhotoSlideshowFragment) fragment;
            SlideshowPager slideshowView = slideshowFragment.getSlideshowView();
            if (slideshowView != null) {
                slideshowView.addEdgeListener(this);
                slideshowView.onReset();
            }
        }
    }

    /**
     * Returns an empty string when the package lookup fails.
     */
    public static String getCurrentVersion(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            return packageManager.getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("UpgradeSlideActivity", "getCurrentVersion(): got exception", e);
            return "";
        }
    }

    public static String getShortVersion(String version) {
        // Keeps the first three components, e.g. "2.10.4-beta" gives "2.10.4".
        return truncateVersion(version, 3);
    }

    /**
     * Splits on dots and hyphens and rejoins up to numComponents parts with dots, so ("1.2-rc1",
     * 3) gives "1.2.rc1"; an empty string gives "".
     */
    public static String truncateVersion(String version, int numComponents) {
        String[] components = version.split("[\\.-]");

        StringBuilder builder = new StringBuilder("");
        int numUsed = Math.min(components.length, numComponents);
        for (int index = 0; index < numUsed; index++) {
            if (index != 0) builder.append('.');
            builder.append(components[index]);
        }

        return builder.toString();
    }

    // Versions newer than previousStr and not newer than currentStr, in ascending order
    public static List<String> filterVersions(List<String> versions, String currentStr, String previousStr) {
        List<String> index = new ArrayList<>();

        for (String version : versions) {

            // With previous "1.2" and current "1.4", "1.3" and "1.4" are kept while "1.2" and
            // "1.10" are dropped, since 10 exceeds 4 numerically.
            if ((compareVersions(version, previousStr) > 0) && (compareVersions(version, currentStr) <= 0)) {
                index.add(version);
            }
        }

        // Numeric order puts "1.10" after "1.9", unlike string order.
        Collections.sort(index, UpgradeSlideActivity::compareVersions);

        return index;
    }

    /**
     * Cuts at the first hyphen or space, drops dots and parses the rest, e.g. "2.1.3-beta" gives
     * 213; non-digit text throws NumberFormatException.
     */
    public static int parseVersion(String version) {
        version = version.split("[- ]")[0];
        version = version.replaceAll("\\.", "");
        return Integer.valueOf(version);
    }

    /**
     * Compares component by component as integers after cutting at the first hyphen or space;
     * missing components count as 0, so "1.2" equals "1.2.0". Non-numeric components throw
     * NumberFormatException.
     */
    private static int compareVersions(String a, String b) {
        String[] x = a.split("[- ]")[0].split("\\.");
        String[] y = b.split("[- ]")[0].split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? Integer.parseInt(x[i]) : 0;
            int q = i < y.length ? Integer.parseInt(y[i]) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }

    public static class UpgradeSlideBuilder {

        protected final String fromVersion;
        protected final String toVersion;
        /**
         * All five maps share the same version keys; the keys of layoutResources decide which
         * versions are shown.
         */
        protected final Map<String, Integer> layoutResources = new HashMap<>();
        protected final Map<String, Integer> backgroundResources = new HashMap<>();
        protected final Map<String, Integer> imageResources = new HashMap<>();
        protected final Map<String, Integer> titleResources = new HashMap<>();
        protected final Map<String, Integer> subtitleResources = new HashMap<>();
        /**
         * Null means a plain startActivity; any set value, including 0, means
         * startActivityForResult.
         */
        protected Integer requestCode;

        public UpgradeSlideBuilder(String fromVersion, String toVersion) {
            this.fromVersion = fromVersion;
            this.toVersion = toVersion;
        }

        public void start(Activity activity) {

            // The keys are version strings, filtered and ordered by their version numbers.
            List<String> keys = filterVersions(new ArrayList<>(layoutResources.keySet()), toVersion, fromVersion);

            // When no version falls in range, no activity is started.
            if (keys.isEmpty()) {
                return;
            }

            ArrayList<Integer> layouts = new ArrayList<>();
            ArrayList<Integer> backgrounds = new ArrayList<>();
            ArrayList<Integer> images = new ArrayList<>();
            ArrayList<Integer> titles = new ArrayList<>();
            ArrayList<Integer> subtitles = new ArrayList<>();
            // Index i of every list belongs to the same version, keeping the five lists parallel.
            for (String key : keys) {

                layouts.add(layoutResources.get(key));
                backgrounds.add(backgroundResources.get(key));
                images.add(imageResources.get(key));
                titles.add(titleResources.get(key));
                subtitles.add(subtitleResources.get(key));
            }

            Intent intent = new Intent(activity, UpgradeSlideActivity.class);
            intent.putIntegerArrayListExtra("UpgradeSlideActivity_layout_resources", layouts);
            intent.putIntegerArrayListExtra("UpgradeSlideActivity_background_resources", backgrounds);
            intent.putIntegerArrayListExtra("UpgradeSlideActivity_image_resources", images);
            intent.putIntegerArrayListExtra("UpgradeSlideActivity_title_resources", titles);
            intent.putIntegerArrayListExtra("UpgradeSlideActivity_subtitle_resources", subtitles);

            if (requestCode == null) {
                activity.startActivity(intent);
            } else {
                activity.startActivityForResult(intent, requestCode);
            }
        }

        /**
         * Adding a key again replaces all five ids for that version; returns this for chaining.
         */
        public UpgradeSlideBuilder addResources(String key, UpgradeSlideResources resources) {
            layoutResources.put(key, resources.layoutResources);
            backgroundResources.put(key, resources.backgroundResources);
            imageResources.put(key, resources.imageResources);
            titleResources.put(key, resources.titleResources);
            subtitleResources.put(key, resources.subtitleResources);
            return this;
        }

        public UpgradeSlideBuilder setRequestCode(int requestCode) {
            this.requestCode = requestCode;
            return this;
        }
    }
}
