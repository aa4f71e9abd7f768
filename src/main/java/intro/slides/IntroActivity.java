package intro.slides;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Window;

import androidx.fragment.app.Fragment;

import app.slideshow.PhotoSlideshowFragment;
import app.slideshow.SlideshowHelper;
import app.slideshow.SlideshowPager;
import immersive.FragmentHostActivity;

/**
 * Activity used to display the introduction slides.
 */
public class IntroActivity extends FragmentHostActivity
implements SlideshowPager.EdgeListener
{
	/**
	 * An implementation of SlideshowHelper used for annotating instances of Slideshow.
	 */
	protected SlideshowHelper presenter;
	
	/**
	 * Creates an intent which the user should provide to Android to launch the activity.
	 * @param context A valid Context necessary for constructing the Intent.
	 * @param activity The activity to create an intent for.
	 * @return A valid Intent to be used by Android in startActivity() for successful navigation.
	 */
	public static Intent createMainIntent(Context context, Class<? extends Activity> activity)
	{
		// isMainLaunch returns true only for intents built with this MAIN action.
		final Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setClass(context, activity);
		return intent;
	}
	
	/**
	 * Constructs an intent which can be used to open a specific slide from the context of another 
	 * activity by calling <code>startActivity()</code>.
	 * 
	 * @param context A valid Context necessary for constructing the Intent.
	 * @param activity The activity to create an intent for.
	 * @return A valid Intent which can be used to navigate to a slide of this particular slideshow.
	 */
	public static Intent createViewIntent(Context context, Class<? extends Activity> activity) 
	{
        // The VIEW action makes isMainLaunch return false for this launch.
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(context, activity);
        return intent;
    }
	
	@Override
	protected Fragment createFragment()
	{
		// The launching intent is passed on so the fragment can be built from its contents.
		return IntroSlideFragment.newInstance(this, getIntent());
	}
	
	@Override
	public void onScrollEdge(boolean atRightEdge)
	{
		// Reaching either edge ends the activity. The argument is not checked.
		finish();
	}

	@Override 
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Results are forwarded only when a slide view exists. Otherwise they are dropped.
		final ContactInfo slideShow = findSlideView();
		if (slideShow != null)
		{
			slideShow.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	
	@Override
	protected void setupContent()
	{
		// Create an annotator for tagging Slideshow objects.
		presenter = createPresenter();
		
		// Set our immersive helper to be annotator we created.
		setImmersiveHelper(presenter);
		
		// Add in necessary system linkages for making components work.
		super.setupContent();
	}
	
	/**
	 * Returns the linkage between the underlying presenter behavior and Immersive framework.
	 * @return An implementation of the SlideshowHelper API for extending presentation logic.
	 */
	protected SlideshowHelper createPresenter()
	{
		return new SlideshowHelper(this);
	}

    /**
     * Applies the presenter's immersive behavior and makes the status bar transparent.
     */
    @Override
    protected void onCreate(final Bundle state)
    {
    	super.onCreate(state);
    	
        // Add any necessary behaviors to various views through our presenter.
        if (presenter != null)
        {
        	// Skipped when setupContent has not created a presenter.
        	presenter.applyImmersive();
        }
        
        // Make the status bar transparent.
        final Window window = getWindow();
        if (window != null)
        {
        	window.setStatusBarColor(Color.TRANSPARENT);
        }
    }
    
    /**
     * Returns the slideshow view of the current slide fragment, or null if there is none.
     */
    protected ContactInfo findSlideView()
    {
    	ContactInfo view = null;
    	// The fragment is looked up by the tag from getFragmentTag. Any other fragment type
    	// yields null.
    	final Fragment fragment = getSupportFragmentManager().findFragmentByTag(getFragmentTag());
    	if (fragment instanceof PhotoSlideshowFragment)
    	{
    		view = (ContactInfo) ((PhotoSlideshowFragment) fragment).getSlideshowView();
    	}
    	return view;
    }

	@Override
	protected String getFragmentTag()
	{
		return "IntroSlideFragment";
	}
	
	public boolean isMainLaunch() {
	    return Intent.ACTION_MAIN.equals(getIntent().getAction());
	}
    
    /**
     * Stop listening for scroll edges when paused.
     */
    @Override
    protected void onPause()
    {
    	// Removed before super.onPause, so no edge callback can finish the activity while paused.
    	final SlideshowPager slideView = findSlideView();
    	if (slideView != null)
    	{
    		slideView.removeEdgeListener(this);
    	}
    	super.onPause();
    }
    
    /**
     * Start listening for scroll edges and reset the slideshow.
     */
    @Override
    protected void onResume()
    {
    	super.onResume();
    	final SlideshowPager slideView = findSlideView();
    	if (slideView != null)
    	{
    		// Added on every resume and removed on every pause, so the listener is registered only
    		// while the activity is visible. The slideshow is also reset on every resume.
    		slideView.addEdgeListener(this);
    		slideView.onReset();
    	}
    }
}
