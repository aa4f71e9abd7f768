package appbar;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import appbar.styled.StyledAppBarLayouts;
import appbar.styled.StyledAppBarStyles;

/**
 * An activity whose content is placed below a toolbar that serves as its action bar
 *
 */
public abstract class AppBarActivity extends Activity {

    /** Methods **/

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume() {
        // super.onResume runs first, so the toolbar text is set again only after the platform
        // resume work is done.
        super.onResume();
        // Explicit (re)application of title/subtitle
        if (null != this.title) {
            this.appBarDelegate.setTitle(this.title);
        }
        // Nothing in this class assigns subtitle, so this applies only when a subclass sets the
        // field.
        if (null != this.subtitle) {
            this.appBarDelegate.setSubtitle(this.subtitle);
        }
    }

    /**
     * Called from onCreate before super.onCreate, and only when getActionBar() returns non-null
     * once the toolbar is installed.
     */
    protected abstract void onActionBarReady(ActionBar actionBar);

    /** Properties **/

    public int getTitleAppearance() {
        return StyledAppBarStyles.STYLE_TITLE;
    }

    public int getSubtitleAppearance() {
        return StyledAppBarStyles.STYLE_SUBTITLE;
    }

    @Override
    public void setTitle(CharSequence title) {
        // Stored so that onResume can apply it again.
        this.title = title;
        this.appBarDelegate.setTitle(title);
    }

    /**
     * Flags describing the title layout: flag 1 or 4 selects the title container gravity, flag 8 also
     * applies the subtitle text appearance.
     *
     * @return {@code int} title flags
     *
     * @see appbar.AppBarDelegate#toGravity(int)
     */
    public int getTitleGravityFlags() {
        // The value 2 sets none of flags 1, 4 or 8, so toGravity returns 2 and the subtitle
        // appearance is not applied.
        return 2;
    }

    protected void setAppBarDelegate(AppBarDelegate appBarDelegate) {
        this.appBarDelegate = appBarDelegate;
    }

    /** protected interface **/

    final void inflateBaseLayout() {
        // This calls Activity's setContentView directly, because this class's own overrides route
        // into the delegate's container, which does not exist yet.
        super.setContentView(StyledAppBarLayouts.LAYOUT_ITEM);
    }

    /** Fields **/

    /**
     * Appbar helper
     */
    protected AppBarDelegate appBarDelegate;

    /**
     * Title shown in the toolbar
     */
    protected CharSequence title;

    /**
     * Subtitle shown in the toolbar
     */
    protected CharSequence subtitle;

    /** Activity **/

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The delegate constructor inflates the base layout, so the delegate and toolbar must be
        // set up before super.onCreate and before any setContentView(View).
        this.setAppBarDelegate(new AppBarDelegate(this));
        this.appBarDelegate.applyToolbar();
        super.onCreate(savedInstanceState);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setContentView(View view) {
        this.appBarDelegate.setContentView(view);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setContentView(int layoutResID) {
        // Get container from resource
        this.setContentView(this.getLayoutInflater().inflate(layoutResID, null, false));
    }

}
