package app.search;

import java.util.ArrayList;
import java.util.List;

/**
 * This represents the collection of mapped values of the list item
 */
public class MapItemList {
    private List<MapItem> mapItems;

    public MapItemList() {
        mapItems = new ArrayList<MapItem>();
    }

    void addMapItem(MapItem mapItem) {
        mapItems.add(mapItem);
    }

    /**
     * Returns the live list in XML order, not a copy.
     */
    public List<MapItem> getMapItems() {
        return mapItems;
    }

}
