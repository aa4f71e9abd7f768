package com.garrobex.widget.tags.internal.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;

import com.garrobex.profile.ProfileManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/** The contact picker behind a recipient field: the field's helper starts it and gets the pick back. */
@RunWith(RobolectricTestRunner.class)
public class TagsActivityTest {
    private static final String PREFIX = "com.garrobex.widgets.tagview.internal.activity.";

    @Test
    public void emailPickReachesTheFieldThatAskedForIt() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        List<Uri> picked = new ArrayList<>();
        ActivityHelper helper = new ActivityHelper();
        helper.setListener(new ActivityHelper.ResultListener() {
            @Override public void onContactInfoReceived(HashMap<Uri, String> contactInfo) { }
            @Override public void onUrisReceived(Collection<Uri> uris) { picked.addAll(uris); }
        });
        helper.launch(host, ProfileManager.getCurrentProfile(host), false, false,
                new String[] {ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE}, false);
        assertTrue(helper.isWaitingForResult());

        Intent start = shadowOf(host).getNextStartedActivity();
        TagsActivity picker = Robolectric.buildActivity(TagsActivity.class, start).setup().get();
        ShadowActivity shadow = shadowOf(picker);
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(ContactsContract.CommonDataKinds.Email.CONTENT_TYPE, pick.intent.getType());
        assertEquals(1001, pick.requestCode);

        Uri contact = Uri.parse("content://com.android.contacts/data/42");
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(contact));
        ShadowLooper.idleMainLooper();

        assertEquals(1, picked.size());
        assertEquals(contact, picked.get(0));
        assertFalse(helper.isWaitingForResult());
        assertTrue(picker.isFinishing());
    }

    @Test
    public void otherActionsCancelAtOnce() {
        TagsActivity activity = Robolectric.buildActivity(TagsActivity.class,
                new Intent().putExtra(PREFIX + "EXTRA_ACTION", 3)).setup().get();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }
}
