/*
 * Reads searchable definitions from an XML pull parser into SearchableInfo objects, together with
 * their filters and column mappings. parseSearchables scans start tags and steps into a
 * UniversalSearch wrapper without skipping it. It hands each searchable element to
 * parseSearchable, which reads its attributes and then passes list_item_mapping children to
 * parseMapItems and filter_criteria children to parseFilters. Each element parser stops at its own
 * closing tag, and skipElement consumes any element it does not handle, so the stream stays
 * aligned for the caller. Results accumulate in one list across calls on the same instance.
 */
package app.search;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.log.Logger;

/**
 * This reads and represents an XML document in the platform defined format for searchable items.
 */
public class SearchableXmlParser {

    /**
     * Grows with each parseSearchables call on this instance and is never cleared.
     */
    private List<SearchableInfo> searchables;
    static final String logTag = "i";

    public SearchableXmlParser() {
        searchables = new ArrayList<SearchableInfo>();
    }

    /**
     * Parse the filter elements
     *
     * @param xmlPullParser parser to use for the parsing
     */
    private FilterList parseFilters(XmlPullParser xmlPullParser, String resourcePackage) throws XmlPullParserException, IOException {
        FilterList filterList = new FilterList();
        // Ends at the closing tag of the filter_criteria element; text and other non-start events
        // are passed over by the check below.
        while (xmlPullParser.next() != XmlPullParser.END_TAG) {
            if (xmlPullParser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = xmlPullParser.getName();
            if (name.equals("filter")) {
                SearchFilter filter = new SearchFilter(resourcePackage);
                int count = xmlPullParser.getAttributeCount();
                for (int i = 0; i < count; i++) {
                    String attributeName = xmlPullParser.getAttributeName(i);
                    String attributeValue = xmlPullParser.getAttributeValue(i);
                    if (attributeName.equals("label_display_name")) {
                        filter.setLabelDisplayName(attributeValue);
                    } else if (attributeName.equals("domain_column")) {
                        filter.setDomainColumn(attributeValue);
                    } else if (attributeName.equals("type")) {
                        filter.setType(attributeValue);
                    } else if (attributeName.equals("apply_as")) {
                        filter.setApplyAs(attributeValue);
                    } else if (attributeName.equals("visible")) {
                        filter.setVisible(attributeValue);
                    } else {
                        Logger.debug(logTag, "unknown parameter for filter " + attributeValue);
                    }
                }
                filterList.addFilter(filter);
                // Consumes the filter element up to its own closing tag; without this, the
                // filter's END_TAG would end the loop above after the first filter.
                skipElement(xmlPullParser);
            } else {
                skipElement(xmlPullParser);
            }
        }
        return filterList;
    }

    /**
     * Parse the map items represented in an XmlPullParser
     *
     * @param xmlPullParser parser to use for the parsing
     */
    private MapItemList parseMapItems(XmlPullParser xmlPullParser) throws XmlPullParserException, IOException {
        MapItemList mapItemList = new MapItemList();
        while (xmlPullParser.next() != XmlPullParser.END_TAG) {
            if (xmlPullParser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            // A MapItem is created for every child start tag, but only map_item elements add it to
            // the list.
            MapItem mapItem = new MapItem();
            String name = xmlPullParser.getName();
            if (name.equals("map_item")) {
                int count = xmlPullParser.getAttributeCount();
                for (int i = 0; i < count; i++) {
                    String attributeName = xmlPullParser.getAttributeName(i);
                    String attributeValue = xmlPullParser.getAttributeValue(i);
                    if (attributeName.equals("list_item_column")) {
                        mapItem.setListItemColumn(attributeValue);
                    } else if (attributeName.equals("mapped_column")) {
                        mapItem.setMappedColumn(attributeValue);
                    } else {
                        Logger.debug(logTag, "unknown parameter for map entry " + attributeValue);
                    }
                }
                mapItemList.addMapItem(mapItem);
                // As in parseFilters, the map_item's own closing tag must be consumed here so the
                // loop ends only at the closing tag of list_item_mapping.
                skipElement(xmlPullParser);
            } else {
                skipElement(xmlPullParser);
            }
        }
        return mapItemList;
    }

    private SearchableInfo parseSearchable(XmlPullParser xmlPullParser) throws XmlPullParserException, IOException {
        SearchableInfo searchableInfo = new SearchableInfo();
        // Throws XmlPullParserException unless the parser is at a searchable start tag.
        xmlPullParser.require(XmlPullParser.START_TAG, null, "searchable");
        int count = xmlPullParser.getAttributeCount();
        for (int i = 0; i < count; i++) {
            String attributeName = xmlPullParser.getAttributeName(i);
            String attributeValue = xmlPullParser.getAttributeValue(i);
            if (attributeName.equals("uri_authority")) {
                searchableInfo.setAuthority(attributeValue);
            } else if (attributeName.equals("mime_type")) {
                searchableInfo.setMimeType(attributeValue);
            } else if (attributeName.equals("uri_path")) {
                searchableInfo.setPath(attributeValue);
            } else if (attributeName.equals("color")) {
                try {
                    // Parsed as a base-16 long so values with the high bit set still parse, then
                    // narrowed to int; for example FF3366CC becomes 4281558732 and casts to
                    // -13408564. On failure the color stays 0.
                    long colorLong = Long.parseLong(attributeValue, 16);
                    searchableInfo.setColor((int) colorLong);
                } catch (NumberFormatException nfe) {
                    Logger.warn(logTag, "Failed to parse the searchable color int: " + nfe.toString());
                }
            } else if (attributeName.equals("resource_package")) {
                searchableInfo.setResourcePackage(attributeValue);
            } else {
                Logger.debug(logTag, "unknown parameter for searchable " + attributeValue);
            }

        }
        // All attributes, including resource_package, are read before any child is visited, so
        // parseFilters always receives the package set on this element.
        while (xmlPullParser.next() != XmlPullParser.END_TAG) {
            if (xmlPullParser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = xmlPullParser.getName();
            if (name.equals("list_item_mapping")) {
                searchableInfo.setMapItems(parseMapItems(xmlPullParser));
            } else if (name.equals("filter_criteria")) {
                searchableInfo.setFilters(parseFilters(xmlPullParser, searchableInfo.getResourcePackage()));
            } else {
                skipElement(xmlPullParser);
            }
        }
        return searchableInfo;
    }


    /**
     * The parser is positioned at the opening tag of an element
     * whose contents are not interesting to us.  Our job is to skip to the matching closing tag.
     * Note, the very first thing we do here is skip the current event, which is the open tag.
     *
     * @param parser input parser, must be positioned at the opening tag of an XML element.
     */
    private void skipElement(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        // Counts nesting: starting at <a> in <a><b/></a>, the start of b makes 2, its end makes 1
        // and the end of a makes 0, leaving the parser on the closing tag of a.
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    /**
     * Return a list of the searchable configurations.
     *
     * @return List of searchable configurations.
     */
    public List<SearchableInfo> getSearchables() {
        // Returns a copy so callers cannot change the accumulated list.
        List<SearchableInfo> aSearchables = new ArrayList<SearchableInfo>();
        aSearchables.addAll(searchables);
        return aSearchables;
    }

    /**
     * Get the searchable entries.
     *
     * @param xmlPullParser the opened resource to read the entries from.
     * @return List of searchable configuration read from the parser.
     */
    public List<SearchableInfo> parseSearchables(XmlPullParser xmlPullParser) throws XmlPullParserException, IOException {
        while (true) {
            int token = xmlPullParser.next();
            // Each searchable element is consumed through its closing tag, so the next end tag
            // seen here belongs to an enclosing element such as UniversalSearch, and it ends the
            // scan.
            if (token == XmlPullParser.END_TAG) {
                return getSearchables();
            }
            if (token == XmlPullParser.END_DOCUMENT) {
                // At end of document the instance's own list is returned, not a copy.
                return searchables;
            }
            if (token != XmlPullParser.START_TAG) {
                continue;
            }
            String tag = xmlPullParser.getName();
            if (tag.equals("UniversalSearch")) {
                // Unlike other unhandled tags, the wrapper is not skipped, so its searchable
                // children are read in the following iterations.
                continue;
            }
            if (tag.equals("searchable")) {
                SearchableInfo searchableInfo = parseSearchable(xmlPullParser);
                if (searchableInfo != null) {
                    searchables.add(searchableInfo);
                }
            } else {
                // Any other element is consumed whole, including any searchable elements nested
                // inside it.
                skipElement(xmlPullParser);
            }
        }
    }
}
