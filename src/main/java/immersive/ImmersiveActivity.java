package immersive;

import android.os.Bundle;

/**
 * Hosts the content fragment inside a padded background view of color
 * {@link ImmersiveHelper#getBackgroundColor} and lays the content out behind the system bars. The
 * padding size is given by {@link ImmersiveHelper#getPadding()}.
 *
 * @see ImmersiveHelper
 */
public abstract class ImmersiveActivity extends FragmentHostActivity {

    /**
     * Installs the background view and hosts the fragment inside it
     */
    @Override
    protected void setupContent() {
        // This creates the container with id IdRes.idRes that the fragment is added to next.
        if (null != this.immersiveHelper) {
            this.immersiveHelper.installBackgroundView();
        }
        this.ensureFragment(IdRes.idRes);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The immersive flags are applied after super.onCreate, and therefore setupContent, has
        // set the content view.
        super.onCreate(savedInstanceState);
        if (null != this.immersiveHelper) {
            this.immersiveHelper.applyImmersive();
        }
    }
}
