package slideshow.upgrade;

import android.content.Context;
import android.content.Intent;

import com.garrobex.pim.slideshow.upgrade.UpgradeSlideActivity;

/**
 * A class to describe the resources to display in an upgrade slideshow activity.
 */
public class UpgradeSlideResources {

    /**
     * The slide layout.
     */
    public final int layoutResources;

    /**
     * The resources displayed behind the slide.
     */
    public final int backgroundResources;

    /**
     * The resources displayed as the slide's image.
     */
    public final int imageResources;

    /**
     * The resources displayed as the slide's title.
     */
    public final int titleResources;

    /**
     * The resources displayed as the slide's subtitle.
     */
    public final int subtitleResources;

    /**
     * Initialize UpgradeSlideResources.
     *
     * @param layout     The layout.
     * @param background The background colour resources.
     * @param image      The image resources.
     * @param title      The title resources.
     * @param subtitle   The subtitle resources.
     */
    public UpgradeSlideResources(int layout, int background, int image, int title, int subtitle) {
        // Ids are stored as given, with no check, so zero or an unrelated id is accepted here.
        this.layoutResources = layout;
        this.backgroundResources = background;
        this.imageResources = image;
        this.titleResources = title;
        this.subtitleResources = subtitle;
    }
    /**
     * Create an intent for the upgrade and initialize it with the resources.
     * @param context The context to create the intent with.
     * @param upgradeSlide The slide resources to initialize the intent with.
     * @return     The initialized intent.
     */
    public static Intent createIntent(Context context, UpgradeSlideResources upgradeSlide) {
        // The intent always targets UpgradeSlideActivity, and each field goes under its own extra
        // key. A null upgradeSlide throws NullPointerException at the first field read.
        Intent intent = new Intent(context, UpgradeSlideActivity.class);
        intent.putExtra("SlideshowFragment_layout_resources", upgradeSlide.layoutResources);
        intent.putExtra("SlideshowFragment_background_resources", upgradeSlide.backgroundResources);
        intent.putExtra("SlideshowFragment_image_resources", upgradeSlide.imageResources);
        intent.putExtra("SlideshowFragment_title_resources", upgradeSlide.titleResources);
        intent.putExtra("SlideshowFragment_subtitle_resources", upgradeSlide.subtitleResources);
        return intent;
    }
}
