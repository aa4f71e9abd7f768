package com.garrobex.widget.viewCarousel;

import android.database.DataSetObserver;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

import androidx.viewpager.widget.PagerAdapter;

import java.util.Locale;

/**
 * The pager's adapter: it shows the views of the application's Adapter as pages, padded at the
 * sides, in reverse order for right-to-left locales.
 */
class SlideAdapter extends PagerAdapter {
    private final ViewCarousel carousel;
    private Adapter adapter;
    private int padding;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
            carousel.updateOverlay();
        }
    };

    SlideAdapter(ViewCarousel carousel) {
        this.carousel = carousel;
    }

    void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        notifyDataSetChanged();
    }

    void setPadding(int padding) {
        this.padding = padding;
    }

    @Override
    public int getCount() {
        return adapter == null ? 0 : adapter.getCount();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        int item = position;
        if (TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL) {
            item = getCount() - position - 1;
        }
        View page = adapter.getView(item, null, container);
        page.setPadding(padding, page.getPaddingTop(), padding, page.getPaddingBottom());
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
