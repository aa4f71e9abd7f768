package app.pager.widget;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Base of the app's pager adapters. It keeps the ViewPager that shows it in viewPager, follows that
 * pager's page changes, and renders a page when it becomes the primary one.
 */
public abstract class PagerAdapterBase extends PagerAdapter implements ViewPager.OnPageChangeListener {

    protected ViewPager viewPager;

    private int renderedPosition = -1;

    public int getPageCount() {
        return getCount();
    }

    public Object getItem(int position) {
        return null;
    }

    public Object getPageKey(int position) {
        return getItem(position);
    }

    /**
     * State of a page's tab; null means the tab is rebound on every refresh.
     */
    public Object getPageState(int position) {
        return null;
    }

    public void removeItem(int position) {
    }

    public View createPageView(ViewGroup container, int position) {
        return new View(container.getContext());
    }

    public void destroyPage(int position) {
    }

    /**
     * Called when the page at position becomes the primary page.
     */
    public void renderPage(int position) {
    }

    public void notifyPagesChanged() {
        notifyDataSetChanged();
    }

    @Override
    public void startUpdate(ViewGroup container) {
        if (container != viewPager && container instanceof ViewPager) {
            if (viewPager != null) {
                viewPager.removeOnPageChangeListener(this);
            }
            viewPager = (ViewPager) container;
            viewPager.addOnPageChangeListener(this);
            renderedPosition = -1;
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = createPageView(container, position);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        destroyPage(position);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        if (position != renderedPosition) {
            renderedPosition = position;
            renderPage(position);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
