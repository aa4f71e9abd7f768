package com.garrobex.hub.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.garrobex.hub.R;
import com.garrobex.widget.smartintentchooser.SmartIntentChooser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.companion.Companion;

/**
 * The compose chooser: behind granted permissions it shows the smart intent chooser for the
 * shared intent; without them it closes at once.
 */
@RunWith(RobolectricTestRunner.class)
public class ComposeDisambiguatorActivityTest {

    @Test
    public void showsTheChooserOnlyBehindGrantedPermissions() {
        Application app = RuntimeEnvironment.getApplication();
        Companion.install(app);
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Lunch?");

        ComposeDisambiguatorActivity refused = Robolectric.buildActivity(ComposeDisambiguatorActivity.class, send).setup().get();
        assertTrue(refused.isFinishing());

        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_CALENDAR,
                Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.CALL_PHONE, Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG,
                Manifest.permission.READ_SMS, Manifest.permission.WRITE_CALENDAR);
        ComposeDisambiguatorActivity chooser = Robolectric.buildActivity(ComposeDisambiguatorActivity.class, send).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(chooser.isFinishing());
        View root = chooser.findViewById(R.id.smartIntentChooser);
        assertTrue(root instanceof SmartIntentChooser);
        assertNotNull(findList(root));
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
