package com.garrobex.common.ui.bblist;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;

import app.list.item.SwipeStateListener;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

import app.log.Logger;

import app.res2.BackgroundResources;
import res.SwipeLayoutStyleable;
import res.IntegerResources;
import res.AttributeResources;

/**
 * A layout that lets its child view be swiped horizontally.
 * <p/>
 * While swiping, a colored background and an icon for the revealed side are drawn behind the
 * child view. Once the swipe passes the activation distance, the colors change to their active
 * values and releasing the child completes the swipe; otherwise it is moved back.
 */
public class SwipeLayout extends ActivatedViewGroup implements SwipeStateListener {

	/**
	 * Handles callback of events of swipe layout.
	 */
	public abstract static class SwipeListener {
		/**
		 * Called when a drag first passes the touch slop toward positive offsets, and each time a
		 * left-side action is set.
		 */
		public abstract void onLeftSwipeStart(SwipeStateListener view, Object itemId);

		/**
		 * Called when a drag first passes the touch slop toward negative offsets, and each time a
		 * right-side action is set.
		 */
		public abstract void onRightSwipeStart(SwipeStateListener view, Object itemId);

		/**
		 * Called when a swipe with a positive offset has settled.
		 *
		 * @param view The view on which the swipe took place.
		 */
		public abstract void onLeftSwipeSettled(SwipeStateListener view, Object itemId);

		/**
		 * Called after a swipe with a positive offset has finished.
		 *
		 * @param view The view on which the swipe took place.
		 */
		public abstract void onLeftSwipeDone(SwipeStateListener view, Object itemId);

		/**
		 * Called after a swipe with a negative offset has finished.
		 *
		 * @param view The view on which the swipe took place.
		 */
		public abstract void onRightSwipeDone(SwipeStateListener view, Object itemId);

		public abstract void onRightSwipeSettled(SwipeStateListener view, Object itemId);

		/**
		 * Called after the row is put back, whether by animation or immediately.
		 */
		public abstract void onSwipeReset(Object itemId);

		/**
		 * Returning null means the item has no action in progress.
		 */
		public abstract SwipeAction loadSwipeAction(Object itemId);

		/**
		 * Receives the actionId of the action being replaced or removed. This class always passes
		 * true for noCancel.
		 */
		public abstract void onSwipeActionChanged(Object viewHash, boolean noCancel);

		/**
		 * Called after dismissSwipeAction has cleared the action.
		 */
		public abstract void onSwipeDismissed(Object itemId);
	}

	/**
	 * An action in progress for an item. leftSide picks which side's color and icon fill the row
	 * at zero offset, and showLabel gates drawing the label.
	 */
	public static class SwipeAction {
		public final String actionId;

		public final String label;

		public final boolean leftSide;

		public final boolean showLabel;

		public SwipeAction(String actionId, String label, boolean leftSide, boolean showLabel) {
			this.actionId = actionId;
			this.label = label;
			this.leftSide = leftSide;
			this.showLabel = showLabel;
		}
	}

	/**
	 * Current drag distance to help recognize action of calling relevant callback.
	 */
	private float dragDistance;

	/**
	 * Current velocity of the swipe layout.
	 */
	private float velocity;

	/**
	 * Indicates that there is an animation running
	 */
	private boolean animating;

	/**
	 * Indicates that a swipe gesture is in progress.
	 */
	private boolean swiping;

	/**
	 * Horizontal offset of the child view.
	 */
	private int offset;

	/**
	 * Progress of the icon pulse animation.
	 */
	private float iconScale;

	/**
	 * Touch slop for the device.
	 */
	private int touchSlop;

	/**
	 * Screen density scale.
	 */
	private float density;

	/**
	 * Duration of the settle animation.
	 */
	private int settleDuration;

	/**
	 * Duration of the short settle animation.
	 */
	private int snapDuration;

	/**
	 * Duration of color change animation.
	 */
	private int colorDuration;

	/**
	 * Duration for activation animation
	 */
	private int activationDuration;

	/**
	 * Duration of the pulse animation.
	 */
	private int pulseDuration;

	/**
	 * Delay before the pulse animation starts.
	 */
	private int pulseDelay;

	/**
	 * Flag to indicate whether swiping with a positive offset is enabled.
	 */
	boolean rightSwipeEnabled = true;

	/**
	 * Flag to indicate whether swiping with a negative offset is enabled.
	 */
	boolean leftSwipeEnabled = true;

	/**
	 * Set when the offset should be clamped on the next draw.
	 */
	private boolean pendingReset;

	/**
	 * Current swipe action context for the view.
	 */
	private SwipeAction swipeAction;

	/**
	 * Set our preference about when to handle cancelled animations
	 */
	private boolean performActionOnCancel;

	/**
	 * Detector for scroll and fling gestures.
	 */
	private GestureDetector gestureDetector;

	/**
	 * Current swipe layout listener to invoke swipe-related callbacks.
	 */
	SwipeListener listener;

	/**
	 * Item id attached to the swipe for future reference.
	 */
	Object itemId;

	/**
	 * Parent view to release touch focus when done.
	 */
	private WeakReference<ViewParent> parentRef;

	/**
	 * Main handler for posting.
	 */
	Handler handler;

	/**
	 * Animator to control view animation.
	 */
	private ValueAnimator offsetAnimator;

	/**
	 * Animator to control icon colors.
	 */
	private ValueAnimator iconPaintAnimator;

