package app.textstyle;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * contains a set of décor—icons and text styling—keyed by position
 */
@SuppressWarnings("WeakerAccess")
public final class DecorSet
    {
    /**
     * Lists here are never empty: each is created holding one icon, and a removal is always
     * followed by an add.
     */
    private HashMap<Integer, ArrayList<DecorIcon>> iconsByPosition;
    private SparseArray<TextStyleBuilder> textStylesByPosition;

    private IconSink iconInserter;

    private interface IconSink
        {
        void add(DecorIcon icon);
        }

    private class IconInserter implements IconSink
        {
        public void add(DecorIcon icon)
            {
            int pos = icon.getPosition();

            if (iconsByPosition.containsKey(pos))
                {
                ArrayList<DecorIcon> icons = iconsByPosition.get(pos);

                // only one icon is kept in the primary slot
                if (pos == ElementSlot.PrimaryIcon.getIndex())
                    {
                    // Index 0 exists because lists are never empty.
                    DecorIcon existingIcon = icons.get(0);

                    // the new icon replaces the existing one if it has more bits set in the status mask
                    if (Long.bitCount(icon.getState()) > Long.bitCount(existingIcon.getState()))
                        {
                        // Only a strictly higher count replaces; on a tie the earlier icon stays.
                        // E.g. state 0b101 (2 bits) replaces 0b1000 (1 bit), but 0b110 does not
                        // replace 0b101.
                        icons.remove(0);
                        icons.add(icon);
                        }
                    }
                else
                    {
                    // Other positions keep every icon in arrival order, duplicates included.
                    icons.add(icon);
                    }
                }
            else
                {
                ArrayList<DecorIcon> iconList = new ArrayList<>();

                iconList.add(icon);
                iconsByPosition.put(pos, iconList);
                }
            }
        }

    /**
     * construct an empty set of décor elements; the set will know how to add icons or text styles
     */
    DecorSet()
        {
        iconsByPosition = new HashMap<>();
        textStylesByPosition = new SparseArray<>();

        iconInserter = new IconInserter();
        }

    /**
     * insert icon in responsible bucket for the icon's assigned position
     * @param icon entity to insert
     */
    void addIcon(DecorIcon icon)
        {
        iconInserter.add(icon);
        }

    /**
     * merge the contents of another set into this set
     * @param from set whose data members will be merged
     */
    public void mergeFrom(DecorSet from)
        {
        // Icons pass through addIcon so the primary-slot rule also applies across merged sets.
        // HashMap does not define the order in which positions are visited.
        for (ArrayList<DecorIcon> icons : from.iconsByPosition.values())
            {
            for (DecorIcon icon : icons)
                {
                addIcon(icon);
                }
            }

        for (int i = 0; i < from.textStylesByPosition.size(); i++)
            {
            // A style already at the same position is overwritten by the incoming one.
            addTextStyle(from.textStylesByPosition.valueAt(i));
            }
        }

    /**
     * add text style to set
     * @param textStyle text style builder
     */
    void addTextStyle(TextStyleBuilder textStyle)
        {
        int pos = textStyle.getPosition();
        // One style per position; the last one added wins.
        textStylesByPosition.put(pos, textStyle);
        }

    /**
     * returns true if set contains a décor of the given *kind* on given *position*
     * @param position text position/placement
     * @param elementKind the type of décor element (icon, styled text, etc)
     * @return true if the element is present on the set
     */
    @SuppressWarnings("UnnecessaryLocalVariable")
    public boolean contains(int position, ElementKind elementKind)
        {
        boolean result = false;

        switch (elementKind)
            {
            case Icon:
                result = iconsByPosition.containsKey(position);
                break;

            case TextStyle:
                result = textStylesByPosition.indexOfKey(position) >= 0;
                break;
            }

        return result;
        }

    /**
     * get all icons for given position
     * @param position position value that indicates which list to return
     * @return icon list
     */
    public ArrayList<DecorIcon> getIcons(int position)
        {
        // Returns null when the position has no icons. Otherwise it returns the live list, so
        // changes to it change this set.
        return iconsByPosition.get(position);
        }

    /**
     * get text style for given position, if applicable
     * @param position position index
     * @return styling data
     */
    public TextStyleBuilder getTextStyle(int position)
        {
        return textStylesByPosition.get(position);
        }
    }
