/*
 * Lists the Android key codes that can be registered as key code shortcuts; UNDEFINED is rejected
 * at registration.
 */
package app.shortcut;

import android.view.KeyEvent;

import java.util.HashMap;
import java.util.Map;

public enum  KeyCode {
	ENTER(KeyEvent.KEYCODE_ENTER),
	BACKSPACE(KeyEvent.KEYCODE_DEL),
	SPACE(KeyEvent.KEYCODE_SPACE),
	UNDEFINED(-1);

	/**
	 * Filled once from all the constants and keyed by code, so UNDEFINED is stored under -1.
	 */
	private static final Map<Integer, KeyCode> byCode = new HashMap<>();

	static {
		KeyCode[] values = KeyCode.values();
		for (KeyCode value : values) {
			byCode.put(value.getCode(), value);
		}
	}

	private int code;

	KeyCode(int code) {
		this.code = code;
	}

	int getCode() {
		return code;
	}
}
