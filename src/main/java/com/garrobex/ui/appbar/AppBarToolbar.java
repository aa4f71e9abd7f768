/*
 * Turns a Toolbar into a custom app bar that hands nearly all of its title, subtitle, margin, tint
 * and menu calls to an AppBarDelegate and the AppBarView it holds. The constructor builds the
 * delegate, binds it to this toolbar, then applies the theme's app bar style and after that the
 * element's XML attributes. Layout and measure passes run the Toolbar logic first and then report
 * to the delegate. Getters and setters read the delegate's current AppBarView on each call, so
 * replacing that view with setAppBarView redirects them all.
 */
package com.garrobex.ui.appbar;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;
import androidx.appcompat.widget.Toolbar;

import org.jetbrains.annotations.NotNull;

import java.util.List;

// Class used to help set-up a Toolbar as a custom AppBar.
public class AppBarToolbar extends androidx.appcompat.widget.Toolbar implements AppBarDelegate.AppBarHost {
    /**
     * Assigned only after super(...) returns and swappable through setToolbarCommon; it is still
     * null while the Toolbar constructor runs.
     */
    protected AppBarDelegate delegate;

    public AppBarToolbar(Context context, @Nullable AttributeSet attrs) {
        // Falls back to AppBarAttrs.toolbarStyle as the default style attribute, so inflation from
        // XML goes through the three-argument constructor.
        this(context, attrs, AppBarAttrs.toolbarStyle);
    }

    public AppBarToolbar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Must come before any setupAppBar call, since both setup passes below go through this
        // delegate.
        this.delegate = this.createDelegate(attrs, defStyleAttr);
        this.delegate.setToolbar(this);

        TypedValue appBarStyleValue = new TypedValue();

        // Resolving with resolveRefs true leaves resourceId at 0 when the theme lacks the
        // attribute or it is not a style reference.
        context.getTheme().resolveAttribute(AppBarAttrs.appBarStyle, appBarStyleValue, true);

        int appBarStyleResourceId = appBarStyleValue.resourceId;

        // The theme style is applied first with null attrs; the element's own attributes are
        // applied in a second pass, so they come last.
        if (appBarStyleResourceId != 0) {
            this.delegate.setupAppBar(context, null, appBarStyleResourceId);
        }

