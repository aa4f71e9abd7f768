/*
 * A LinearLayout that slides its DrawerLayout child out of view and back by animating its own
 * translationY. Scrolling in an attached RecyclerView, page and home/end keys, and direct show and
 * hide calls all drive it. Every path shares one ValueAnimator field and checks isStarted before
 * starting a new slide. expanded records the last request, so if the parent's height changes while
 * the drawer is expanded it slides back to 0. A DrawerLayout child must have been added before
 * hide runs, since hide reads its height.
 */
package com.garrobex.common.ui.actiondrawer;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.garrobex.widget.actiondrawer.DrawerLayout;

public class ActionDrawerContainer extends LinearLayout implements View.OnLayoutChangeListener
{
	private DrawerLayout drawerLayout;
	private ValueAnimator animator;
	private boolean expanded;
	
	//Checked before the drawer is shown, and on scrolling of an attached RecyclerView
	public interface VisibilityCondition {
		boolean canShow();
	}
	
	private VisibilityCondition visibilityCondition;
	
	public ActionDrawerContainer(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}
	
	public ActionDrawerContainer(Context context, AttributeSet attrs, int defStyle)
	{
		this(context, attrs, defStyle, 0);
	}
	
	public ActionDrawerContainer(Context context, AttributeSet attrs, int defStyle, int defRes)
	{
		super(context, attrs, defStyle, defRes);
	}
	
	public void setVisibilityStateChangeListener(final VisibilityCondition listener)
	{
		visibilityCondition = listener;
	}
	
	private class ScrollListener extends RecyclerView.OnScrollListener
	{
		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy)
		{
			super.onScrolled(recyclerView, dx, dy);
			handleScroll(dx, dy);
		}
	};
	
	/**
	 * Acts only when vertical movement is larger than horizontal and exceeds 20 pixels. For
	 * example, dy=-30 with dx=5 shows the drawer, dy=30 hides it, and dy=15 does nothing. The
	 * return value tells whether it acted.
	 */
	private boolean handleScroll(float dx, float dy)
	{
		if(!isScrollAllowed())
			return false;
		
		int absDy = (int) Math.abs(dy);
		if (absDy > Math.abs(dx)
				&& absDy > 20)
		{
			if (dy < 0)
			{
				show();
			}
			else
			{
				hide();
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Without a condition, scroll-driven changes and showing are always allowed.
	 */
	private boolean isScrollAllowed()
	{
		if(visibilityCondition==null)
			return true;
		return visibilityCondition.canShow();
	}
	
	public void attachScrollListener(RecyclerView recyclerView)
	{
		if(recyclerView==null)
			return;
		
		recyclerView.addOnScrollListener(new ScrollListener());
	}
	
	public void hide()
	{
		expanded = false;
		// Starts a slide only when none is running and the offset is still below the drawer's
		// height. A hide that arrives during a running show is therefore dropped, though expanded
		// is already false.
		if((animator==null || !animator.isStarted()) && getTranslationY()<drawerLayout.getHeight())
		{
			if(animator!=null)
				animator.cancel();
			// Starts at 0, not at the current offset, so a partly hidden drawer first snaps back
			// to fully shown.
			animator = ValueAnimator.ofInt(0, drawerLayout.getHeight());
			animator.setDuration(200);
			animator.addUpdateListener(animationUpdateListener);
			animator.start();
			
			// Any selection in the drawer is cleared each time a hide slide starts.
			if(drawerLayout.hasSelection())
			{
				drawerLayout.clearSelection();
			}
		}
	}
	
	public void handleKeyCode(int keyCode)
	{
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_PAGE_UP:
			case KeyEvent.KEYCODE_MOVE_HOME:
			{
				show();
				break;
			}
			case KeyEvent.KEYCODE_PAGE_DOWN:
			case KeyEvent.KEYCODE_MOVE_END:
			{
				hide();
				break;
			}
			default:
				break;
		}
	}
	
	public void show()
	{
		showWithAnimation(false);
	}
	
	public void showWithAnimation(boolean isActionMode)
	{
		if(!isScrollAllowed())
			return;
		
		expanded = true;
		// In action mode the drawer snaps straight to 0 and any running slide is cancelled, so
		// there is no animation.
		if(isActionMode && getTranslationY() >= 0)
		{
			if(animator!=null && animator.isStarted())
				animator.cancel();
			setTranslationY(0);
		}
		else if((animator==null || !animator.isStarted()) && getTranslationY()>=0)
		{
			// Slides from the current offset back to 0. For example, from 120 it animates 120 down
			// to 0 over 200 ms.
			animator = ValueAnimator.ofInt(Math.round(getTranslationY()), 0);
			animator.setDuration(200);
			animator.addUpdateListener(animationUpdateListener);
			animator.start();
		}
		
		// Becomes visible even when no slide was started.
		setVisibility(View.VISIBLE);
	}
	
	private ValueAnimator.AnimatorUpdateListener animationUpdateListener = new ValueAnimator.AnimatorUpdateListener()
	{
		@Override
		public void onAnimationUpdate(ValueAnimator animation)
		{
			// The cast to Integer matches the ValueAnimator.ofInt animators that use this
			// listener.
			setTranslationY((Integer) animation.getAnimatedValue());
		}
	};
	
	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		
		// The parent is listened to, not this view, so onLayoutChange reacts to changes in the
		// parent's height.
		View parent = (View) getParent();
		if(parent != null)
		{
			parent.addOnLayoutChangeListener(this);
		}
	}
	
	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		View parent = (View) getParent();
		if(parent != null)
		{
			parent.removeOnLayoutChangeListener(this);
		}
	}
	
	@Override
	public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
	{
		// Only height changes made while expanded matter. The slide back to 0 replaces any slide
		// that is running.
		if(expanded && (bottom-top != oldBottom-oldTop))
		{
			if(animator!=null && animator.isStarted())
				animator.cancel();
			animator = ValueAnimator.ofInt(Math.round(getTranslationY()), 0);
			animator.setDuration(200);
			animator.addUpdateListener(animationUpdateListener);
			animator.start();
		}
	}
	
	@Override
	public void onViewAdded(View child)
	{
		super.onViewAdded(child);
		// Keeps the most recently added DrawerLayout child. It stays null until one is added, and
		// hide needs it.
		if(child instanceof DrawerLayout)
			drawerLayout = (DrawerLayout) child;
	}
}
