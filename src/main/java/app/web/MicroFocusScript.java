package app.web;

/**
 * This class holds a Javascript routine that reports focus/selection changes within the web content.
 *
 */
public class MicroFocusScript {

    /**
     * This script registers one-off "keyup" and "selectionchange" listeners that call notifyMicroFocusChanged()
     * and allow re-registration afterwards. The flag '_microFocusChanged' suppresses selectionchange notifications
     * once the micro focus has already changed. The '%s' placeholder receives the micro focus URI.
     */
    private static String focusScript = " _microFocusChanged  = false; _microFocusUri = '%s';                                                     if (!_keyupListenerActive) {                                                   _keyupListenerActive = true;                                               document.addEventListener('keyup',function(eventObj) {                         document.removeEventListener('keyup',arguments.callee);                    _keyupListenerActive = false;                                              notifyMicroFocusChanged();                                             }); } if (!_selectionListenerActive) {                                               _selectionListenerActive = true;                                           document.addEventListener('selectionchange',function(eventObj) {               if (!_microFocusChanged  && eventObj.eventPhase == Event.AT_TARGET) {             eventObj.preventDefault();                                                 document.removeEventListener('selectionchange',arguments.callee);             _selectionListenerActive = false;                                          notifyMicroFocusChanged();                                             }                                                                     }); }";

	/**
	 * Math.random() lies in [0,1), so the appended number ranges from 1 to 10000. For example, 0.5
	 * gives 5001. Each call builds a new script. "%s" must stay the only format specifier in the
	 * script.
	 */
	static String buildMicroFocusScript() {
		String microFocusScript = String.format(focusScript,
				"http://hub.example/events?microFocusChanged="
						+ Integer.toString(
								(int) (Math.random() * 10000.0 + 1)));
		return microFocusScript;
	}
}
