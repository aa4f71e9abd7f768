package app.profile;

import app.device.RfcEmailValidator;

/**
 * Static form of RfcEmailValidator's check: one RFC 822 address that matches the email pattern.
 */
public final class EmailValidator {

    private static final RfcEmailValidator VALIDATOR = new RfcEmailValidator(null);

    private EmailValidator() {
    }

    public static boolean isValid(CharSequence text) {
        return text != null && VALIDATOR.isValid(text);
    }

    public static boolean isValidEmail(CharSequence text) {
        return isValid(text);
    }
}
