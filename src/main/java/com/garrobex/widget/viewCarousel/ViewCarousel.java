package com.garrobex.widget.viewCarousel;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import androidx.viewpager.widget.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.InputDevice;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.Adapter;
import android.widget.RelativeLayout;

import com.garrobex.hub.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * <p>ViewCarousel is a widget that allows the user to page through simple
 * views along the horizontal axis (swipe left and right).</p>
 *
 * <p>Create the carousel by adding the widget to your activity's layout file:</p>
 *
 * <pre>{@code
 * <com.garrobex.widget.viewCarousel.ViewCarousel
 *         android:id="@+id/carousel"
 *         android:layout_width="match_parent"
 *         android:layout_height="fill_parent"
 *         android:layout_alignParentTop="true"/>
 * }</pre>
 *
 * <p>When implementing a ViewCarousel, remember to let the user know the details of the app's
 * functionality. ViewCarousel overlay options provide some ways to do this. Another way is to
 * make each page of the carousel explain that functionality--one page, part of one page, or
 * several pages.</p>
 *
 */
public class ViewCarousel extends RelativeLayout {

    /**
     * Display the 'next page' button
     * @see #setOverlayOptions(int)
     */
    public static final int DISPLAY_NEXT = 0x02;

    /**
     * Display the 'previous page' button
     * @see #setOverlayOptions(int)
     */
    public static final int DISPLAY_PREVIOUS = 0x01;

    /**
     * Display dots indicating current page and number of pages
     * @see #setOverlayOptions(int)
     */
    public static final int DISPLAY_DOTS = 0x04;

    /**
     * Display the 'Skip' button
     * @see #setOverlayOptions(int)
     */
    public static final int DISPLAY_SKIP = 0x10;

    /**
     * Display the 'Got it' button
     * @see #setOverlayOptions(int)
     */
    public static final int DISPLAY_GOT_IT = 0x08;

    final static boolean IS_ENABLED = true;

    final static boolean IS_DISABLED = false;

    /**
     * Callback interface for responding to changing state of the selected page.
     */
    public interface CarouselListener {

        /**
         * Indicates that the pager is currently being dragged by the user.
         */
        int SCROLL_STATE_DRAGGING = ViewPager.SCROLL_STATE_DRAGGING;

        /**
         * Indicates that the pager is in the process of settling to a final
         * position.
         */
        int SCROLL_STATE_SETTLING = ViewPager.SCROLL_STATE_SETTLING;

        /**
         * This method will be invoked when the current page is scrolled, either
         * as part of a programmatically initiated smooth scroll or a user
         * initiated touch scroll.
         *
         * @param position Position index of the first page currently being displayed.
         * Page position+1 will be visible if positionOffset is nonzero.
         * @param positionOffset Value from [0, 1) indicating the offset from the page at
         * position.
         * @param positionOffsetPixels Value in pixels indicating the offset from position.
         */
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        /**
         * This method will be invoked when a new page becomes selected. Animation is
         * not necessarily complete.
         *
         * @param position Position index of the selected page.
         */
        void onPageSelected(int position);

        /**
         * Called when the scroll state changes. Useful for discovering when the
         * user begins dragging, when the pager is automatically settling to the
         * current page, or when it is fully stopped/idle.
         *
         * @param state The new scroll state.
         * @see ViewPager#SCROLL_STATE_IDLE
         * @see ViewPager#SCROLL_STATE_DRAGGING
         * @see ViewPager#SCROLL_STATE_SETTLING
         */
        void onPageScrollStateChanged(int state);

        /**
         * This method will be invoked when the current page is changed,
         * after any animation of drag gestures is complete.
         *
         * @param position Position index of the selected page.
         */
        void onPageChanged(int position);
    }

    /**
     * Bundle keys for the saved state. KEY_INDEX holds the raw ViewPager item, not the
     * direction-adjusted value from getCurrentPage. Restoring it with setCurrentItem therefore
     * puts back the same physical page.
     */
    private static final String KEY_SUPER_STATE = "VIEW_CAROUSEL_SUPER";
    private static final String KEY_INDEX = "VIEW_CAROUSEL_INDEX";

