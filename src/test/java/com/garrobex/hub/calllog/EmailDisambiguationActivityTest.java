package com.garrobex.hub.calllog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ListFragment;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.companion.Companion;

/** The choice of a contact's email address: each address with its type, the chosen one sent on. */
@RunWith(RobolectricTestRunner.class)
public class EmailDisambiguationActivityTest {

    @Test
    public void listsTheAddressesAndSendsTheChosenOne() {
        Application app = RuntimeEnvironment.getApplication();
        Companion.install(app);
        CallDetailsActivityTest.grantEssentialPermissions(app);
        Intent start = new Intent(app, EmailDisambiguationActivity.class)
                .putExtra("emailAddresses", new String[]{"bob@work.example", "bob@club.example"})
                .putExtra("emailTypes", new int[]{2, 0}).putExtra("customLabels", new String[]{"", "Club"})
                .putExtra("action", Intent.ACTION_SENDTO).putExtra("data", "mailto:");
        EmailDisambiguationActivity activity = Robolectric.buildActivity(EmailDisambiguationActivity.class, start).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = ((ListFragment) activity.getFragmentManager().getFragments().stream()
                .filter(f -> f instanceof EmailChoiceFragment).findFirst().get()).getListView();
        assertEquals(2, list.getAdapter().getCount());
        TextView label = list.getAdapter().getView(1, null, list).findViewById(android.R.id.text2);
        assertEquals("Club", label.getText().toString());

        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sent.getAction());
        assertEquals("bob@club.example", sent.getStringExtra(Intent.EXTRA_EMAIL));
    }
}
