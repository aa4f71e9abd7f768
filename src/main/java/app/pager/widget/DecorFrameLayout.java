package app.pager.widget;

import android.content.Context;
import android.widget.FrameLayout;

import androidx.viewpager.widget.ViewPager;

/**
 * A FrameLayout that a ViewPager treats as one of its decor views.
 */
@ViewPager.DecorView
public class DecorFrameLayout extends FrameLayout {
	
	/**
	 * The DecorView annotation makes a ViewPager lay this out as decor, not as a page.
	 */
	public DecorFrameLayout(Context context) {
		super(context);
	}
}
