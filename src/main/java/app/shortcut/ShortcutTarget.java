/*
 * Base shortcut receiver that holds a target object, ignores label changes by default, and leaves
 * refreshing shortcuts from a collection of values to subclasses.
 */
package app.shortcut;

import java.util.Collection;

public abstract class ShortcutTarget<T, M> implements ShortcutManager2.ShortcutReceiver {

	private final T target;

	ShortcutTarget(T target) {
		this.target = target;
	}

	public T getTarget() {
		return target;
	}

	@Override
	public void onLabelChanged(int id, char label) {
	}

	public abstract void refreshShortcuts(Collection<M> values);
}