    /**
     * Wraps the application's Adapter. The ViewPager is given this wrapper, never the application
     * adapter itself.
     */
    private SlideAdapter adapter;
    /**
     * Page padding is overlap / 2 + margin, and the pager's page margin is -overlap. For example,
     * overlap 40 and margin 10 give padding 30 and page margin -40. Both fields stay non-negative
     * because their setters clamp.
     */
    private int overlap = 0;
    private int margin = 0;
    private ViewPager pager;
    private ViewCarouselOverlay overlay;
    private OverlayClickListener overlayListener;
    private ViewCarouselPageListener pageListener;
    /**
     * Kept here so the getter returns the clamped value. It is applied to the pager in init and in
     * setOffscreenPageLimit.
     */
    private int mOffscreenPageLimit = 3;
    private GestureDetector gestureDetector;
    private GestureHandler gestureListener;

    /**
     * Both lists are created at the end of init, so they exist before any public method runs. The
     * getters hand out these live lists, not copies.
     */
    private List<ViewPager.OnPageChangeListener> pageChangeListeners;
    private List<CarouselListener> carouselListeners;

    /**
     * Basic constructor that creates the adapter and calls the
     * init function.
     * @param context The application context.
     */
    public ViewCarousel(Context context) {
        super(context);
        init(context);
    }

    public ViewCarousel(Context context, AttributeSet attrs){
        super(context, attrs);
        init(context);
    }

    public ViewCarousel(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * The four-argument super constructor exists only from Android 5.0 (API 21), hence the
     * TargetApi annotation. Older releases must use the other constructors.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ViewCarousel(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * @inheritDoc
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        // The superclass state is nested inside the Bundle so onRestoreInstanceState can unwrap it
        // before restoring the page.
        Parcelable superState = super.onSaveInstanceState();
        Bundle bundle = new Bundle();
        bundle.putParcelable(KEY_SUPER_STATE, superState);
        bundle.putInt(KEY_INDEX, pager.getCurrentItem());
        return bundle;
    }

    /**
     * @inheritDoc
     */
    @Override
    protected void onRestoreInstanceState(Parcelable state){
        // Only a Bundle carries this view's saved page; anything else goes
        // straight to the superclass.
        if (state.getClass() != Bundle.class) {
            super.onRestoreInstanceState(state);
            return;
        }
        Bundle bundle = (Bundle) state;
        super.onRestoreInstanceState(bundle.getParcelable(KEY_SUPER_STATE));
        // A missing key falls back to pager item 0.
        pager.setCurrentItem(bundle.getInt(KEY_INDEX, 0));
        // Brings the dots and buttons in line with the restored item and the current page count.
        updateOverlay();
    }

    /**
     * Set the adapter that provides the pages.
     * @param adapter The adapter implemented in the application.
     */
    public void setAdapter(Adapter adapter) {
        this.adapter.setAdapter(adapter);
        // The wrapper receives the new adapter first, so its count is current for setPage and for
        // the overlay update below.
        pager.setAdapter(this.adapter);
        // Under RTL the first logical page is the last pager item. setPage(0) maps to item count -
        // 1, so the carousel opens on the first page.
        if(TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == LAYOUT_DIRECTION_RTL){
            setPage(0);
        }
        overlay.updateState(pager.getCurrentItem(), this.adapter.getCount());
    }

    /**
     * Initializes the widget by setting all non-conditional fields to their
     * default values and setting up this view's layout in the Android context.
     * @param context The application context.
     */
    private void init(Context context) {

        // Set up slide adapter with default values
        adapter = new SlideAdapter(this);
        // overlap and margin are still 0 here, so this sets padding 0. setOverlap and setMargin
        // recompute it later.
        adapter.setPadding(overlap/2 + margin);

        // Inflate slides layout from XML
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // pager is still null at this point, so the layout is inflated without a parent and then
        // added to this view.
        addView(inflater.inflate(R.layout.view_carousel_layout, pager));

        // This lookup only works after the addView above, because findViewById searches this
        // view's children.
        pager = (ViewPager)findViewById(R.id.slides_pager);
        pageListener = new ViewCarouselPageListener(this);
        pager.setOnPageChangeListener(pageListener);
        pager.setOffscreenPageLimit(mOffscreenPageLimit);
        // A negative page margin pulls neighbouring pages together so they overlap by overlap
        // pixels.
        pager.setPageMargin(overlap*-1);

        overlayListener = new OverlayClickListener(this);

        overlay = (ViewCarouselOverlay)findViewById(R.id.slides_overlay);
        // Must follow the overlay lookup above, because setOverlayPadding forwards to the overlay.
        setOverlayPadding(getResources().getDimensionPixelSize(R.dimen.view_carousel_overlay_padding));
        overlay.setListener(overlayListener);
        // Replaces the overlay's all-enabled default with dots only.
        overlay.setDisplayOptions(DISPLAY_DOTS);

        gestureListener = new GestureHandler();
        gestureDetector = new GestureDetector(getContext(), gestureListener);

        pageChangeListeners = new ArrayList<ViewPager.OnPageChangeListener>();
        carouselListeners = new ArrayList<CarouselListener>();

    }

    /**
     * Navigates the ViewPager to the next page. This is done by either going up
     * or down depending on the layout direction currently set on the system.
     * For LTR, it goes up, and for RTL, it goes down.
     */
    void next() {
        // Pager items run in reverse under RTL, so the logical next page is the lower item index.
        if(TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) ==
                LAYOUT_DIRECTION_LTR) {
            pager.setCurrentItem((pager.getCurrentItem() + 1), true);
        } else {
            pager.setCurrentItem((pager.getCurrentItem() - 1), true);
        }
    }

