package app.slideshow;

import android.view.View;
import android.view.ViewGroup;

import app.bookmark.BookmarkPagerAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A pager adapter for use with slideshow components.
 *
 * <p>When adding views, this class looks for a view matching the id
 * {@link ResourceIds#image} and applies padding to that view.</p>
 */

public class SlideshowAdapter extends BookmarkPagerAdapter implements BookmarkPagerAdapter.BookmarkListener {

    /**
     * Maps each tracked page to its content wrapper. Entries are added in insertItem and never
     * removed in this class.
     */
    protected final Map<View, View> wrappersByView = new HashMap<>();
    /** If not {@code null}, a cached value to pass to
     * {@link SlideshowAdapter#setAllPadding(List)}. */
    protected List<Integer> allPadding;
    /** If not {@code null}, a cached value to pass to
     * {@link SlideshowAdapter#setStartPadding(List)}. */
    protected List<Integer> startPadding;
    /** If not {@code null}, a cached value to pass to
     * {@link SlideshowAdapter#setTopPadding(List)}. */
    protected List<Integer> topPadding;
    /** If not {@code null}, a cached value to pass to
     * {@link SlideshowAdapter#setEndPadding(List)}. */
    protected List<Integer> endPadding;
    /** If not {@code null}, a cached value to pass to
     * {@link SlideshowAdapter#setBottomPadding(List)}. */
    protected List<Integer> bottomPadding;
    /**
     * 0 means the shared wrapper height has not been worked out yet.
     */
    protected int uniformHeight;
    /**
     * Latches true once a page other than the bookmark is selected. Nothing in this class resets
     * it.
     */
    protected boolean scrolledOffEdge;

    public SlideshowAdapter() {
        super();
        // The adapter is its own bookmark listener, so onBookmarkFirst and onBookmarkLast reach
        // the pager from here.
        addListener(this);
    }

    @Override
    public void insertItem(int position, View page) {
        super.insertItem(position, page);
        // Re-apply any cached padding so the new page's image view receives it
        if (allPadding != null) setAllPadding(allPadding);
        if (startPadding != null) setStartPadding(startPadding);
        if (topPadding != null) setTopPadding(topPadding);
        if (endPadding != null) setEndPadding(endPadding);
        if (bottomPadding != null) setBottomPadding(bottomPadding);

        ViewGroup wrapper = page.findViewById(ResourceIds.content);
        // Only track content wrappers with fewer than three children
        if (wrapper != null && wrapper.getChildCount() < 3) {
            // Only wrappers with fewer than three children take part in height matching. Each new
            // one resets uniformHeight so the height is worked out again.
            wrappersByView.put(page, wrapper);
            uniformHeight = 0;
        }
    }

    /**
     * Returns the page views held by the adapter.
     *
     * @return List of page views to the caller
     */
    public List<View> getPageViews() {
        // Returns the adapter's own list, not a copy.
        return pages;
    }

    /**
     * Set the bottom padding to apply to view pages.
     *
     * <p>Bottom padding will be applied to page view images in the order specified
     * starting the first paged view. A bottom padding list can have any positive
     * number of components. If there are more views than padding components,
     * the last padding component will be used for the remaining views.</p>
     *
     * <p>Bottom padding values will be retained across adapter changes and applied
     * immediately if there is an adapter with page views.</p>
     *
     * @param bottomPadding List of add padding sizes in pixels
     */
    public void setBottomPadding(List<Integer> bottomPadding) {
        this.bottomPadding = bottomPadding;
        // The list must be non-null, and non-empty whenever pages exist, or size or get(-1)
        // throws. With no pages it is only stored. For example, [8, 4] over four pages gives 8, 4,
        // 4, 4.
        int pageCount = pages.size();
        int paddingCount = bottomPadding.size();
        int lastPadding = paddingCount - 1;
        // Only the bottom side changes; the other sides keep their current values.
        for (int i = 0; i < pageCount; ++i) {
            // Get ahold of the page
            View page = pages.get(i);
            // Get ahold of the image view
            View imageView = page.findViewById(ResourceIds.image);
            // If the current index goes beyond the number of padding
            // elements, always use the last one for the rest of the pages
            int p = i < paddingCount ? bottomPadding.get(i) : bottomPadding.get(lastPadding);
            // If the image view is valid
            if (imageView != null) {
                // Modify its default padding in place
                imageView.setPaddingRelative(imageView.getPaddingStart(),
                        imageView.getPaddingTop(), imageView.getPaddingEnd(),
                        p);
            }
        }
    }

    /**
     * Set the end padding to apply to view pages.
     *
     * <p>End padding will be applied to page view images in the order specified
     * starting the first paged view. A end padding list can have any positive
     * number of components. If there are more views than padding components,
     * the last padding component will be used for the remaining views.</p>
     *
     * <p>End padding values will be retained across adapter changes and applied
     * immediately if there is an adapter with page views.</p>
     *
     * @param endPadding List of add padding sizes in pixels
     */
    public void setEndPadding(List<Integer> endPadding) {
        this.endPadding = endPadding;
        int pageCount = pages.size();
        int paddingCount = endPadding.size();
        int lastPadding = paddingCount - 1;
        for (int i = 0; i < pageCount; ++i) {
            // Get ahold of the page
            View page = pages.get(i);
            // Get ahold of the image view
            View imageView = page.findViewById(ResourceIds.image);
            // If the current index goes beyond the number of padding
            // elements, always use the last one for the rest of the pages
            int p = i > lastPadding ? endPadding.get(lastPadding) : endPadding.get(i);
            // If the image view is valid
            if (imageView != null) {
                // Modify its default padding in place
                imageView.setPaddingRelative(imageView.getPaddingStart(),
                        imageView.getPaddingTop(), p,
                        imageView.getPaddingBottom());
            }
        }
    }

    /**
     * Set all padding values to apply to view pages.
     *
     * <p>Padding will be applied to page view images in the order specified
     * starting the first paged view. A padding list can have any positive
     * number of components. If there are more views than padding components,
     * the last padding component will be used for the remaining views.</p>
     *
     * <p>Padding values will be retained across adapter changes and applied
     * immediately if there is an adapter with page views.</p>
     *
     * @param padding List of padding size in pixels
     */
    public void setAllPadding(List<Integer> padding) {
        // Same list rules as setBottomPadding, but one value sets all four sides of each image.
        this.allPadding = padding;
        int bCount = pages.size();
        int padCount = padding.size();
        int padFill = padCount - 1;
        for (int i = 0; i < bCount; ++i) {
            // Get ahold of the page
            View page = pages.get(i);
            // Get ahold of the image view
            View imageView = page.findViewById(ResourceIds.image);
            // If the current index goes beyond the number of padding
            // elements, always use the last one for the rest of the pages
            int p = i > padFill ? padding.get(padFill) : padding.get(i);
            // Modify its default padding in place
            if (imageView != null) {
                // Relative padding, so start and end swap sides in right-to-left layouts.
                imageView.setPaddingRelative(p, p, p, p);
            }
        }
    }

    /**
     * Set the starting padding to apply to view pages.
     *
     * <p>Padding will be applied to page view images in the order specified
     * starting the first paged view. A start padding list can have any positive
     * number of components. If there are more views than padding components,
     * the last padding component will be used for the remaining views.</p>
     *
     * <p>Start padding values will be retained across adapter changes and applied
     * immediately if there is an adapter with page views.</p>
     *
     * @param startPadding List of padding size in pixels
     */
    public void setStartPadding(List<Integer> startPadding) {
        this.startPadding = startPadding;
        int pageCount = pages.size();
        int paddingCount = startPadding.size();
        int lastPadding = paddingCount - 1;
        for (int i = 0; i < pageCount; ++i) {
            // Get ahold of the page
            View page = pages.get(i);
            // Get ahold of the image view
            View imageView = page.findViewById(ResourceIds.image);
            // If the current index goes beyond the number of padding
            // elements, always use the last one for the rest of the pages
            int p = i > lastPadding ? startPadding.get(lastPadding) : startPadding.get(i);
            // If the image view is valid
            if (imageView != null) {
                // Modify its default padding in place
                imageView.setPaddingRelative(p, imageView.getPaddingTop(),
                        imageView.getPaddingEnd(),
                        imageView.getPaddingBottom());
            }
        }
    }

    /**
     * Set the top padding to apply to view pages.
     *
     * <p>Top padding will be applied to page view images in the order specified
     * starting the first paged view. A top padding list can have any positive
     * number of components. If there are more views than padding components,
     * the last padding component will be used for the remaining views.</p>
     *
     * <p>Top padding values will be retained across adapter changes and applied
     * immediately if there is an adapter with page views.</p>
     *
     * @param topPadding List of add padding sizes in pixels
     */
    public void setTopPadding(List<Integer> topPadding) {
        this.topPadding = topPadding;
        int pageCount = pages.size();
        int paddingCount = topPadding.size();
        int lastPadding = paddingCount - 1;
        for (int i = 0; i < pageCount; ++i) {
            // Get ahold of the page
            View page = pages.get(i);
            // Get ahold of the image view
            View imageView = page.findViewById(ResourceIds.image);
            // If the current index goes beyond the number of padding
            // elements, always use the last one for the rest of the pages
            int p = i > lastPadding ? topPadding.get(lastPadding) : topPadding.get(i);
            // If the image view is valid
            if (imageView != null) {
                // Modify its default padding in place
                imageView.setPaddingRelative(imageView.getPaddingStart(),
                        p, imageView.getPaddingEnd(),
                        imageView.getPaddingBottom());
            }
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Once latched, the flag stays set.
        if (!scrolledOffEdge) {
            int bookmark = currentPosition;
            // A bookmark of -1 leaves the flag unchanged.
            if (bookmark != -1) {
                // Updated before super.onPageSelected runs.
                scrolledOffEdge = position != bookmark;
            }
        }

        super.onPageSelected(position);
    }

    /**
     * Sends an idle edge event only when pages exist, the user has moved off the bookmark, and the
     * pager allows edge events.
     */
    @Override
    public void onBookmarkLast() {
        // Pagers of any other type get no event.
        if (viewPager instanceof SlideshowPager) {
            if (getCount() > 0 && scrolledOffEdge &&
                    ((SlideshowPager) viewPager).isScrollingOffEdge()) {
                ((SlideshowPager) viewPager).dispatchScrollIdle();
            }
        }
    }

    /**
     * Same conditions as onBookmarkLast, but sends an active edge event.
     */
    @Override
    public void onBookmarkFirst() {
        if (viewPager instanceof SlideshowPager) {
            if (getCount() > 0 && scrolledOffEdge &&
                    ((SlideshowPager) viewPager).isScrollingOffEdge()) {
                ((SlideshowPager) viewPager).dispatchScrollActive();
            }
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        // After the superclass step, tracked wrappers get one shared height, except on landscape
        // phones. Each tracked page is measured within the pager's size, and the tallest wrapper
        // sets the height for all; for example, 300, 420 and 380 all become 420. If all heights
        // measure 0, as before the pager has a size, uniformHeight stays 0 and the work repeats
        // next time.
        super.finishUpdate(container);

        // If the pager and wrappersByView is valid, uniform height hasn't been set yet
        // AND the container's context does NOT indicate a landscape phone
        if (viewPager != null && !wrappersByView.isEmpty() && uniformHeight == 0
                && !SlideshowHelper.isLandscapeMobile(container.getContext())) {
            // Get the pixel width
            int pixelWidth = viewPager.getMeasuredWidth();
            // Get the pixel height
            int pixelHeight = viewPager.getMeasuredHeight();
            // Create a MeasureSpec for the pixelWidth
            int maxWidthSpec = View.MeasureSpec
                    .makeMeasureSpec(pixelWidth, View.MeasureSpec.AT_MOST);
            // Create a MeasureSpec for the pixelHeight
            int maxHeightSpec = View.MeasureSpec
                    .makeMeasureSpec(pixelHeight, View.MeasureSpec.AT_MOST);

            // Iterate through all entries in wrappersByView
            for (Map.Entry<View, View> entry : wrappersByView.entrySet()) {
                // Get the page view corresponding to the current Entry
                View child = entry.getKey();
                // Measure each page view

                child.measure(maxWidthSpec, maxHeightSpec);

                // Get the latest uniformHeight value
                int latestHeight = uniformHeight;

                // Get the measured height of the page's content wrapper
                int thisHeight = entry.getValue().getMeasuredHeight();

                // replace uniformHeight with whichever of the two values is greater
                uniformHeight = Math.max(latestHeight, thisHeight);
            }

            // For each entry in wrappersByView's entrySet
            for (Map.Entry<View, View> entry : wrappersByView.entrySet()) {
                // Get the content wrapper corresponding to the current Entry
                View imageFrame = entry.getValue();
                // Set the wrapper's height to the greatest observed height
                imageFrame.getLayoutParams().height = uniformHeight;
            }
        }
    }
}
