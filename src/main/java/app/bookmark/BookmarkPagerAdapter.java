/*
 * Pager adapter that owns a list of page views and tracks scrolling to drive two behaviours. When
 * the user drags on the selected first or last page, it tells every registered listener. When a
 * different page is selected, it starts the animated vector drawables in that page's image view,
 * chaining the animated layers of a layer drawable one after another. onPageSelected records
 * selectedPosition, and onPageScrollStateChanged copies it into currentPosition once scrolling
 * goes idle. onPageScrolled reads the scrollState that onPageScrollStateChanged stored. Animations
 * from a previous selection are always stopped before new ones start.
 */
package app.bookmark;

import android.graphics.drawable.Animatable2;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import app.pager.widget.PagerAdapterBase;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BookmarkPagerAdapter extends PagerAdapterBase {

    /**
     * Page views in pager order; a list index is the pager position used by getItem, getCount and
     * instantiateItem.
     */
    protected final List<View> pages;

    /**
     * Held in a set, so adding the same listener twice registers it once.
     */
    protected final Set<BookmarkListener> listeners;

    /**
     * Drawables that may carry chaining callbacks; stopAnimations clears their callbacks and
     * empties the set.
     */
    protected final Set<AnimatedVectorDrawable> animations;

    /**
     * Last position passed to onPageSelected, or -1 before any selection.
     */
    protected int selectedPosition = -1;

    /**
     * Latest state given to onPageScrollStateChanged, read by onPageScrolled to tell a user drag
     * from other scrolling.
     */
    protected int scrollState;

    /**
     * Page whose animations count as already shown; -1 until the first selection or the first idle
     * scroll state.
     */
    protected int currentPosition = -1;

    public BookmarkPagerAdapter() {
        pages = new ArrayList<>();
        listeners = new HashSet<>();
        animations = new HashSet<>();
    }

    @Override
    public Object getItem(int position) {
        return pages.get(position);
    }

    @Override
    public void removeItem(int position) {
        // Removes the view only; it does not call notifyPagesChanged as insertItem does.
        pages.remove(position);
    }

    public void addListener(BookmarkListener listener) {
        listeners.add(listener);
    }

    /**
     * Inserting shifts later pages up by one, so positions held by the pager move with them.
     */
    public void insertItem(int position, final View page) {
        pages.add(position, page);
        notifyPagesChanged();
    }

    public void addItem(final View page) {
        insertItem(pages.size(), page);
    }

    // Starts the first animated layer and chains each following one to the end of the previous.
    protected void startLayerAnimations(final LayerDrawable layerDrawable) {
        AnimatedVectorDrawable firstAnimatedDrawable = null;

        for (int i = 0, n = layerDrawable.getNumberOfLayers(); i < n; ++i) {
            Drawable drawable = layerDrawable.getDrawable(i);

            if (drawable instanceof AnimatedVectorDrawable) {
                AnimatedVectorDrawable animatedDrawable = (AnimatedVectorDrawable) drawable;

                if (firstAnimatedDrawable == null) {
                    startAnimation(animatedDrawable);
                } else {
                    firstAnimatedDrawable.registerAnimationCallback(new Animatable2.AnimationCallback() {
                        @Override
                        public void onAnimationEnd(final Drawable drawable) {
                            super.onAnimationEnd(drawable);

                            if (drawable instanceof AnimatedVectorDrawable) {
                                // A finished layer leaves the set and drops this callback, as
                                // stopAnimations no longer clears its callbacks.
                                ((AnimatedVectorDrawable) drawable).unregisterAnimationCallback(this);
                                animations.remove(drawable);
                            }

                            startAnimation(animatedDrawable);
                        }
                    });
                }

                animations.add(animatedDrawable);
                // From the second animated layer on, this variable holds the previous animated
                // layer, so each callback hangs on the layer just before. For layers A (animated),
                // B (plain), C (animated): A starts at once, C starts when A ends, and B is
                // skipped.
                firstAnimatedDrawable = animatedDrawable;
            }
        }
    }

    /**
     * Single point where drawables are started, so a subclass can override how each one begins.
     */
    protected void startAnimation(final AnimatedVectorDrawable drawable) {
        drawable.start();
    }

    protected void stopAnimations() {
        for (AnimatedVectorDrawable drawable : animations) {
            // Removing the callbacks keeps a pending chain from starting later layers after the
            // page changes.
            drawable.clearAnimationCallbacks();
        }

        animations.clear();
    }

    protected void setCurrentPosition(final int position) {
        currentPosition = position;
    }

    @Override
    public void onPageScrolled(final int position, final float positionOffset,
                               final int positionOffsetPixels) {
        super.onPageScrolled(position, positionOffset, positionOffsetPixels);

        // Fires on every scroll callback while the condition holds, not once per drag.
        if (!listeners.isEmpty()) {
            if (scrollState == ViewPager.SCROLL_STATE_DRAGGING && position == selectedPosition) {
                // An offset of 0 on page 0 means the drag goes no further past the start. Example:
                // with 3 pages and page 2 selected, dragging calls onBookmarkLast on each
                // listener.
                if (position == 0 && positionOffsetPixels == 0) {
                    for (BookmarkListener listener : listeners) {
                        listener.onBookmarkFirst();
                    }
                } else if (position == pages.size() - 1) {
                    for (BookmarkListener listener : listeners) {
                        listener.onBookmarkLast();
                    }
                }
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(final int state) {
        super.onPageScrollStateChanged(state);

        // The local copy falls back to the pager's current item when nothing has been selected
        // yet, leaving the field unchanged.
        int selectedPosition = this.selectedPosition;

        if (selectedPosition == -1 && viewPager != null) {
            selectedPosition = viewPager.getCurrentItem();
        }

        // Only the idle state commits the selection as currentPosition.
        if (state == ViewPager.SCROLL_STATE_IDLE && selectedPosition != -1) {
            setCurrentPosition(selectedPosition);
        }

        // Stored last, after this call has read the state it replaces.
        scrollState = state;
    }

    @Override
    public void onPageSelected(final int position) {
        super.onPageSelected(position);

        // On the first selection, currentPosition becomes this position, so the check below fails
        // and no animation starts for that page.
        if (currentPosition == -1) {
            setCurrentPosition(position);
        }

        // Stopped before the new page's drawable starts, so callbacks from an earlier layer chain
        // cannot start drawables on another page.
        stopAnimations();

        View page = pages.get(position);
        ImageView imageView = page.findViewById(SlideshowIds.imageViewId);

        // Animations run only when the selected page differs from the page last committed as
        // current. Example: with page 1 current, selecting page 2 starts page 2's drawable, but
        // selecting page 1 again does not.
        if (imageView != null && position != currentPosition) {
            Drawable drawable = imageView.getDrawable();

            if (drawable instanceof AnimatedVectorDrawable) {
                startAnimation((AnimatedVectorDrawable) drawable);
            } else if (drawable instanceof LayerDrawable) {
                startLayerAnimations((LayerDrawable) drawable);
            }
        }

        // Recorded after the animation step, so that step compares against the old value.
        this.selectedPosition = position;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public View instantiateItem(final ViewGroup container, final int position) {
        // The pager shows only its children; destroyItem removes the page again.
        View page = pages.get(position);
        container.addView(page);
        return page;
    }

    /**
     * Receives edge events from onPageScrolled while the user drags on the first or last page.
     */
    public interface BookmarkListener {
        void onBookmarkLast();

        void onBookmarkFirst();
    }
}
