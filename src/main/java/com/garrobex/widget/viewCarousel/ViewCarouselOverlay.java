package com.garrobex.widget.viewCarousel;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrobex.hub.R;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The ViewCarouselOverlay contains the functionality for the user to interact
 * with the carousel pages. This includes availability of the Next, Previous,
 * Skip and Got It buttons, as well as page indicator dots.
 * <p></p>
 * The visibility of these buttons are set by default. See their specific
 * documentation for details.
 *
 * @see ViewCarousel#DISPLAY_NEXT
 * @see ViewCarousel#DISPLAY_PREVIOUS
 * @see ViewCarousel#DISPLAY_DOTS
 * @see ViewCarousel#DISPLAY_SKIP
 * @see ViewCarousel#DISPLAY_GOT_IT
 * <p></p>
 *两个函数
 * {@link #setDisplayOptions(int)}用于设置显示的按钮
 * {@link #updateState(int, int)}决定以上按钮的显示
 */
public class ViewCarouselOverlay extends LinearLayout {

	/**Indicates that there is no selected dot. */
	public static final int NO_SELECTION = -1;

	private TextView skipButton;
	private TextView gotItButton;
	private ImageButton nextButton;
	private ImageButton previousButton;
	private LinearLayout dotsContainer;
	/*mIndex表示正在显示哪一页*/
	private int mIndex = 0;
	/**
	 * Holds the generated ids of the dots. Entries are added and removed together with
	 * dotsContainer children.
	 */
	private ArrayList<Integer> dotIds;
	/**
	 * Shared by the four buttons and every dot.
	 */
	private OverlayClickListener clickListener;
	/**
	 * These flags record which options are enabled. updateState changes a button's visibility only
	 * when its flag is set.
	 */
	private boolean showDots;
	private boolean showNext;
	private boolean showPrevious;
	private boolean showGotIt;
	private boolean showSkip;

	/**
	 * <p>
	 * The basic constructor initializes the dots and buttons below the
	 * ViewCarousel. See {@link ViewCarousel#DISPLAY_NEXT Next},
	 * {@link ViewCarousel#DISPLAY_PREVIOUS Previous},
	 * {@link ViewCarousel#DISPLAY_DOTS DisplayDots}, {@link ViewCarousel#DISPLAY_SKIP Skip} and
	 * {@link ViewCarousel#DISPLAY_GOT_IT GotIt} for details as to which classes of buttons,
	 * if any, will be shown.
	 */
	public ViewCarouselOverlay(Context context) {
		super(context);
		init(context);
	}

	public ViewCarouselOverlay(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ViewCarouselOverlay(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public ViewCarouselOverlay(Context context, AttributeSet attrs, int defStyleAttr,
	                           int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init(context);
	}

	/**
	 * Basic constructor associated with setting off the dots and buttons below
	 * the ViewCarousel.
	 *
	 * @param context The Android context.
	 */
	private void init(Context context) {
		// Inflate slides layout from XML
		LayoutInflater inflater = (LayoutInflater) context.getSystemService
				(Context.LAYOUT_INFLATER_SERVICE);
		addView(inflater.inflate(R.layout.view_carousel_overlay, null));

		dotIds = new ArrayList<Integer>();

		nextButton = (ImageButton) findViewById(R.id.slidesOverlayButtonNext);
		previousButton = (ImageButton) findViewById(R.id.slidesOverlayButtonPrevious);
		gotItButton = (TextView) findViewById(R.id.slidesOverlayButtonOkGotIt);
		dotsContainer = (LinearLayout) findViewById(R.id.slidesOverlayDots);
		skipButton = (TextView) findViewById(R.id.slidesOverlayButtonSkip);
		// Stays null until setListener is called.
		clickListener = null;

		// default: all options enabled
		showDots = true;
		showNext = true;
		showPrevious = true;
		showGotIt = true;
		showSkip = true;

		// For RTL Layout, use flipped arrows
		if (TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == LAYOUT_DIRECTION_RTL) {
			// Next moves toward lower pager items under RTL, so it shows the left arrow and
			// Previous shows the right one.
			nextButton.setImageDrawable(getResources().getDrawable(R.drawable.view_carousel_left));
			previousButton.setImageDrawable(getResources().getDrawable(R.drawable.view_carousel_right));
		}

		// Ripple backgrounds on Android 5.0+, transparent backgrounds otherwise
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			nextButton.setBackgroundResource(R.drawable.view_carousel_ripple);
			previousButton.setBackgroundResource(R.drawable.view_carousel_ripple);
			gotItButton.setBackgroundResource(R.drawable.view_carousel_ripple);
			skipButton.setBackgroundResource(R.drawable.view_carousel_ripple);
		} else {
			nextButton.setBackgroundColor(Color.TRANSPARENT);
			previousButton.setBackgroundColor(Color.TRANSPARENT);
			gotItButton.setBackgroundColor(Color.TRANSPARENT);
			skipButton.setBackgroundColor(Color.TRANSPARENT);
		}
	}

	/**
	 * Sets the listener for all of the buttons.
	 *
	 * @param listener The new listener that implements OverlayClickListener.
	 */
	public void setListener(OverlayClickListener listener) {
		clickListener = listener;
		// Existing dots are not rebound. Only dots created after this call get the listener, so it
		// must be set before the first updateDots.
		nextButton.setOnClickListener(clickListener);
		previousButton.setOnClickListener(clickListener);
		gotItButton.setOnClickListener(clickListener);
		skipButton.setOnClickListener(clickListener);
	}

	/**
	 * Set the left and right padding around the overlay frame.
	 *
	 * @param padding The padding to set.
	 */
	public void setPadding(int padding) {
		// Top and bottom keep their current values.
		setPadding(padding, this.getPaddingTop(), padding, this.getPaddingBottom());
	}

	/**
	 * Sets the left and right padding around the overlay frame.
	 *
	 * @param padding_in_dp The padding to set in dp.
	 */
	public void setPaddingDp(int padding_in_dp) {
		final float scale = this.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel for non-negative values. For
		// example, 7 dp at density 1.5 gives 10.5 + 0.5 = 11 px.
		int padding_in_px = (int) (padding_in_dp * scale + 0.5f);
		setPadding(padding_in_px);
	}

	/**
	 * Sets the left, top, right and bottom padding around the overlay frame.
	 *
	 * @param padding_left_in_dp   The left padding to set in dp
	 * @param padding_top_in_dp    The top padding to set in dp
	 * @param padding_right_in_dp  The right padding to set in dp
	 * @param padding_bottom_in_dp The bottom padding to set in dp
	 */
	public void setPaddingDp(int padding_left_in_dp, int padding_top_in_dp,
	                          int padding_right_in_dp, int padding_bottom_in_dp) {
		final float scale = this.getResources().getDisplayMetrics().density;
		// Same rounding as setPaddingDp, applied to each side separately.
		int padding_left_in_px = (int) (padding_left_in_dp * scale + 0.5f);
		int padding_top_in_px = (int) (padding_top_in_dp * scale + 0.5f);
		int padding_right_in_px = (int) (padding_right_in_dp * scale + 0.5f);
		int padding_bottom_in_px = (int) (padding_bottom_in_dp * scale + 0.5f);
		setPadding(padding_left_in_px, padding_top_in_px, padding_right_in_px, padding_bottom_in_px);
	}

	/**
	 * Chooses which buttons and/or dots to display. Negative values are
	 * treated as 0.
	 *
	 * @param val An integer value that indicates which buttons/dots should
	 *            be enabled, via a bitwise OR.  The possible values are detailed below:
	 *            <ul>
	 *            <li>{@link ViewCarousel#DISPLAY_PREVIOUS} to show the Previous button</li>
	 *            <li>{@link ViewCarousel#DISPLAY_NEXT} to show the Next button</li>
	 *            <li>{@link ViewCarousel#DISPLAY_DOTS} to show the page pips</li>
	 *            <li>{@link ViewCarousel#DISPLAY_SKIP} to show the Skip button</li>
	 *            <li>{@link ViewCarousel#DISPLAY_GOT_IT} to show the "Got It" button</li>
	 *            </ul>
	 */
	public void setDisplayOptions(int val) {
		int trueVal = val;
		if (val < 0) {
			trueVal = 0;
		}
		// set up the displays based on the parameter passed in
		if ((trueVal & ViewCarousel.DISPLAY_NEXT) == ViewCarousel.DISPLAY_NEXT) {
			showNext = true;
			nextButton.setVisibility(VISIBLE);
		} else {
			showNext = false;
			nextButton.setVisibility(INVISIBLE);
		}
		if ((trueVal & ViewCarousel.DISPLAY_GOT_IT) == ViewCarousel.DISPLAY_GOT_IT) {
			showGotIt = true;
		} else {
			showGotIt = false;
		}
		if ((trueVal & ViewCarousel.DISPLAY_SKIP) == ViewCarousel.DISPLAY_SKIP) {
			showSkip = true;
		} else {
			showSkip = false;
		}
		if ((trueVal & ViewCarousel.DISPLAY_PREVIOUS) == ViewCarousel.DISPLAY_PREVIOUS) {
			showPrevious = true;
			previousButton.setVisibility(VISIBLE);
		} else {
			showPrevious = false;
			previousButton.setVisibility(INVISIBLE);
		}
		if ((trueVal & ViewCarousel.DISPLAY_DOTS) == ViewCarousel.DISPLAY_DOTS) {
			showDots = true;
			dotsContainer.setVisibility(VISIBLE);
		} else {
			showDots = false;
			dotsContainer.setVisibility(INVISIBLE);
		}
	}

	/**
	 * Updates the state of the overlay, including the currently selected dot
	 * and the visibility of the buttons.
	 *
	 * @param index The currently selected page.
	 * @param max   The total number of pages in the carousel.
	 */
	void updateState(int index, int max) {
		if ((max < index) || (max < 0)) {
			return;
		}
		if (TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) ==
				LAYOUT_DIRECTION_LTR) {
			if (showNext) {
				// On the last page (index max - 1), Got It takes the place of Next. Next becomes
				// GONE so its space is freed.
				if (index >= (max - 1)) {
					nextButton.setVisibility(GONE);
				} else {
					nextButton.setVisibility(VISIBLE);
				}
			}
			if (showGotIt) {
				if (index >= (max - 1)) {
					gotItButton.setVisibility(VISIBLE);
				} else {
					gotItButton.setVisibility(GONE);
				}
			}
			if (showPrevious) {
				if (index == 0) {
					// INVISIBLE rather than GONE keeps Previous's layout space on the first page.
					previousButton.setVisibility(INVISIBLE);
				} else {
					previousButton.setVisibility(VISIBLE);
				}
			}
		} else {
			// swap next and previous
			if (showNext) {
				// Under RTL, index is the raw pager item, so the logical last page is item 0. With
				// 4 pages, index 0 shows Got It and hides Next, and index 3 hides Previous.
				if (index > 0) {
					nextButton.setVisibility(VISIBLE);
				} else {
					nextButton.setVisibility(GONE);
				}
			}
			if (showGotIt) {
				if (index == 0) {
					gotItButton.setVisibility(VISIBLE);
				} else {
					gotItButton.setVisibility(GONE);
				}
			}
			if (showPrevious) {
				if (index >= (max - 1)) {
					previousButton.setVisibility(INVISIBLE);
				} else {
					previousButton.setVisibility(VISIBLE);
				}
			}
		}
		// Skip does not depend on the page, only on its flag.
		if (showSkip) {
			skipButton.setVisibility(VISIBLE);
		} else {
			skipButton.setVisibility(GONE);
		}

		updateDots(index, max);
	}

	/**
	 * Modifies the dots under the carousel to actually represent the current
	 * state of pages. Updates dots to represent current state and then updates
	 * the associated private variables, such as the current dot index. If the
	 * Dots usage is set to false, it removes them. Likewise, if the number of
	 * dots already initialized does not equal the parameter passed in, it
	 * removes from or adds to them until they match the parameter passed in.
	 *
	 * @param index The currently selected page.
	 * @param max   The total number of pages in the carousel.
	 */
	void updateDots(int index, int max) {
		// An empty carousel (max 0) returns here and leaves any existing dots untouched.
		if (index >= max || max < 0) {
			return;
		}

		int oldIndex = mIndex;
		// mIndex is updated even when dots are hidden, so getIndex tracks the page either way.
		mIndex = index;

		// Remove all dots
		if (!showDots) {
			if (dotsContainer.getChildCount() != 0) {
				dotsContainer.removeAllViews();
				dotIds.clear();
			}
		} else {

			// remove necessary dots
			while (dotsContainer.getChildCount() > max) {
				// Remove from the end in LTR, from the start in RTL.
				if (TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) ==
						LAYOUT_DIRECTION_LTR) {
					dotsContainer.removeViewAt(dotsContainer.getChildCount() - 1);
					dotIds.remove(this.dotsContainer.getChildCount());
				} else {
					dotsContainer.removeViewAt(0);
					dotIds.remove(0);
				}
			}

			// add necessary dots
			DotButton dot;
			while (dotsContainer.getChildCount() < max) {
				dot = new DotButton(this.getContext());
				dot.setImageDrawable(getResources().getDrawable(R.drawable.view_carousel_dot));

				int mId = generateViewId();
				dotIds.add(mId);
				dot.setId(mId);

				// Each new dot's index is the child count before it is added, so dot k is the k-th
				// one created. LTR appends and RTL prepends, so under RTL dot k sits at child
				// position count - k - 1. The selection code below relies on this.
				dot.setIndex(dotsContainer.getChildCount()); // update DotButton index
				dot.setOnClickListener(clickListener);
				// Descriptions number dots from 1: index 0 is described as 1.
				dot.setContentDescription(this.getResources().getString(R.string
						.view_carousel_button_description, (dot.getIndex() + 1)));
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					dot.setBackgroundResource(R.drawable.view_carousel_ripple);
				} else {
					dot.setBackgroundColor(Color.TRANSPARENT);
				}
				// set padding
				int padding_horizontal = this.getResources().getDimensionPixelOffset(R.dimen
						.view_carousel_overlay_horizontal_spacing);
				int padding_virtical = this.getResources().getDimensionPixelOffset(R.dimen
						.view_carousel_overlay_vertical_spacing);
				dot.setPadding(padding_horizontal, padding_virtical, padding_horizontal,
						padding_virtical);
				if (TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) ==
						LAYOUT_DIRECTION_LTR) {
					dotsContainer.addView(dot);
				} else {
					dotsContainer.addView(dot, 0);
				}
			}

			if (TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) ==
					LAYOUT_DIRECTION_LTR) {
				// LTR dot select and update
				// unselect the previous value
				if (oldIndex < max && oldIndex >= 0) {
					// oldIndex is range-checked because the dot count may have shrunk since it was
					// stored.
					dot = (DotButton) dotsContainer.getChildAt(oldIndex);
					dot.setImageResource(R.drawable.view_carousel_dot);
					dot.setContentDescription(this.getResources().getString(R.string
							.view_carousel_button_description, oldIndex + 1));
				}

				// select the current value
				if (mIndex >= 0) {
					// mIndex is below max because of the early return, and the loops above leave
					// exactly max dots, so this child exists.
					dot = (DotButton) dotsContainer.getChildAt(mIndex);
					dot.setImageResource(R.drawable.view_carousel_selected_dot);
					dot.setContentDescription(this.getResources().getString(R.string
							.view_carousel_button_description_selected, mIndex + 1));
				}
			} else {
				// RTL dot select and update
				// unselect the previous value
				if (oldIndex < max && oldIndex >= 0) {
					// Dots are stored in reverse under RTL: with 4 dots, index 1 is child 2.
					dot = (DotButton)
							dotsContainer.getChildAt(dotsContainer.getChildCount() - oldIndex - 1);
					dot.setImageResource(R.drawable.view_carousel_dot);
					dot.setContentDescription(
							this.getResources().getString(R.string.view_carousel_button_description, oldIndex + 1));
				}

				// select the current value
				if (mIndex >= 0) {
					dot = (DotButton) dotsContainer
							.getChildAt(this.dotsContainer.getChildCount() - mIndex - 1);
					dot.setImageResource(R.drawable.view_carousel_selected_dot);
					dot.setContentDescription(this.getResources().getString(R.string
							.view_carousel_button_description_selected, mIndex + 1));
				}
			}
		}
	}

	/**
	 * Gets the current dot index.
	 *
	 * @return The index of the currently selected dot.
	 */
	int getIndex() {
		return mIndex;
	}

	/**
	 * Gets the total number of dots.
	 *
	 * @return The number of dots currently in the overlay.
	 */
	int getMax() {
		// Counts dots, not pages, so this is 0 while dots are hidden.
		return dotsContainer.getChildCount();
	}

	/**
	 * Performs the click operation on the specific dot's button.
	 *
	 * @param index The current dot's index.
	 */
	void clickDot(int index) {
		// index is a child position and must be in range, because getChildAt returns null
		// otherwise.
		dotsContainer.getChildAt(index).performClick();
	}
}
