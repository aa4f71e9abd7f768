/*
 * Returns null for null and returns input without a backslash unchanged; anything else is
 * unescaped.
 */
package app.text;

public final class StringUnescaper {
    public static String unescape(String str) {
        if (str == null) {
            return null;
        }
        if (str.indexOf('\\') < 0) {
            return str;
        }
        return UnescapeHelper.unescapeJava(str);
    }
}
