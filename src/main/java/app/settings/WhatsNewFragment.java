/*
 * Lists past release notices, and opening a notice replays the what's-new slide for its version.
 * Slide resources live in a static map keyed by version string, filled lazily by the first
 * getFeature call. setupNoticePref looks up a notice's version in that map to attach the launch
 * intent. The "2.1906.0" entry is registered only when DeviceIds.isHijacked() is false.
 * onActivityCreated applies the same test to either set up that notice or hide it.
 */
package app.settings;

import android.content.Context;
import android.os.Bundle;

import androidx.preference.Preference;

import app.device.DeviceIds;
import app.log.DeviceUtils;
import app.settings.ui.DividerPreferenceFragment;
import slideshow.upgrade.UpgradeSlideResources;

import com.garrobex.hub.R;

import java.util.HashMap;
import java.util.Map;

public class WhatsNewFragment extends DividerPreferenceFragment{

    /**
     * Shared by every instance, and empty until getFeature first runs registerFeatures.
     */
    protected static final Map<String, UpgradeSlideResources> featuresByVersion = new HashMap<>();

    public static UpgradeSlideResources getFeature(Context context, String version){
        // registerFeatures always adds at least three entries, so later calls skip it; e.g. a
        // first getFeature(context, "1.6.2") fills the map and returns the priority hub slide.
        if(featuresByVersion.isEmpty()){
            registerFeatures(context);
        }
        // Returns null for any version without an entry, including "2.1906.0" when that entry was
        // not registered.
        return featuresByVersion.get(version);
    }

    protected static void registerFeatures(Context context){
        final Map<String, UpgradeSlideResources> features = featuresByVersion;

        features.put("2.1910.0", new UpgradeSlideResources(R.layout.slideshow_feature_near_slide,
                R.attr.bbtheme_backgroundColourPrimary,
                R.drawable.hub_whats_new_ews,
                R.string.whatsnewslide_title_ews,
                R.string.whatsnewslide_description_ews));

        if (!DeviceIds.isHijacked()) {
            features.put("2.1906.0", new UpgradeSlideResources(R.layout.slideshow_feature_near_slide,
                R.attr.bbtheme_backgroundColourPrimary,
                R.drawable.hub_whats_new_app_integration,
                R.string.whatsnewslide_title_app_integration,
                R.string.whatsnewslide_description_app_integration));
        }

        features.put("2.1902.0", new UpgradeSlideResources(R.layout.slideshow_new_look_slide,
                R.attr.bbtheme_backgroundColourPrimary,
                R.drawable.app_icon,
                R.string.slideshow_201902_feature_title_text,
                R.string.slideshow_201902_feature_subtitle_text));

        features.put("1.6.2", new UpgradeSlideResources(R.layout.slideshow_feature_near_slide,
                R.attr.bbtheme_backgroundColourPrimary,
                R.drawable.hub_whats_new_priority_hub,
                R.string.whatsnewslide_title_priority_hub,
                R.string.whatsnewslide_description_priority_hub));

    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.pref_notices, rootKey);
    }

    /**
     * key is the preference's string resource id; version both fills the title and selects the
     * slide. With no context or no cached preference, the call does nothing.
     */
    protected void setupNoticePref(int key, String version){
        final Context context = getContext();
        final Preference noticePref = getCachedPreference(key);
        if(context != null && noticePref != null) {
            // Only the pref_notices_201910_key notice ties its visibility to the device, showing
            // only where DeviceUtils.supportsEws is true.
            if(key == R.string.pref_notices_201910_key){
                noticePref.setVisible(DeviceUtils.supportsEws(context));
            }
            noticePref.setTitle(context.getString(R.string.commonui_replay_whatsnew_title, version));
            UpgradeSlideResources upgradeFeature = getFeature(context, version);
            // When no slide is registered for the version, no intent is set here.
            if(upgradeFeature != null) {
                noticePref.setIntent(UpgradeSlideResources.createIntent(context, upgradeFeature));
            }
        }
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Each version string passed here must match a key used in registerFeatures, or getFeature
        // returns null and no slide intent is attached.
        setupNoticePref(R.string.pref_notices_201910_key, "2.1910.0");
        // This mirrors the condition in registerFeatures. When isHijacked is true, the 2019-06
        // notice is not set up and is hidden to it instead.
        if (!DeviceIds.isHijacked()) {
            setupNoticePref(R.string.pref_notices_201906_key, "2.1906.0");
        } else {
            final Preference noticePref20190126 = getCachedPreference(R.string.pref_notices_201906_key);
            if (noticePref20190126 != null) {
                noticePref20190126.setVisible(false);
            }
        }
        setupNoticePref(R.string.pref_notices_201902_key, "2.1902.0");
        setupNoticePref(R.string.pref_notices_201808_key, "1.6.2");
    }
}
