/*
 * Pager adapter for OverlayPager that keys pages by their index, supplies blank views, and lets
 * callers move to a page or close the overlay.
 */
package overlay2;

import android.view.View;
import android.view.ViewGroup;

import app.pager.widget.PagerAdapterBase;


public abstract class OverlayPagerAdapter extends PagerAdapterBase {

    @Override
    public Object getPageKey(int pageIndex) {
        return pageIndex;
    }

    // Selecting the index equal to the page count hides the overlay instead of switching pages.
    public void showPage(int pageIndex) {
        if (viewPager == null) return;
        if (viewPager.getCurrentItem() != pageIndex) {
            // With 3 pages, showPage(3) hides the overlay; the cast assumes the attached pager is
            // an OverlayPager.
            if (pageIndex == getPageCount()) {
                ((OverlayPager) viewPager).hide();
            }
            else {
                viewPager.setCurrentItem(pageIndex);
            }
        }
    }

    @Override
    public View createPageView(ViewGroup container, int position) {
        return new View(container.getContext());
    }

    @Override
    public void destroyPage(int i){

    }

}
