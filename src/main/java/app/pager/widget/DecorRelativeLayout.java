package app.pager.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.ViewPager;

/**
 * A RelativeLayout that a ViewPager treats as one of its decor views.
 */
@ViewPager.DecorView
public class DecorRelativeLayout extends RelativeLayout {
	
	/**
	 * The DecorView annotation makes a ViewPager place this as decor rather than as a page.
	 */
	public DecorRelativeLayout(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
	}
}
