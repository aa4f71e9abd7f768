/*
 * String resource ids: errorMessage is the toast text in LinkOpener, and helpUrl is the address
 * openDefaultLink opens.
 */
package app.links;

public final class LinkStrings {
    public static final int errorMessage = 2131822212;

    public static final int warningMessage = 2131822221;

    public static final int infoMessage = 2131822222;

    public static final int helpUrl = 2131822244;
}
