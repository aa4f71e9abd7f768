/*
 * Holds three string resource id constants, consecutive integers assigned once in a static
 * initializer.
 */
package ui.theme;

/**
 * Resource id constants.
 */
public final class StringResIds {
    public static final int firstStringResId;
    public static final int secondStringResId;
    public static final int thirdStringResId;


    static {
        firstStringResId = 2131296509;
        secondStringResId = 2131296510;
        thirdStringResId = 2131296511;
    }
}
