package com.garrobex.hub.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.garrobex.hub.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

import app.slideshow.SlideshowAdapter;
import intro.slides.AccountPickerView;
import intro.slides.ContactInfo;
import intro.slides.IntroActivity;

/** The intro slides: paging past the permission slide asks for the permissions; Skip opens the hub. */
@RunWith(RobolectricTestRunner.class)
public class IntroductoryActivityTest {

    @Test
    public void slidesAskForPermissionsAndSkipOpensTheHub() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = IntroActivity.createMainIntent(app, IntroductoryActivity.class);
        IntroductoryActivity activity = Robolectric.buildActivity(IntroductoryActivity.class, intent).setup().get();
        ContactInfo slides = activity.findViewById(R.id.slideshow);
        assertEquals(5, slides.getAdapter().getCount());
        assertEquals("Welcome", ((TextView) activity.findViewById(R.id.slide_title)).getText().toString());

        activity.findViewById(R.id.slideshow_forward_button).performClick();
        activity.findViewById(R.id.slideshow_forward_button).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2, slides.getCurrentItem());
        assertEquals(app.getString(R.string.slideshow_permission_header),
                ((TextView) activity.findViewById(R.id.slide_header)).getText().toString());
        activity.findViewById(R.id.slideshow_forward_button).performClick();
        ShadowLooper.idleMainLooper();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertTrue(Arrays.asList(asked).contains(Manifest.permission.GET_ACCOUNTS));
        // the account slide: with no account of the companion yet, it offers to set one up
        AccountPickerView accounts = (AccountPickerView) ((SlideshowAdapter) slides.getAdapter()).getPageViews().get(3);
        java.util.ArrayList<View> setUp = new java.util.ArrayList<>();
        accounts.findViewsWithText(setUp, app.getString(R.string.slideshow_account_skip), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(View.VISIBLE, setUp.get(0).getVisibility());

        slides.setCurrentItem(0, false);
        ShadowLooper.idleMainLooper();
        TextView skip = activity.findViewById(R.id.slideshow_back_button);
        assertEquals(app.getString(R.string.slideshow_skip), skip.getText().toString());
        skip.performClick();
        Intent hub = shadowOf(app).getNextStartedActivity();
        assertEquals(HubActivity.class.getName(), hub.getComponent().getClassName());
        assertEquals("com.garrobex.intent.action.HUB_PRE_LAUNCH", hub.getAction());
        assertFalse(IntroductoryActivity.isFirstLaunch(app));
    }
}
