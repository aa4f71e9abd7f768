package immersive;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * An activity that hosts a single content fragment, created on demand and identified by
 * {@link #getFragmentTag()}.
 *
 * @see ImmersiveActivity
 */
public abstract class FragmentHostActivity extends AppCompatActivity {
    
    /**
     * Create the content fragment used by this instance
     */
    protected abstract Fragment createFragment();
    
    /**
     * Get fragment identifier
     */
    protected abstract String getFragmentTag();
    
    /**
     * Hook method to initialize activity content
     *
     * @param containerId Where set the content
     */
    protected void ensureFragment(int containerId) {
        final String fragmentTag = this.getFragmentTag();
        // Without a tag an existing fragment cannot be found again, so a null or empty tag only
        // logs and adds nothing.
        if (TextUtils.isEmpty(fragmentTag)) {
            Log.e("SimpleActivityCompat", "Can't set content because getFragmentTag() returned an empty tag");
            return;
        }
        // Only create the fragment when none with this tag exists yet (e.g. after recreation)
        final FragmentManager fragmentManager = this.getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(fragmentTag);
        if (null == fragment) {
            Log.v("SimpleActivityCompat", "ensureFragment(): create fragment");
            // createFragment is called only when the lookup by tag finds nothing.
            fragment = this.createFragment();
            fragmentManager.beginTransaction()
                    .add(containerId, fragment, fragmentTag)
                    .commit();
        }
    }

    public void setImmersiveHelper(ImmersiveHelper immersiveHelper) {
        this.immersiveHelper = immersiveHelper;
    }

    protected ImmersiveHelper immersiveHelper;

    protected void setupContent() {
        this.ensureFragment(android.R.id.content);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A helper passed to setImmersiveHelper before onCreate is kept; otherwise a default
        // helper is created.
        if (null == this.immersiveHelper) {
            this.immersiveHelper = new ImmersiveHelper(this);
        }
        // setupContent runs after super.onCreate, so an override can build its own container
        // before the fragment is placed.
        super.onCreate(savedInstanceState);
        this.setupContent();
    }
}