        // Views built in code pass null attrs, which leaves only the theme pass.
        if (attrs != null) {
            this.delegate.setupAppBar(context, attrs, 0);
        }
    }

    @NotNull
    protected AppBarDelegate createDelegate(@Nullable AttributeSet attrs, int defStyleAttr) {
        return new AppBarDelegate(this, attrs, defStyleAttr);
    }

    // BarItem methods.
    // Add a BarItem with transition animations.
    public void addItem(@NonNull BarItem barItem) {
        // Animation is on by default; use the two-argument form to add an item at once.
        this.addItem(barItem, true);
    }

    // Add a BarItem with or without transition animations.
    public void addItem(@NonNull BarItem barItem, boolean doAnimateTransition) {
        this.delegate.addItem(barItem, doAnimateTransition);
    }

    @Override
    public void collapse() {
        this.delegate.collapse();
    }

    public ViewGroup getMenuContainer() {
        return this.delegate.getAppBarView().getMenuContainer();
    }

    public @ColorInt int getMenuItemTint() {
        return this.delegate.getAppBarView().getMenuItemTint();
    }

    // Return menu item views.
    public List<TextView> getMenuItems() {
        return this.delegate.getAppBarView().getMenuItems();
    }

    @Override
    public ViewGroup.LayoutParams createDefaultLayoutParams() {
        // Children added without their own params get WRAP_CONTENT in both dimensions as
        // Toolbar.LayoutParams.
        return new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public AppBarView getAppBarView() {
        return this.delegate.getAppBarView();
    }

    // Get the AppBar's height in the "inline actions" mode.
    public int getInlineActionModeHeight() {
        return this.delegate.getInlineActionModeHeight();
    }

    /**
     * Retrieves the navigation button.
     *
     * @return navigation button
     */
    @Nullable
    public ImageView getNavigationButton() {
        return this.delegate.getAppBarView().getNavigationButton();
    }

    /**
     * Returns navigation button tint color.
     *
     * @return color as ARGB integer value
     */
    @ColorInt
    public int getNavigationButtonTint() {
        return this.delegate.getAppBarView().getNavigationButtonTint();
    }

    @Override
    @Nullable
    public CharSequence getSubtitle() {
        return this.delegate.getAppBarView().getSubtitle();
    }

    // Get subtitle view.
    @NotNull
    public TextView getSubtitleView() {
        return this.delegate.getAppBarView().getSubtitleView();
    }

    @Override
    @Nullable
    public CharSequence getTitle() {
        return this.delegate.getAppBarView().getTitle();
    }

    // Get title container.
    @Nullable
    public ViewGroup getTitleContainer() {
        return this.delegate.getAppBarView().getTitleContainer();
    }

    @Override
    public int getTitleMarginBottom() {
        // Toolbar's margin getters map onto the AppBarView's differently named title margin
        // accessors, so Toolbar code that reads margins sees the AppBarView values.
        return this.delegate.getAppBarView().getTitleBottomMargin();
    }

    @Override
    public int getTitleMarginEnd() {
        return this.delegate.getAppBarView().getTitleEndMargin();
    }

    @Override
    public int getTitleMarginStart() {
        return this.delegate.getAppBarView().getTitleStartMargin();
    }

    @Override
    public int getTitleMarginTop() {
        return this.delegate.getAppBarView().getTitleTopMargin();
    }

    // Get title view.
    public TextView getTitleView() {
        return this.delegate.getAppBarView().getTitleView();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // super positions the children first, so the delegate works on the finished layout.
        super.onLayout(changed, left, top, right, bottom);

        delegate.onLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The delegate gets the measured pixel size that super.onMeasure just stored, not the raw
        // measure specs.
        delegate.onMeasure(getMeasuredWidth(), getMeasuredHeight());
    }

    // Set AppBarView.
    public void setAppBarView(@Nullable AppBarView appBarView) {
        this.delegate.setAppBarView(appBarView);
    }

    public void setBehindStatusBar(boolean flag) {
        this.delegate.getAppBarView().setBehindStatusBar(flag);
    }

    /**
     * Sets BarItem's text color.
     */
    public void setMenuItemTint(@ColorInt int menuItemTint) {
        this.delegate.getAppBarView().setMenuItemTint(menuItemTint);
    }

    /**
     * Sets navigation button's tint color.
     */
    public void setNavigationButtonTint(@ColorInt int navigationButtonTint) {
        this.delegate.getAppBarView().setNavigationButtonTint(navigationButtonTint);
    }

    @Override
    public void setSubtitle(int resId) {
        this.delegate.getAppBarView().setSubtitle(resId);
    }

    @Override
    public void setSubtitle(CharSequence subtitle) {
        // Returns early when the delegate is still null, so a call made while the Toolbar
        // constructor is still running does nothing.
        if (this.delegate == null) {
            return;
        }
        this.delegate.getAppBarView().setSubtitle(subtitle);
    }

    @Override
    public void setSubtitleTextAppearance(@NotNull Context context, @StyleRes int resId) {
        // The context argument is dropped; the AppBarView applies only the style resource.
        this.delegate.getAppBarView().setSubtitleTextAppearance(resId);
    }

    @Override
    public void setSubtitleTextColor(@ColorInt int color) {
        // Same early return as setSubtitle, for color calls made before the delegate exists.
        if (this.delegate == null) {
            return;
        }
        this.delegate.getAppBarView().setSubtitleTextColor(color);
    }

    // Set subtitle view.
    public void setSubtitleView(@NotNull TextView subtitleView) {
        this.delegate.getAppBarView().setSubtitleView(subtitleView);
    }

    // Set subtitle text vertical gravity.
    public void setSubtitleViewGravity(int gravity) {
        this.delegate.getAppBarView().setSubtitleViewGravity(gravity);
    }

    @Override
    public void setTitle(int resId) {
        this.delegate.getAppBarView().setTitle(resId);
    }

    @Override
    public void setTitle(CharSequence title) {
        // Same early return, so titles set before the delegate exists are ignored rather than
        // forwarded.
        if (this.delegate == null) {
            return;
        }
        this.delegate.getAppBarView().setTitle(title);
    }

    public void setTitleContainer(@NotNull ViewGroup titleContainer) {
        this.delegate.getAppBarView().setTitleContainer(titleContainer);
    }

    // Set title container gravity.
    public void setTitleContainerGravity(int gravity) {
        this.delegate.getAppBarView().setTitleContainerGravity(gravity);
    }

    // Set bottom margin.
    @Override
    public void setTitleMarginBottom(int margin) {
        this.delegate.getAppBarView().setTitleBottomMargin(margin);
    }

    // Set end margin.
    @Override
    public void setTitleMarginEnd(int margin) {
        this.delegate.getAppBarView().setTitleEndMargin(margin);
    }

    // Set start margin.
    @Override
    public void setTitleMarginStart(int margin) {
        this.delegate.getAppBarView().setTitleStartMargin(margin);
    }

    // Set top margin.
    @Override
    public void setTitleMarginTop(int margin) {
        this.delegate.getAppBarView().setTitleTopMargin(margin);
    }

    @Override
    public void setTitleTextAppearance(@NotNull Context context, @StyleRes int textAppearanceResource) {
        // As with the subtitle, only the resource id reaches the AppBarView; the context is
        // unused.
        this.delegate.getAppBarView().setTitleTextAppearance(textAppearanceResource);
    }

    @Override
    public void setTitleTextColor(@ColorInt int color) {
        // Same early return for a title color set before the delegate is assigned.
        if (this.delegate == null) {
            return;
        }
        this.delegate.getAppBarView().setTitleTextColor(color);
    }

    // Set title view.
    public void setTitleView(@NotNull TextView titleView) {
        this.delegate.getAppBarView().setTitleView(titleView);
    }

    // Set title text vertical gravity.
    public void setTitleViewGravity(int gravity) {
        this.delegate.getAppBarView().setTitleViewGravity(gravity);
    }

    public void setToolbarCommon(@NotNull AppBarDelegate appBarDelegate) {
        // Swaps in a delegate built elsewhere and rebinds it to this toolbar, as the constructor
        // does; the theme and attribute setup passes are not run again.
        this.delegate = appBarDelegate;

        this.delegate.setToolbar(this);
    }
}
