package res;

import com.garrobex.hub.R;

/**
 * Resource ids of the app's own resources, by the names the callers use.
 */
public final class PluralsIds {
    public static final int learn_more_intro = R.plurals.learn_more_intro;
}
