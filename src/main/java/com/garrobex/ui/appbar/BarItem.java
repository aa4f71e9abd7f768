/*
 * Wraps a caller-supplied content view and an optional icon in a horizontal LinearLayout for a
 * toolbar container that implements AppBarDelegate.AppBarHost. The builder checks the container
 * type, collects listeners and an icon, and build creates the item. Listeners are told of updates,
 * attach and detach through the notify methods, and performAction forwards to the host.
 */
package com.garrobex.ui.appbar;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;

import java.util.HashSet;
import java.util.Set;

public class BarItem<L extends BarItem.BarItemListener> {
	protected final ViewGroup container;
	protected final AppBarDelegate.AppBarHost contract;
	protected final View layout, contentView;
	protected final ImageView icon;
	protected final Set<L> listeners;
	protected final int tintColor;

	protected BarItem(ViewGroup toolbar, AppBarDelegate.AppBarHost contract, View content, Set<L> listeners,
					  Drawable iconDrawable, int tintColor) {
		final Context context = toolbar.getContext();
		final LinearLayout layout = new LinearLayout(context);

		layout.setOrientation(LinearLayout.HORIZONTAL);

		this.container = toolbar;
		this.contract = contract;
		this.layout = layout;
		this.contentView = content;
		this.listeners = listeners;

		// Without a drawable there is no icon view: getIcon returns null and the content alone
		// fills the row.
		if (iconDrawable == null) {
			this.icon = null;
		} else {
			TypedValue value = new TypedValue();
			AppCompatImageView icon = new AppCompatImageView(context);

			this.icon = icon;

			// The icon gets a background only when the theme resolves the item background
			// attribute.
			if (context.getTheme().resolveAttribute(AppBarAttrs.ITEM_BACKGROUND_ATTR, value, true)) {
				icon.setBackgroundResource(value.resourceId);
			}

			icon.setImageDrawable(iconDrawable);

			// A tint of 0 leaves the icon untinted.
			if (tintColor != 0) {
				icon.setColorFilter(tintColor);
			}

			LinearLayout.LayoutParams layoutParams =
					new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);

			layoutParams.gravity = Gravity.CENTER_VERTICAL;

			layout.addView(icon, layoutParams);
		}

		// Width 0 with weight 1 gives the content all the width left after the icon.
		LinearLayout.LayoutParams layoutParams =
				new LinearLayout.LayoutParams(
						0, ViewGroup.LayoutParams.MATCH_PARENT);

		layoutParams.weight = 1.0f;

		layout.addView(content, layoutParams);

		this.tintColor = tintColor;
	}

	public void performAction() {
		this.contract.performAction();
	}

	public View getLayout() {
		return layout;
	}

	public ImageView getIcon() {
		return icon;
	}

	protected void notifyUpdate() {
		for (L listener : listeners) {
			listener.onUpdate(this);
		}
	}

	protected void notifyDetach() {
		for (L listener : listeners) {
			listener.onDetach(this);
		}
	}

	protected void notifyAttach() {
		for (L listener : listeners) {
			listener.onAttach(this);
		}
	}

	public interface BarItemListener {
		void onUpdate(BarItem item);
		void onAttach(BarItem item);
		void onDetach(BarItem item);
	}

	public static class BarItemBuilder<L extends BarItemListener> {
		protected final Context context;
		protected final Set<L> listeners;
		protected final ViewGroup container;
		protected final AppBarDelegate.AppBarHost contract;
		protected View content;
		protected Drawable drawable;
		protected int tint;
		protected boolean enabled;

		public BarItemBuilder(ViewGroup container, View content) {
			this.enabled	= true;
			this.listeners	= new HashSet<>();
			this.context	= container.getContext();
			this.container	= container;

			// The host type is checked here, so a wrong container fails when the builder is
			// created, not at build.
			if (!(container instanceof AppBarDelegate.AppBarHost)) {
				throw new IllegalArgumentException("Builder.ctor(): toolbar must be a ToolbarCommon.Contract");
			}

			this.contract	= (AppBarDelegate.AppBarHost) container;
			this.content	= content;
		}

		public BarItem<L> build() {
			if (this.content == null) {
				throw new IllegalArgumentException("Builder: Can't build the InlineActionMode with a null content View");
			}

			// The builder's listener set is handed over as is, so listeners added to the builder
			// after build also reach the item.
			return new BarItem<>(this.container, this.contract, this.content, this.listeners,
					this.drawable, this.tint);
		}

		/**
		 * Backed by a HashSet: the same listener added twice is kept once, and the notification
		 * order is not defined.
		 */
		public BarItemBuilder addListener(L listener) {
			this.listeners.add(listener);

			return this;
		}

		public BarItemBuilder setIconResource(int resId) {
			// The drawable is resolved against the container's context and its theme.
			this.drawable = this.context.getDrawable(resId);

			return this;
		}
	}
}
