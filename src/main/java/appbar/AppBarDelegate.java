package appbar;

import android.app.ActionBar;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.garrobex.pim.appbar.PIMToolbar;
import com.garrobex.pim.appbar.PIMToolbarCompat;

import appbar.styled.ModelTarget;

/**
 * Implement {@link AppBarActivity} features using {@link PIMToolbar} as action bar
 *
 */
public class AppBarDelegate{

    /**
     * Inflates the activity's base layout and looks up the content container and the toolbar
     */
    public AppBarDelegate(Activity activity) {
        this.activity = activity;

        // The base layout must exist before the lookups below. For any other activity type nothing
        // is inflated, and both fields may end up null.
        if (activity instanceof AppBarActivity) {
            ((AppBarActivity) activity).inflateBaseLayout();
        } else if (activity instanceof AppBarCompatActivity) {
            ((AppBarCompatActivity) activity).inflateBaseLayout();
        }
        // findViewById returns null when the id is absent; setContentView then throws.
        this.contentContainer = this.activity.findViewById(ModelTarget.CONTENT_CONTAINER);
        this.toolbar = this.activity.findViewById(ModelTarget.TOOLBAR);
    }

    /**
     * Apply the toolbar to the current activity. Must be called after the base layout is inflated.
     */
    protected void applyToolbar() {
        if (this.activity instanceof AppBarActivity) {
            // The cast throws ClassCastException if the toolbar view is not a PIMToolbar.
            this.setupToolbar((PIMToolbar) this.toolbar, (AppBarActivity) this.activity);
        } else if (this.activity instanceof AppBarCompatActivity) {
            this.setupCompatToolbar((PIMToolbarCompat) this.toolbar, (AppBarCompatActivity) this.activity);
        }
    }

    /**
     * Setup the toolbar widget as the activity's action bar
     */
    protected void setupToolbar(PIMToolbar toolbar, AppBarActivity activity) {
        // With the default flags 2, the gravity is 2 and bit 8 is clear, so the subtitle
        // appearance is skipped.
        final int titleGravity = activity.getTitleGravityFlags();

        toolbar.setTitleContainerGravity(toGravity(titleGravity));
        toolbar.setTitleTextAppearance(activity, activity.getTitleAppearance());

        // Bit 8 only picks up the subtitle appearance. The subtitle text itself is set by
        // setSubtitle.
        if (0 < (titleGravity & 8)) {
            toolbar.setSubtitleTextAppearance(activity, activity.getSubtitleAppearance());
        }

        // onActionBarReady runs only if the platform returns an action bar after the toolbar is
        // installed.
        activity.setActionBar(toolbar);
        final ActionBar actionBar = activity.getActionBar();
        if (null != actionBar) {
            activity.onActionBarReady(actionBar);
        }
    }

    /**
     * Setup the compat toolbar widget as the activity's support action bar
     */
    protected void setupCompatToolbar(PIMToolbarCompat toolbar, AppBarCompatActivity activity) {
        // This works like setupToolbar for the compat activity: the same flags pick the gravity,
        // and getSubtitleAppearance() is applied only when bit 8 is set.
        final int titleGravity = activity.getTitleGravityFlags();

        toolbar.setTitleContainerGravity(toGravity(titleGravity));
        toolbar.setTitleTextAppearance(activity, activity.getTitleAppearance());

        if (0 < (titleGravity & 8)) {
            toolbar.setSubtitleTextAppearance(activity, activity.getSubtitleAppearance());
        }

        activity.setSupportActionBar(toolbar);
        // onSupportActionBarReady is skipped when the returned action bar is null.
        final androidx.appcompat.app.ActionBar actionBar = activity.getSupportActionBar();
        if (null != actionBar) {
            activity.onSupportActionBarReady(actionBar);
        }
    }

    public void setContentView(View view) {
        final ViewGroup container = this.contentContainer;
        // The container is null when the base layout lacks it or the activity type inflated
        // nothing.
        if (null == container) {
            throw new IllegalStateException("You must call super.onCreate(Bundle) before calling setContentView(View)");
        }
        // Earlier content is dropped, so the container always holds only the newest view.
        if (0 < container.getChildCount()) {
            container.removeAllViews();
        }
        container.addView(view);
    }

    /**
     * Update subtitle content of the toolbar.
     */
    public void setSubtitle(CharSequence subtitle) {
        final View v = this.toolbar;

        // Any other view type, or a null toolbar, is ignored without error.
        if (v instanceof PIMToolbar) {
            ((PIMToolbar)v).setSubtitle(subtitle);
        } else if (v instanceof PIMToolbarCompat) {
            ((PIMToolbarCompat)v).setSubtitle(subtitle);
        }
    }

    /**
     * Update title content of the toolbar.
     */
    public void setTitle(CharSequence title) {
        final View v = this.toolbar;

        if (v instanceof PIMToolbar) {
            ((PIMToolbar)v).setTitle(title);
        } else if (v instanceof PIMToolbarCompat) {
            ((PIMToolbarCompat)v).setTitle(title);
        }
    }

    /** Fields **/

    protected Activity activity;

    protected final ViewGroup contentContainer;

    protected final ViewGroup toolbar;

    /**
     * Maps the title flags to the toolbar's title container gravity
     *
     * @param flags title flags
     *
     * @return {@code int} 0 when flag 1 is set, else 1 when flag 4 is set, else 2
     *
     * @see AppBarActivity#getTitleGravityFlags()
     * @see AppBarCompatActivity#getTitleGravityFlags()
     */
    private static int toGravity(int flags) {
        // Flag 1 takes priority over flag 4: flags 5 return 0, flags 12 return 1, and flags 8
        // return 2.
        if (0 < (flags & 1)) {
            return 0;
        } else if (0 < (flags & 4)) {
            return 1;
        } else {
            return 2;
        }
    }
}
