package app.pager.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

/**
 * A LinearLayout that a ViewPager treats as one of its decor views.
 */
@ViewPager.DecorView
public class DecorLinearLayout extends LinearLayout {
	
	/**
	 * The DecorView annotation makes a ViewPager place this as decor rather than as a page;
	 * subclasses pass all four style arguments.
	 */
	public DecorLinearLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}
}