    /**
     * Navigates the ViewPager to the previous page. This is done by either going down
     * or up depending on the layout direction currently set on the system.
     * For LTR, it goes down, and for RTL it goes up.
     */
    void previous() {
        // Mirror of next(): under RTL the logical previous page is the higher item index.
        if(TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) ==
                LAYOUT_DIRECTION_LTR) {
            pager.setCurrentItem((pager.getCurrentItem() - 1), true);
        } else {
            pager.setCurrentItem((pager.getCurrentItem() + 1), true);
        }
    }

    /**
     * Navigates the ViewPager to the page provided. If the layout direction is RTL,
     * the position is descending, otherwise it is ascending.
     * @param pos The requested page number.
     */
    public void setPage(int pos) {
        goToPage(pos, false);
    }

    /**
     * Navigates the ViewPager to the page provided.  If the layout direction is
     * RTL, the position is descending, otherwise it is ascending.
     * @param pos The requested page number.
     * @param isForced Whether or not to force the change.
     * <ul>
     *     <li> true: use the position as given, whatever the layout direction</li>
     *     <li> false: use descending positions for RTL</li>
     * </ul>
     */
    void goToPage(int pos, boolean isForced) {
        // isForced skips the RTL mirroring, so pos is taken as a raw pager item.
        if (TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == LAYOUT_DIRECTION_LTR || isForced) {
            if (pos < 0) {
                // If the initially requested page is out of bounds, set it to 0
                pager.setCurrentItem(0);
            } else if (pos >= adapter.getCount()) {
                // if it's greater than the number of pages, set it to the last one
                pager.setCurrentItem((adapter.getCount() - 1));
            } else {
                pager.setCurrentItem(pos);
            }
        } else {
            // RTL slide layout is descending: if the requested page is out of
            // bounds, we set it to the last page (the 0th page in RTL)
            if(pos < 0) {
                pager.setCurrentItem((adapter.getCount() - 1));
            } else if (pos >= adapter.getCount()) {
                pager.setCurrentItem(0);
            } else {
                // Example: with 5 pages, pos 1 gives item 3 and pos 0 gives item 4.
                pager.setCurrentItem(adapter.getCount() - pos - 1);
            }
        }
    }

    /**
     * Walks over the carousel listeners without notifying them.
     *
     * @param position
     *            Position index of the newly selected page.
     */
    public void notifyPageSelected(int position) {
        for (CarouselListener listener : carouselListeners) {
        }
    }

    /**
     * Returns the total number of pages in the carousel.
     * @return The number of pages.
     */
    public int getPageCount() {
        return adapter.getCount();
    }

    /**
     * Returns the current page of the carousel.
     * @return The current page number.
     */
    public int getCurrentPage() {
        if(TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) ==
                LAYOUT_DIRECTION_LTR) {
            return pager.getCurrentItem();
        } else {
            // Inverse of the RTL mapping in goToPage. With 5 pages, item 3 reports page 1.
            return adapter.getCount() - pager.getCurrentItem() - 1;
        }
    }

    /**
     * Forces an update of the overlay.
     */
    void updateOverlay(){
        // Passes the raw pager item; the overlay applies its own RTL handling.
        overlay.updateState(pager.getCurrentItem(), adapter.getCount());
    }

    /**
     * Gets the ViewPager in use by the ViewCarousel.
     * @return The ViewPager in use by the ViewCarousel.
     */
    ViewPager getViewPager() {
        return pager;
    }

    /**
     * Sets the overlap between pages. A negative value will be disregarded
     * and will be zeroed out.
     * @param overlap The overlap in pixels
     */
    public void setOverlap(int overlap){
        if (overlap < 0) overlap = 0;
        this.overlap = overlap;
        pager.setPageMargin((this.overlap) * -1);
        if (adapter != null) {
            // Integer division drops an odd pixel. Overlap 5 with margin 0 gives padding 2, while
            // the page margin stays -5.
            adapter.setPadding((overlap / 2) + margin);
        }
    }

    /**
     * Sets the margin outside each slide. A negative value will be disregarded
     * and set to 0.
     * @param margin The margin in pixels.
     */
    public void setMargin(int margin) {
        this.margin = margin < 0 ? 0 : margin;
        // Passing the stored overlap leaves it unchanged while the padding picks up the new
        // margin.
        setOverlap(overlap); // setPadding is invoked in setOverlap
    }

    /**
     * Gets the margin being used outside each slide.
     * @return The margin in pixels.
     */
    public int getMargin() {
        return this.margin;
    }

    /**
     * Allows you to enable or disable the Next, Previous, Skip or Got It buttons
     * below the carousel.
     * <p></p>
     * <p>
     * Negative integer values will be disregarded and zeroed out.
     * Possible values (multiple combine via logical or):
     * <ul>
     * <li>{@link #DISPLAY_PREVIOUS} to show the Previous button</li>
     * <li>{@link #DISPLAY_NEXT} to show the Next button</li>
     * <li>{@link #DISPLAY_DOTS} to show the page pips</li>
     * <li>{@link #DISPLAY_SKIP} to show the Skip button</li>
     * <li>{@link #DISPLAY_GOT_IT} to show the "Got It" button</li>
     * </ul>
     * @param options Bit values for which options to show.
     */
    public void setOverlayOptions(int options){
        int trueOptions = options;
        if(options < 0){
            trueOptions = 0;
        }
        // setDisplayOptions shows an enabled Next or Previous button regardless of the page, and
        // it leaves Skip and Got It to updateState. The state update below is what hides buttons
        // at the ends.
        overlay.setDisplayOptions(trueOptions);

        // Guard against a missing pager or adapter before updating the overlay.
        if (pager != null) {
            if (adapter != null) {
                overlay.updateState(pager.getCurrentItem(), adapter.getCount());
            }
        }
    }

    /**
     * Sets the left and right padding in pixels around the overlay frame.
     * @param padding The padding value in pixels.
     */
    public void setOverlayPadding(int padding){
        // Only left and right change; top and bottom keep their current values.
        overlay.setPadding(padding);
    }

    /**
     * Sets the left and right padding in dp around the overlay frame.
     * @param padding_in_dp The padding value in dp.
     */
    public void setOverlayPaddingDp(int padding_in_dp){overlay.setPaddingDp(padding_in_dp);}

    /**
     * Sets the padding in pixels around the overlay frame.
     * @param padding_left The left padding value in pixels.
     * @param padding_top The top padding value in pixels.
     * @param padding_right The right padding value in pixels.
     * @param padding_bottom The bottom padding value in pixels.
     */
    public void setOverlayPaddingRect(int padding_left, int padding_top, int padding_right, int padding_bottom){
        overlay.setPadding(padding_left, padding_top, padding_right, padding_bottom);
    }

    /**
     * Sets the padding in dp around the overlay frame.
     * @param padding_left_in_dp The left padding value in dp.
     * @param padding_top_in_dp The top padding value in dp.
     * @param padding_right_in_dp The right padding value in dp.
     * @param padding_bottom_in_dp The bottom padding value in dp.
     */
    public void setOverlayPaddingDpRect(int padding_left_in_dp, int padding_top_in_dp, int padding_right_in_dp, int padding_bottom_in_dp){
        overlay.setPaddingDp(padding_left_in_dp, padding_top_in_dp, padding_right_in_dp, padding_bottom_in_dp);
    }

    /**
     * Gets the overlap being used between each slide.
     * @return The advanced overlap amount in pixels.
     */
    public int getOverlap() {
        return overlap;
    }

    /**
     * Set the number of pages that should be retained to either side of the
     * current page in the view hierarchy.<p></p>
     * Pages beyond this limit will be recreated from the adapter when needed.
     * @param limit The limit, in the range of 0 to infinity.
     */
    public void setOffscreenPageLimit(int limit){
        mOffscreenPageLimit = limit < 0 ? 0 : limit;
        pager.setOffscreenPageLimit(mOffscreenPageLimit);
    }

    /**
     * Returns the number of pages the system will retain either side of the
     * current page before it will ask you to recreate the adapter as need.
     * @return The maximum number of pages to retain on either side, in the
     * range of 0 to infinity.
     */
    public int getOffscreenPageLimit(){
        // Returns the value stored here, not one read back from the pager.
        return mOffscreenPageLimit;
    }

    /**
     * <p>{@inheritDoc}</p>
     * Handles side-to-side scrolling events from touchpads.
     */
    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        // Only touchpad events reach the gesture detector.
        if(event.isFromSource(InputDevice.SOURCE_TOUCHPAD)) {
            if(gestureDetector.onTouchEvent(event)) {
                // direction codes reported by the gesture handler
                if(gestureListener.getDirection() == 3) {
                    // next() and previous() handle RTL themselves, so the gesture codes need no
                    // direction check here.
                    next();
                } else if(gestureListener.getDirection() == 4) {
                    previous();
                }
            }
        }
        // Every generic motion event is reported as handled, including those not from a touchpad
        // and those the detector ignores.
        return true;
    }

    /**
     * Adds a listener that will be called when the page changes.
     *
     * @deprecated Use {@link #addCarouselListener(CarouselListener)} instead.
     * @param listener Listener to be notified of page changes.
     */
    @Deprecated
    public void addOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        // ArrayList accepts duplicates, so adding the same listener twice registers it twice.
        // remove drops only one occurrence.
        pageChangeListeners.add(listener);
    }

    /**
     * Removes a OnPageChangeListener given previously by
     * {@link #addOnPageChangeListener(ViewPager.OnPageChangeListener)}.
     *
     * @deprecated Use {@link #removeCarouselListener(CarouselListener)} instead.
     * @param listener listener to remove.
     */
    @Deprecated
    public void removeOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageChangeListeners.remove(listener);
    }

    /**
     * Clear all listeners that will be called when the page changes.
     *
     * @deprecated Use {@link #clearCarouselListeners()} instead.
     */
    @Deprecated
    public void clearOnPageChangeListeners() {
        pageChangeListeners.clear();
    }

    /**
     * Get a list of listeners that will be called when the page changes.
     */
    List<ViewPager.OnPageChangeListener> getOnPageChangeListeners() {
        // Returns the live list, so changes made through it alter the registration.
        return pageChangeListeners;
    }

    /**
     * Adds a listener that will be called when the page changes.
     *
     * @param listener Listener to be notified of page changes.
     */
    public void addCarouselListener(CarouselListener listener) {
        // Duplicates are kept here as well; each add needs its own remove.
        carouselListeners.add(listener);
    }

    /**
     * Removes a CarouselListener given previously by
     * {@link #addCarouselListener(CarouselListener)}.
     *
     * @param listener listener to remove.
     */
    public void removeCarouselListener(CarouselListener listener) {
        carouselListeners.remove(listener);
    }

    /**
     * Clear all listeners that will be called when the page changes.
     */
    public void clearCarouselListeners() {
        carouselListeners.clear();
    }

    /**
     * Get a list of listeners that will be called when the page changes.
     */
    List<CarouselListener> getmViewCarouselListeners() {
        // Returns the live list, not a copy.
        return carouselListeners;
    }
}
