package app.adapter;

/**
 * The kinds of rows a list's navigators move between.
 */
public enum CursorType {
    UNREAD,
    DATE_SEPARATOR
}
