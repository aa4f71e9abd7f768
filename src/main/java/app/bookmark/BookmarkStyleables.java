/*
 * Constants and attribute-id arrays for reading bookmark widget attributes with
 * obtainStyledAttributes. The small int groups are either option values or indices into these
 * arrays. BookmarkView reads attrsSpacing through iconStart and iconEnd. BookmarkTextView reads
 * attrsPadding through edgeStart, edgeMiddle and edgeEnd. Each array lists its ids in ascending
 * order, as Android's generated styleable arrays do, so new ids should be inserted in order.
 */
package app.bookmark;

public final class BookmarkStyleables {
    /**
     * Five shape option values numbered 0 through 4.
     */
    public static final int shapeNone = 0;

    public static final int shapeRound = 1;

    public static final int shapeSquare = 2;

    public static final int shapeOval = 3;

    public static final int shapeRect = 4;

    /**
     * Indices into the two-entry attrsSpacing array: iconStart selects the background resource and
     * iconEnd the foreground resource in BookmarkView.
     */
    public static final int iconStart = 0;

    public static final int iconEnd = 1;

    /**
     * Indices into attrsPadding used by BookmarkTextView. edgeStart gives the strip style
     * resource, edgeMiddle its height and edgeEnd its width; index 0 is not read there.
     */
    public static final int edgeStart = 1;

    public static final int edgeMiddle = 2;

    public static final int edgeEnd = 3;

    /**
     * Option values 0 and 6.
     */
    public static final int modeNone = 0;

    public static final int modeFull = 6;

    public static final int[] attrsBookmark = {
            16843173,
            16843551,
            16844359,
            2130968630,
            2130969100
    };

    public static final int[] attrsBookmarkImage = {
            2130969099,
            2130969293
    };

    public static final int[] attrsLayout = {
            16842931,
            2130969106,
            2130969107,
            2130969108,
            2130969111,
            2130969112,
            2130969113
    };

    public static final int[] attrsIcon = {
            2130969019,
            2130969020,
            2130969021,
            2130969022,
            2130969023,
            2130969024,
            2130969025
    };

    public static final int[] attrsText = {
            16844082,
            16844083,
            16844095,
            16844143,
            16844144,
            2130969016,
            2130969026,
            2130969027,
            2130969028,
            2130969414
    };

    public static final int[] attrsBorder = {
            16843165,
            16843166,
            16843169,
            16843170,
            16843171,
            16843172,
            16843265,
            16843275,
            16844048,
            16844049,
            16844050,
            16844051
    };

    public static final int[] attrsTint = {
            16843173,
            16844052
    };

    public static final int[] attrsShadow = {
            2130969422,
            2130969423,
            2130969424,
            2130969425,
            2130969426,
            2130969427,
            2130969428,
            2130969429,
            2130969430,
            2130969431
    };

    public static final int[] attrsCorner = {
            2130969257,
            2130969263,
            2130969264,
            2130969269,
            2130969270
    };

    /**
     * Holds two entries, so only indices 0 and 1, that is iconStart and iconEnd, are in range.
     */
    public static final int[] attrsSpacing = {
            2130969258,
            2130969259
    };

    /**
     * The first two ids match attrsSpacing. With four entries, edgeEnd (3) is the last valid
     * index.
     */
    public static final int[] attrsPadding = {
            2130969258,
            2130969259,
            2130969260,
            2130969261
    };

    /**
     * Contains every id in attrsCorner, attrsSpacing, attrsPadding and attrsShadow, plus two ids
     * found in none of them.
     */
    public static final int[] attrsAll = {
            2130969256,
            2130969257,
            2130969258,
            2130969259,
            2130969260,
            2130969261,
            2130969262,
            2130969263,
            2130969264,
            2130969269,
            2130969270,
            2130969422,
            2130969423,
            2130969424,
            2130969425,
            2130969426,
            2130969427,
            2130969428,
            2130969429,
            2130969430,
            2130969431
    };
}
