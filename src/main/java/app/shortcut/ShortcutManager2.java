/*
 * Maps keyboard shortcuts, registered per window, onto the key listener of whichever view holds
 * focus in that window. Each window gets a WindowShortcuts record, created on its first
 * registration, which watches focus through the content root's view tree observer. The record
 * moves a KeyDispatcher onto each newly focused view, chaining it ahead of any listener already
 * there, and puts the old listener back when focus leaves. The dispatcher matches a key down
 * against every shortcut of the window and fires the matches on the following key up. A change of
 * locale, from the input method subtype or from the system, reloads character labels under the
 * subtype locale.
 */
package app.shortcut;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;
import android.widget.EditText;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Dispatches registered keyboard shortcuts to their receivers, based on the focused view of the receiver's window.
 * Character shortcuts take their character from a string resource, which is reloaded in the locale of the current
 * input method subtype when that changes. Must only be used from the main thread.
 */

public class ShortcutManager2 {

	/**
	 * Set by init and cleared by destroy, so getInstance returns null outside that span.
	 */
	private static ShortcutManager2 instance;

	private static final Uri SELECTED_SUBTYPE_URI = Settings.Secure.getUriFor(Settings.Secure.SELECTED_INPUT_METHOD_SUBTYPE);

	/**
	 * Splits a locale code on '_' or '-' into language, country and variant, which are groups 1, 3
	 * and 5. Every part is optional, so the pattern matches any string from its start.
	 */
	private static final Pattern LOCALE_PATTERN = Pattern.compile("^([^_-]*)([_-]([^_-]*)([_-]([^_-]*))?)?");

	/**
	 * Reflective handles to View's hidden listener holder and to its key listener. Both stay null
	 * when either lookup fails, and getOnKeyListener then returns null.
	 */
	private static final Field listenerInfoField;

	private static final Field onKeyListenerField;

	/**
	 * Focused views of these classes, subclasses included through isInstance, keep their own key
	 * listener and get no dispatcher.
	 */
	private static final Class[] EDIT_TEXT_CLASSES = new Class[]{EditText.class};

	static {
		Field infoField = null;
		Field keyListenerField = null;
		try {
			infoField = View.class.getDeclaredField("mListenerInfo");
			infoField.setAccessible(true);

			keyListenerField = infoField.getType().getDeclaredField("mOnKeyListener");
			keyListenerField.setAccessible(true);
		} catch (NoSuchFieldException e) {
			// existing key listeners of views cannot be read then
		}
		listenerInfoField = infoField;
		onKeyListenerField = keyListenerField;
	}

	/**
	 * Holds one record per window. The weak keys let a window be collected, and each record refers
	 * to its window only through a weak reference.
	 */
	private WeakHashMap<Window, WindowShortcuts> windowRecords = new WeakHashMap<>();

	private Context context;

	/**
	 * Locale of the current input method subtype, or null when no subtype is active. Character
	 * labels are loaded in this locale.
	 */
	private Locale locale;

	private Resources resources;

	private LocaleObserver localeObserver;

	private LocaleChangeReceiver localeChangeReceiver;

	/**
	 * Registers for changes to the selected subtype setting and for system locale broadcasts. Both
	 * call checkLocaleChanged, and they are unregistered only in clearAll.
	 */
	private ShortcutManager2(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("Context is null");
		}
		this.context = context;

		resources = context.getResources();

