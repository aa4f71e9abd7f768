package intro.slides;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import androidx.core.app.ActivityCompat;

import app.slideshow.SlideshowAdapter;

/**
 * Alters default behavior to request permissions on the next slide.
 */
public class PermissionRequestPager extends SlideshowAdapter
{
    // Our user level permission request source.
    protected final ContactInfo permissionSource;
    // The permission slide, once it has been inserted; used to detect when the user
    // moves past it.
    protected PermissionSlideView currentSlide;

    public PermissionRequestPager(ContactInfo permissionSource)
    {
        // The source supplies the permissions requested once the user pages past the permission
        // slide.
        this.permissionSource = permissionSource;
    }

    /**
     * Whenever a view is inserted into this pager we should test if is the
     * permission slide, then store a reference to if so we can test for
     * the page visibility change later.
     *
     * @param index The position at which the view should be inserted.
     * @param view  The view to insert at the specified index.
     */
    @Override
    public void insertItem(int index, View view)
    {
        super.insertItem(index, view);
        // Only the most recently inserted permission slide is remembered.
        if (view instanceof PermissionSlideView)
        {
            // Keep a reference to the permission slide for later.
            currentSlide = (PermissionSlideView) view;
        }
    }

    @Override
    public void onPageSelected(int position)
    {
        super.onPageSelected(position);

        // Check whether the user has moved past the permission slide.
        final String[] permissions = permissionSource.getPermissions();
        // Fires on every selection past the slide, so paging forward twice requests twice. Nothing
        // happens without permissions or a recorded slide.
        if (permissions != null && currentSlide != null && position > getPageViews().indexOf(currentSlide))
        {
            // After performing the check we should try to request permissions if available.
            final Context context = currentSlide.getContext();
            if (context instanceof Activity)
            {
                // Request code 0. The result arrives in the activity's onRequestPermissionsResult.
                ActivityCompat.requestPermissions((Activity) context, permissions, 0);
            }
        }
    }
}
