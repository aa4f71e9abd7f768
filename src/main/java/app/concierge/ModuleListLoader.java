/*
 * Queries the content provider at MODULES_URI through load and stores the returned bundle's
 * created date. Each listed infrastructure entry is turned into a module record by
 * parseInfrastructure, which also indexes every dependency coordinate in modulesByKey. The common
 * infrastructure is parsed first and the others after it. context must be set before parsing
 * because a name lookup reads its resources. Nothing is cleared between calls, so a second load
 * adds to what the first left.
 */
package app.concierge;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;

import com.garrobex.concierge.ArtifactCoordinate;
import com.garrobex.concierge.DependencyReport;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.permission.PermissionCodes;

/**
 * Utility to obtain the list of packages from concierge.
 */
public final class ModuleListLoader {
    /** URI that provides access to module information. */
    static final Uri MODULES_URI = Uri.parse("content://com.garrobex.concierge.service/modules");
    /** Set of all the shared modules that are currently installed. */
    public final Set<DependencyReport.ModuleInfo> infrastructures = new HashSet<DependencyReport.ModuleInfo>(3);
    /** The infrastructure bundle. */
    public DependencyReport.ModuleInfo commonInfrastructure;
    /** Map from group.artifact combination to (coordinate, module) pair. */
    public final Map<String, Pair<ArtifactCoordinate, DependencyReport.ModuleInfo>> modulesByKey
            = new HashMap<String, Pair<ArtifactCoordinate, DependencyReport.ModuleInfo>>(50);
    /** The date the module list was created (according to the Concierge module list). */
    public String createdDate;
    /** Application context. */
    public Context context;

    /**
     * Queries concierge for information about all the modules it knows about.
     * @param applicationContext The application context.
     */
    public void load(Context applicationContext) {
        if (applicationContext == null) {
            throw new IllegalArgumentException("Argument 'applicationContext' cannot be null");
        }

        // Stored before any parsing, since parseInfrastructure reads resources through this field.
        context = applicationContext;

        Bundle result = null;
        try {
            // The provider's getModuleList method returns everything in one flat bundle. An
            // unknown provider authority surfaces as IllegalArgumentException, which leaves result
            // null.
            result = applicationContext.getContentResolver().call(MODULES_URI, "getModuleList", null, null);
        }
        catch (IllegalArgumentException ex) {
            Log.e("ModuleList", "Content resolver not found.");
        }

        // With no answer from the provider, every field but context keeps its earlier value.
        if (result == null) {
            return;
        }

        this.createdDate = result.getString("createdDate");
        String infrastructureId = result.getString("commonInfrastructure");
        // Without a common infrastructure id nothing is parsed, though createdDate has already
        // been set.
        if (infrastructureId == null) {
            return;
        }

        commonInfrastructure = parseInfrastructure(result, infrastructureId);
        infrastructures.add(commonInfrastructure);

        List<String> others = result.getStringArrayList("otherInfrastructures");
        if (others != null) {
            for (String otherInfrastructureId : others) {
                final DependencyReport.ModuleInfo other = parseInfrastructure(result, otherInfrastructureId);
                infrastructures.add(other);
            }
        }
    }

    /**
     * Reads one entry's fields from bundle keys built on its id, such as id + ".package" and id +
     * ".modules", so each id acts as a prefix for its own keys.
     */
    private DependencyReport.ModuleInfo parseInfrastructure(Bundle result, String infrastructureId) {
        String packageName = result.getString(infrastructureId + ".package");
        String publicName = result.getString(infrastructureId + ".public-name");
        // One fixed public name is swapped for a localized string from the app's resources.
        if("BlackBerry Services".equals(publicName)) {
            publicName = context.getResources().getString(PermissionCodes.SERVICES_NAME);
        }
        final DependencyReport.ModuleInfo infrastructure = new DependencyReport.ModuleInfo(
                packageName,
                publicName,
                ArtifactCoordinate.parse(infrastructureId));
        List<String> dependencies = result.getStringArrayList(infrastructureId + ".modules");
        if (dependencies != null) {
            for (String dep : dependencies) {
                infrastructure.dependencies.add(ArtifactCoordinate.parse(dep));
            }

            // The key joins group id and artifact id with no separator. An infrastructure parsed
            // later that lists the same pair replaces the earlier mapping, so the other
            // infrastructures override the common one.
            for (ArtifactCoordinate coord : infrastructure.dependencies) {
                final String key = coord.getGroupId() + coord.getArtifactId();
                modulesByKey.put(key, new Pair<ArtifactCoordinate, DependencyReport.ModuleInfo>(coord, infrastructure));
            }
        }
        return infrastructure;
    }
}
