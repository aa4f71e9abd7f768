package app.slideshow;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.viewpager.widget.PagerAdapter;

import app.bookmark.BookmarkPagerAdapter;
import app.pager.widget.DecorFrameLayout;

import com.garrobex.ui.slideshow.Slideshow;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * An extended ViewPager with some additional functionality related to slideshows
 *
 * @see SlideshowHelper
 */
public class SlideshowPager extends Slideshow {

    /**
     * Callback interface for responding to "scroll idle" and "scroll active" edge events.
     */
    public interface EdgeListener {
        /**
         * Called for an edge scroll event.
         *
         * @param active {@code true} for a "scroll active" event,
         *               {@code false} for a "scroll idle" event.
         */
        void onScrollEdge(boolean active);
    }

    /**
     * Re-lays the pinned view whenever the adapter's data changes. A pinned width of 0 makes
     * layoutPinnedView work out the width from the pages.
     */
    protected final DataSetObserver adapterObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            // Get the slideshow adapter from the pager
            SlideshowAdapter adapter = (SlideshowAdapter) getAdapter();
            if (adapter != null) {
                layoutPinnedView(adapter, SlideshowPager.this.getMeasuredWidth(), 0);
            }
        }
    };

    /**
     * Adding the same listener twice keeps one copy. Dispatch order follows the HashSet and is
     * unspecified.
     */
    protected final Set<EdgeListener> edgeListeners = new HashSet<>();
    /** If not {@code null}, a cached value to pass to
     * {@link SlideshowAdapter#setAllPadding(List)}. */
    protected List<Integer> padding;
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
    /** When using a slideshow pinned image, an optional view to span this pinned region. */
    protected PagerNavigationBar pinnedView;
    /** Container that wraps the pinned view, or {@code null} when not used */
    protected final DecorFrameLayout edgeShadow;
    /** {@code true} to dispatch edge scroll events, {@code false} to not dispatch them. */
    protected boolean scrollingOffEdge = true;

    /**
     * Construct an instance of this class.
     * @param context The context to use.
     * @param attrs The attribute set to use.
     */
    public SlideshowPager(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        // The landscape phone check runs once, at construction. edgeShadow is final, so a pager
        // built in another orientation never wraps its pinned view.
        if (SlideshowHelper.isLandscapeMobile(context)) {
            edgeShadow = new DecorFrameLayout(context);
        } else {
            edgeShadow = null;
        }
    }

    @Override
    protected BookmarkPagerAdapter createAdapter() {
        return new SlideshowAdapter();
    }

    /**
     * Hook with no behaviour here.
     */
    public void onReset() {
        // Do nothing
    }

    @Override
    public void addView(final View child, final int index, final ViewGroup.LayoutParams params) {
        // Any PagerNavigationBar child becomes the pinned view; a later one replaces an earlier
        // one.
        if (child instanceof PagerNavigationBar) {
            pinnedView = (PagerNavigationBar) child;
        }

        // In landscape on phones the bar goes inside edgeShadow at full width and wrapped height.
        // edgeShadow is then added once with the caller's params, but without the requested index.
        if (edgeShadow != null && child == pinnedView) {
            FrameLayout.LayoutParams innerParams
                    = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            edgeShadow.addView(child, innerParams);
            if (edgeShadow.getParent() == null) {
                super.addView(edgeShadow, params);
            }
        } else {
            super.addView(child, index, params);
        }
    }

    /**
     * Add a callback for edge scroll events.
     *
     * @param listener Listener to receive a callback
     * @see SlideshowPager.EdgeListener
     */
    public void addEdgeListener(SlideshowPager.EdgeListener listener) {
        edgeListeners.add(listener);
    }

    /**
     * Compute {@link MeasureSpec} values to use for width and height.
     *
     * <p>This method is used during layout and should have no side effects.</p>
     *
     * @param pageViews Collection of page views
     * @param specWidth Current layout spec width
     * @return Package containing resulting {@link MeasureSpec} values
     */
    protected Pair<Integer, Integer> computeMeasureSpecs(List<View> pageViews, int specWidth) {
        // Constrain the width to the new width and prevent the page from increasing in size
        int widthSpec = MeasureSpec.makeMeasureSpec(specWidth, MeasureSpec.AT_MOST);

        // From the pager, extract the current page and get its height to help
        // constrain the overall height of the pager when child views are measured.
        View view = pageViews.get(this.getCurrentItem());
        // getCurrentItem must index an existing page, or get throws. A page not yet measured has
        // height 0, which gives AT_MOST 0 for the height.
        Integer maxHeight = view.getMeasuredHeight();

        // Constrain the height to the current page's height and prevent the page from growing
        int heightSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);

        // For example, a specWidth of 1080 gives a width spec of AT_MOST 1080.
        return Pair.create(widthSpec, heightSpec);
    }

    /**
     * Test whether edge scroll events are dispatched.
     *
     * @return {@code true} if edge scroll events are dispatched, {@code false} otherwise.
     * @see #setScrollingOffEdge(boolean)
     */
    public boolean isScrollingOffEdge() {
        return scrollingOffEdge;
    }

    /**
     * Called to lay out the pinned view, if any.
     *
     * @param adapter Adapter for the pager view
     * @param specWidth Current measure spec width for child measurement
     * @param pinnedWidth Already known width to use if greater than zero, otherwise this will be
     *                    the implied width from the rest of the text content
     */
    protected void layoutPinnedView(SlideshowAdapter adapter, int specWidth, int pinnedWidth) {
        // Nothing to do without both the pinned view and its container
        if (pinnedView == null || edgeShadow == null) {
            // Only landscape phone pagers create edgeShadow, so other configurations return here.
            return;
        }

        // From the adapter, get the list of pages
        List<View> views = adapter.getPageViews();
        // Compute measure specs that correspond to this slideshow's current rendering size
        Pair<Integer, Integer> specs = computeMeasureSpecs(views, specWidth);
        // Any positive width passed in is used as given, without measuring the pages.
        if (pinnedWidth <= 0) {
            // If there is no pinned width, measure the pages to find the right size
            pinnedWidth = specWidth;
            for (View child : views) {
                pinnedWidth = clampToContentWidth(child, pinnedWidth, specs.first, specs.second);
            }
        }

        // Remeasure the pinned view if its width differs from the pinned width
        if (pinnedWidth != pinnedView.getMeasuredWidth()) {
            // Only the width is forced; the pinned view keeps its current measured height.
            int measureSpecWidth = MeasureSpec.makeMeasureSpec(pinnedWidth, MeasureSpec.EXACTLY);
            int measureSpecHeight = MeasureSpec
                    .makeMeasureSpec(pinnedView.getMeasuredHeight(), MeasureSpec.EXACTLY);
            pinnedView.measure(measureSpecWidth, measureSpecHeight);
        }

        // Padding is set only for left-to-right layouts; right-to-left leaves the existing
        // padding. For example, a measured width of 1920 and a pinned width of 640 give a left
        // padding of 1280.
        if (getLayoutDirection() == LAYOUT_DIRECTION_LTR) {
            // Indent only on the start side of the outer layout
            edgeShadow.setPadding(getMeasuredWidth() - pinnedWidth, 0, 0, 0);
        }
    }

    /**
     * Listeners must not add or remove themselves during dispatch, or the HashSet iterator throws
     * ConcurrentModificationException. The scrollingOffEdge flag is checked by the caller, not
     * here.
     */
    protected void dispatchScrollIdle() {
        final Iterator<SlideshowPager.EdgeListener> itr = edgeListeners.iterator();
        while (itr.hasNext()) {
            SlideshowPager.EdgeListener l = itr.next();
            l.onScrollEdge(false);
        }
    }

    /**
     * Same iteration rule as dispatchScrollIdle.
     */
    protected void dispatchScrollActive() {
        final Iterator<SlideshowPager.EdgeListener> itr = edgeListeners.iterator();
        while (itr.hasNext()) {
            SlideshowPager.EdgeListener l = itr.next();
            l.onScrollEdge(true);
        }
    }

    /**
     * Remove a callback for edge scroll events.
     *
     * @param listener Listener to remove
     * @see SlideshowPager.EdgeListener
     */
    public void removeEdgeListener(SlideshowPager.EdgeListener listener) {
        edgeListeners.remove(listener);
    }

    /**
     * Measure the given child content view and return a possibly adjusted maximum size to use
     * for pinned view width constraints.
     *
     * @param child View containing pager page content
     * @param currentWidth Currently known max content width
     * @param widthSpec MeasureSpec value to use when measuring the content view
     * @param heightSpec MeasureSpec value to use when measuring the content view
     * @return Possibly updated maximum content width
     */
    protected int clampToContentWidth(View child, int currentWidth,
                                      int widthSpec, int heightSpec) {
        // From the child, extract the content view
        View cv = child.findViewById(ResourceIds.content);
        // A page without a content view leaves the width unchanged.
        if (cv != null) {
            // Extract the width of the content view
            int contentWidth = cv.getMeasuredWidth();

            // Measures the whole page only when the content has no width yet, so pages that are
            // already measured are not measured again.
            if (contentWidth <= 0) {
                // Not measured yet, so measure the child first
                child.measure(widthSpec, heightSpec);
                contentWidth = cv.getMeasuredWidth();
            }

            // Keep the smaller of the current and the content width
            currentWidth = Math.min(currentWidth, contentWidth);
        }

        // Returns min(currentWidth, contentWidth). For example, 800 and 600 give 600.
        return currentWidth;
    }

    @Override
    protected void onMeasure(final int specWidth, final int specHeight) {
        // Runs the normal measure first, so getMeasuredWidth below holds this pass's width.
        super.onMeasure(specWidth, specHeight);

        // Get the measured width
        int width = getMeasuredWidth();

        // Get the slideshow adapter from the pager
        SlideshowAdapter adapter = getAdapter() instanceof SlideshowAdapter ? (SlideshowAdapter) getAdapter() : null;
        // Only in landscape on phones and with a valid adapter
        if (SlideshowHelper.isLandscapeMobile(getContext()) && adapter != null) {
            // Fetch all page views
            List<View> pages = adapter.getPageViews();
            // Compute measure spec values to use for measurements
            Pair<Integer, Integer> specs = computeMeasureSpecs(pages, width);
            // The minimum pinned image width is a third of the measured width
            int pinnedWidth = (int) (width * .33f);
            // Iterate through each page
            int contentWidth = width;
            // contentWidth starts at the full width and shrinks to the narrowest page content. The
            // minimum pinned width is a third of that: a width of 1080 gives (int)(1080 * .33f) =
            // 356.
            for (View child : pages) {
                // From the child, extract the image view using the expected id
                View imageWrapper = child.findViewById(ResourceIds.image);
                // Pages without the image id are still measured for content width below.
                if (imageWrapper != null) {
                    // Extract the layout params for the view
                    ViewGroup.LayoutParams layoutParams = imageWrapper.getLayoutParams();
                    // Extract the width of the image view
                    int lParamWidth = layoutParams.width;
                    // If the width is WRAP_CONTENT or MATCH_PARENT
                    if (lParamWidth == ViewGroup.LayoutParams.WRAP_CONTENT
                            || lParamWidth == ViewGroup.LayoutParams.MATCH_PARENT) {
                        // Measure the view at least at the minimum pinned width
                        imageWrapper.setMinimumWidth(pinnedWidth);
                    } else if (lParamWidth < pinnedWidth) {
                        // Set the margins to half of the difference so the image is
                        // centered in the minimum pinned width space
                        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                            // For example, a fixed width of 200 against a pinned width of 356
                            // gives margins of 78 on each side. Left and right are set rather than
                            // start and end.
                            ViewGroup.MarginLayoutParams marginLayout
                                    = (ViewGroup.MarginLayoutParams) layoutParams;
                            marginLayout.rightMargin = marginLayout.leftMargin
                                    = (pinnedWidth - lParamWidth) / 2;
                        }
                    }
                }

                // Specs come from the current page, so every page is measured within its height.
                contentWidth = clampToContentWidth(child, contentWidth, specs.first, specs.second);
            }

            // contentWidth is positive here whenever measured content exists, so the pinned view
            // uses it directly.
            layoutPinnedView(adapter, width, contentWidth);
        }
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        // The old adapter is detached from the observer before the swap.
        PagerAdapter old = getAdapter();
        if (old != null) {
            old.unregisterDataSetObserver(adapterObserver);
        }
        // Cached padding is pushed before super.setAdapter. Adapters of any other type get no
        // padding.
        if (adapter instanceof SlideshowAdapter) {
            SlideshowAdapter padded = (SlideshowAdapter) adapter;
            // All-side padding is applied first, so the per-side lists below override its values.
            if (padding != null) {
                padded.setAllPadding(padding);
            }
            if (startPadding != null) {
                padded.setStartPadding(startPadding);
            }
            if (topPadding != null) {
                padded.setTopPadding(topPadding);
            }
            if (endPadding != null) {
                padded.setEndPadding(endPadding);
            }
            if (bottomPadding != null) {
                padded.setBottomPadding(bottomPadding);
            }
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerDataSetObserver(adapterObserver);
        }
    }

    /**
     * Set the bottom padding to apply to view pages.
     *
     * <p>The bottom padding will be applied to page view images. A bottom padding list
     * can have any positive number of components. If there are more views than
     * padding components, the last padding component will be used for the
     * remaining views.</p>
     *
     * <p>Bottom padding values will be retained across adapter changes and applied
     * immediately if there is an adapter with page views.</p>
     *
     * @param bottomPadding List of add padding sizes in pixels
     */
    public void setImageBottomPadding(List<Integer> bottomPadding) {
        this.bottomPadding = bottomPadding;
        // The cast requires any attached adapter to be a SlideshowAdapter. The list is also cached
        // for later adapters.
        SlideshowAdapter adapter = (SlideshowAdapter) getAdapter();
        if (adapter != null) {
            adapter.setBottomPadding(bottomPadding);
        }
    }

    /**
     * Set the end padding to apply to view pages.
     *
     * <p>The end padding will be applied to page view images. An end padding list
     * can have any positive number of components. If there are more views than
     * padding components, the last padding component will be used for the
     * remaining views.</p>
     *
     * <p>end padding values will be retained across adapter changes and applied
     * immediately if there is an adapter with page views.</p>
     *
     * @param endPadding List of add padding sizes in pixels
     */
    public void setImageEndPadding(List<Integer> endPadding) {
        this.endPadding = endPadding;
        SlideshowAdapter adapter = (SlideshowAdapter) getAdapter();
        if (adapter != null) {
            adapter.setEndPadding(endPadding);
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
    public void setImagePadding(List<Integer> padding) {
        this.padding = padding;
        SlideshowAdapter adapter = (SlideshowAdapter) getAdapter();
        if (adapter != null) {
            adapter.setAllPadding(padding);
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
    public void setImageStartPadding(List<Integer> startPadding) {
        this.startPadding = startPadding;
        SlideshowAdapter adapter = (SlideshowAdapter) getAdapter();
        if (adapter != null) {
            adapter.setStartPadding(startPadding);
        }
    }

    /**
     * Set the top padding to apply to view pages.
     *
     * <p>The top padding will be applied to page view images. A top padding list
     * can have any positive number of components. If there are more views than
     * padding components, the last padding component will be used for the
     * remaining views.</p>
     *
     * <p>Top padding values will be retained across adapter changes and applied
     * immediately if there is an adapter with page views.</p>
     *
     * @param topPadding List of add padding sizes in pixels
     */
    public void setImageTopPadding(List<Integer> topPadding) {
        this.topPadding = topPadding;
        SlideshowAdapter adapter = (SlideshowAdapter) getAdapter();
        if (adapter != null) {
            adapter.setTopPadding(topPadding);
        }
    }

    /**
     * Configure whether edge scroll events are dispatched to {@link EdgeListener}s.
     *
     * <p>Defaults to {@code true}.</p>
     *
     * @param scrolledOffEdge {@code true} to dispatch edge scroll events,
     *                        {@code false} to not dispatch them.
     */
    public void setScrollingOffEdge(boolean scrolledOffEdge) {
        // Only gates the adapter's calls to dispatchScrollIdle and dispatchScrollActive; those
        // methods do not check it themselves.
        this.scrollingOffEdge = scrolledOffEdge;
    }

}
