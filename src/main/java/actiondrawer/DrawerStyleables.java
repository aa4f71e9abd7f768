package actiondrawer;

import com.garrobex.hub.R;

/**
 * Class containing the styleable attribute sets of the drawer layout.
 */
public final class DrawerStyleables {
    public static final int[] menuAttrs = R.styleable.ActionDrawerMenu;
    public static final int menuAttrsMenu = R.styleable.ActionDrawerMenu_actionDrawerMenu;

    public static final int[] gridAttrs = R.styleable.ActionDrawerGrid;
    public static final int gridAttrsRows = R.styleable.ActionDrawerGrid_actionDrawerRows;
    public static final int gridAttrsColumns = R.styleable.ActionDrawerGrid_actionDrawerColumns;

    public static final int[] colorAttrs = R.styleable.ActionDrawerColors;
    public static final int colorAttrsBackground = R.styleable.ActionDrawerColors_actionDrawerBackground;
    public static final int colorAttrsDrawerBackground = R.styleable.ActionDrawerColors_actionDrawerDrawerBackground;
    public static final int colorAttrsSelectedText = R.styleable.ActionDrawerColors_actionDrawerSelectedText;
    public static final int colorAttrsText = R.styleable.ActionDrawerColors_actionDrawerText;
    public static final int colorAttrsDivider = R.styleable.ActionDrawerColors_actionDrawerDivider;
}