	/**
	 * Animator to control right side color.
	 */
	private ValueAnimator rightPaintAnimator;

	/**
	 * Animator to control left side color.
	 */
	private ValueAnimator leftPaintAnimator;

	/**
	 * Icon drawn on the left side.
	 */
	private Bitmap leftIcon;

	/**
	 * Icon drawn on the right side.
	 */
	private Bitmap rightIcon;

	/**
	 * Default background color for the swipe views.
	 */
	private int defaultBackgroundColor;

	/**
	 * Background color for active left swipe view.
	 */
	private int leftActiveColor;

	/**
	 * Background color for active right swipe view.
	 */
	private int rightActiveColor;

	/**
	 * Color of inactive icon.
	 */
	private int iconInactiveColor;

	/**
	 * Color of active icon.
	 */
	private int iconActiveColor;

	/**
	 * Paint used to draw the left view.
	 */
	private Paint leftPaint;

	/**
	 * Paint used to draw the right view.
	 */
	private Paint rightPaint;

	/**
	 * Cached color filter for the inactive icon.
	 */
	private PorterDuffColorFilter inactiveIconFilter;

	/**
	 * Paint used to draw icon.
	 */
	private Paint iconPaint;

	/**
	 * Current tint of the icon color filter.
	 */
	private int iconColor;

	/**
	 * Runnable to do the final work after animation has ended.
	 */
	private static class SettleRunnable implements Runnable {
		// Swipe layout to run on.
		private SwipeStateListener view;

		// Listener to invoke final callback on.
		private SwipeLayout.SwipeListener listener;

		// Item id of the bound row.
		private Object itemId;

		// Current offset of the swipe layout.
		private int offset;

		/**
		 * Constructor of the settle runnable.
		 * @param view Swipe Layout to be settled.
		 * @param listener Listener to invoke final callback
		 * @param itemId Item id bound to the row.
		 * @param offset Current offset of the swipe layout to determine swipe direction.
		 */
		public SettleRunnable(SwipeStateListener view,
							  SwipeListener listener,
							  Object itemId,
							  int offset) {
			this.view = view;
			this.listener = listener;
			this.itemId = itemId;
			this.offset = offset;
		}

		@Override
		public void run() {
			// Any offset not above zero, including zero, is reported as a right swipe.
			if (offset > 0) {
				listener.onLeftSwipeDone(view, itemId);
			} else {
				listener.onRightSwipeDone(view, itemId);
			}
		}
	}

