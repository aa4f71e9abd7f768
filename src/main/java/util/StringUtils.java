package util;

/**
 * String helpers.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * @return true when text begins with prefix, compared char by char; a null text or prefix
     * gives false
     */
    public static boolean startsWith(CharSequence text, CharSequence prefix) {
        if (text == null || prefix == null || prefix.length() > text.length()) {
            return false;
        }
        for (int i = 0; i < prefix.length(); i++) {
            if (text.charAt(i) != prefix.charAt(i)) {
                return false;
            }
        }
        return true;
    }
}