		localeObserver = new LocaleObserver();
		localeChangeReceiver = new LocaleChangeReceiver();
		context.getContentResolver().registerContentObserver(SELECTED_SUBTYPE_URI, false, localeObserver);
		context.registerReceiver(localeChangeReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED), Context.RECEIVER_EXPORTED);

		locale = getCurrentLocale();
	}

	/**
	 * Creates the window's record lazily on its first shortcut. The record constructor throws when
	 * the window has no content view, so nothing is stored in that case.
	 */
	private void addShortcut(ShortcutReceiver receiver, Shortcut result) {
		Window receiverWindow = receiver.getWindow();
		if (receiverWindow == null) {
			throw new IllegalArgumentException("ShortcutReceiver has null window");
		}

		WindowShortcuts windowRecord = getWindowRecord(receiverWindow);
		if (windowRecord == null) {
			WindowShortcuts wr = new WindowShortcuts(receiverWindow);
			wr.addShortcut(result);
			putWindowRecord(receiverWindow, wr);
		} else {
			windowRecord.addShortcut(result);
		}
	}

	/**
	 * Detach a window from the tracking system.
	 *
	 * @param window to detach
	 */
	private void removeWindow(Window window) {
		// Needs an existing record, which unregister checks first. detach also removes the map
		// entry through the record's weak window reference.
		getWindowRecord(window).detach();
		windowRecords.remove(window);
	}

	/**
	 * Overwrites the shared Resources configuration in place, so string lookups follow this locale
	 * until another is applied. A null locale leaves the configuration as it is.
	 */
	private void applyLocale(Locale l) {
		if (l != null) {
			Resources rs = resources;
			Configuration cfg = rs.getConfiguration();
			cfg.locale = l;
			rs.updateConfiguration(cfg, null);
		}
	}

	/**
	 * Reloads the label of every registered shortcut from the current resources. Callers run this
	 * under runWithLocale so that character shortcuts read their strings in the subtype locale;
	 * key code shortcuts ignore the call.
	 */
	private void refreshShortcutLabels() {
		for (WindowShortcuts records : windowRecords.values()) {
			for (int i : records.getShortcuts().keySet()) {
				List<Shortcut> shortcuts = records.getShortcuts().get(i);
				if (shortcuts != null && !shortcuts.isEmpty()) {
					for (Shortcut shortcut : shortcuts) {
						shortcut.loadLabel(resources);
					}
				}
			}
		}
	}

	/**
	 * A null subtype locale, or one equal to the stored locale, does nothing. Otherwise the new
	 * locale is stored first, because runWithLocale applies the stored field.
	 */
	private void checkLocaleChanged() {
		Locale locale = getCurrentLocale();
		if (locale != null && !locale.equals(this.locale)) {
			this.locale = locale;

			runWithLocale(new Callable<Void>() {

				@Override
				public Void call() {
					refreshShortcutLabels();
					return null;
				}
			});
		}
	}

	private void putWindowRecord(Window window, WindowShortcuts record) {
		windowRecords.put(window, record);
	}

	private static boolean isNotEditText(View view) {
		for (Class clazz : EDIT_TEXT_CLASSES) {
			if (clazz.isInstance(view)) {
				return false;
			}
		}
		return true;
	}

	private void clearAll() {
		// Iterates over a copy because each detach removes its own entry from windowRecords while
		// the loop is running.
		for (WindowShortcuts wr : new ArrayList<>(windowRecords.values())) {
			wr.detach();
		}
		windowRecords.clear();
		context.getContentResolver().unregisterContentObserver(localeObserver);
		context.unregisterReceiver(localeChangeReceiver);
	}

	/**
	 * Instantiates the instance.
	 *
	 * @param context to use for resources and input method information
	 */
	public static void init(Context context) {
		// Only one instance may exist at a time, so destroy must be called before init can run
		// again.
		checkMainThread();
		if (context == null) {
			throw new IllegalArgumentException("Context is null");
		}
		if (instance == null) {
			instance = new ShortcutManager2(context);
		} else {
			throw new IllegalStateException("The instance has already been created");
		}
	}

	private Shortcut createShortcut(final int id, final ShortcutObserver observer, final LabelListener listener, final int metaState) {
		// Compares by reference. When the configured locale is not the same object as the subtype
		// locale, the label is read under runWithLocale; with a null subtype locale the current
		// configuration is used directly.
		return locale != null && getConfigLocale() != locale ? runWithLocale(new Callable<Shortcut>() {

			@Override
			public Shortcut call() {
				return new CharacterShortcut(id, observer, listener, resources, metaState);
			}
		}) : new CharacterShortcut(id, observer, listener, resources, metaState);
	}


	/**
	 * Destroys the instance.
	 */
	public static void destroy() {
		// Detaches every window and unregisters both locale callbacks before dropping the
		// instance. A second call throws.
		checkMainThread();
		if (instance != null) {
			instance.clearAll();
			instance = null;
		} else {
			throw new IllegalStateException("The instance has already destroyed or hasn't been created");
		}
	}

	private static void checkMainThread() {
		// Passes only on a thread that runs the main looper.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			return;
		}
		throw new RuntimeException("ShortcutManager API must only be used from the main thread");
	}

	private <T> T runWithLocale(Callable<T> callable) {
		// Switches the resources to the stored locale, runs the callable, and in finally restores
		// the previously configured locale, even when the callable throws. Any exception comes
		// back wrapped in a RuntimeException that names the locale.
		Locale before = getConfigLocale();
		applyLocale(locale);
		try {
			return callable.call();
		} catch (Exception e) {
			throw new RuntimeException("Execution with '" + locale + "' locale failed.", e);
		} finally {
			applyLocale(before);
		}
	}

	private Locale getCurrentLocale() {
		// Returns null when no subtype is active or when its locale code does not parse.
		InputMethodSubtype ims = ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).getCurrentInputMethodSubtype();

		return ims != null ? parseLocale(ims.getLocale()) : null;
	}

	/**
	 * Retrieves the instance singleton.
	 *
	 * @return the singleton, or null if it hasn't been created
	 */
	public static ShortcutManager2 getInstance() {
		checkMainThread();

		return instance;
	}

	private static View.OnKeyListener getOnKeyListener(View view) {
		View.OnKeyListener onKeyListener = null;
		// Reads the view's private listener holder first, then the key listener inside it. Missing
		// fields, a view with no holder yet, or an access failure all give null, which callers
		// treat as having no prior listener.
		if (onKeyListenerField != null && listenerInfoField != null) {
			Object listenerInfo = null;
			try {
				listenerInfo = listenerInfoField.get(view);
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}

			Object onKeyListenerO = null;
			if (listenerInfo != null) {
				try {
					onKeyListenerO = onKeyListenerField.get(listenerInfo);
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
			onKeyListener = (View.OnKeyListener) onKeyListenerO;
		}
		return onKeyListener;
	}

	private Locale getConfigLocale() {
		return resources.getConfiguration().locale;
	}

	private static ViewGroup findShortcutRoot(Window window) {
		// Shortcuts hang off the window's content container, so a window without one cannot be
		// tracked.
		ViewGroup root = window.findViewById(android.R.id.content);
		if (root == null) {
			throw new IllegalArgumentException("Unable to find a shortcut root for the window " + window);
		}
		return root;
	}

	private WindowShortcuts getWindowRecord(Window window) {
		return windowRecords.get(window);
	}

	private static Locale parseLocale(String code) {
		if (!TextUtils.isEmpty(code)) {
			Matcher matcher = LOCALE_PATTERN.matcher(code);
			// For example, "en_US" gives "en", "US" and null, so Locale("en", "US"), and "fr"
			// gives Locale("fr"). "_US" has an empty language and returns null, as does an empty
			// or null code.
			if (matcher.find()) {
				String lang = matcher.group(1), country = matcher.group(3), variant = matcher.group(5);
				if (!TextUtils.isEmpty(lang)) {
					if (!TextUtils.isEmpty(country)) {
						if (!TextUtils.isEmpty(variant)) {
							return new Locale(lang, country, variant);
						} else {
							return new Locale(lang, country);
						}
					} else {
						return new Locale(lang);
					}
				}
			}
		}

		return null;
	}

	/**
	 * Removes all shortcuts of the receiver's window.
	 *
	 * @param receiver to remove
	 */
	public void unregister(ShortcutReceiver receiver) {
		// Removes every shortcut of the window, not just those from this receiver. A receiver
		// without a window, or a window with no record, is ignored, but a null receiver throws.
		checkMainThread();
		if (receiver != null) {
			Window window = receiver.getWindow();
			if (window == null) {
				return;
			}

			WindowShortcuts windowRecord = getWindowRecord(window);
			if (windowRecord != null) {
				removeWindow(window);
			}
		} else {
			throw new IllegalArgumentException("receiver is null");
		}
	}

	/**
	 * Register a keyboard shortcut to the receiving window. In order for a shortcut to be recognized, a View of
	 * that window must currently have focus.
	 *
	 * @param id       string resource id whose first character is the shortcut's character
	 * @param receiver to fire events to
	 * @param observer the observer object
	 */
	public void registerCharacter(ShortcutReceiver receiver, int id, ShortcutObserver observer) {
		registerCharacter(receiver, id, observer, 0);
	}

	/**
	 * metaState uses the Alt and Shift bits described at metaStateMatches, and zero means neither
	 * modifier may be held. The receiver also becomes the label listener of the new shortcut.
	 */
	public void registerCharacter(ShortcutReceiver receiver, int id, ShortcutObserver observer, int metaState) {
		checkMainThread();
		if (receiver == null || id <= 0 || observer == null) {
			throw new IllegalArgumentException("receiver=" + receiver + "|id=" + id + "|observer=" + observer);
		}

		addShortcut(receiver, createShortcut(id, observer, receiver, metaState));
	}

	public void registerKeyCode(ShortcutReceiver receiver, KeyCode id, ShortcutObserver observer) {
		registerKeyCode(receiver, id, observer, 0);
	}

	/**
	 * UNDEFINED is rejected because it carries no real key code.
	 */
	public void registerKeyCode(ShortcutReceiver receiver, KeyCode key, ShortcutObserver observer, int metaState) {
		checkMainThread();
		if (receiver == null || key == null || key == KeyCode.UNDEFINED || observer == null) {
			throw new IllegalArgumentException("receiver=" + receiver + "|key=" + key + "|observer=" + observer);
		}

		addShortcut(receiver, new KeyCodeShortcut(key, observer, metaState));
	}

	/**
	 * Runs the shortcut dispatcher first, so the view's original listener sees only the events the
	 * dispatcher did not consume.
	 */
	private static class ChainedKeyListener implements View.OnKeyListener {

		View.OnKeyListener first;

		View.OnKeyListener second;

		ChainedKeyListener(View.OnKeyListener first, View.OnKeyListener second) {
			this.first = first;
			this.second = second;
		}

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			boolean handled = first.onKey(v, keyCode, event);
			if (!handled) {
				handled = second.onKey(v, keyCode, event);
			}
			return handled;
		}
	}

	/**
	 * Receives key events from the focused view and routes them through KeyEvent.dispatch to the
	 * Callback methods below. pendingShortcuts carries the matches of a key down until its key up.
	 */
	private static class KeyDispatcher implements View.OnKeyListener, KeyEvent.Callback {

		/**
		 * This is the same map object as the window record's, so shortcuts added later are seen
		 * here until reset swaps in an empty map.
		 */
		Map<Integer, List<Shortcut>> shortcutsByKey;

		/**
		 * Non-null only between a matching key down and its key up.
		 */
		List<Shortcut> pendingShortcuts;

		KeyDispatcher(WindowShortcuts windowRecord) {
			shortcutsByKey = windowRecord.getShortcuts();
		}

		public void reset() {
			shortcutsByKey = new HashMap<>();
			pendingShortcuts = null;
		}

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// dispatch calls onKeyDown, onKeyUp, onKeyLongPress or onKeyMultiple according to the
			// event's action, and tracks long presses in the view's dispatcher state.
			return event.dispatch(this, v.getKeyDispatcherState(), v);
		}

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			// Checks every shortcut under every id, so several shortcuts matching one key all fire
			// together. The down is consumed only if at least one shortcut matches and its
			// observer accepts it.
			pendingShortcuts = new ArrayList<>();

			for (int key : shortcutsByKey.keySet()) {
				List<Shortcut> shortcuts = shortcutsByKey.get(key);

				if (shortcuts != null && !shortcuts.isEmpty()) {
					for (Shortcut shortcut : shortcuts) {

						if (shortcut.matches(event)) {
							pendingShortcuts.add(shortcut);
						}
					}
				}
			}
			if (!pendingShortcuts.isEmpty()) {
				return true;
			} else {
				pendingShortcuts = null;
				return false;
			}
		}

		@Override
		public boolean onKeyLongPress(int keyCode, KeyEvent event) {
			// Consumes long press and repeat events of a key whose down matched, without firing
			// again.
			return pendingShortcuts != null;
		}

		@Override
		public boolean onKeyMultiple(int keyCode, int count, KeyEvent event) {
			return pendingShortcuts != null;
		}

		@Override
		public boolean onKeyUp(int keyCode, KeyEvent event) {
			// Fires on release rather than on press, then clears the list; an up with no matching
			// down is not consumed.
			if (pendingShortcuts != null) {

				for (Shortcut shortcut : pendingShortcuts) {
					shortcut.fire();
				}
				pendingShortcuts = null;
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * A single registered shortcut. keyCode is the Android key code for key code shortcuts and the
	 * string resource id for character shortcuts, and observers receive it as the id.
	 */
	private static abstract class Shortcut {

		final int keyCode;

		final int metaState;
		final ShortcutObserver observer;

		Shortcut(int keyCode, ShortcutObserver observer, int metaState) {
			this.keyCode = keyCode;
			this.observer = observer;
			this.metaState = metaState;
		}

		public void fire() {
			observer.onShortcutFired(keyCode, getChar());
		}

		/**
		 * Both the key match and the observer's accepts check must pass at key down for the
		 * shortcut to fire on key up.
		 */
		boolean matches(KeyEvent event) {
			return matchesEvent(event) && observer.accepts(keyCode);
		}

		// bit 1 of metaState requires Alt, bit 2 requires Shift
		protected boolean metaStateMatches(KeyEvent event) {
			// Modifiers must match exactly. With metaState 2, Shift alone matches, but Shift plus
			// Alt fails because Alt is pressed while bit 1 is clear.
			return event.isAltPressed() == ((metaState & 1) != 0) && event.isShiftPressed() == ((metaState & 2) != 0);
		}

		/**
		 * Return the observed character.
		 *
		 * @return the observed character
		 */
		abstract char getChar();

		/**
		 * Whether the event matches this shortcut's key and meta state.
		 *
		 * @param event input
		 */
		abstract boolean matchesEvent(KeyEvent event);

		abstract void loadLabel(Resources resources);
	}

	/**
	 * Matches by raw Android key code plus modifiers. Its character is always Character.MAX_VALUE,
	 * and it has no label to reload.
	 */
	private static class KeyCodeShortcut extends Shortcut {

		KeyCodeShortcut(KeyCode keyCode, ShortcutObserver observer, int metaState) {
			super(keyCode.getCode(), observer, metaState);
		}

		@Override
		boolean matchesEvent(KeyEvent event) {
			return keyCode == event.getKeyCode() && metaStateMatches(event);
		}

		@Override
		char getChar() {
			return Character.MAX_VALUE;
		}

		@Override
		void loadLabel(Resources resources) {
		}

	}

	/**
	 * Matches by the printed character of a key, taken as the first character of a string
	 * resource, so the key follows the loaded locale's strings.
	 */
	private static class CharacterShortcut extends Shortcut {

		/**
		 * Always stored upper-cased, and set to Character.MAX_VALUE when the resource string is
		 * empty.
		 */
		char label;

		final LabelListener listener;

		CharacterShortcut(int keyCode, ShortcutObserver observer, LabelListener listener, Resources resources, int metaState) {
			super(keyCode, observer, metaState);

			this.listener = listener;
			loadLabel(resources);
		}

		char getChar() {
			return label;
		}

		boolean matchesEvent(KeyEvent event) {
			// The key's display label is upper-cased before the comparison, so a key printed in
			// lower case still matches.
			return label == Character.toUpperCase(event.getDisplayLabel()) && metaStateMatches(event);
		}

		void loadLabel(Resources resources) {
			CharSequence seq = resources.getString(keyCode);
			char newLabel = seq.length() > 0 ? seq.charAt(0) : Character.MAX_VALUE;
			// The listener is notified only when the upper-cased character differs from the stored
			// one. The field starts at zero, so the load in the constructor normally reports the
			// initial label.
			if (label != Character.toUpperCase(newLabel)) {
				label = Character.toUpperCase(newLabel);
				listener.onLabelChanged(keyCode, label);
			}
		}

	}

	/**
	 * System locale broadcasts also trigger a check of the subtype locale.
	 */
	private class LocaleChangeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			checkLocaleChanged();
		}
	}

	private class LocaleObserver extends ContentObserver {

		public LocaleObserver() {
			// The Handler binds to the calling thread's looper, which is the main thread because
			// the manager is only built there.
			super(new Handler());
		}

		@Override
		public void onChange(boolean selfChange, Uri uri) {
			checkLocaleChanged();
		}
	}

	/**
	 * Per-window state: the view that currently carries the dispatcher, the listener it displaced,
	 * and the root's focus settings saved while the root itself is the key target.
	 */
	private class WindowShortcuts implements ViewTreeObserver.OnGlobalFocusChangeListener, ViewTreeObserver.OnWindowAttachListener, ViewTreeObserver.OnWindowFocusChangeListener {

		/**
		 * The listener read from focusView before the dispatcher replaced it; restoreKeyListener
		 * puts it back.
		 */
		View.OnKeyListener savedKeyListener;

		/**
		 * The view that currently carries the dispatcher, or null between a restore and the next
		 * focus change.
		 */
		View focusView;

		ViewGroup rootView;

		KeyDispatcher keyDispatcher;

		Map<Integer, List<Shortcut>> shortcutsById = new HashMap<>();

		/**
		 * savedFocusable through savedImportance hold the root's settings from before it was made
		 * focusable. They are valid only while focusView is rootView.
		 */
		boolean savedFocusable;

		boolean savedFocusableInTouchMode;

		int savedDescendantFocusability;

		int savedImportance;

		/**
		 * Set while the window is detached, so focus changes during that time are ignored.
		 */
		boolean detached = false;

		WeakReference<Window> windowRef;

		/**
		 * Set when the focused view is an EditText that was left untouched, so the next restore
		 * does not clear that view's own listener.
		 */
		boolean skipNextRestore;

		WindowShortcuts(Window owner) {
			windowRef = new WeakReference<>(owner);
			rootView = findShortcutRoot(owner);

			// Focus and window callbacks come from the content root's tree, and detach removes the
			// same three listeners.
			ViewTreeObserver observer = rootView.getViewTreeObserver();
			observer.addOnGlobalFocusChangeListener(this);
			observer.addOnWindowAttachListener(this);
			observer.addOnWindowFocusChangeListener(this);

			keyDispatcher = new KeyDispatcher(this);

			// When nothing is focused, this takes the root branch of onFocusChanged and makes the
			// root the key target.
			onFocusChanged(owner.getCurrentFocus());
		}

		private void restoreKeyListener() {
			if (focusView != null) {
				// An untouched EditText keeps its own listener. The flag is cleared here so the
				// next ordinary view is restored again.
				if (skipNextRestore) {
					skipNextRestore = false;
				} else {
					if (savedKeyListener != null) {
						focusView.setOnKeyListener(savedKeyListener);
					} else {
						focusView.setOnKeyListener(null);
					}
					savedKeyListener = null;
				}
				// Must run before focusView is cleared, because restoreRootState reads the
				// accessibility setting through focusView.
				if (focusView == rootView) {
					restoreRootState();
				}
				focusView = null;
			}
		}

		@SuppressLint("WrongConstant")
		private void restoreRootState() {
			// Accessibility importance is put back only if it was auto before and is still the
			// 'no' value set in onFocusChanged, so a later change to it is kept.
			if (savedImportance == View.IMPORTANT_FOR_ACCESSIBILITY_AUTO && focusView.getImportantForAccessibility() == View.IMPORTANT_FOR_ACCESSIBILITY_NO) {
				rootView.setImportantForAccessibility(savedImportance);
			}
			rootView.setDescendantFocusability(savedDescendantFocusability);
			rootView.setFocusableInTouchMode(savedFocusableInTouchMode);
			rootView.setFocusable(savedFocusable);
		}

		private void saveRootState() {
			// Called just before the root is made focusable, so these are the values that
			// restoreRootState brings back.
			savedImportance = rootView.getImportantForAccessibility();
			savedDescendantFocusability = rootView.getDescendantFocusability();
			savedFocusableInTouchMode = rootView.isFocusableInTouchMode();
			savedFocusable = rootView.isFocusable();
		}

		private void onFocusChanged(View newFocus) {
			// Also runs when the new focus equals focusView and both are null, as on the first
			// call with nothing focused.
			if (newFocus != focusView || focusView == null) {
				restoreKeyListener();
				// With nothing focused, or the root itself focused, the root is made focusable
				// ahead of its descendants and carries the dispatcher itself.
				if (newFocus == null || newFocus == rootView) {
					saveRootState();

					focusView = rootView;

					if (savedImportance == View.IMPORTANT_FOR_ACCESSIBILITY_AUTO) {
						focusView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
					}

					rootView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
					rootView.setFocusableInTouchMode(true);
					rootView.setFocusable(true);
				} else {
					focusView = newFocus;
				}
				// EditText views get no dispatcher; instead, the flag makes the next restore leave
				// their listener alone.
				if (isNotEditText(focusView)) {
					savedKeyListener = getOnKeyListener(focusView);
					if (savedKeyListener != null) {
						// An existing listener is chained after the dispatcher rather than
						// replaced, so it still receives the keys the dispatcher does not handle.
						ChainedKeyListener cl = new ChainedKeyListener(keyDispatcher, savedKeyListener);

						focusView.setOnKeyListener(cl);
					} else {
						focusView.setOnKeyListener(keyDispatcher);
					}
				} else {
					skipNextRestore = true;
				}
			}
		}

		void addShortcut(Shortcut key) {
			if (key == null) {
				return;
			}

			// Groups shortcuts by id. Registering the same id twice appends a second entry, and
			// both can fire. The map is shared with keyDispatcher, so changes take effect at once.
			List<Shortcut> shortcuts = shortcutsById.get(key.keyCode);

			if (shortcuts == null) {
				shortcuts = new ArrayList<>();
			}

			shortcuts.add(key);

			shortcutsById.put(key.keyCode, shortcuts);
		}

		void detach() {
			// A second call returns here because rootView is cleared at the end.
			if (rootView == null) {
				return;
			}

			ViewTreeObserver observer = rootView.getViewTreeObserver();
			observer.removeOnGlobalFocusChangeListener(this);
			observer.removeOnWindowAttachListener(this);
			observer.removeOnWindowFocusChangeListener(this);

			restoreKeyListener();

			// The record and its dispatcher both drop every shortcut, so a detached window keeps
			// none of its registrations.
			shortcutsById = new HashMap<>();

			keyDispatcher.reset();

			rootView = null;

			// Removes this record from the manager through the weak window reference. Once that
			// window has been collected, the weak map has already dropped the entry.
			if (windowRef.get() != null) {
				windowRecords.remove(windowRef.get());
			}
		}

		Map<Integer, List<Shortcut>> getShortcuts() {
			return shortcutsById;
		}

		@Override
		public void onGlobalFocusChanged(View oldFocus, View newFocus) {
			if (!detached) {
				onFocusChanged(newFocus);
			}
		}

		@Override
		public void onWindowAttached() {
			detached = false;
		}

		@Override
		public void onWindowDetached() {
			// Detaching clears all of the window's shortcuts, and a later attach does not bring
			// them back.
			detached = true;
			detach();
		}

		@Override
		public void onWindowFocusChanged(boolean hasFocus) {
			// Only gaining focus matters here. The view found focused inside the root is then
			// passed through onFocusChanged.
			if (hasFocus) {
				onFocusChanged(rootView.findFocus());
			}
		}
	}

	/**
	 * Receives the upper-cased character, with the string resource id as the id, whenever a
	 * character shortcut's label loads with a new value.
	 */
	public interface LabelListener {

		void onLabelChanged(int id, char label);
	}

	/**
	 * accepts is asked at key down for each shortcut whose key matched. onShortcutFired follows at
	 * key up, with Character.MAX_VALUE as the label for key code shortcuts.
	 */
	public interface ShortcutObserver {

		void onShortcutFired(int id, char label);

		boolean accepts(int id);
	}

	/**
	 * Supplies the window that shortcuts attach to and receives label changes of its character
	 * shortcuts.
	 */
	public interface ShortcutReceiver extends LabelListener {

		Window getWindow();
	}
}
