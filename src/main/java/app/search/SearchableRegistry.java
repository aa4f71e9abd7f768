package app.search;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;

import app.log.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Utility class to help manage resources with a searchable
 */
public class SearchableRegistry {
    private static final String logTag = "h";
    private Context context;
    /**
     * Keyed by mime type, so a later package with the same mime type replaces an earlier one.
     */
    private Map<String, SearchableInfo> searchables;
    private List<String> packageNames;

    public SearchableRegistry(Context context) {
        this.packageNames = new ArrayList<String>();
        this.searchables = new HashMap<String, SearchableInfo>();
        this.context = context;
    }

    /**
     * Parse the contents of the XML and create the searchable objects into the searchables map.
     *
     * @param aContext the context used to access the package manager
     * @param searchableXmlResourceName the meta data name of the searchable XML
     */
    private void loadSearchables(Context aContext, String searchableXmlResourceName) {
        if (aContext == null) {
            throw new IllegalArgumentException("Context cannot be null");
        }

        PackageManager packageManager = aContext.getPackageManager();
        // Each call loads only the most recently registered package, using this call's
        // meta-data tag, and adds its searchables to those already loaded.
        for (String packageName : packageNames.subList(packageNames.size() - 1, packageNames.size())) {

            // now iterate through the packages
            SearchableXmlParser searchDefinitionParser = new SearchableXmlParser();
            try {
                ApplicationInfo info = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                // Returning here leaves this package unloaded.
                if (info == null) {
                    Logger.error(logTag, String.format("Could not application information from:  %s", packageName));
                    return;
                } else {
                    Logger.debug(logTag, String.format("Metadata loaded from:  %s %s", info.packageName, aContext.getPackageName()));
                }
                XmlResourceParser xmlResourceParser = info.loadXmlMetaData(packageManager, searchableXmlResourceName);
                // A package without meta-data under this tag contributes nothing and logs nothing.
                if (xmlResourceParser != null) {
                    try {
                        searchDefinitionParser.parseSearchables(xmlResourceParser);
                        for (SearchableInfo searchable : searchDefinitionParser.getSearchables()) {
                            Logger.debug(logTag, "" + searchable.getMimeTypeHash());
                            searchables.put(searchable.getMimeType(), searchable);
                        }
                    } catch (XmlPullParserException e) {
                        Logger.error(logTag, String.format("Parsing error loaded from:  %s %s", info.packageName, e.toString()));
                    } catch (IOException e) {
                        Logger.error(logTag, String.format("Exception loaded from:  %s %s", info.packageName, e.toString()));
                    }
                }
            } catch (PackageManager.NameNotFoundException ex) {
                Logger.error(logTag, String.format("Invalid package:  %s", packageName));
            }
        }
    }

    /**
     * Return a list of searchables for the given mime types.
     *
     * @param mimeTypes the list of mimetypes for which searchables are requested.
     * @return list of searchables which match the given mime types
     */
    public List<SearchableInfo> getSearchables(List<String> mimeTypes) {
        // Never returns null; the result follows the order of mimeTypes and repeats entries for
        // repeated mime types.
        List<SearchableInfo> sublist = new ArrayList<SearchableInfo>();
        if (mimeTypes != null && !mimeTypes.isEmpty()) {
            for (String mimeType : mimeTypes) {
                if (searchables.containsKey(mimeType)) {
                    sublist.add(searchables.get(mimeType));
                }
            }
        }
        return sublist;
    }


    /**
     * Registers the provider to be searchable
     *
     * @param packageName the package on which the filter is defined on
     * @param metaDataTag the meta data tag name for the package that contains the filter XML
     */
    public void register(String packageName, String metaDataTag) {
        if (packageName == null || packageName.isEmpty()) {
            throw new IllegalArgumentException("The package cannot be empty!");
        }
        if (metaDataTag == null || metaDataTag.isEmpty()) {
            throw new IllegalArgumentException("The meta data tag cannot be empty!");

        }
        // Adding happens before loading, and duplicates are not checked, so registering the same
        // package twice loads it twice.
        this.packageNames.add(packageName);
        loadSearchables(this.context, metaDataTag);
    }
}
