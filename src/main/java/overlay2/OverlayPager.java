/*
 * Full-screen pager overlay that takes every touch and hides itself on the first one, so pages
 * change only through code such as the adapter's showPage. The constructor resolves the host
 * activity, its content view, a background color and a title once, for subclasses to use. hide
 * ends by calling the finish listener, and dismiss also detaches the view.
 */
package overlay2;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import app.res2.BackgroundResources;
import app.res2.StringIds;

public abstract class OverlayPager extends ViewPager {
    
    protected Activity activity;
    protected Resources resources;
    protected ViewGroup contentView;
    protected OverlayPagerAdapter pagerAdapter;
    protected final int backgroundColor;
    protected final String titleText;
    private OverlayFinishListener finishListener;
    
    
    public OverlayPager(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        
        // Throws ClassCastException unless the view is created with an Activity context.
        this.activity = (Activity) context;
        this.resources = activity.getResources();
        this.contentView = (ViewGroup) activity.getWindow().getDecorView().findViewById(android.R.id.content);
        this.backgroundColor = resources.getColor(BackgroundResources.overlayBackground);
        this.titleText = resources.getString(StringIds.overlayTitle);
    }
    
    public void hide() {
        setVisibility(GONE);
        // Resets to the first page so the next showing starts there; the listener fires on every
        // call, even when the overlay is already hidden.
        setCurrentItem(0);
        if (finishListener != null) {
            finishListener.onOverlayFinished();
        }
    }
    
    public void dismiss() {
        hide();
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) parent.removeView(this);
    }
    
    public boolean isShowing() {
        return (getVisibility() == VISIBLE);
    }
    
    
    // All touches go to this view; any touch hides the overlay.
    @Override
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        return true;
    }
    
    /**
     * Never passes the event to the ViewPager handler, so swipes never change pages, and even a
     * down event hides the overlay.
     */
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        hide();
        
        return true;
    }
    
    /**
     * An overload, not an override: only calls through this parameter type record pagerAdapter.
     */
    public void setAdapter(OverlayPagerAdapter pagerAdapter_) {
        super.setAdapter(pagerAdapter_);
        this.pagerAdapter = pagerAdapter_;
    }
    
    
    public interface OverlayFinishListener {
        public void onOverlayFinished();
    }
    
    public void setOverlayFinishListener(OverlayFinishListener finishListener_) {
        this.finishListener = finishListener_;
    }
    
}
