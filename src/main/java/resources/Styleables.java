package resources;

import com.garrobex.hub.R;

/**
 * Resource ids of the app's own resources, by the names the callers use.
 */
public final class Styleables {
    public static final int[] FloatLabelLayout = R.styleable.FloatLabelLayout;
    public static final int FloatLabelLayout_hintText = R.styleable.FloatLabelLayout_hintText;
    public static final int FloatLabelLayout_labelTextAppearance = R.styleable.FloatLabelLayout_labelTextAppearance;
    public static final int[] attachment_view_attrs = R.styleable.attachment_view_attrs;
    public static final int attachment_view_editable = R.styleable.attachment_view_attrs_editable;
    public static final int attachment_view_max_rows = R.styleable.attachment_view_attrs_max_rows;
}
