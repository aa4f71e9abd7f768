package app.search;

import android.content.ContentResolver;
import android.net.Uri;

import app.log.Logger;

import data.query.SqlUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * This represents the searchable info used to describe the XML Searchable element.
 */
public class SearchableInfo {
    private String authority;
    private String mimeType;
    private String path;
    private int color = 0;
    private MapItemList mapItems;
    private FilterList filters;
    private String resourcePackage;
    private static final String logTag = "f";

    public FilterList getFilters() {
        return filters;
    }

    /**
     * Requires a mime type to have been set; a searchable without mime_type fails here.
     */
    public int getMimeTypeHash() {
        return mimeType.hashCode();
    }


    /**
     * Get the map items of the list item
     * @return the map items, or null if none were defined
     */
    public List<MapItem> getMapItems() {
        List<MapItem> mapItemList = null;
        if (mapItems != null) {
            mapItemList = mapItems.getMapItems();
        }
        return mapItemList;
    }

    /**
     * Get the mimetype
     * @return the Mimetype
     */
    public String getMimeType() {
        return mimeType;
    }

    /**
     * Utility method to build a list of columns from the mapped items 
     * @return a String array of all the columns specified for this resource
     */
    public String[] getListItemColumns() {
        // Returns null rather than an empty array when no map items exist. Columns follow map item
        // order, and an item without mapped_column contributes null.
        String[] columns = null;
        List<MapItem> mapItems = getMapItems();
        if (mapItems != null && !mapItems.isEmpty()) {
            List<Object> mappedColumns = new ArrayList<Object>();
            for (MapItem mapItem : mapItems) {
                mappedColumns.add(mapItem.getMappedColumn());
            }
            columns = SqlUtils.toStringArray(mappedColumns);
        }
        return columns;
    }

    /**
     * Get the resource package
     * @return the resource package
     */
    public String getResourcePackage() {
        return resourcePackage;
    }


    /**
     * Utility method to build the content Uri from the authority and path
     * @return the Uri parsed from the authority and path
     */
    public Uri buildContentUri() {
        Uri uri = Uri.EMPTY;

        if (getAuthority() == null) {
            Logger.error(logTag, "Authority is null");
        } else if (getPath() == null) {
            Logger.error(logTag, "Path is null");
        } else {
            String fullPath = ContentResolver.SCHEME_CONTENT
                    + "://"
                    + getAuthority()
                    + "/"
                    + getPath();
            uri = Uri.parse(fullPath);
        }
        return uri;
    }

    /**
     * Get the authority
     * @return the Authority
     */
    public String getAuthority() {
        return authority;
    }

    /**
     * Get the path
     * @return the URI path
     */
    public String getPath() {
        return path;
    }

    void setColor(int color) {
        this.color = color;
    }

    void setFilters(FilterList filters) {
        // Null is ignored so earlier filters survive; setMapItems, by contrast, accepts null.
        if (filters != null) {
            this.filters = filters;
        }
    }

    void setMapItems(MapItemList items) {
        this.mapItems = items;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    void setResourcePackage(String pkg) {
        this.resourcePackage = pkg;
    }

    void setAuthority(String authority) {
        this.authority = authority;
    }

    void setPath(String uriPath) {
        this.path = uriPath;
    }

}
