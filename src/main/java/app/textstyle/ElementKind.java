package app.textstyle;

/**
 * kind of décor
 */
@SuppressWarnings("unused") // there are checks for some of these elements only
public enum ElementKind
    {
    Icon,
    TextStyle;

    /**
     * Index is the ordinal and must match the element_type values read by DecorCache.
     */
    public int getIndex() { return ordinal(); }
    }