	/**
	 * Constructor that should be invoked from XML unless a different one is called.
	 */
	public SwipeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context, attrs, 0, 0);
	}

	/**
	 * Animate an int value with the given duration.
	 * @param animator Animator object to be animated.
	 * @param from Original int value.
	 * @param to New int value to change to during specified duration.
	 * @param duration Time to change from original value to new value.
	 */
	private void animateIntValues(ValueAnimator animator, int from, int to, int duration) {
		// Cancelling first stops a running animation before its values are replaced. The new run
		// starts from the given from value.
		if (animator.isStarted()) {
			animator.cancel();
		}
		animator.setIntValues(from, to);
		animator.setDuration(duration);
		animator.start();
	}

	/**
	 * Animate the offset of the swipe layout. If a non-zero fling velocity is supplied,
	 * the duration of the animation is calculated based on that value, otherwise the given
	 * duration is used. If the offset does not end at zero, the listener is notified and
	 * the icon pulses before the swipe is settled.
	 *
	 * @param fromOffset Value of current offset.
	 * @param toOffset Value of new offset.
	 * @param flingVelocity Fling velocity in pixels/second.
	 * @param duration Duration of animation in milliseconds to change offset.
	 */
	private void animateOffset(int fromOffset, int toOffset, float flingVelocity, int duration) {
		// Colors start moving toward the target state as the animation begins, using the same
		// crossing rules as a drag.
		updateColors(fromOffset, toOffset);
		if (offsetAnimator != null && offsetAnimator.isStarted()) {
			Logger.debug("SwipeLayout", "Another animation Running");
		}
		// A still-running animator is not cancelled here. Once the field points at the new
		// animator, the old one's end callback returns early at the identity check.
		offsetAnimator = ValueAnimator.ofInt(fromOffset, toOffset);
		if (Math.abs(flingVelocity) > 0) {
			// Get distance to be travelled based on direction. This is for twice the distance in order
			// to simulate movement out of screen.
			float distanceToTravel = (getMeasuredWidth() - Math.abs(offset)) * 2.0f
					/ Math.abs(flingVelocity);
			// The fling duration is twice the remaining width divided by the speed, in seconds,
			// then converted to milliseconds. For example, width 1080, offset 280 and velocity
			// 4000 px/s give 800 * 2 / 4000 = 0.4 s, so 400 ms. The remaining width is taken from
			// the offset field, and max keeps the duration from going negative when the offset is
			// already past the width.
			offsetAnimator.setDuration(Math.max((int) (distanceToTravel * 1000), 0));
			offsetAnimator.setInterpolator(new DecelerateInterpolator());
		} else {
			offsetAnimator.setDuration(Math.max(duration, 0));
		}
		offsetAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				offset = (Integer) animation.getAnimatedValue();
				requestLayout();
			}
		});
		offsetAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationCancel(Animator animation) {
				// With performActionOnCancel set, a cancelled animation still reports settled
				// according to the offset sign. The done callback is posted unless the animation
				// was returning to zero.
				if (performActionOnCancel) {
					if (offset > 0) {
						listener.onLeftSwipeSettled(SwipeLayout.this, itemId);
					} else {
						listener.onRightSwipeSettled(SwipeLayout.this, itemId);
					}
				}
				// The done callback is posted rather than called, so it runs after this animator
				// callback has returned. It captures the offset at this moment.
				if (toOffset != 0) {
					handler.post(new SettleRunnable(SwipeLayout.this, listener, itemId, offset));
				}
				offsetAnimator = null;
			}

			@Override
			public void onAnimationEnd(final Animator animation) {
				// ValueAnimator.cancel() calls onAnimationCancel and then onAnimationEnd. The
				// cancel handler has already cleared offsetAnimator, and a replaced animator no
				// longer matches the field, so this check keeps the done callback from being
				// posted twice.
				if (offsetAnimator != animation) {
					return;
				}
				// A return to zero ends here without settled or done callbacks.
				if (offset == 0) {
					// Done animation.
					animating = false;
					offsetAnimator = null;
					return;
				}
				if (offset > 0) {
					listener.onLeftSwipeSettled(SwipeLayout.this, itemId);
				} else {
					listener.onRightSwipeSettled(SwipeLayout.this, itemId);
				}
				// If it is a push-out animation, then perform a pulse animation.
				offsetAnimator = ValueAnimator.ofFloat(0.25f, 1f);
				// The pulse stage reuses offsetAnimator so settle() and setSwipeActionInProgress
				// can stop it. iconScale runs from 0.25 to 1, which drawIcon turns into an overlay
				// growing from 1x to 4x the icon size while fading from alpha 191 to 0.
				offsetAnimator.setStartDelay(pulseDelay);
				offsetAnimator.setDuration(pulseDuration);
				offsetAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						iconScale = (float) animation.getAnimatedValue();
						invalidate();
					}
				});
				offsetAnimator.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationCancel(Animator animation) {
						handler.post(new SettleRunnable(SwipeLayout.this, listener, itemId, offset));
						iconScale = 0;
						offsetAnimator = null;
					}

					@Override
					public void onAnimationEnd(final Animator animation) {
						if (offsetAnimator != animation) {
							return;
						}
						handler.post(new SettleRunnable(SwipeLayout.this, listener, itemId, offset));
						iconScale = 0;
						offsetAnimator = null;
						invalidate();
					}
				});
				offsetAnimator.start();
			}
		});
		offsetAnimator.start();
	}

	/**
	 * Return the layout to the original state, meaning that the row is back to displaying its content.
	 * @param animate Flag to indicate that an animation should take place.
	 * @param flingVelocity Fling velocity for animating.
	 */
	private void resetSwipeState(boolean animate, float flingVelocity) {
		// These fields are cleared before settle so the touch sequence no longer reads as a swipe.
		// onSwipeReset runs once settle has started, so an animated return may still have a
		// non-zero offset.
		velocity = 0;
		swiping = false;
		settle(animate, flingVelocity);
		listener.onSwipeReset(itemId);
	}

	/**
	 * Paint an icon on screen.
	 * @param canvas The canvas to draw on.
	 * @param icon The icon to be drawn.
	 * @param left Left position for drawing.
	 * @param top Top position for drawing.
	 * @param right Right position for drawing.
	 * @param bottom Bottom position for drawing.
	 * @param rightAvailable Indicate that the icon should be positioned to the left if it does not fit.
	 */
	private void drawIcon(Canvas canvas, Bitmap icon, int left, int top, int right, int bottom,
						  boolean rightAvailable) {
		// Make the icon a bit padded within the background.
		float padding = density * 32.0f;
		// The clip is not saved and restored, so it stays in force for the rest of this
		// dispatchDraw pass. The label drawn afterwards lies within the same bounds.
		canvas.clipRect(left, top, right, bottom);
		int width = (right - left);
		int height = (bottom - top);
		// If there is not enough width, the icon is placed next to one of the edges.
		int iconTop = (height - icon.getHeight()) / 2;
		// Centering needs the icon plus 32 dp on each side; at density 2 a 48 px icon needs 176
		// px. When it does not fit, rightAvailable places it 32 dp from the left edge, otherwise
		// 32 dp from the right edge.
		if (width < icon.getWidth() + 2 * padding) {
			// Not enough space, place the icon next to an edge.
			float xPosition = rightAvailable
					? left + padding
					: right - padding - icon.getWidth();
			canvas.drawBitmap(icon, xPosition, top + iconTop, iconPaint);
		} else {
			// There is enough place, center the icon.
			float xPosition = left + ((width - icon.getWidth()) / 2);
			canvas.drawBitmap(icon, xPosition, top + iconTop, iconPaint);
			if (iconScale > 0) {
				// The overlay is centered on half the bounds' width and height, and it is drawn
				// only when the icon fits centered.
				float sizeScale = 4 * iconScale;
				int biggerWidth = (int)(icon.getWidth() * sizeScale);
				int biggerHeight = (int)(icon.getHeight() * sizeScale);
				int centerX = width / 2;
				int centerY = height / 2;
				Rect dstRect = new Rect(
						centerX - (biggerWidth / 2), centerY - (biggerHeight / 2),
						centerX + (biggerWidth / 2), centerY + (biggerHeight / 2));
				canvas.drawBitmap(icon, null /*srcRect*/, dstRect, createFadePaint(iconScale));
			}
		}
	}

	/**
	 * Draw the label of the current swipe action right-aligned and vertically centered
	 * within the given bounds.
	 * @param canvas The canvas to draw on.
	 * @param left Left position for drawing.
	 * @param top Top position for drawing.
	 * @param right Right position for drawing.
	 * @param bottom Bottom position for drawing.
	 */
	private void drawLabel(Canvas canvas, int left, int top, int right, int bottom) {
		if (swipeAction == null || TextUtils.isEmpty(swipeAction.label)) {
			return;
		}
		String labelText = swipeAction.label;
		// Make the label a bit padded within the background.
		float padding = density * 32.0f;
		canvas.clipRect(left, top, right, bottom);
		Paint textPaint = new Paint();
		textPaint.setColor(Color.WHITE);
		textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		textPaint.setTextSize(density * 16.0f);
		Rect bounds = new Rect();
		textPaint.getTextBounds(labelText, 0, labelText.length(), bounds);
		// The baseline sits half the spare height below top plus the text height, which centers
		// the text. For example, bounds 200 px high with 40 px text give a baseline at top + 120.
		int height = (bottom - top) - bounds.height();
		canvas.drawText(labelText, right - (padding + bounds.width()),
				(height / 2) + (top + bounds.height()), textPaint);
	}

	/**
	 * Create a paint with the specified percentage of alpha.
	 * @param value Percentage of transparency.
	 * @return Paint object with set percentage of alpha.
	 */
	private Paint createFadePaint(float value) {
		Paint fadePaint = new Paint();
		// A value of 0 is opaque (255) and 1 is fully transparent; 0.25 gives 191.
		fadePaint.setAlpha((int)(255 * (1 - value)));
		return fadePaint;
	}

	/**
	 * Perform initialization and retrieve any attributes specified.
	 * @param context Context of the view.
	 * @param attrs Attributes from XML, may be null.
	 */
	private void initialize(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		boolean isRtl = (context.getResources().getConfiguration().getLayoutDirection() ==
				View.LAYOUT_DIRECTION_RTL);
		density = context.getResources().getDisplayMetrics().density;
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		settleDuration = getResources().getInteger(IntegerResources.settleDuration);
		snapDuration = getResources().getInteger(IntegerResources.snapDuration);
		colorDuration = getResources().getInteger(IntegerResources.colorDuration);
		activationDuration = getResources().getInteger(IntegerResources.activationDuration);
		pulseDuration = getResources().getInteger(IntegerResources.pulseDuration);
		pulseDelay = getResources().getInteger(IntegerResources.pulseDelay);
		defaultBackgroundColor = Color.TRANSPARENT;
		// Start and end resources map to left and right by layout direction, so in RTL the start
		// color belongs to the right side.
		if (isRtl) {
			rightActiveColor = getResources().getColor(BackgroundResources.swipeStartActiveColor);
			leftActiveColor = getResources().getColor(BackgroundResources.swipeEndActiveColor);
		} else {
			leftActiveColor = getResources().getColor(BackgroundResources.swipeStartActiveColor);
			rightActiveColor = getResources().getColor(BackgroundResources.swipeEndActiveColor);
		}

		// See if there are additional color attributes set in the style.
		TypedValue typedValue = new TypedValue();
		// Obtain the icon color from the theme, falling back to the inactive icon color resource.
		context.getTheme().resolveAttribute(AttributeResources.swipeIconColor, typedValue, true);
		iconInactiveColor = typedValue.data;
		// A resolved color of 0 is treated as unset, so a theme color of fully transparent black
		// also falls back to the resource.
		if (iconInactiveColor == 0) {
			iconInactiveColor = getResources().getColor(BackgroundResources.swipeIconInactiveColor);
		}
		iconActiveColor = getResources().getColor(BackgroundResources.swipeIconActiveColor);

		if (attrs != null) {
			TypedArray ta = context.obtainStyledAttributes(
					attrs, SwipeLayoutStyleable.swipeLayout, defStyleAttr, defStyleRes);
			if (ta != null) {
				int startIconResource = ta.getResourceId(
						SwipeLayoutStyleable.startIcon, 0);
				int endIconResource = ta.getResourceId(
						SwipeLayoutStyleable.endIcon, 0);
				defaultBackgroundColor = ta.getColor(
						SwipeLayoutStyleable.backgroundColor, Color.TRANSPARENT);
				if (isRtl) {
					rightActiveColor = ta.getColor(
							SwipeLayoutStyleable.startActiveColor, rightActiveColor);
					leftActiveColor = ta.getColor(
							SwipeLayoutStyleable.endActiveColor, leftActiveColor);
					rightIcon = BitmapFactory.decodeResource(getResources(), startIconResource);
					leftIcon = BitmapFactory.decodeResource(getResources(), endIconResource);
				} else {
					leftActiveColor = ta.getColor(
							SwipeLayoutStyleable.startActiveColor, leftActiveColor);
					rightActiveColor = ta.getColor(
							SwipeLayoutStyleable.endActiveColor, rightActiveColor);
					leftIcon = BitmapFactory.decodeResource(getResources(), startIconResource);
					rightIcon = BitmapFactory.decodeResource(getResources(), endIconResource);
				}
				ta.recycle();
			}
		}

		gestureDetector = new GestureDetector(context,
				new GestureDetector.SimpleOnGestureListener() {

					@Override
					public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
											float distanceY) {
						if (animating) {
							// If in animation, do not consume scroll as a gesture.
							return false;
						}
						if (!swiping && Math.abs(e2.getRawX() - e1.getRawX()) < touchSlop) {
							return false;
						} else if (!swiping) {
							// If it is the first time scrolling, ask the parent not to
							// intercept the following touch events.
							if (parentRef == null) {
								ViewParent parent = getParent();
								if (parent != null) {
									parentRef = new WeakReference(parent);
									parentRef.get().requestDisallowInterceptTouchEvent(true);
								}
							} else {
								// The parent is looked up once and reused for later swipes,
								// including the release on ACTION_UP and ACTION_CANCEL.
								parentRef.get().requestDisallowInterceptTouchEvent(true);
							}
							// Remember the direction in which the swipe started.
							dragDistance = e2.getRawX() - e1.getRawX();
							swiping = true;
							// The sign of the first movement past the slop fixes dragDistance for
							// the rest of the swipe.
							if (dragDistance < 0) {
								listener.onRightSwipeStart(SwipeLayout.this, itemId);
							} else {
								listener.onLeftSwipeStart(SwipeLayout.this, itemId);
							}
						}
						int prevOffset = offset;
						// Now perform all the positioning based on the starting touch position.
						offset = (int)(e2.getRawX() - e1.getRawX());
						// Direction is fixed by the first movement past the slop. A swipe that
						// began toward negative offsets is pinned at 0 if it crosses back to
						// positive, if left swipe is disabled, or if there is no right icon to
						// reveal.
						if (dragDistance < 0 && (!leftSwipeEnabled || offset > 0 || rightIcon == null)) {
							offset = 0;
						}
						// Mirror rule for a swipe that began toward positive offsets.
						if (dragDistance > 0 && (!rightSwipeEnabled || offset < 0 || leftIcon == null)) {
							offset = 0;
						}
						updateColors(prevOffset, offset);
						requestLayout();
						return true;
					}

					@Override
					public boolean onFling(MotionEvent e1, MotionEvent e2,
										   float velocityX, float velocityY) {
						if (animating) {
							// If in animation, do not consume scroll as a gesture.
							return false;
						}
						if (!swiping) {
							return false;
						}
						if (Math.abs(velocityY) > Math.abs(velocityX)) {
							// If the vertical velocity is bigger, don't consume the gesture.
							return false;
						}
						// Require a certain velocity before considering a swipe a fling.
						if (Math.abs(velocityX) < 4000) {
							return false;
						}
						// Only flings that are mostly horizontal and at least 4000 px/s reach
						// here. The threshold is in raw pixels per second, not scaled by density.
						// onTouchEvent reads the stored velocity on ACTION_UP.
						velocity = velocityX;
						return true;
					}
				}
		);

		// Setup paints
		leftPaint = new Paint();
		leftPaint.setColor(defaultBackgroundColor);
		// Created with ofArgb for color interpolation. The 0, 0 values are placeholders that
		// animateIntValues replaces before each start.
		leftPaintAnimator = ValueAnimator.ofArgb(0, 0);
		leftPaintAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				leftPaint.setColor((Integer) animation.getAnimatedValue());
				invalidate();
			}
		});
		rightPaint = new Paint();
		rightPaint.setColor(defaultBackgroundColor);
		rightPaintAnimator = ValueAnimator.ofArgb(0, 0);
		rightPaintAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				rightPaint.setColor((Integer) animation.getAnimatedValue());
				invalidate();
			}
		});
		iconPaint = new Paint();
		iconPaint.setColorFilter(getInactiveIconColorFilter());
		iconColor = iconInactiveColor;
		iconPaintAnimator = ValueAnimator.ofArgb(0, 0);
		iconPaintAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				// SRC_IN keeps the icon's alpha and replaces its color with the animated value.
				iconColor = (Integer) animation.getAnimatedValue();
				iconPaint.setColorFilter(
						new PorterDuffColorFilter(
								(Integer) animation.getAnimatedValue(),
								PorterDuff.Mode.SRC_IN));
				invalidate();
			}
		});
		// Handler of the constructing thread, used to post done callbacks after animation
		// callbacks return.
		handler = new Handler();
	}

	/**
	 * See if view has a swipe action assigned to it.
	 * @return True if view has a swipe action object attached to it, false otherwise.
	 */
	private boolean hasSwipeAction() {
		return swipeAction != null;
	}

	/**
	 * Animate the color on the paint provided. If animations are not allowed, same color is set.
	 * If animation is in progress, it is stopped.
	 * @param animator Animator for the color.
	 * @param paint Target paint to acquire initial color if animating.
	 * @param targetColor Final color value to set.
	 * @param animate Flag to allow animations.
	 */
	private void animatePaintColor(ValueAnimator animator, Paint paint, int targetColor,
								   boolean animate) {
		if (animator.isStarted()) {
			animator.cancel();
		}
		if (animate) {
			// The current paint color is the start value, so a color change that was cut off
			// continues from where it stopped.
			animateIntValues(animator, paint.getColor(), targetColor, colorDuration);
		} else {
			paint.setColor(targetColor);
		}
	}

	/**
	 * Settle a swipe state to initial state. This means that offset is returned to zero
	 * and colors are reverted to default values.
	 * @param animate Flag to allow animations.
	 * @param flingVelocity The velocity of the fling for animating if non-zero in the
	 *                      specified direction.
	 */
	private void settle(boolean animate, float flingVelocity) {
		if (offsetAnimator != null && offsetAnimator.isStarted()) {
			offsetAnimator.cancel();
		}
		if (animate) {
			animateOffset(offset, 0, flingVelocity, snapDuration);
		} else {
			animating = false;
			offset = 0;
			animatePaintColor(leftPaintAnimator, leftPaint, defaultBackgroundColor, animate);
			animatePaintColor(rightPaintAnimator, rightPaint, defaultBackgroundColor, animate);
			animatePaintColor(iconPaintAnimator, iconPaint, iconInactiveColor, animate);
			// animatePaintColor only sets the paint's color, while the icon is tinted through its
			// color filter, so the inactive filter is restored here.
			iconPaint.setColorFilter(getInactiveIconColorFilter());
			iconColor = iconInactiveColor;

		}
		requestLayout();
	}

	/**
	 * Update colors of the swipe buttons if the offset calls for it.
	 * @param prevOffset Page offset before scrolling.
	 * @param currentOffset Page offset used to decide which icon/color to use.
	 */
	private void updateColors(int prevOffset, int currentOffset) {
		int activationDistance = getMinimumActivationDistance();
		// Colors change only when the offset crosses the activation line, width / 3 on either side
		// (360 px for a 1080 px row). Moving while staying on one side starts nothing, and at most
		// one branch runs per call.
		if ((prevOffset >= -activationDistance) && (currentOffset < -activationDistance)) {
			animateIntValues(rightPaintAnimator, rightPaint.getColor(), rightActiveColor, activationDuration);
			animateIntValues(iconPaintAnimator, iconColor, iconActiveColor, activationDuration);
		} else if ((prevOffset <= -activationDistance) && (currentOffset > -activationDistance)) {
			animateIntValues(rightPaintAnimator, rightPaint.getColor(), defaultBackgroundColor, activationDuration);
			animateIntValues(iconPaintAnimator, iconColor, iconInactiveColor, activationDuration);
		} else  if ((prevOffset <= activationDistance) && (currentOffset > activationDistance)) {
			animateIntValues(leftPaintAnimator, leftPaint.getColor(), leftActiveColor, activationDuration);
			animateIntValues(iconPaintAnimator, iconColor, iconActiveColor, activationDuration);
		} else if ((prevOffset >= activationDistance) && (currentOffset < activationDistance)) {
			animateIntValues(leftPaintAnimator, leftPaint.getColor(), defaultBackgroundColor, activationDuration);
			animateIntValues(iconPaintAnimator, iconColor, iconInactiveColor, activationDuration);
		}
	}

	/**
	 * Move the offset out to the parent's width once it has passed the parent's height.
	 */
	private void clampOffset() {
		if (parentRef != null) {
			View parentView = (View)parentRef.get();
			int parentHeight = parentView.getHeight();
			int parentWidth = parentView.getWidth();
			// An offset of at least the parent's height is treated as pushed out and moved to the
			// full parent width in its direction, so the child stays off screen.
			if (offset >= parentHeight) {
				offset = parentWidth;
			} else if (offset <= -parentHeight) {
				offset = -parentWidth;
			}
		}
		pendingReset = false;
		requestLayout();
		invalidate();
	}

	/**
	 * Initialize color filter and return.
	 */
	private PorterDuffColorFilter getInactiveIconColorFilter() {
		// Built once from iconInactiveColor, which is not changed after initialize.
		if (inactiveIconFilter == null) {
			inactiveIconFilter = new PorterDuffColorFilter(
					iconInactiveColor,
					PorterDuff.Mode.SRC_IN);
		}
		return inactiveIconFilter;
	}

	/**
	 * Get and calculate minimum swipe distance.
	 * @return Minimum distance that the view needs to be swiped in order to consider it as an action.
	 */
	private int getMinimumActivationDistance() {
		// Integer division: a width of 1080 gives 360. Before the first measure the width is 0, so
		// every non-zero offset counts as past it.
		return getMeasuredWidth() / 3;
	}

	public void completeSwipe(float flingVelocity) {
		// animating is set before the early return, so scroll and fling are ignored from here on.
		// A zero offset has nothing to push out and clears the flag again.
		animating = true;
		swiping = false;
		velocity = 0;
		if (offset == 0) {
			animating = false;
			offsetAnimator = null;
			return;
		}
		// The target side follows the first drag direction, not the current offset sign, and is
		// the full measured width, negative or positive.
		if (dragDistance < 0) {
			animateOffset(offset, -getMeasuredWidth(), flingVelocity, settleDuration);
		} else {
			animateOffset(offset, getMeasuredWidth(), flingVelocity, settleDuration);
		}
		requestLayout();
	}

	public boolean isLabelVisible() {
		return hasSwipeAction() && swipeAction.showLabel;
	}

	public boolean isRightSwiped() {
		return offset < 0;
	}

	public boolean dismissSwipeAction() {
		if (hasSwipeAction()) {
			/* Already have an action, revoke it. */
			swipeAction = null;
			// The action is cleared before the listener hears of it. The row then settles without
			// animation, but only if nothing is animating.
			listener.onSwipeDismissed(itemId);
			settleIfIdle(false);
			return true;
		}
		return false;
	}

	public SwipeAction fetchSwipeAction() {
		SwipeAction retrievedSwipeAction = listener.loadSwipeAction(itemId);
		setSwipeActionInProgress(retrievedSwipeAction);
		return retrievedSwipeAction;
	}

	public void settleIfIdle(boolean performRedrawAfterAnimation) {
		if (!hasSwipeAction() && (offsetAnimator == null || !offsetAnimator.isStarted())) {
			// The flag becomes settle's animate argument. Nothing happens while an action exists
			// or an offset animation is running.
			settle(performRedrawAfterAnimation, 0.0f);
		}
	}

	public void bind(SwipeListener listener, Object itemId) {
		// On the first bind the listener differs, so the short-circuit skips unboxing the null
		// previous id. Both ids must be Long, and they are compared by value.
		if (listener != this.listener || ((Long) itemId).longValue() != ((Long) this.itemId).longValue()) {
			if (offsetAnimator != null) {
				settle(false, 0.0f);
				offsetAnimator = null;
			}
			this.listener = listener;
			this.itemId = itemId;
			// A new item starts with both directions enabled. Rebinding the same item keeps
			// whatever was set.
			this.leftSwipeEnabled = true;
			this.rightSwipeEnabled = true;
			fetchSwipeAction();
		} else {
			fetchSwipeAction();
		}
	}

	/**
	 * Enables or disables swiping in both directions.
	 */
	public void setSwipeEnabled(boolean enabled) {
		this.leftSwipeEnabled = enabled;
		this.rightSwipeEnabled = enabled;
	}

	@Override
	public void setLeftSwipeEnabled(boolean leftSwipeEnabled) {
		this.leftSwipeEnabled = leftSwipeEnabled;
	}

	@Override
	public void setLeftIcon(Bitmap leftIcon, int activeColor) {
		this.leftIcon = leftIcon;
		this.leftActiveColor = activeColor;
	}

	@Override
	public void setRightIcon(Bitmap rightIcon, int activeColor) {
		this.rightIcon = rightIcon;
		this.rightActiveColor = activeColor;
	}

	/////////////////// Override to draw colored icons //////////////////////


	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Children are drawn first, so the background, icon and label are painted on top of them
		// in the area the offset uncovered.
		super.dispatchDraw(canvas);

		// A running push-out is clamped once after a configuration change, and that frame draws no
		// background.
		if (pendingReset && animating) {
			// Clamp offset so that if real element is visible, it will go out of the screen.
			clampOffset();
			return;
		}
		float margin = 8.0f * density;
		int listItemTopPadding = 0;
		int listItemBottomPadding = 0;
		if (getChildCount() != 0) {
			View listItem = getChildAt(0);
			listItemTopPadding = listItem.getPaddingTop();
			listItemBottomPadding = listItem.getPaddingBottom();
			if (listItem instanceof LinearLayout) {
				listItem = ((LinearLayout)listItem).getChildAt(0);
				ViewGroup.MarginLayoutParams layoutParams =
						(ViewGroup.MarginLayoutParams) listItem.getLayoutParams();
				// LinearLayout children carry LinearLayout.LayoutParams, which extend
				// MarginLayoutParams, so the first child's margins add to the item padding.
				listItemTopPadding += layoutParams.topMargin;
				listItemBottomPadding += layoutParams.bottomMargin;
			}
		}
		float signum = isRightSwiped() ? -1 : 1;
		float signedMargin = signum * margin;
		int width = getMeasuredWidth();
		int height = getMeasuredHeight() - (listItemBottomPadding);
		// With a 16 px margin (8 dp at density 2), width 1080 and offset -300, the rect spans 764
		// to 1064: it reaches 16 px under the child's edge and stops 16 px short of the right
		// edge. Once the child is within 16 px of the left edge, the sign flips and the rect
		// starts 16 px past the child's edge.
		if (isRightSwiped()) {
			// The margin is flipped once the swiped view no longer reaches past the margin.
			canvas.drawRect(
					width + offset + (width + offset > margin
							? signedMargin
							: signedMargin * -1.0f), listItemTopPadding, width + signedMargin, height,
					rightPaint);
			if (rightIcon != null) {
				drawIcon(canvas, rightIcon, width + offset, 0, width, height, false);
			}
			if (isLabelVisible()) {
				drawLabel(canvas, width + offset, listItemTopPadding, width, height);
			}
		} else if (offset > 0) {
			// The margin is flipped once the remaining width is within the margin.
			canvas.drawRect(
					signedMargin, listItemTopPadding, offset + (width - offset > margin
							? margin
							: margin * -1.0f), height,
					leftPaint);

			// For offset 300 at width 1080, the rect above spans 16 to 316, running from 16 px in
			// from the left to 16 px under the child's edge.
			if (leftIcon != null) {
				drawIcon(canvas, leftIcon, 0, 0, offset, height, true/*no margin necessary here*/);
			}
			if (isLabelVisible()) {
				drawLabel(canvas, 0, 0, offset, height);
			}
		} else if (offset == 0 && hasSwipeAction()) {
			// With no offset but an action in progress, the whole row shows that action's side
			// color and icon.
			boolean leftSide = swipeAction.leftSide;
			Paint backgroundPaint = new Paint();
			backgroundPaint.setColor(leftSide ? leftActiveColor : rightActiveColor);
			Bitmap iconDrawable = leftSide ? leftIcon : rightIcon;
			canvas.drawRect(0, listItemTopPadding, width, height, backgroundPaint);

			if (iconDrawable != null) {
				drawIcon(canvas, iconDrawable, 0, 0, width, height, true/*no margin necessary here*/);
			}
			if (isLabelVisible()) {
				drawLabel(canvas, 0, listItemTopPadding, width, height);
			}
		}
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		SwipeAction currentAction = fetchSwipeAction();
		// Without an action, the row is put back immediately.
		if (currentAction == null) {
			resetSwipeState(false, 0);
		}

		// resetSwipeState above sets animating to false, so this flag stays set only when an
		// action exists and an animation is running. The next draw then clamps the offset.
		pendingReset = animating;
	}

	///////////////// Touch related methods ////////////////////////////////////

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Touchpad events are left to the children. Feeding the detector here lets a horizontal
		// scroll past the slop take the gesture from the child.
		return ev.getSource() != InputDevice.SOURCE_TOUCHPAD
				&& gestureDetector.onTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getSource() == InputDevice.SOURCE_TOUCHPAD) {
			return false;
		}
		if (listener == null) {
			return false;
		}
		gestureDetector.onTouchEvent(ev);
		if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
			// Check if should revert or complete swipe after listeners.
			if (swiping) {
				if (velocity != 0) {
					// A fling opposite the current offset sign reverts at that velocity. A fling
					// in the same direction completes the swipe even below the activation
					// distance.
					if ((velocity < 0 && offset > 0) || (velocity > 0 && offset < 0)) {
						// Fling against the swipe direction, revert it.
						resetSwipeState(true, velocity);
					} else {
						completeSwipe(velocity);
					}
				} else {
					// Check offset for trigger point and either revert
					// or complete swipe
					if (Math.abs(offset) < getMinimumActivationDistance()) {

						// Without a fling, the width / 3 line decides: on a 1080 px row an offset
						// of 359 reverts and 360 completes.
						resetSwipeState(true, 0.0f);
					} else {
						completeSwipe(0.0f);
					}
				}
			}
			// Let the parent intercept touch events again.
			if (parentRef != null) {
				ViewParent parent = parentRef.get();
				if (parent != null) {
					parent.requestDisallowInterceptTouchEvent(false);
				}
			}
		}
		if (ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
			// Revert the swipe without animation.
			if (swiping) {
				if (velocity != 0) {
					// settle ignores the velocity when not animating, so both branches end the
					// same way.
					resetSwipeState(false, velocity);
				} else {
					resetSwipeState(false, 0.0f);
				}
			}
			// Let the parent intercept touch events again.
			if (parentRef != null) {
				ViewParent parent = parentRef.get();
				if (parent != null) {
					parent.requestDisallowInterceptTouchEvent(false);
				}
			}
		}
		// Returning true keeps the rest of the gesture coming here. Without a listener, events are
		// declined above.
		return true;
	}


	///////////////// Measurement/Layout methods ///////////////////////////////

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Every visible child is placed at its measured size with its left edge at the offset.
		// This is how offset changes move the row after requestLayout.
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			// Position the child view shifted by the current offset.
			child.layout(offset, 0, child.getMeasuredWidth() + offset, child.getMeasuredHeight());
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		int calculatedWidth = 0;
		int calculatedHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			// Base width on widest child view.
			calculatedWidth = Math.max(calculatedWidth, child.getMeasuredWidth());
			// Base height on tallest child view.
			calculatedHeight = Math.max(calculatedHeight, child.getMeasuredHeight());
		}
		// The size is that of the largest visible child, raised to the suggested minimum, then
		// resolved against the parent's specs.
		calculatedHeight = Math.max(calculatedHeight, getSuggestedMinimumHeight());
		calculatedWidth = Math.max(calculatedWidth, getSuggestedMinimumWidth());
		setMeasuredDimension(
				View.resolveSizeAndState(calculatedWidth, widthMeasureSpec, 0),
				View.resolveSizeAndState(calculatedHeight, heightMeasureSpec, 0));
	}

	@Override
	public void resetSwipe() {
		resetSwipeState(false, 0.0f);
	}

	@Override
	public void setRightSwipeEnabled(boolean rightSwipeEnabled) {
		this.rightSwipeEnabled = rightSwipeEnabled;
	}

	/**
	 * Controls whether animations that receive a CANCEL notify the listener that the
	 * swipe has settled, the same as animations that end normally.
	 */
	public void setPerformActionOnCancel(boolean performActionOnCancel) {
		this.performActionOnCancel = performActionOnCancel;
	}

	@Override
	public void setSwipeActionInProgress(SwipeAction swipeAction) {
		String existingActionId = this.swipeAction != null ? this.swipeAction.actionId : null;
		this.swipeAction = swipeAction;
		// The previous action id is reported when it is replaced by a different id or removed. The
		// listener must be bound before this call.
		if (existingActionId != null && (swipeAction == null || !existingActionId.equals(swipeAction.actionId))) {
			listener.onSwipeActionChanged(existingActionId, true /*noCancel*/);
		}
		if (this.swipeAction != null) {
			// Every non-null action fires the matching start callback, including a reload of the
			// same action on each bind.
			if (this.swipeAction.leftSide) {
				listener.onLeftSwipeStart(SwipeLayout.this, itemId);
			} else {
				listener.onRightSwipeStart(SwipeLayout.this, itemId);
			}
		} else {
			// If action is null, finish any animations that are running.
			if (offsetAnimator != null && offsetAnimator.isStarted()) {
				// end() jumps to the final value and runs the end handler. For a push-out this
				// starts the pulse stage, which then runs on its own.
				offsetAnimator.end();
			}
		}
		invalidate();
	}
}
