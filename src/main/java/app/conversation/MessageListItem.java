/*
 * Base for rows in the conversation list. It tracks position, height, view type and a dirty flag.
 * Subclasses supply the layout, view creation, binding and expandability. The remaining hooks
 * default to visible, no-op and not-accepting.
 */
package app.conversation;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class MessageListItem {
	private int position;
	private int height;
	private int viewType;
	private boolean dirty;

	public int getPosition() {
		return position;
	}

	public int getHeight() {
		return height;
	}

	public int getViewType() {
		return viewType;
	}

	public void markDirty() {
		dirty = true;
	}

	public boolean isClean() {
		return !dirty;
	}

	public void markClean() {
		dirty = false;
	}

	public int getDefaultGravity() {
		return Gravity.BOTTOM;
	}

	/**
	 * The row is marked dirty and true is returned only when the position actually changes.
	 * Setting the same position leaves the dirty flag alone.
	 */
	public boolean setPosition(int newPosition) {
		if (position != newPosition) {
			position = newPosition;
			dirty = true;
			return true;
		} else {
			return false;
		}
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public void setViewType(int viewType) {
		this.viewType = viewType;
	}

	public abstract int getLayoutResId();

	public abstract View createView(Context context, LayoutInflater inflater, ViewGroup parent);

	public abstract void bindView(View view, boolean flag);

	public abstract boolean isExpandable();

	public boolean isVisible() {
		return true;
	}

	public void onViewAttached(View v) {
	}

	public void onViewDetached(View v) {
	}

	public void onBindData(ConversationMessage msg) {
	}

	public boolean acceptsId(long id) {
		return false;
	}

	public boolean acceptsMessage(ConversationMessage message) {
		return false;
	}
}
