package intro.slides;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.bookmark.BookmarkPagerAdapter;
import app.log.Logger;
import app.slideshow.SlideshowAdapter;
import app.slideshow.SlideshowPager;

import java.util.List;

/**
 * The intro slideshow view. Its pages come through a PermissionRequestPager, which asks for the
 * permissions once the user pages past the permission slide. The permission slide's buttons call
 * back here to request the permissions or open the learn-more screen.
 */
public class ContactInfo extends SlideshowPager
{
    /**
     * Account questions of the intro flow, answered by the hosting slide fragment.
     */
    public interface AccountCallbacks
    {
        boolean isUnifiedAccountMissing();

        void onSkipAccount();

        Drawable getIcon();

        List<String> getUnifiedAccountNames();

        void onAccountSelected(String accountName);

        String findUnlinkedGoogleAccount();
    }

    protected String[] permissions;
    protected Intent learnIntent;
    protected AccountCallbacks accountCallbacks;

    public ContactInfo(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public static boolean hasPermissions(Context context, String[] permissions)
    {
        for (String permission : permissions)
        {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
            {
                return false;
            }
        }
        return true;
    }

    @Override
    protected BookmarkPagerAdapter createAdapter()
    {
        return new PermissionRequestPager(this);
    }

    public String[] getPermissions()
    {
        return permissions;
    }

    public void setPermissions(String[] permissions)
    {
        this.permissions = permissions;
        updatePermissionSlides();
    }

    public void setLearnIntent(Intent learnIntent)
    {
        this.learnIntent = learnIntent;
        updatePermissionSlides();
    }

    public void setAccountCallbacks(AccountCallbacks accountCallbacks)
    {
        this.accountCallbacks = accountCallbacks;
        updateAccountSlides();
    }

    /**
     * The account slide's accounts button (the accounts are set up already): the slideshow moves on.
     */
    public void chooseAccount()
    {
        setCurrentItem(getCurrentItem() + 1);
    }

    /**
     * The account slides show the account questions the callbacks answer.
     */
    protected void updateAccountSlides()
    {
        final SlideshowAdapter adapter = (SlideshowAdapter) getAdapter();
        if (adapter == null || accountCallbacks == null)
        {
            return;
        }
        for (View page : adapter.getPageViews())
        {
            if (page instanceof AccountPickerView)
            {
                ((AccountPickerView) page).setAccountCallbacks(accountCallbacks);
                ((AccountPickerView) page).bindAccountState(this);
            }
        }
    }

    public void requestPermissions()
    {
        if (permissions != null && getContext() instanceof Activity)
        {
            ActivityCompat.requestPermissions((Activity) getContext(), permissions, 0);
        }
    }

    public void showLearnMore()
    {
        if (learnIntent != null)
        {
            try
            {
                getContext().startActivity(learnIntent);
            }
            catch (ActivityNotFoundException e)
            {
                Logger.warn("ContactInfo", e.toString());
            }
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        updatePermissionSlides();
    }

    protected void updatePermissionSlides()
    {
        final SlideshowAdapter adapter = (SlideshowAdapter) getAdapter();
        if (adapter == null)
        {
            return;
        }
        for (View page : adapter.getPageViews())
        {
            if (page instanceof PermissionSlideView)
            {
                ((PermissionSlideView) page).updateState(this, permissions, learnIntent);
            }
        }
    }
}
