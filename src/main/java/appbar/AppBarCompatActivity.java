package appbar;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import appbar.styled.StyledAppBarLayouts;
import appbar.styled.StyledAppBarStyles;

/**
 * A compat activity whose content is placed below a toolbar that serves as its support action bar
 *
 */
public abstract class AppBarCompatActivity extends AppCompatActivity {

    /** Methods **/

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume() {
        // super.onResume runs first, so the toolbar text is set again after the base resume work.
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
     * Called before super.onCreate, and only when a non-null support action bar is returned.
     */
    protected abstract void onSupportActionBarReady(androidx.appcompat.app.ActionBar actionBar);

    /** Properties **/

    public int getTitleAppearance() {
        return StyledAppBarStyles.STYLE_TITLE;
    }

    public int getSubtitleAppearance() {
        return StyledAppBarStyles.STYLE_SUBTITLE;
    }

    /**
     * {@inheritDoc}
     */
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
        // appearance is skipped.
        return 2;
    }

    protected void setAppBarDelegate(AppBarDelegate appBarDelegate) {
        this.appBarDelegate = appBarDelegate;
    }

    /** protected interface **/

    final void inflateBaseLayout() {
        // This bypasses this class's setContentView overrides, which need the container inflated
        // here. This layout is LAYOUT_TITLE, not AppBarActivity's LAYOUT_ITEM.
        super.setContentView(StyledAppBarLayouts.LAYOUT_TITLE);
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

    /** AppCompatActivity **/

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The delegate inflates the base layout, so it and the toolbar are set up before
        // super.onCreate and before any setContentView(View).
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
        this.setContentView(this.getLayoutInflater().inflate(layoutResID, null, false));
    }

}
