package app.pager.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A strip with a back and a forward button, and an optional centered view,
 * that automatically links up with a parent ViewPager and moves between its
 * pages.
 */
public class PagerNavigationStrip extends DecorRelativeLayout implements ViewPager.OnAdapterChangeListener, ViewPager.OnPageChangeListener {
	
	/**
	 * A change in page count can make either button needed or not, so visibilities are recomputed.
	 */
	protected final DataSetObserver dataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			super.onChanged();
			
			updateChildVisibilities();
		}
	};
	protected final View.OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			onChildClicked(v);
		}
	};
	protected View leftView;
	protected View rightView;
	protected View centerView;
	protected ViewPager pager;
	/**
	 * Styling fields stay null until set or read from a side view. A stored value wins over what a
	 * newly added side view brings. A null one is filled from that view's own look when it has
	 * one.
	 */
	protected Integer backPadding;
	protected Integer forwardPadding;
	protected LayoutParams backLayoutParams;
	protected LayoutParams forwardLayoutParams;
	protected NavigateListener listener;
	protected String backText;
	protected String forwardText;
	protected Drawable backDrawable;
	protected Drawable forwardDrawable;
	protected Integer backForegroundColor;
	protected Integer forwardForegroundColor;
	
	public PagerNavigationStrip(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
		
		// initialize the default arrow positions
		backLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// These param objects are set on the side views themselves, so the dimension setters edit
		// the live params.
		backLayoutParams.addRule(CENTER_VERTICAL);
		forwardLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		forwardLayoutParams.addRule(CENTER_VERTICAL);
		
		// RTL swaps the sides: back goes right and forward goes left, matching getBackView and
		// getForwardView.
		if(context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
			backLayoutParams.addRule(ALIGN_PARENT_RIGHT);
			forwardLayoutParams.addRule(ALIGN_PARENT_LEFT);
		} else {
			backLayoutParams.addRule(ALIGN_PARENT_LEFT);
			forwardLayoutParams.addRule(ALIGN_PARENT_RIGHT);
		}
		
		// No children exist yet during construction, so these setters only store values. The apply
		// helpers do nothing for a null view, and setupChild applies the stored values when each
		// button is added.
		if(attrs != null) {
			TypedArray ta = context.obtainStyledAttributes(attrs, Styleable.PagerNavigationStrip);
			
			if(ta.hasValue(Styleable.PagerNavigationStrip_backButtonDimension)) {
				setBackButtonDimension((int) ta.getDimension(Styleable.PagerNavigationStrip_backButtonDimension, 0.0f));
			}
			
			if(ta.hasValue(Styleable.PagerNavigationStrip_forwardButtonDimension)) {
				setForwardButtonDimension((int) ta.getDimension(Styleable.PagerNavigationStrip_forwardButtonDimension, 0.0f));
			}
			
			if(ta.hasValue(Styleable.PagerNavigationStrip_backButtonDrawable)) {
				setBackButtonDrawable(ta.getResourceId(Styleable.PagerNavigationStrip_backButtonDrawable, 0));
			}
			
			if(ta.hasValue(Styleable.PagerNavigationStrip_forwardButtonDrawable)) {
				setForwardButtonDrawable(ta.getResourceId(Styleable.PagerNavigationStrip_forwardButtonDrawable, 0));
			}
			
			if(ta.hasValue(Styleable.PagerNavigationStrip_backButtonText)) {
				setBackButtonText(ta.getResourceId(Styleable.PagerNavigationStrip_backButtonText, 0));
			}
			
			if(ta.hasValue(Styleable.PagerNavigationStrip_forwardButtonText)) {
				setForwardButtonText(ta.getResourceId(Styleable.PagerNavigationStrip_forwardButtonText, 0));
			}
			
			if(ta.hasValue(Styleable.PagerNavigationStrip_backButtonForegroundColor)) {
				setBackButtonForegroundColor(ta.getColor(Styleable.PagerNavigationStrip_backButtonForegroundColor, 0));
			}
			
			if(ta.hasValue(Styleable.PagerNavigationStrip_forwardButtonForegroundColor)) {
				setForwardButtonForegroundColor(ta.getColor(Styleable.PagerNavigationStrip_forwardButtonForegroundColor, 0));
			}
			
			if(ta.hasValue(Styleable.PagerNavigationStrip_backButtonPadding)) {
				setBackButtonPadding((int) ta.getDimension(Styleable.PagerNavigationStrip_backButtonPadding, 0.0f));
			}
			
			if(ta.hasValue(Styleable.PagerNavigationStrip_forwardButtonPadding)) {
				setForwardButtonPadding((int) ta.getDimension(Styleable.PagerNavigationStrip_forwardButtonPadding, 0.0f));
			}
			
			ta.recycle();
		}
	}
	
	/**
	 * Every add path runs setupChild, so each child gets a slot and the stored styling.
	 */
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		super.addView(child, index, params);
		setupChild(child, params);
	}
	
	@Override
	protected boolean addViewInLayout(View child, int index, ViewGroup.LayoutParams params, boolean preventRequestLayout) {
		boolean layoutResult = super.addViewInLayout(child, index, params, preventRequestLayout);
		setupChild(child, params);
		return layoutResult;
	}
	
	@Override
	public void onAdapterChanged(ViewPager viewPager, PagerAdapter prevAdapter, PagerAdapter newAdapter) {
		// unregister the observer
		if(prevAdapter != null) {
			prevAdapter.unregisterDataSetObserver(dataObserver);
		}
		
		// register the observer
		if(newAdapter != null) {
			newAdapter.registerDataSetObserver(dataObserver);
		}
		updateChildVisibilities();
	}
	
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
	}
	
	@Override
	public void onPageScrollStateChanged(int position) {
	
	}
	
	@Override
	public void onPageSelected(int position) {
		updateChildVisibilities();
	}
	
	protected void applyDrawable(View view, Drawable drawable) {
		if(view instanceof ImageView) {
			((ImageView) view).setImageDrawable(drawable);
		} else if(view instanceof TextView) {
			TextView textView = (TextView) view;
			// The forward drawable goes at the end and the back one at the start, in relative
			// terms, so RTL mirrors them.
			if(view == getForwardView()) {
				textView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, drawable, null);
			} else if(view == getBackView()) {
				textView.setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null);
			}
		}
	}
	
	/**
	 * @return The back button dimension.
	 */
	public int getBackButtonDimension() {
		// This is WRAP_CONTENT (-2) until a dimension is set.
		return backLayoutParams.width;
	}
	
	/**
	 * @return The back button's drawable, when set.
	 */
	public Drawable getBackButtonDrawable() {
		return backDrawable;
	}
	
	/**
	 * @return The back button's foreground color. If an image was set
	 * without a color, this will be 0.
	 */
	public int getBackButtonForegroundColor() {
		return backForegroundColor == null ? 0 : backForegroundColor;
	}
	
	/**
	 * @return The back button's padding.
	 */
	public int getBackButtonPadding() {
		return backPadding == null ? 0 : backPadding;
	}
	
	/**
	 * @return The back button's text.
	 */
	public String getBackButtonText() {
		return backText == null ? "" : backText;
	}
	
	/**
	 * @return The explicit back View.
	 */
	public View getBackView() {
		// Resolved from the configuration on each call, so under RTL the back slot is rightView.
		if(getContext().getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
			return rightView;
		} else {
			return leftView;
		}
	}
	
	/**
	 * @return The forward button dimension.
	 */
	public int getForwardButtonDimension() {
		return forwardLayoutParams.width;
	}
	
	/**
	 * @return The forward button's drawable, when set.
	 */
	public Drawable getForwardButtonDrawable() {
		return forwardDrawable;
	}
	
	/**
	 * @return The forward button's foreground color. If an image was set
	 * without a color, this will be 0.
	 */
	public int getForwardButtonForegroundColor() {
		return forwardForegroundColor == null ? 0 : forwardForegroundColor;
	}
	
	/**
	 * @return The forward button's padding.
	 */
	public int getForwardButtonPadding() {
		return forwardPadding == null ? 0 : forwardPadding;
	}
	
	/**
	 * @return The forward button's text.
	 */
	public String getForwardButtonText() {
		return forwardText == null ? "" : forwardText;
	}
	
	/**
	 * @return The explicit forward View.
	 */
	public View getForwardView() {
		if(getContext().getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
			return leftView;
		} else {
			return rightView;
		}
	}
	
	/**
	 * @return The parent ViewPager.
	 */
	public ViewPager getViewPager() {
		return pager;
	}
	
	protected void applyForegroundColor(View view, int foregroundColor) {
		if(view instanceof ImageView) {
			((ImageView) view).setImageTintList(ColorStateList.valueOf(foregroundColor));
		} else if(view instanceof TextView) {
			TextView textView = (TextView) view;
			// Holds this side's compound drawable. In the relative array, index 2 is end and index
			// 0 is start.
			Drawable forwardDrawable = null;
			final Drawable[] compounds = textView.getCompoundDrawablesRelative();
			textView.setTextColor(foregroundColor);
			if(view == getForwardView()) {
				forwardDrawable = compounds[2];
			} else if(view == getBackView()) {
				forwardDrawable = compounds[0];
			}
			
			if(forwardDrawable != null) {
				// SRC_ATOP recolors only the drawable's opaque pixels, keeping its shape.
				forwardDrawable.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_ATOP);
			}
		}
	}
	
	protected void applyPadding(View view, int padding) {
		if(view != null) {
			view.setPaddingRelative(padding, padding, padding, padding);
		}
	}
	
	protected void applyText(View view, String text) {
		boolean isTextEmpty = TextUtils.isEmpty(text);
		boolean isViewTextView = view instanceof TextView;
		// Text needs a TextView, and no text needs an icon button. A mismatch in either direction
		// swaps the view. Button is a TextView; ImageButton is not.
		boolean needNewView = (isTextEmpty && isViewTextView) || (!isTextEmpty && !isViewTextView);
		
		if(view != null) {
			if(needNewView) {
				// The slot still points at the removed view, so the side checks below still match
				// it. The addView below runs setupChild, which frees that stale slot before
				// placing the new view.
				int visibility = view.getVisibility();
				removeView(view);
				if(view == getForwardView()) {
					// Stored before creating the view, so the factory picks a Button for non-empty
					// text.
					forwardText = text;
					view = createForwardView();
					addView(view, forwardLayoutParams);
				} else if(view == getBackView()) {
					backText = text;
					view = createBackView();
					addView(view, backLayoutParams);
				}
				view.setVisibility(visibility);
			}
			
			if(view instanceof TextView) {
				((TextView) view).setText(text);
			}
		}
	}
	
	protected void measureCenterView() {
		// Needs both side views. onAttachedToWindow creates them before any measure pass.
		if(leftView == null || rightView == null) {
			throw new IllegalStateException("PagerNavigationStrip got to ensureCenterViewMeasurement() without a back and a forward View");
		}
		if(centerView == null) {
			// there's no center view
			return;
		}
		// Both sides reserve the wider button so the center stays centered. E.g. width 400, back
		// 48, forward 64: the center gets 400 - 2*64 = 272.
		int supplementaryWidth = Math.max(leftView.getMeasuredWidth(), rightView.getMeasuredWidth());
		int centerWidth = getMeasuredWidth() - supplementaryWidth * 2;
		// keep the center view clear of the side views
		if(centerView.getMeasuredWidth() > centerWidth) {
			// Writing the width and requesting layout makes the next pass measure the center view
			// within the limit.
			centerView.getLayoutParams().width = centerWidth;
			requestLayout();
		}
	}
	
	protected void validateChildCount() {
		final int bigChildCount = getChildCount();
		// At most one back, one forward and one center view.
		if(bigChildCount > 3) {
			throw new IllegalStateException("PagerNavigationStrip is designed to have 3 or less children. Detected child count: " + bigChildCount);
		}
	}
	
	protected View createBackView() {
		// No text means an icon button. Any text means a Button, which holds both text and a
		// compound drawable.
		return TextUtils.isEmpty(backText) ? new ImageButton(getContext()) : new Button(getContext());
	}
	
	protected View createForwardView() {
		return TextUtils.isEmpty(forwardText) ? new ImageButton(getContext()) : new Button(getContext());
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		// find the ViewPager
		ViewParent parent = getParent();
		while(parent instanceof View) {
			if(parent instanceof ViewPager) {
				pager = (ViewPager) parent;
				break;
			}
			parent = parent.getParent();
		}
		if(pager == null) {
			throw new IllegalStateException("PagerNavigationStrip is designed to be a descendant of a ViewPager");
		}
		
		pager.addOnAdapterChangeListener(this);
		pager.addOnPageChangeListener(this);
		
		// explicitly create the forward and back controls if there aren't
		// any.
		if(getForwardView() == null) {
			addView(createForwardView(), forwardLayoutParams);
		}
		if(getBackView() == null) {
			addView(createBackView(), backLayoutParams);
		}
		
		// The pager must already have an adapter, and both side views must exist.
		// updateChildVisibilities throws otherwise, hence this order.
		onAdapterChanged(pager, null, pager.getAdapter());
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
		if(pager != null) {
			pager.removeOnAdapterChangeListener(this);
			pager.removeOnPageChangeListener(this);
			if(pager.getAdapter() != null) {
				pager.getAdapter().unregisterDataSetObserver(dataObserver);
			}
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Frees the slots of removed children before measuring. The center is limited only after
		// super has measured the sides.
		detachStaleChildren();
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		measureCenterView();
	}
	
	protected void setupChild(View view, ViewGroup.LayoutParams params) {
		// Stale slots are cleared first; otherwise a replacement side view would be rejected as a
		// second one.
		detachStaleChildren();
		placeChild(view, params);
		// For each property, a stored value is applied to the view. Otherwise the view's own value
		// is read into the field so the getters report it.
		if(view == getForwardView()) {
			if(forwardDrawable != null) {
				applyDrawable(view, forwardDrawable);
			} else if(view instanceof ImageView) {
				forwardDrawable = ((ImageView) view).getDrawable();
			} else if(view instanceof TextView) {
				TextView textView = (TextView) view;
				forwardDrawable = textView.getCompoundDrawablesRelative()[2];
			}
			
			if(!TextUtils.isEmpty(forwardText)) {
				applyText(view, forwardText);
			} else if(view instanceof TextView) {
				TextView textView = (TextView) view;
				forwardText = String.valueOf(textView.getText());
			}
			
			if(forwardForegroundColor != null) {
				applyForegroundColor(view, forwardForegroundColor);
			} else if(view instanceof ImageView) {
				ColorStateList imageTint = ((ImageView) view).getImageTintList();
				if(imageTint != null) {
					forwardForegroundColor = imageTint.getDefaultColor();
				}
			} else if(view instanceof TextView) {
				forwardForegroundColor = ((TextView) view).getCurrentTextColor();
			}
			
			if(forwardPadding != null) {
				applyPadding(view, forwardPadding);
			} else {
				// Read from the end side here and from the start side for the back view.
				forwardPadding = view.getPaddingEnd();
			}
		} else if(view == getBackView()) {
			if(backDrawable != null) {
				applyDrawable(view, backDrawable);
			} else if(view instanceof ImageView) {
				backDrawable = ((ImageView) view).getDrawable();
			} else if(view instanceof TextView) {
				TextView textView = (TextView) view;
				backDrawable = textView.getCompoundDrawablesRelative()[0];
			}
			
			if(!TextUtils.isEmpty(backText)) {
				applyText(view, backText);
			} else if(view instanceof TextView) {
				TextView textView = (TextView) view;
				backText = String.valueOf(textView.getText());
			}
			
			if(backForegroundColor != null) {
				applyForegroundColor(view, backForegroundColor);
			} else if(view instanceof ImageView) {
				ColorStateList imageTint = ((ImageView) view).getImageTintList();
				if(imageTint != null) {
					backForegroundColor = imageTint.getDefaultColor();
				}
			} else if(view instanceof TextView) {
				backForegroundColor = ((TextView) view).getCurrentTextColor();
			}
			
			if(backPadding != null) {
				applyPadding(view, backPadding);
			} else {
				backPadding = view.getPaddingStart();
			}
		}
		// Every child gets the click listener; onChildClicked does nothing for the center view.
		view.setOnClickListener(clickListener);
	}
	
	/**
	 * Called when either an explicit forward or back button was clicked.
	 */
	protected void onChildClicked(View v) {
		if(pager == null) {
			throw new IllegalStateException("PagerNavigationStrip got to onChildClicked() without its ViewPager set");
		}
		PagerAdapter adapter = pager.getAdapter();
		if(adapter == null) {
			throw new IllegalStateException("PagerNavigationStrip got to onChildClicked() without its ViewPager's adapter set");
		}
		
		int presentPage = pager.getCurrentItem();
		// The listener hears every click, even at the first or last page where the page does not
		// change. E.g. with 3 pages at page 2, forward notifies but stays.
		if(v == getForwardView()) {
			if(listener != null) {
				listener.onForwardClicked();
			}
			if(presentPage < adapter.getCount() - 1) {
				pager.setCurrentItem(presentPage + 1, true);
			}
		} else if(v == getBackView()) {
			if(listener != null) {
				listener.onBackClicked();
			}
			if(presentPage > 0) {
				pager.setCurrentItem(presentPage - 1, true);
			}
		}
	}
	
	protected void placeChild(View view, ViewGroup.LayoutParams params) {
		// Params must be RelativeLayout params, or this cast throws ClassCastException.
		LayoutParams lp = (LayoutParams) params;
		// make sure the container levels are congruent to the layout direction
		final int layoutDirection = getContext().getResources().getConfiguration().getLayoutDirection();
		if(lp != null) {
			// resolve explicit rules which overlap the default logic
			int[] currentRules = lp.getRules();
			// RelativeLayout stores a set verb rule as TRUE (-1). Explicit center, left and right
			// rules claim that slot directly, and a second claim throws.
			if(currentRules[CENTER_IN_PARENT] == -1) {
				if(centerView != null) {
					throw new IllegalStateException("PagerNavigationStrip is designed to have 1 parent centred child, but a second one was detected");
				} else {
					centerView = view;
				}
				return;
			}
			if(currentRules[ALIGN_PARENT_LEFT] == -1) {
				if(leftView != null) {
					throw new IllegalStateException("PagerNavigationStrip is designed to have 1 left aligned child, but a second one was detected");
				} else {
					view.setLayoutParams(lp);
					leftView = view;
				}
				return;
			}
			if(currentRules[ALIGN_PARENT_RIGHT] == -1) {
				if(rightView != null) {
					throw new IllegalStateException("PagerNavigationStrip is designed to have 1 right aligned child, but a second one was detected");
				} else {
					view.setLayoutParams(lp);
					rightView = view;
				}
				return;
			}
		}
		// Without an alignment rule, the first child becomes the center. After that the forward
		// slot fills, then the back slot.
		if(centerView == null) {
			LayoutParams currentChild = params == null ? new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT) : new LayoutParams(params);
			// Copied params plus CENTER_IN_PARENT, so the view is laid out centered.
			currentChild.addRule(CENTER_IN_PARENT);
			view.setLayoutParams(currentChild);
			centerView = view;
		} else if(layoutDirection == View.LAYOUT_DIRECTION_RTL) {
			// right to left
			if(leftView == null) {
				view.setLayoutParams(forwardLayoutParams);
				leftView = view;
			} else {
				view.setLayoutParams(backLayoutParams);
				rightView = view;
			}
		} else {
			// left to right
			if(rightView == null) {
				view.setLayoutParams(forwardLayoutParams);
				rightView = view;
			} else {
				view.setLayoutParams(backLayoutParams);
				leftView = view;
			}
		}
	}
	
	/**
	 * Changes the back button's dimension.
	 *
	 * @param dimension The new dimension, in pixels.
	 */
	public void setBackButtonDimension(int dimension) {
		// Sets width and height together, giving a square button.
		if(backLayoutParams.width != dimension || backLayoutParams.height != dimension) {
			backLayoutParams.width = dimension;
			backLayoutParams.height = dimension;
			requestLayout();
		}
	}
	
	/**
	 * Changes the back button's drawable.
	 *
	 * @param drawableResource Reference to the new drawable.
	 */
	public void setBackButtonDrawable(int drawableResource) {
		setBackButtonDrawable(getContext().getDrawable(drawableResource));
	}
	
	/**
	 * Changes the back button's foreground color (and relevant drawable's
	 * tint).
	 *
	 * @param foregroundColor The new color, as a color integer.
	 */
	public void setBackButtonForegroundColor(int foregroundColor) {
		// An Integer compared with an int is unboxed, so this compares values. A null field means
		// no color has been set.
		if(backForegroundColor == null || backForegroundColor != foregroundColor) {
			applyForegroundColor(getBackView(), foregroundColor);
			backForegroundColor = foregroundColor;
		}
	}
	
	/**
	 * Changes the back button's padding, applied on all four sides.
	 *
	 * @param padding The new padding, in pixels.
	 */
	public void setBackButtonPadding(int padding) {
		if(backPadding == null || backPadding != padding) {
			applyPadding(getBackView(), padding);
			backPadding = padding;
		}
	}
	
	/**
	 * Changes the back button's text. If the text's presence doesn't fit the
	 * kind of button, the {@link View} will be replaced with a new one.
	 *
	 * @param textResource Reference to the new text.
	 */
	public void setBackButtonText(int textResource) {
		setBackButtonText(getContext().getString(textResource));
	}
	
	/**
	 * Changes the forward button's dimension.
	 *
	 * @param dimension The new dimension, in pixels.
	 */
	public void setForwardButtonDimension(int dimension) {
		if(forwardLayoutParams.width != dimension || forwardLayoutParams.height != dimension) {
			forwardLayoutParams.width = dimension;
			forwardLayoutParams.height = dimension;
			requestLayout();
		}
	}
	
	/**
	 * Changes the forward button's drawable.
	 *
	 * @param drawableResource Reference to the new drawable.
	 */
	public void setForwardButtonDrawable(int drawableResource) {
		setForwardButtonDrawable(getContext().getDrawable(drawableResource));
	}
	
	/**
	 * Changes the forward button's foreground color (and relevant drawable's
	 * tint).
	 *
	 * @param foregroundColor The new color, as a color integer.
	 */
	public void setForwardButtonForegroundColor(int foregroundColor) {
		if(forwardForegroundColor == null || forwardForegroundColor != foregroundColor) {
			applyForegroundColor(getForwardView(), foregroundColor);
			forwardForegroundColor = foregroundColor;
		}
	}
	
	/**
	 * Changes the forward button's padding, applied on all four sides.
	 *
	 * @param padding The new padding, in pixels.
	 */
	public void setForwardButtonPadding(int padding) {
		if(forwardPadding == null || forwardPadding != padding) {
			applyPadding(getForwardView(), padding);
			forwardPadding = padding;
		}
	}
	
	/**
	 * Changes the forward button's text. If the text's presence doesn't fit the
	 * kind of button, the {@link View} will be replaced with a new one.
	 *
	 * @param textResource Reference to the new text.
	 */
	public void setForwardButtonText(int textResource) {
		setForwardButtonText(getContext().getString(textResource));
	}
	
	/**
	 * Sets the listener for navigation events.
	 *
	 * @param listener The listener whom to call.
	 */
	public void setOnNavigateListener(NavigateListener listener) {
		this.listener = listener;
	}
	
	protected void detachStaleChildren() {
		// A slot whose view now has another parent, or none, was removed, so it is freed for the
		// next child.
		if(centerView != null && centerView.getParent() != this) {
			centerView = null;
		}
		if(leftView != null && leftView.getParent() != this) {
			leftView = null;
		}
		if(rightView != null && rightView.getParent() != this) {
			rightView = null;
		}
		validateChildCount();
	}
	
	protected void updateChildVisibilities() {
		if(pager == null) {
			throw new IllegalStateException("PagerNavigationStrip got to updateChildVisibilities() without its ViewPager set");
		}
		PagerAdapter adapter = pager.getAdapter();
		if(adapter == null) {
			throw new IllegalStateException("PagerNavigationStrip got to updateChildVisibilities() without its ViewPager's adapter set");
		}
		View backView = getBackView();
		View forwardView = getForwardView();
		if(backView == null || forwardView == null) {
			throw new IllegalStateException("PagerNavigationStrip got to updateChildVisibilities() without a back and a forward View");
		}
		final int count = adapter.getCount();
		final int current = pager.getCurrentItem();
		// INVISIBLE, not GONE, keeps the hidden button's space so the center view stays put.
		backView.setVisibility(computeBackVisibility(count, current));
		forwardView.setVisibility(computeForwardVisibility(count, current));
	}
	
	/**
	 * Changes the back button's drawable.
	 *
	 * @param drawable The new drawable.
	 */
	public void setBackButtonDrawable(Drawable drawable) {
		applyDrawable(getBackView(), drawable);
		backDrawable = drawable;
		if(backForegroundColor != null) {
			applyForegroundColor(getBackView(), backForegroundColor);
		}
	}
	
	/**
	 * Changes the back button's text. If the text's presence doesn't fit the
	 * kind of button, the {@link View} will be replaced with a new one.
	 *
	 * @param text The new text.
	 */
	public void setBackButtonText(String text) {
		// text must be non-null, because equals is called on it.
		if(!text.equals(backText)) {
			applyText(getBackView(), text);
			backText = text;
		}
	}
	
	/**
	 * Changes the forward button's drawable.
	 *
	 * @param drawable The new drawable.
	 */
	public void setForwardButtonDrawable(Drawable drawable) {
		applyDrawable(getForwardView(), drawable);
		forwardDrawable = drawable;
		if(forwardForegroundColor != null) {
			applyForegroundColor(getForwardView(), forwardForegroundColor);
		}
	}
	
	/**
	 * Changes the forward button's text. If the text's presence doesn't fit the
	 * kind of button, the {@link View} will be replaced with a new one.
	 *
	 * @param text The new text.
	 */
	public void setForwardButtonText(String text) {
		if(!text.equals(forwardText)) {
			applyText(getForwardView(), text);
			forwardText = text;
		}
	}
	
	protected int computeBackVisibility(int pageCount, int currentPage) {
		// With fewer than 2 pages both buttons hide. E.g. with 3 pages, back hides on page 0 and
		// forward hides on page 2.
		if(pageCount < 2 || currentPage == 0) {
			return View.INVISIBLE;
		}
		return View.VISIBLE;
	}
	
	protected int computeForwardVisibility(int pageCount, int currentPage) {
		if(pageCount < 2 || currentPage == pageCount - 1) {
			return View.INVISIBLE;
		}
		return View.VISIBLE;
	}
	
	/**
	 * Callbacks fire before the pager moves, and fire even when no move is possible.
	 */
	public interface NavigateListener {
		
		void onForwardClicked();
		
		void onBackClicked();
	}
}
