/*
 * Shortcut target that wraps an activity and attaches its shortcuts to that activity's own window.
 */
package app.shortcut;

import android.app.Activity;
import android.view.Window;

public abstract class ActivityShortcutTarget<T extends Activity, M> extends ShortcutTarget<T, M> {

	public ActivityShortcutTarget(T source) {
		super(source);
	}

	@Override
	public Window getWindow() {
		return getTarget().getWindow();
	}
}
