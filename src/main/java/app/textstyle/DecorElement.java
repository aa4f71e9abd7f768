package app.textstyle;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import androidx.annotation.NonNull;

import app.log.Logger;

/**
 * base of décor elements (text styles and icons)
 */
public abstract class DecorElement
    {
    protected Context context;
    protected long accountId;
    protected int templateId;
    protected String mimeType;

    protected String packageName;
    protected int resourceId;
    protected String resourceName;
    protected int position;
    protected int kind;
    protected long state;
    protected int descriptionResourceId;
    protected String descriptionName;
    /**
     * Cached result of getDescription; null until a lookup succeeds.
     */
    protected String description;

    /**
     * return the description of this decoration element; may be null if unavailable, or empty string
     * @return the description
     */
    @SuppressWarnings("unused")
    public String getDescription()
        {
        // Without a package there is nothing to resolve, and the cached value is returned, which
        // is null unless already loaded.
        if (packageName != null && !packageName.isEmpty())
            {
            // Looks up only once. After a successful load description is non-null, so later calls
            // skip the package manager.
            if ((descriptionName != null && !descriptionName.isEmpty()) && description == null)
                {
                try
                    {
                    PackageManager pm = context.getPackageManager();
                    Resources rm = pm.getResourcesForApplication(packageName);

                    // Type and package arguments are null, so descriptionName must carry the
                    // resource type, e.g. "string/label".
                    String qualifiedName = packageName + ":" + descriptionName;
                    int id = rm.getIdentifier(qualifiedName, null, null);
                    if (id != 0)
                        {
                        Logger.verbose(Logger.TAG, "Looking for " + qualifiedName);

                        description = rm.getString(id);
                        }
                    else
                        {
                        Logger.debug(Logger.TAG, "Unable to find resource ID for %s", qualifiedName);
                        // The failure returns "" without caching it, so the next call tries again.
                        return "";
                        }
                    }
                catch (PackageManager.NameNotFoundException e)
                    {
                    Logger.error(Logger.TAG, e, "Could not find description " + e.getMessage());
                    // A missing package also yields "" and is retried on the next call.
                    return "";
                    }
                }
            }

        return description;
        }

    /**
     * base class for decoration component (icon or text styling)
     * @param context context to resolve resources
     * @param accountId account ID that this decoration is intended for
     * @param mimeType content type for which this decoration is resolved
     * @param kind category of decoration (Icon, TextStyle, etc)
     * @param templateId account-registered template ID
     */
    @SuppressWarnings("WeakerAccess")
    protected DecorElement(@NonNull Context context, final long accountId, @NonNull String mimeType, @NonNull ElementKind kind, final int templateId)
        {
        this.context = context;
        this.accountId = accountId;
        this.mimeType = mimeType;
        // Stored as the enum ordinal, so it follows ElementKind's declaration order.
        this.kind = kind.getIndex();
        this.templateId = templateId;

        // -1 ids and empty names mark fields as unset. Empty names keep the lazy lookups from
        // running until a setter fills them.
        packageName = null;
        resourceId = -1;
        descriptionResourceId = -1;
        descriptionName = "";
        resourceName = "";
        description = null;
        }

    /**
     * get the position of this element on the final rendered view where it will be used
     * @return position
     */
    public int getPosition()
        {
        return position;
        }

    /**
     * get the state bitmask applicable to this element
     * @return state
     */
    public long getState()
        {
        return state;
        }

    /**
     * set resource ID of the description resource string
     * @param id id
     * @return entity
     */
    public DecorElement setDescriptionResourceId(int id)
        {
        // Setters return this so calls can be chained.
        descriptionResourceId = id;
        return this;
        }

    /**
     * set resource name of the description resource string
     * @param name resource name
     * @return entity
     */
    public DecorElement setDescriptionName(String name)
        {
        this.descriptionName = name;
        return this;
        }

    /**
     * set position of element on generated view/instance
     * @param i index to which element is applied
     * @return entity
     */
    public DecorElement setPosition(int i)
        {
        position = i;
        return this;
        }

    /**
     * set state for applicability of this decor element
     * @param i state mask
     * @return entity
     */
    public DecorElement setState(long i)
        {
        state = i;
        return this;
        }

    /**
     * set the package name under which this resource comes from
     * @param value package name
     * @return entity
     */
    public DecorElement setPackageName(String value)
        {
        packageName = value;
        return this;
        }

    /**
     * set the icon's resource ID
     * @param value resource ID
     * @return entity
     */

    public DecorElement setResourceId(int value)
        {
        resourceId = value;
        return this;
        }

    /**
     * set the resource's name
     * @param value name of the icon resource
     * @return entity
     */
    public DecorElement setResourceName(String value)
        {
        resourceName = value;
        return this;

        }
    }
