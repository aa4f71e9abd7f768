/*
 * Maps the three widget types to and from lowercase string keys. fromString matches
 * case-insensitively, so "Custom" yields CUSTOM, and throws IllegalArgumentException for any other
 * string, including null. toKey returns the key for each constant, while a null argument fails in
 * the switch with a NullPointerException.
 */
package app.widget;

public enum WidgetType {
    DEFAULT,
    CUSTOM,
    ACCOUNT;

    public static WidgetType fromString(String string) {
        if (DEFAULT_KEY.equalsIgnoreCase(string)) {
            return DEFAULT;
        } else if (CUSTOM_KEY.equalsIgnoreCase(string)) {
            return CUSTOM;
        } else if (ACCOUNT_KEY.equalsIgnoreCase(string)) {
            return ACCOUNT;
        }
        throw new IllegalArgumentException("Unknown widget type: " + string);
    }

    public static String toKey(WidgetType n) {
        switch (n) {
            case DEFAULT:
                return DEFAULT_KEY;
            case CUSTOM:
                return CUSTOM_KEY;
            case ACCOUNT:
                return ACCOUNT_KEY;
            default:
                throw new IllegalArgumentException("Unknown widget type: " + n);
        }
    }

    private static final String DEFAULT_KEY = "default";
    private static final String CUSTOM_KEY = "custom";
    private static final String ACCOUNT_KEY = "account";


}
