package app.search;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import app.log.Logger;

/**
 * The searchable XML filter descriptor
 */
public class SearchFilter {
    /**
     * Defaults stay in force when the XML omits an attribute or gives an unaccepted value.
     */
    private String labelDisplayName = "";
    private String domainColumn = "";
    private String type = "TEXT";
    private String applyAs = "SELECTION_PARAM";
    private boolean visible = true;
    private String resourcePackage;
    private static final String logTag = "a";

    public SearchFilter(String resourcePackage) {
        this.resourcePackage = resourcePackage;
    }

    /**
     * Return the value for the apply type, whether to apply the filter as a URI parameter or as a selection parameter on the query
     *
     * @return the type string
     */
    public String getApplyAs() {
        return applyAs;
    }

    /**
     * This method will get the string from the string resource defined by the label display name
     * of the filter
     *
     * @param context the parent application's context.
     * @return the filter label to display, if no label, empty string is returned.
     */
    public String resolveLabel(Context context) {
        // A null context, or a null or empty resource package, yields "" without any lookup.
        if (context != null) {
            try {
                if (resourcePackage != null && !resourcePackage.isEmpty()) {
                    // try getting the resource
                    PackageManager packageManager = context.getPackageManager();
                    Resources resources = packageManager.getResourcesForApplication(resourcePackage);
                    if (resources != null) {
                        // The first character is dropped and the rest is parsed as a numeric id,
                        // e.g. "@2131034112" gives 2131034112. If that fails, the whole label is
                        // looked up as a name with no default type.
                        int id = 0;
                        try {
                            // check if this is a resource string, if so parse rest of the string for the resource id
                            id = Integer.parseInt(getLabelDisplayName().substring(1));
                        } catch (NumberFormatException | StringIndexOutOfBoundsException nfe) {
                            id = resources.getIdentifier(getLabelDisplayName(), null, resourcePackage);
                        }
                        // Id 0 means no resource was found, so the label resolves to "".
                        if (id != 0) {
                            return resources.getString(id);
                        }
                    } else {
                        Logger.error(logTag, "resource package is not valid: " + resourcePackage);
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                // A missing package is logged and falls through to "". A missing resource, by
                // contrast, is rethrown below.
                Logger.error(logTag, "package name not found: " + resourcePackage);
                e.printStackTrace();
            } catch (Resources.NotFoundException nfe) {
                // not found exception, this is bad, it means the label for the filter does not exist, but is still referenced by the resources
                Logger.error(logTag, "resource does not exist: " + getLabelDisplayName());
                throw nfe;
            }
        }
        return "";
    }

    /**
     * Return the raw string value for the label to display to the user.
     *
     * @return the value of the label display name
     */
    public String getLabelDisplayName() {
        return labelDisplayName;
    }


    /**
     * Return the value of the Domain column to filter on.
     *
     * @return the value of the domain column
     */
    public String getDomainColumn() {
        return domainColumn;
    }

    /**
     * Return the value of the filter type.
     *
     * @return the filter type
     */
    public String getType() {
        return type;
    }

    /**
     * Return the value of the filter visibility flag
     *
     * @return the filter visible value
     */
    public boolean isVisible() {
        return visible;
    }

    void setApplyAs(String aApplyAs) {
        // Matching is exact and case-sensitive. Any other value is logged and the previous value
        // is kept.
        if (aApplyAs.equals("URI_PARAM") || aApplyAs.equals("SELECTION_PARAM")) {
            this.applyAs = aApplyAs;
        } else {
            Logger.error(logTag, "invalid Filter application type: " + aApplyAs);
        }
    }

    void setLabelDisplayName(String labelDisplayName) {
        this.labelDisplayName = labelDisplayName;
    }

    void setDomainColumn(String column) {
        this.domainColumn = column;
    }

    void setType(String filterType) {
        // Only "NUMERIC" or "TEXT", case-sensitive, replace the current type; anything else keeps
        // it.
        if (filterType.equals("NUMERIC") || filterType.equals("TEXT")) {
            this.type = filterType;
        } else {
            Logger.error(logTag, "invalid Filter type: " + filterType);
        }
    }

    void setVisible(String aVisible) {
        // Only "false", in any case, hides the filter; null and every other value make it visible.
        if ((aVisible != null) && (aVisible.toLowerCase().equals("false"))) {
            visible = false;
        } else {
            visible = true;
        }
    }


}
