package app.textstyle;

/**
 * slot of décor elements
 */
@SuppressWarnings("unused") // there are checks for some of these elements only
public enum ElementSlot
    {
    PrimaryIcon,
    PrimaryText,
    SecondaryText,
    Timestamp,
    Status1,
    Status2;

    /**
     * Index is the ordinal; DecorSet compares icon positions against PrimaryIcon's index 0.
     */
    public int getIndex() { return ordinal(); }
    }
