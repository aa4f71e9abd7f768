package com.garrobex.ui.appbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.Toolbar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;

/**
 * The platform Toolbar (for Activity.setActionBar) set up as an app bar, as AppBarToolbar does
 * for the AppCompat Toolbar: titles go to the delegate's AppBarView and bar items are shown over
 * the toolbar.
 */
public class AppBarToolbarBase extends Toolbar implements AppBarDelegate.AppBarHost {
    protected AppBarDelegate delegate;

    public AppBarToolbarBase(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, android.R.attr.toolbarStyle, 0);
    }

    public AppBarToolbarBase(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        delegate = createDelegate(attrs, defStyleAttr, defStyleRes);
        delegate.setToolbar(this);
        if (attrs != null) {
            delegate.setupAppBar(context, attrs, 0);
        }
    }

    protected AppBarDelegate createDelegate(@Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        return new AppBarDelegate(this, attrs, defStyleAttr, defStyleRes);
    }

    public void addItem(@NonNull BarItem barItem) {
        delegate.addItem(barItem, true);
    }

    @Override
    public void collapse() {
        delegate.collapse();
    }

    @Override
    public ViewGroup.LayoutParams createDefaultLayoutParams() {
        return new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public AppBarView getAppBarView() {
        return delegate.getAppBarView();
    }

    @Override
    public CharSequence getTitle() {
        return delegate.getAppBarView().getTitle();
    }

    @Override
    public void setTitle(CharSequence title) {
        if (delegate == null) {
            return;
        }
        delegate.getAppBarView().setTitle(title);
    }

    @Override
    public CharSequence getSubtitle() {
        return delegate.getAppBarView().getSubtitle();
    }

    @Override
    public void setSubtitle(CharSequence subtitle) {
        if (delegate == null) {
            return;
        }
        delegate.getAppBarView().setSubtitle(subtitle);
    }

    public void setTitleContainerGravity(int gravity) {
        delegate.getAppBarView().setTitleContainerGravity(gravity);
    }

    @Override
    public void setTitleTextAppearance(Context context, @StyleRes int resId) {
        delegate.getAppBarView().setTitleTextAppearance(resId);
    }

    @Override
    public void setSubtitleTextAppearance(Context context, @StyleRes int resId) {
        delegate.getAppBarView().setSubtitleTextAppearance(resId);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        delegate.onMeasure(getMeasuredWidth(), getMeasuredHeight());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        delegate.onLayout();
    }
}
