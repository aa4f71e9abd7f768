package resources;

import com.garrobex.hub.R;

/**
 * Resource ids of the app's own resources, by the names the callers use.
 */
public final class PeekStyleable {
    public static final int[] PeekLayout = R.styleable.PeekLayout;
    public static final int PeekLayout_contentId = R.styleable.PeekLayout_contentId;
    public static final int PeekLayout_peekHeight = R.styleable.PeekLayout_peekHeight;
    public static final int PeekLayout_peekId = R.styleable.PeekLayout_peekId;
    public static final int PeekLayout_toolbarId = R.styleable.PeekLayout_toolbarId;
}
