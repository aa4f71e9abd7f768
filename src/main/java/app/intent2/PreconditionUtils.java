/*
 * Thin wrappers over Guava preconditions: the null checks throw NullPointerException, and
 * checkNotEmpty throws IllegalArgumentException for a null or empty string.
 */
package app.intent2;

import android.text.TextUtils;

import com.google.common.base.Preconditions;

public final class PreconditionUtils {
    public static void checkNotNull(Object o) {
        Preconditions.checkNotNull(o);
    }

    public static void checkNotNullWithMessage(Object o, Object message) {
        Preconditions.checkNotNull(o, message);
    }

    public static void checkNotEmpty(final String text) {
        Preconditions.checkArgument(!TextUtils.isEmpty(text));
    }

}
