package app.textstyle;

/**
 * structural role for text
 */
@SuppressWarnings("unused")
public enum TextRole
    {
    PrimaryText,
    SecondaryText;

    /**
     * Index is the ordinal, so reordering the constants changes every index.
     */
    public int getIndex() { return ordinal(); }
    }
