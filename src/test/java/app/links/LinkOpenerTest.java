package app.links;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

/** Links open in a Custom Tab; with no app for them the user gets a toast. */
@RunWith(RobolectricTestRunner.class)
public class LinkOpenerTest {

    @Test
    public void opensTheLinkInACustomTab() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinkOpener.openInBrowser(activity, "https://example.com/page");
        Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.com/page", started.getDataString());
    }

    @Test
    public void noBrowserGivesAToast() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Shadows.shadowOf(activity.getApplication()).checkActivities(true);
        LinkOpener.openInBrowser(activity, "https://example.com/page");
        assertNull(Shadows.shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(LinkStrings.errorMessage), ShadowToast.getTextOfLatestToast());
    }
}
