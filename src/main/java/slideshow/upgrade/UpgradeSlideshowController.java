package slideshow.upgrade;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;

import app.slideshow.SlideshowPager;

import com.garrobex.ui.slideshow.Slideshow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The controller for the upgrade slideshow.
 */
public class UpgradeSlideshowController extends SlideshowPager {

    /**
     * Create a new instance of UpgradeSlideshowController.
     *
     * @param context An application context.
     * @param attrs   Optional slideshow controller attributes.
     */
    public UpgradeSlideshowController(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Lists at indices 0 to 4 of ids hold the layout, background, image, title and subtitle ids.
     * When the intent path runs, all five must exist.
     */
    @Override
    protected void resolveInitialResources(List<List<Integer>> ids) {
        final Context context = getContext();
        final List<Integer> layoutIds = ids.get(0);

        /*
         * Resolve resource ids from the activity's intent if no layouts are set.
         *
         * Each extra holds a list of resource groups, one per detail view in the slideshow.
         * To give each detail view all the resources it needs, we:
         *
         * <ul>
         * <li>Read each list of resources.
         * <li>Work out the maximum size of the groups at each index.
         * <li>Pad the shorter groups to that size.
         * <li>Append the padded resources to each id list in turn.
         * </ul>
         */
        if (context instanceof Activity) {
            final Activity activity = (Activity) context;

            final Intent intent;
            final List<Integer> counts = new ArrayList<>();
            List<List<Integer>> layoutResources;
            List<List<Integer>> backgroundResources;
            List<List<Integer>> imageResources;
            List<List<Integer>> titleResources;
            List<List<Integer>> subtitleResources;
            //noinspection TooBroadScope
            int itemCount;
            //noinspection TooBroadScope
            int layoutSize;
            //noinspection TooBroadScope
            int backgroundSize;
            //noinspection TooBroadScope
            int imageSize;
            //noinspection TooBroadScope
            int titleSize;
            //noinspection TooBroadScope
            int subtitleSize;

            // Intent extras are read only while no layouts are set. Layouts set beforehand take
            // precedence, and the other lists are then left as they are.
            if (layoutIds.isEmpty()) {
                /*
                 * Read the 2D lists of resources. counts will get filled in with the size of
                 * the largest group at each index.
                 */
                intent = activity.getIntent();
                layoutResources = readResourceSets(intent, "UpgradeSlideActivity_layout_resources", counts,
                    Collections.singletonList("layout"));
                backgroundResources = readResourceSets(intent, "UpgradeSlideActivity_background_resources", counts,
                    Arrays.asList("drawable", "color"));
                imageResources = readResourceSets(intent, "UpgradeSlideActivity_image_resources", counts,
                    Collections.singletonList("drawable"));
                titleResources = readResourceSets(intent, "UpgradeSlideActivity_title_resources", counts,
                    Collections.singletonList("string"));
                subtitleResources = readResourceSets(intent, "UpgradeSlideActivity_subtitle_resources", counts,
                    Collections.singletonList("string"));

                /*
                 * Sanity-check the sizes of the 2D lists.
                 */
                itemCount = counts.size();
                layoutSize = layoutResources.size();
                backgroundSize = backgroundResources.size();
                imageSize = imageResources.size();
                titleSize = titleResources.size();
                subtitleSize = subtitleResources.size();

                if (layoutSize != itemCount) {
                    throw new IllegalArgumentException(
                        "resolveInitialResources(): wrong number of layout sets ("
                            + layoutSize + ") expected: " + itemCount);
                }

                if (backgroundSize != itemCount) {
                    throw new IllegalArgumentException(
                        "resolveInitialResources(): wrong number of background sets ("
                            + backgroundSize + ") expected: " + itemCount);
                }

                if (imageSize != itemCount) {
                    throw new IllegalArgumentException(
                        "resolveInitialResources(): wrong number of image sets ("
                            + imageSize + ") expected: " + itemCount);
                }

                if (titleSize != itemCount) {
                    throw new IllegalArgumentException(
                        "resolveInitialResources(): wrong number of title sets ("
                            + titleSize + ") expected: " + itemCount);
                }

                if (subtitleSize != itemCount) {
                    throw new IllegalArgumentException(
                        "resolveInitialResources(): wrong number of subtitle sets ("
                            + subtitleSize + ") expected: " + itemCount);
                }

                /*
                 * Disallow scrolling off the ends of the slideshow.
                 */
                setScrollingOffEdge(false);

                /*
                 * For each detail view, pad the lists of resources to the maximum size and then
                 * append them to the base id lists. Padding fails if a group is empty while
                 * another group at the same index is not.
                 */
                appendResourceIds(layoutIds, layoutResources, counts);
                appendResourceIds(ids.get(1), backgroundResources, counts);
                appendResourceIds(ids.get(2), imageResources, counts);
                appendResourceIds(ids.get(3), titleResources, counts);
                appendResourceIds(ids.get(4), subtitleResources, counts);
            }
        }
        // The superclass always runs last, whether or not ids were extended from the intent.
        super.resolveInitialResources(ids);
    }

    /**
     * Return a 2D list of resources read from the supplied intent under an extra.
     *
     * Each element of the list holds the group of resources resolved for one item of the
     * slideshow. As we read in each resource group, we record the size of the largest group at
     * each index. We'll use this information later to pad the resource lists to the same size.
     *
     * @param intent    The intent to read the 2D list from.
     * @param extraName The name of an extra holding the list.
     * @param counts    The size of the largest group at each index; updated in place.
     * @param prefices  The resource types to resolve.
     * @return A 2D list of resources extracted from the intent.
     */
    @SuppressWarnings({"OverlyComplexMethod", "MethodWithMoreThanThreeNegations"})
    protected List<List<Integer>> readResourceSets(Intent intent, String extraName, List<Integer> counts,
        List<String> prefices) {

        final Context context = getContext();
        // A missing extra gives null here and is treated as an empty list of groups, not as an
        // error.
        final List<Integer> resources = intent.getIntegerArrayListExtra(extraName);
        final List<List<Integer>> resourceSets;
        if (resources != null) {
            final int resourceSize = resources.size();
            resourceSets = new ArrayList<>(resourceSize);
            for (int i = 0; i < resourceSize; ++i) {
                // counts is shared by every readResourceSets call. It grows only when this extra
                // is longer than every extra read before it.
                if (i == counts.size()) {
                    /*
                     * We're adding the i+1'th element, so there are now i+1 ints in counts
                     * and we're expecting to set the i'th one.
                     */
                    counts.add(0);
                }
                final List<Integer> group = Slideshow.resolveIds(
                    context, resources.get(i), prefices);
                // Keeps the largest group size per index. For example, a count of 2 and a group of
                // 3 ids leave the count at 3.
                counts.set(i, Math.max(counts.get(i), group.size()));
                resourceSets.add(group);
            }
        } else {
            // This list is immutable, but callers only read its size, which is 0.
            resourceSets = Collections.emptyList();
        }
        return resourceSets;
    }

    /**
     * Append resource ids to a base list. The supplied resources are split into groups,
     * one for each detail view in the slideshow. Each of the groups is then appended to the
     * supplied list.
     *
     * If a group is shorter than the size given in counts, its last resource will be repeated
     * as many times as is required to pad it up to that size.
     *
     * @param ids       The list to append the resource to.
     * @param resources The resources to append.
     * @param counts    The size to pad each group to.
     */
    protected void appendResourceIds(List<Integer> ids, List<List<Integer>> resources,
        List<Integer> counts) {
        final int resourceSize = resources.size();
        for (int i = 0; i < resourceSize; ++i) {
            final List<Integer> group = resources.get(i);

            /*
             * Pad groups shorter than counts with the last id of the group.
             */
            final int padding = counts.get(i) - group.size();
            if (padding > 0) {
                final int last = group.get(group.size() - 1);
                for (int j = 0; j < padding; ++j) {
                    // For example, a count of 3 and the group [a] turn the group into [a, a, a].
                    // The group list itself is modified.
                    group.add(last);
                }
            }

            ids.addAll(group);
        }
    }
}
