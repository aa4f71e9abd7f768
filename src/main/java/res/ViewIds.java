package res;

import com.garrobex.hub.R;

/**
 * Resource ids of the app's own resources, by the names the callers use.
 */
public final class ViewIds {
    public static final int dont_ask_again_checkbox = R.id.dont_ask_again_checkbox;
    public static final int inline_rationale_text = R.id.inline_rationale_text;
    public static final int learn_more_button = R.id.learn_more_button;
    public static final int learn_more_intro = R.id.learn_more_intro;
    public static final int rationale_icon = R.id.rationale_icon;
    public static final int rationale_list = R.id.rationale_list;
    public static final int rationale_text = R.id.rationale_text;
}
