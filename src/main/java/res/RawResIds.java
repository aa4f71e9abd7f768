package res;

import com.garrobex.hub.R;

/**
 * Resource ids of the app's own resources, by the names the callers use.
 */
public final class RawResIds {
    public static final int licencesResId = R.raw.open_source_licences;
}
