package app.textstyle;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.Log;

import androidx.annotation.NonNull;

import app.log.Logger;

/**
 * icon décor element whose drawable is resolved from another package's resources
 */
public class DecorIcon extends DecorElement
    {

    private Drawable icon;

    /**
     * construct an icon entity
     * @param context resolution context
     * @param accountId account ID
     * @param mimeType mimetype the decoration is intended for
     * @param packageName name of décor plugin that provides the values
     * @param templateId account-registered template ID
     */
    DecorIcon(@NonNull Context context, long accountId, @NonNull String packageName, @NonNull String mimeType, int templateId)
        {
        super(context, accountId, mimeType, ElementKind.Icon, templateId);
        this.packageName = packageName;
        // -1 has all 64 bits set, so Long.bitCount gives 64 and this icon wins the primary slot in
        // DecorSet until withState replaces it.
        this.state = -1;
        }

    /**
     * get drawable for this icon; icons are resolved from the declared context, and may be null
     * if resource lookup failed
     * @return drawable
     */
    public Drawable getIcon()
        {
        if (packageName != null && !packageName.isEmpty())
            {
            // Resolved once and cached in icon. A null drawable leaves icon null, so the lookup
            // repeats on the next call.
            if ((resourceName != null && !resourceName.isEmpty() && icon == null))
                {
                try
                    {
                    PackageManager pm = context.getPackageManager();
                    ApplicationInfo ai = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                    Resources rm = pm.getResourcesForApplication(packageName);

                    // resourceName must include its type, e.g. "drawable/badge", because
                    // getIdentifier gets no type or package.
                    String qualifiedName = packageName + ":" + resourceName;

                    int id = rm.getIdentifier(qualifiedName, null, null);
                    if (id == 0)
                        {
                        // if we can't get it by resource name, then force old behavior
                        id = this.resourceId;
                        Log.e("IconData", "Forced to use old resource ID");
                        }

                    // Passing ai spares a second application lookup. A drawable that cannot be
                    // found yields null rather than an exception.
                    this.icon = pm.getDrawable(packageName, id, ai);
                    if (this.icon == null)
                        {
                        Logger.warn("IconData", "Could not find image " + qualifiedName);
                        }
                    }
                catch (PackageManager.NameNotFoundException e)
                    {
                    Logger.error("IconData", e, "failed to find drawable " + e.getMessage());

                    // The failure is not cached; the next call retries.
                    return null;
                    }
                }
            }
        return icon;
        }

    /**
     * The with* methods repeat the base setters but return DecorIcon, so chained calls keep the
     * subtype.
     */
    public DecorIcon withDescriptionResourceId(int id)
        {
        super.setDescriptionResourceId(id);
        return this;
        }

    public DecorIcon withDescriptionName(String name)
        {
        super.setDescriptionName(name);
        return this;
        }

    public DecorIcon withPosition(int i)
        {
        super.setPosition(i);
        return this;
        }

    public DecorIcon withState(long i)
        {
        super.setState(i);
        return this;
        }

    public DecorIcon withPackageName(String value)
        {
        super.setPackageName(value);
        return this;
        }

    public DecorIcon withResourceId(int value)
        {
        super.setResourceId(value);
        return this;
        }

    public DecorIcon withResourceName(String value)
        {
        super.setResourceName(value);
        return this;
        }
    }
