/*
 * Holds four fixed integer identifiers as compile-time constants for shared lookup.
 */
package app.res.drawables;

public final class DrawableIds {
    public static final int primaryIcon = 0x7f020004;
    public static final int secondaryIcon = 0x7f020005;
    public static final int tertiaryIcon = 0x7f02000f;
    public static final int quaternaryIcon = 0x7f020010;
}
