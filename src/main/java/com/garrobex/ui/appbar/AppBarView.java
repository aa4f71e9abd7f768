/*
 * A FrameLayout app bar that shows a title, a subtitle, a navigation button and a menu, handing
 * the child views to a ToolbarLayout decor manager while keeping its own copies of the style
 * values. It can be installed as the custom view of a platform or AppCompat action bar, and on
 * attach it moves the activity's action-bar titles into itself. setBehindStatusBar switches the
 * window between drawing under the status bar and its normal state. Depending on hosting, cut-out,
 * orientation and multi-window, it uses the cut-out layout mode, system UI flags or translucent
 * window flags. The shared insetsListener then resizes the parent and pads the content as insets
 * arrive, and the status-bar color and visibility saved on enable are put back on disable.
 */
package com.garrobex.ui.appbar;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Point;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class AppBarView extends FrameLayout {
	/**
	 * Window flags that addTranslucentFlags and clearTranslucentFlags add or clear as a group, on
	 * the paths where the cut-out layout mode is not used.
	 */
	public static final int[] translucentFlags = new int[] {WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS,
															WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
															WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN};

	protected static final boolean hasDisplayCutoutSupport = true;
	/**
	 * Process-wide cache filled by the first loadStatusBarHeight call; later calls return it
	 * whatever Context they are given.
	 */
	protected static Integer cachedStatusBarHeight;

	/**
	 * setBehindStatusBar installs this on the decor view's first child when hosted in an action
	 * bar, and on the content view otherwise. It adjusts padding and the parent's height, and may
	 * return the insets with the top inset zeroed so that views further down do not pad again for
	 * the status bar.
	 */
	protected final View.OnApplyWindowInsetsListener insetsListener = new View.OnApplyWindowInsetsListener() {
		@Override
		public WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
			final Context context = view.getContext();
			final boolean inAppbar = isActionBarHostingThis();

			final boolean hasCutout = isDisplayCutoutPresent();
			final boolean inMultiWindow = isInMultiWindow(context);

			// In multi-window outside the ActionBar, account for the status bar height
			if (inMultiWindow && !inAppbar) {
				decorManager.applyStatusBarPadding(context);
			}
			// With a cut-out, take the status bar height from the root insets
			//  - NOTE: Done once only, guarded by insetsHandled
			else if (!insetsHandled && !inMultiWindow && hasCutout) {
				// Root insets give the real top inset beside the cut-out, which can differ from
				// the dimen resource read in the constructor. While the view has no root insets
				// (not attached) insetsHandled stays false, so a later insets pass tries again.
				WindowInsets insets = rootInsetsOf(AppBarView.this);
				if (insets != null) {
					// Overwrites the field, so the getStatusBarHeight call below and later callers
					// see the measured value.
					statusBarHeight = insets.getSystemWindowInsetTop();

					decorManager.applyStatusBarPadding(context);

					insetsHandled = true;
				}
			}

			final int actionBarSize = getActionBarHeight(context);
			// This local hides the field but reads it through the getter, so it already includes
			// any update made just above.
			final int statusBarHeight = getStatusBarHeight();
			final Activity activity;
			final View parentView, contentView;

			// Not hosted in an action bar: here the listener sits on the content view, which
			// receives the bottom inset as padding.
			if (!inAppbar) {
				// Apply the bottom inset
				view.setPaddingRelative(view.getPaddingStart(), 0,
										view.getPaddingEnd(), windowInsets.getSystemWindowInsetBottom());
				// The top padding is forced to 0 and the bottom padding takes the system window
				// bottom inset before the view's own inset handling runs.
				view.onApplyWindowInsets(windowInsets);

				// In multi-window with a cut-out, make the parent at least as tall as the status bar
				if (hasCutout) {
					if (inMultiWindow && (parentView = decorManager.getParentView()) != null) {
						// The parent takes the larger of the two heights, e.g. actionBarSize 147
						// and statusBarHeight 84 give 147, so the bar never shrinks below the
						// status bar.
						parentView.getLayoutParams().height = Math.max(actionBarSize, statusBarHeight);
						// Drop the top inset
						windowInsets = windowInsets.replaceSystemWindowInsets(
											windowInsets.getSystemWindowInsetLeft(), 0,
											windowInsets.getSystemWindowInsetRight(),
											windowInsets.getSystemWindowInsetBottom());
					}
				}
			} else {
				activity = getActivity();
				parentView = decorManager.getParentView();
				contentView = activity == null ? null : activity.findViewById(android.R.id.content);

				if (hasCutout && parentView != null && contentView != null &&
						isPortrait(context) && !inMultiWindow) {
					// e.g. 147 + 84 = 231 px: the parent grows to 231 px to cover both bars, and
					// the content is padded 231 px from the top so it starts below them.
					final int builtStatusBarHeight = actionBarSize + statusBarHeight;

					// Extend the parent over the status bar
					parentView.getLayoutParams().height = builtStatusBarHeight;
					// Push the content below the extended bar
					contentView.setPadding(
						0, builtStatusBarHeight,
						0, 0);
					// Drop the top inset
					windowInsets = windowInsets.replaceSystemWindowInsets(
										windowInsets.getSystemWindowInsetLeft(), 0,
										windowInsets.getSystemWindowInsetRight(),
										windowInsets.getSystemWindowInsetBottom());
				}
			}

			// Returning the rewritten insets is what passes the zeroed top inset on; the unchanged
			// insets are returned in every other case.
			return windowInsets;
		}
	};

	/**
	 * insetsHandled becomes true once the cut-out height has been read from root insets.
	 * statusBarSaved is true from saveStatusBar until restoreStatusBar.
	 */
	protected boolean insetsHandled, statusBarSaved;
	/**
	 * behindStatusBar is null until a mode is requested, so attach and setAsWindowActionBar
	 * reapply only a mode that was set explicitly; displayCutoutCache is managed by
	 * isDisplayCutoutPresent.
	 */
	protected Boolean behindStatusBar, displayCutoutCache;
	/**
	 * Window and bar recorded by setAsWindowActionBar; they are read while the view is not
	 * attached to a window, when the activity's live window and bar are not queried.
	 */
	protected Pair<Window, ActionBar> actionBarPair;
	protected Pair<Window, androidx.appcompat.app.ActionBar> supportActionBarPair;
	protected ToolbarLayout decorManager;
	/**
	 * Setters store these even when the matching child view does not exist yet, and the getters
	 * return the stored values.
	 */
	protected int titleContainerGravity, titleViewGravity, subtitleViewGravity,
		  titleTextAppearance, subtitleTextAppearance,
		  titleTextColor, subtitleTextColor,
		  titleStartMargin, titleTopMargin, titleEndMargin, titleBottomMargin,
		  statusBarHeight,
		  savedStatusBarColor, savedSystemUiVisibility;
	/**
	 * Boxed so that null means never set; the getters report null as 0.
	 */
	protected Integer navigationButtonTint, menuItemTint;
	protected CharSequence title, subtitle;

	/**
	 * Order matters: the decor manager comes first because the style setters use it. The theme's
	 * default style is read next and the XML attributes last, so an XML value overrides the theme
	 * style for the same attribute.
	 */
	public AppBarView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);

		// setDecorManager calls onDecorManagerChanged with null as the old manager.
		ToolbarLayout decorMgr = createDecorManager();
		setDecorManager(decorMgr);
		decorManager = decorMgr;
		statusBarHeight = loadStatusBarHeight(context);
		// The minimum height is the theme's action bar size in pixels.
		setMinimumHeight(getActionBarHeight(context));

		TypedValue value = new TypedValue();
		Resources.Theme theme = context.getTheme();

		theme.resolveAttribute(AppBarAttrs.DEFAULT_STYLE_ATTR, value, true);
		int style = value.resourceId;

		// A resourceId of 0 means the theme attribute names no style resource, so that pass is
		// skipped.
		if (style != 0) {
			readStyleAttributes(context, null, style);
		}

		if (attrs != null) {
			readStyleAttributes(context, attrs, 0);
		}
	}

	/**
	 * Resolves android:actionBarSize from the theme and converts the complex dimension to whole
	 * pixels; a theme without it falls back to the library dimen.
	 */
	public static int getActionBarHeight(Context context) {
		TypedValue tv = new TypedValue();
		Resources res = context.getResources();

		if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
			return TypedValue.complexToDimensionPixelSize(tv.data, res.getDisplayMetrics());
		}

		return (int) res.getDimension(AppBarDimens.ACTION_BAR_SIZE);
	}

	/**
	 * Unwraps ContextWrapper base contexts until an Activity turns up; returns null when the chain
	 * ends in a context that is neither, such as the application context.
	 */
	public static Activity findActivity(Context context) {
		if (context instanceof Activity) {
			return (Activity) context;
		}
		if (context instanceof ContextWrapper) {
			return findActivity(((ContextWrapper) context).getBaseContext());
		}

		return null;
	}

	/**
	 * With the flag set to true this returns the insets' cutout, which is null when the display
	 * has none.
	 */
	public static DisplayCutout getDisplayCutout(WindowInsets windowInsets) {
		return hasDisplayCutoutSupport ? windowInsets.getDisplayCutout() : null;
	}

	/**
	 * Null while the view is not attached to a window.
	 */
	public static WindowInsets rootInsetsOf(View view) {
		return view.getRootWindowInsets();
	}

	/**
	 * Looks the platform dimen up by name; a resId of 0 means it was not found, and the library's
	 * own dimen is used instead.
	 */
	public static int loadStatusBarHeight(Context context) {
		if (cachedStatusBarHeight == null) {
			Resources resources = context.getResources();
			int resId = resources.getIdentifier("status_bar_height", "dimen", "android");

			if (resId != 0) {
				cachedStatusBarHeight = resources.getDimensionPixelSize(resId);
			} else {
				cachedStatusBarHeight = (int) resources.getDimension(AppBarDimens.STATUS_BAR_HEIGHT);
			}
		}

		return cachedStatusBarHeight;
	}

	/**
	 * False while detached, because the root insets are then null.
	 */
	public static boolean hasDisplayCutout(View view) {
		WindowInsets insets = rootInsetsOf(view);

		return insets != null && getDisplayCutout(insets) != null;
	}

	public static boolean isNightMode(Context context) {
		return (context.getResources().getConfiguration().uiMode &
				Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
	}

	/**
	 * True only on a non-tablet that is not in night mode.
	 */
	public static boolean useTabletDecor(Context context) {
		return hasDisplayCutoutSupport && !isTablet(context) && !isNightMode(context);
	}

	public static boolean isInMultiWindow(Context context) {
		final Activity activity = findActivity(context);

		return activity != null && activity.isInMultiWindowMode();
	}

	public static boolean isPortrait(Context context) {
		return context.getResources().getConfiguration().orientation ==
			   android.content.res.Configuration.ORIENTATION_PORTRAIT;
	}

	public static void setLayoutInDisplayCutoutModeDefault(WindowManager.LayoutParams attrs) {
		if (hasDisplayCutoutSupport) {
			attrs.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
		}
	}

	public static void setLayoutInDisplayCutoutModeShortEdges(WindowManager.LayoutParams attrs) {
		if (hasDisplayCutoutSupport) {
			attrs.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
		}
	}

	/**
	 * In multi-window the window's configuration can be smaller than the screen, so the real
	 * display size is converted to dp. e.g. 1080x2340 px at density 2.625 gives min(411.4, 891.4)
	 * = 411.4 dp, below 600, so not a tablet. Outside multi-window the configuration's smallest
	 * width decides.
	 */
	public static boolean isTablet(Context context) {
		final Activity activity = findActivity(context);

		if (activity != null && isInMultiWindow(context)) {
			Point point = new Point();
			Display display = activity.getWindowManager().getDefaultDisplay();

			display.getRealSize(point);

			final float density = context.getResources().getDisplayMetrics().density;

			return Math.min(point.x / density, point.y / density) >= 600;
		}

		return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	public void adoptActivityTitles() {
		moveTitlesFromActivity(getActivity());
	}

	/**
	 * Moves rather than copies: the action bar's title and subtitle are cleared so they do not
	 * show twice. A null argument falls back to the activity found from this view's context. Only
	 * a non-empty value that differs from the current one is applied, so an empty action-bar title
	 * leaves this view's title as it was.
	 */
	public void moveTitlesFromActivity(Activity activity) {
		if (activity == null) {
			activity = getActivity();
		}

		final CharSequence actionBarTitle, actionBarSubtitle;

		// AppCompat activities are read through the support bar; any other activity uses the
		// platform bar.
		if (activity instanceof androidx.appcompat.app.AppCompatActivity) {
			androidx.appcompat.app.ActionBar supportActionBar =
					((androidx.appcompat.app.AppCompatActivity) activity).getSupportActionBar();

			if (supportActionBar != null) {
				actionBarTitle = supportActionBar.getTitle();
				actionBarSubtitle = supportActionBar.getSubtitle();

				// Clear the title & subtitle from the ActionBar
				supportActionBar.setTitle(null);
				supportActionBar.setSubtitle(null);
			} else {
				actionBarTitle = null;
				actionBarSubtitle = null;
			}
		} else if (activity != null) {
			ActionBar actionBar = activity.getActionBar();

			if (actionBar != null) {
				actionBarTitle = actionBar.getTitle();
				actionBarSubtitle = actionBar.getSubtitle();

				// Clear the title & subtitle from the ActionBar
				actionBar.setTitle(null);
				actionBar.setSubtitle(null);
			} else {
				actionBarTitle = null;
				actionBarSubtitle = null;
			}
		} else {
			actionBarTitle = null;
			actionBarSubtitle = null;
		}

		if (!TextUtils.isEmpty(actionBarTitle) && !TextUtils.equals(actionBarTitle, getTitle())){
			setTitle(actionBarTitle);
		}
		if (!TextUtils.isEmpty(actionBarSubtitle) && !TextUtils.equals(actionBarSubtitle, getSubtitle())) {
			setSubtitle(actionBarSubtitle);
		}
	}

	/**
	 * addTranslucentFlags and clearTranslucentFlags act on exactly the same flag list, so the two
	 * undo each other.
	 */
	protected void addTranslucentFlags(Window window) {
		for (int flag : translucentFlags) {
			window.addFlags(flag);
		}
	}

	protected void clearTranslucentFlags(Window window) {
		for (int flag : translucentFlags) {
			window.clearFlags(flag);
		}
	}

	/**
	 * Overridable factory called from the constructor, so an override runs before the subclass's
	 * own field initializers.
	 */
	protected ToolbarLayout createDecorManager() {
		return new ToolbarLayout(this);
	}

	/**
	 * Wrap-content width and full bar height for the custom view.
	 */
	protected androidx.appcompat.app.ActionBar.LayoutParams createSupportLayoutParams() {
		return new androidx.appcompat.app.ActionBar.LayoutParams(
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
				android.view.ViewGroup.LayoutParams.MATCH_PARENT);
	}

	protected ActionBar.LayoutParams createActionBarLayoutParams() {
		return new ActionBar.LayoutParams(
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
				android.view.ViewGroup.LayoutParams.MATCH_PARENT);
	}

	/**
	 * While attached, the activity's live bar is returned. Otherwise it returns the bar recorded
	 * by setAsWindowActionBar, which is null if that was never called or found no platform bar.
	 */
	public ActionBar getActionBar() {
		if (isAttachedToWindow()) {
			Activity activity = getActivity();

			return activity == null ? null : activity.getActionBar();
		}

		return actionBarPair == null ? null : actionBarPair.second;
	}

	public Activity getActivity() {
		return findActivity(getContext());
	}

	protected ToolbarLayout getDecorManager() {
		return decorManager;
	}

	public ViewGroup getMenuContainer() {
		return decorManager.getMenuView();
	}

	/**
	 * Returns 0 when no tint was ever set.
	 */
	public int getMenuItemTint() {
		return menuItemTint == null ? 0 : menuItemTint;
	}

	public List<TextView> getMenuItems() {
		return decorManager.getMenuTextViews();
	}

	public ImageView getNavigationButton() {
		return decorManager.getNavigationButton();
	}

	public int getNavigationButtonTint() {
		return navigationButtonTint == null ? 0 : navigationButtonTint;
	}

	/**
	 * Starts as the resource value and is replaced by the real top inset once the listener reads
	 * root insets on a cut-out device.
	 */
	public int getStatusBarHeight() {
		return statusBarHeight;
	}

	public CharSequence getSubtitle() {
		return subtitle;
	}

	public int getSubtitleTextAppearance() {
		return subtitleTextAppearance;
	}

	public int getSubtitleTextColor() {
		return subtitleTextColor;
	}

	public TextView getSubtitleView() {
		return decorManager.getSubtitleView();
	}

	public int getSubtitleViewGravity() {
		return subtitleViewGravity;
	}

	/**
	 * Returns null when attached to an activity that is not an AppCompatActivity.
	 */
	public androidx.appcompat.app.ActionBar getSupportActionBar() {
		if (isAttachedToWindow()) {
			Activity activity = getActivity();

			return activity instanceof androidx.appcompat.app.AppCompatActivity ? ((androidx.appcompat.app.AppCompatActivity) activity).getSupportActionBar() : null;
		}

		return supportActionBarPair == null ? null : supportActionBarPair.second;
	}

	public CharSequence getTitle() {
		return title;
	}

	public int getTitleBottomMargin() {
		return titleBottomMargin;
	}

	public ViewGroup getTitleContainer() {
		return decorManager.getTitleContainer();
	}

	public int getTitleContainerGravity() {
		return titleContainerGravity;
	}

	public int getTitleEndMargin() {
		return titleEndMargin;
	}

	public int getTitleStartMargin() {
		return titleStartMargin;
	}

	public int getTitleTextAppearance() {
		return titleTextAppearance;
	}

	public int getTitleTextColor() {
		return titleTextColor;
	}

	public int getTitleTopMargin() {
		return titleTopMargin;
	}

	public TextView getTitleView() {
		return decorManager.getTitleView();
	}

	public int getTitleViewGravity() {
		return titleViewGravity;
	}

	/**
	 * Sticky result: the first reading is kept, and it can later change only from false to true. A
	 * cutout once seen is still reported when a later reading says no, for example while detached
	 * with null root insets.
	 */
	public boolean isDisplayCutoutPresent() {
		boolean hasCutout = hasDisplayCutout(this);

		if (displayCutoutCache == null || (!displayCutoutCache && hasCutout)) {
			displayCutoutCache = hasCutout;
		}

		return displayCutoutCache;
	}

	public boolean isBehindStatusBar() {
		return behindStatusBar != null && behindStatusBar;
	}

	/**
	 * The stored mode is reapplied first, now that the activity window and parent can be reached.
	 * After the super call, the activity's action-bar titles are taken over and the decor manager
	 * is attached.
	 */
	@Override
	protected void onAttachedToWindow() {
		if (behindStatusBar != null) {
			setBehindStatusBar(behindStatusBar);
		}

		super.onAttachedToWindow();

		adoptActivityTitles();

		decorManager.attach();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		// The decor manager saves its right-to-left state after the view has been detached.
		decorManager.saveRtlState();
	}

	/**
	 * No-op hook; setDecorManager calls it on every swap, including once from the constructor with
	 * a null old manager.
	 */
	protected void onDecorManagerChanged(ToolbarLayout oldLayout, ToolbarLayout newLayout) {}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Hosted in the ActionBar behind the status bar: center the navigation button vertically
		if (isActionBarHostingThis() && isBehindStatusBar()) {
			View navigationButton = getNavigationButton();

			if (navigationButton != null) {
				// e.g. a 231 px bar and a 126 px button give (231 - 126) / 2 = 52.5, which is
				// added to this view's Y to place the button.
				float centeringOffset = (getHeight() - navigationButton.getHeight()) / 2.0f;

				navigationButton.setY(getY() + centeringOffset);
			}
		}
	}

	/**
	 * Adds DISPLAY_SHOW_CUSTOM to the bar's existing options, installs this view as its custom
	 * view and records the window and bar for use while detached. If the activity has no bar of
	 * the matching kind, nothing is installed or recorded.
	 */
	public void setAsWindowActionBar(Activity activity) {
		Window window = activity.getWindow();

		if (activity instanceof androidx.appcompat.app.AppCompatActivity) {
			androidx.appcompat.app.ActionBar supportActionBar =
					((androidx.appcompat.app.AppCompatActivity) activity).getSupportActionBar();

			if (supportActionBar != null) {
				supportActionBar.setDisplayOptions(
					supportActionBar.getDisplayOptions() | ActionBar.DISPLAY_SHOW_CUSTOM);
				supportActionBar.setCustomView(this, createSupportLayoutParams());

				supportActionBarPair = Pair.create(window, supportActionBar);
			}
		} else {
			ActionBar actionBar = activity.getActionBar();

			if (actionBar != null) {
				actionBar.setDisplayOptions(actionBar.getDisplayOptions() | ActionBar.DISPLAY_SHOW_CUSTOM);
				actionBar.setCustomView(this, createActionBarLayoutParams());

				actionBarPair = Pair.create(window, actionBar);
			}
		}
		// Reapply an explicitly chosen status-bar mode unless the tablet decor is used
		if (behindStatusBar != null && !useTabletDecor(activity)) {
			setBehindStatusBar(behindStatusBar);
		}
	}

	/**
	 * Needs an Activity from the context, otherwise it only logs and does not record the mode. If
	 * the window, parent or content view is missing, nothing is applied but the mode is still
	 * recorded. This is what happens when the constructor calls it with no parent, and
	 * onAttachedToWindow then applies the mode later.
	 */
	public void setBehindStatusBar(boolean behind) {
		final Activity activity = getActivity();

		if (activity == null) {
			Log.e("AppBarView",
				"setBehindStatusBar(): Can't get the Activity so can't access the Window");
			return;
		}

		final Window window;
		
		if (isAttachedToWindow()) {
			window = activity.getWindow();
		} else {
			// While detached, the window comes from the AppCompat pair first, then the platform
			// pair.
			window = supportActionBarPair != null ? supportActionBarPair.first :
							 actionBarPair != null ? actionBarPair.first : null;
		}

		final View parentView = (View) getParent();
		final View contentView = activity.findViewById(android.R.id.content);

		if (window != null && parentView != null && contentView != null) {
			final WindowManager.LayoutParams attrs = window.getAttributes();
			// The decor view's first child gets the listener and the system UI flags when this
			// view is hosted in an action bar.
			final View decorView = ((android.view.ViewGroup) window.getDecorView()).getChildAt(0);
			final boolean apply;			// Use the cut-out layout mode rather than the window flags
			final boolean inAppbar = isActionBarHostingThis();
			final boolean hasCutout = isDisplayCutoutPresent();
			final boolean isPortrait = isPortrait(activity);
			final boolean inMultiWindow = isInMultiWindow(activity);

			// True for single-window portrait and multi-window landscape. e.g. portrait in split
			// screen gives false, so translucent flags are used instead of the cut-out layout
			// mode.
			apply = (isPortrait && !inMultiWindow) || (!isPortrait && inMultiWindow);

			// Enter or update translucent state
			if (behind) {
			    if (inAppbar) {
					if (hasCutout) {
						// In landscape multi-window the parent is sized to just the status bar
						// height.
						if (inMultiWindow && !isPortrait) {
							// In landscape multi-window, size the parent to the status bar height
							parentView.getLayoutParams().height = getStatusBarHeight();
						}
						// Install our own insets listener
						decorView.setOnApplyWindowInsetsListener(insetsListener);

						if (apply) {
							if (!inMultiWindow) {
								// The current color and visibility are saved before being
								// overwritten so that the disable branch can restore them.
								saveStatusBar(decorView, window);
								decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
																View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
								window.setStatusBarColor(Color.TRANSPARENT);
							}

							setLayoutInDisplayCutoutModeShortEdges(attrs);
							window.setAttributes(attrs);
						} else {
							addTranslucentFlags(window);
						}
					} else {
						addTranslucentFlags(window);
					}
				} else {
					// Not hosted: the parent view carries the system UI flags and the content view
					// gets the listener.
					saveStatusBar(parentView, window);
					parentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
													 View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

					// Make the status bar transparent unless in multi-window with a cut-out
					if (!hasCutout || !inMultiWindow) {
						window.setStatusBarColor(Color.TRANSPARENT);
					}

					contentView.setOnApplyWindowInsetsListener(insetsListener);
				}
			}
			// Attempt to disable translucent state
			else if (this.behindStatusBar != null && this.behindStatusBar) {
				if (inAppbar) {
					if (hasCutout) {
						decorView.setOnApplyWindowInsetsListener(insetsListener);		// Ensure this listener is always added

						if (apply) {
							if (!inMultiWindow) {
								// Puts back what saveStatusBar captured; in multi-window only the
								// cut-out layout mode is reset.
								restoreStatusBar(decorView, window);
							}

							setLayoutInDisplayCutoutModeDefault(attrs);
							window.setAttributes(attrs);
						} else {
							clearTranslucentFlags(window);
						}
					} else {
						clearTranslucentFlags(window);
					}
                } else {
					// Restores the color and visibility saved from the parent view when the mode
					// was enabled.
					restoreStatusBar(parentView, window);

					// Stop our insets listener
					contentView.setOnApplyWindowInsetsListener(null);
				}
			}
			// Else we are not translucent -> do nothing
		}

		// Recorded last, so that the disable branch above still sees the previous mode.
		this.behindStatusBar = behind;
	}

	/**
	 * Swaps in the new manager, then passes both old and new to onDecorManagerChanged.
	 */
	public void setDecorManager(ToolbarLayout decorManager) {
		ToolbarLayout oldManager = this.decorManager;

		this.decorManager = decorManager;
		onDecorManagerChanged(oldManager, decorManager);
	}

	/**
	 * Tints the drawables of each current menu text view; the value is stored for getMenuItemTint.
	 */
	public void setMenuItemTint(int color) {
		for(TextView textView : decorManager.getMenuTextViews()) {
			ToolbarLayout.applyDrawableTint(textView, color);
		}

		menuItemTint = color;
	}

	public void setNavigationButtonTint(int color) {
		ImageView navigationView = decorManager.getNavigationButton();

		if (navigationView != null) {
			// 0 clears the color filter instead of applying a fully transparent one.
			if (color == 0) {
				navigationView.clearColorFilter();
			} else {
				navigationView.setColorFilter(color);
			}
		}

		navigationButtonTint = color;
	}

	/**
	 * A resId of 0 clears the subtitle by passing null to the CharSequence overload.
	 */
	public void setSubtitle(int resId) {
		setSubtitle(resId == 0 ? null : getContext().getString(resId));
	}

	public void setSubtitleTextAppearance(int resId) {
		TextView subtitleView = decorManager.getSubtitleView();

		if (subtitleView != null) {
			ToolbarLayout.applyTextAppearance(subtitleView, resId);
		}

		subtitleTextAppearance = resId;
	}

	public void setSubtitleTextColor(int color) {
		TextView subtitleView = decorManager.getSubtitleView();

		if (subtitleView != null) {
			ToolbarLayout.applyTextColor(subtitleView, color);
		}

		subtitleTextColor = color;
	}

	public void setSubtitleView(TextView textView) {
		decorManager.setSubtitleView(textView);
	}

	public void setSubtitleViewGravity(int gravity) {
		TextView subtitleView = decorManager.getSubtitleView();

		if (subtitleView != null) {
			ToolbarLayout.applyViewGravity(subtitleView, gravity);
		}

		subtitleViewGravity = gravity;
	}

	public void setTitle(int resId) {
		setTitle(resId == 0 ? null : getContext().getString(resId));
	}

	public void setTitleBottomMargin(int pixels) {
		View titleContainer = decorManager.getTitleContainer();

		if (titleContainer != null) {
			// The cast requires the title container's layout params to be
			// FrameLayout.LayoutParams; the other margin and gravity setters cast the same way.
			ToolbarLayout.setBottomMargin(
				(FrameLayout.LayoutParams) titleContainer.getLayoutParams(), pixels);
		}

		titleBottomMargin = pixels;
	}

	public void setTitleContainer(ViewGroup container) {
		decorManager.setTitleContainer(container);
	}

	public void setTitleContainerGravity(int gravity) {
		View titleContainer = decorManager.getTitleContainer();

		if (titleContainer != null) {
			ToolbarLayout.applyTitleGravity(this,
				(FrameLayout.LayoutParams) titleContainer.getLayoutParams(), gravity);
		}

		titleContainerGravity = gravity;
	}

	public void setTitleEndMargin(int pixels) {
		View titleContainer = decorManager.getTitleContainer();

		if (titleContainer != null) {
			ToolbarLayout.setEndMargin(
				(FrameLayout.LayoutParams) titleContainer.getLayoutParams(), pixels);
		}

		titleEndMargin = pixels;
	}

	public void setTitleStartMargin(int pixels) {
		View titleContainer = decorManager.getTitleContainer();

		if (titleContainer != null) {
			ToolbarLayout.setStartMargin(
				(FrameLayout.LayoutParams) titleContainer.getLayoutParams(), pixels);
		}

		titleStartMargin = pixels;
	}

	public void setTitleTextAppearance(int resId) {
		TextView titleView = decorManager.getTitleView();

		if (titleView != null) {
			ToolbarLayout.applyTextAppearance(titleView, resId);
		}

		titleTextAppearance = resId;
	}

	public void setTitleTextColor(int color) {
		TextView titleView = decorManager.getTitleView();

		if (titleView != null) {
			ToolbarLayout.applyTextColor(titleView, color);
		}

		titleTextColor = color;
	}

	public void setTitleTopMargin(int pixels) {
		View titleContainer = decorManager.getTitleContainer();

		if (titleContainer != null) {
			ToolbarLayout.setTopMargin(
				(FrameLayout.LayoutParams) titleContainer.getLayoutParams(), pixels);
		}

		titleTopMargin = pixels;
	}

	public void setTitleView(TextView textView) {
		decorManager.setTitleView(textView);
	}

	public void setTitleViewGravity(int gravity) {
		TextView titleView = decorManager.getTitleView();

		if (titleView != null) {
			ToolbarLayout.applyViewGravity(titleView, gravity);
		}

		titleViewGravity = gravity;
	}

	/**
	 * All four margins are set on the same LayoutParams, and the fields are updated even when
	 * there is no container.
	 */
	public void setTitleMargins(int start, int top, int end, int bottom) {
		View titleContainer = decorManager.getTitleContainer();

		if (titleContainer != null) {
			FrameLayout.LayoutParams layoutParams =
					(FrameLayout.LayoutParams) titleContainer.getLayoutParams();

			ToolbarLayout.setStartMargin  (layoutParams, start);
			ToolbarLayout.setTopMargin	  (layoutParams, top);
			ToolbarLayout.setEndMargin	  (layoutParams, end);
			ToolbarLayout.setBottomMargin (layoutParams, bottom);
		}

		titleStartMargin = start;
		titleTopMargin = top;
		titleEndMargin = end;
		titleBottomMargin = bottom;
	}

	/**
	 * Creates the subtitle view if needed, then sets the text or hides the view; the setTitle
	 * below works the same way for the title view.
	 */
	public void setSubtitle(CharSequence title) {
		decorManager.ensureSubtitleView();
		ToolbarLayout.setTextOrHide(decorManager.getSubtitleView(), title);
		this.subtitle = title;
	}

	public void setTitle(CharSequence title) {
		decorManager.ensureTitleView();
		ToolbarLayout.setTextOrHide(decorManager.getTitleView(), title);
		this.title = title;
	}

	/**
	 * True only when this view is the custom view of the activity's current bar; for AppCompat
	 * activities only the support bar is checked.
	 */
	public boolean isActionBarHostingThis() {
		Activity activity = getActivity();

		if (activity == null) {
			return false;
		}

		if (activity instanceof androidx.appcompat.app.AppCompatActivity) {
			androidx.appcompat.app.ActionBar supportActionBar = getSupportActionBar();

			return supportActionBar != null && supportActionBar.getCustomView() == this;
		}

		ActionBar actionBar = getActionBar();

		return actionBar != null && actionBar.getCustomView() == this;
	}

	/**
	 * Reads from exactly one source: the style resource when defStyleRes is non-zero, otherwise
	 * attrs, and with neither it returns at once. Only attributes that are present call their
	 * setters, so missing ones keep their current values.
	 */
	protected void readStyleAttributes(Context context, AttributeSet attrs, int defStyleRes) {
		TypedArray typedArray;

		if (defStyleRes != 0) {
			typedArray = context.obtainStyledAttributes(defStyleRes, AppBarStyleable.ATTRS);
		} else if (attrs != null) {
			typedArray = context.obtainStyledAttributes(attrs, AppBarStyleable.ATTRS);
		} else {
			return;
		}

		if (typedArray.hasValue(AppBarStyleable.BEHIND_STATUS_BAR))
			setBehindStatusBar(
				typedArray.getBoolean(AppBarStyleable.BEHIND_STATUS_BAR, false));

		if (typedArray.hasValue(AppBarStyleable.NAVIGATION_BUTTON_TINT))
			setNavigationButtonTint(
				typedArray.getColor(AppBarStyleable.NAVIGATION_BUTTON_TINT, 0));

		if (typedArray.hasValue(AppBarStyleable.MENU_ITEM_TINT))
			setMenuItemTint(
				typedArray.getColor(AppBarStyleable.MENU_ITEM_TINT, 0));

		if (typedArray.hasValue(AppBarStyleable.TITLE_CONTAINER_GRAVITY))
			setTitleContainerGravity(
				typedArray.getInteger(AppBarStyleable.TITLE_CONTAINER_GRAVITY, 0));

		if (typedArray.hasValue(AppBarStyleable.TITLE_VIEW_GRAVITY))
			setTitleViewGravity(
				typedArray.getInteger(AppBarStyleable.TITLE_VIEW_GRAVITY, 0));

		if (typedArray.hasValue(AppBarStyleable.SUBTITLE_VIEW_GRAVITY))
			setSubtitleViewGravity(
				typedArray.getInteger(AppBarStyleable.SUBTITLE_VIEW_GRAVITY, 0));

		if (typedArray.hasValue(AppBarStyleable.TITLE))
			setTitle(
				typedArray.getString(AppBarStyleable.TITLE));

		if (typedArray.hasValue(AppBarStyleable.SUBTITLE))
			setSubtitle(
				typedArray.getString(AppBarStyleable.SUBTITLE));

		if (typedArray.hasValue(AppBarStyleable.TITLE_TEXT_APPEARANCE))
			setTitleTextAppearance(
				typedArray.getResourceId(AppBarStyleable.TITLE_TEXT_APPEARANCE, 0));

		if (typedArray.hasValue(AppBarStyleable.SUBTITLE_TEXT_APPEARANCE))
			setSubtitleTextAppearance(
				typedArray.getResourceId(AppBarStyleable.SUBTITLE_TEXT_APPEARANCE, 0));

		if (typedArray.hasValue(AppBarStyleable.TITLE_TEXT_COLOR))
			setTitleTextColor(
				typedArray.getColor(AppBarStyleable.TITLE_TEXT_COLOR, 0));

		if (typedArray.hasValue(AppBarStyleable.SUBTITLE_TEXT_COLOR))
			setSubtitleTextColor(
				typedArray.getColor(AppBarStyleable.SUBTITLE_TEXT_COLOR, 0));

		// Returns the TypedArray to the framework; it must not be used afterwards.
		typedArray.recycle();
	}

	/**
	 * Puts back the saved visibility and color and marks nothing as saved, so the next enable
	 * captures fresh values.
	 */
	protected void restoreStatusBar(View view, Window window) {
		view.setSystemUiVisibility(savedSystemUiVisibility);
		window.setStatusBarColor(savedStatusBarColor);
		statusBarSaved = false;
	}

	/**
	 * Saves only when nothing is saved yet. A repeated enable must not overwrite the saved values
	 * with the transparent state.
	 */
	protected void saveStatusBar(View view, Window window) {
		if (!statusBarSaved) {
			savedStatusBarColor = window.getStatusBarColor();
			savedSystemUiVisibility = view.getSystemUiVisibility();
			statusBarSaved = true;
		}
	}
}
