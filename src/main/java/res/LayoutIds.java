package res;

import com.garrobex.hub.R;

/**
 * Resource ids of the app's own resources, by the names the callers use.
 */
public final class LayoutIds {
    public static final int activity_learn_more = R.layout.activity_learn_more;
    public static final int dialog_dont_ask_again = R.layout.dialog_dont_ask_again;
    public static final int dialog_inline_rationale = R.layout.dialog_inline_rationale;
    public static final int dialog_learn_more = R.layout.dialog_learn_more;
    public static final int rationale_item = R.layout.rationale_item;
}
