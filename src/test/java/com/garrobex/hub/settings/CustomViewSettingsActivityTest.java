package com.garrobex.hub.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.garrobex.hub.R;
import com.garrobex.hub.perspective.AbstractPerspective;
import com.garrobex.hub.perspective.CustomPerspective;
import com.garrobex.hub.perspective.PerspectiveManager;
import com.garrobex.hub.perspective.PerspectiveManagerTest;
import com.garrobex.hub.perspective.PerspectiveMemento;
import com.garrobex.hub.perspective.SearchTerm;
import com.garrobex.hub.ui.rules.RuleActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import app.settings.GsonPrefStore;
import app.util.AbstractPredicate;
import stubs.companion.Companion;

/**
 * "Add view" opens the view editor, which refuses a named view with no account and stays open; a
 * kept view reopened keeps the accounts ticked in it.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomViewSettingsActivityTest {

    @Test
    public void aViewWithNoAccountIsRefused() {
        Application app = RuntimeEnvironment.getApplication();
        Companion.install(app);
        RuleActivityTest.grantPermissions(app);
        // the intent "Add view" sends is taken
        Intent add = new Intent(Intent.ACTION_INSERT).setClass(app, CustomViewSettingsActivity.class);
        assertEquals(CustomViewSettingsActivity.class.getName(),
                app.getPackageManager().resolveActivity(add, 0).activityInfo.name);

        CustomViewSettingsActivity editor = Robolectric.buildActivity(CustomViewSettingsActivity.class, add).setup().get();
        editor.<EditText>findViewById(R.id.name_value).setText("Work only");
        shadowOf(editor).clickMenuItem(R.id.action_save);

        assertFalse(editor.isFinishing());
        assertEquals(app.getString(R.string.custom_view_save_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("perspective_cache"));
    }

    /** Each tick saves the view and the views are read again; the editor keeps to its view. */
    @Test
    public void aReopenedViewKeepsTwoAccountsTicked() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Companion.install(app);
        RuleActivityTest.grantPermissions(app);
        // the views are shared by the process: they start again on this device
        ReflectionHelpers.setStaticField(PerspectiveManager.class, "initialized", false);
        long work = PerspectiveManagerTest.insertAccount(app, "Work");
        long home = PerspectiveManagerTest.insertAccount(app, "Home");
        long club = PerspectiveManagerTest.insertAccount(app, "Club");
        GsonPrefStore store = new GsonPrefStore(PreferenceManager.getDefaultSharedPreferences(app));
        store.putObject("perspective_cache", new ArrayList<>(Arrays.asList(
                new PerspectiveMemento("Team", Arrays.asList(work), new SparseBooleanArray(), new SearchTerm(), null))));
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        PerspectiveManager manager = new PerspectiveManager(host, host.getLoaderManager());
        manager.start(host.getLoaderManager());
        AbstractPredicate<AbstractPerspective> custom = new AbstractPredicate<AbstractPerspective>() {
            @Override
            public boolean test(AbstractPerspective perspective) {
                return perspective instanceof CustomPerspective;
            }
        };
        // the view and the three accounts loaded (the view takes its accounts as they load)
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end
                && (manager.getPerspectives(custom).isEmpty() || manager.getAccount(club) == null
                || manager.getPerspectives(custom).iterator().next().getAccountIds().isEmpty()); ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        Intent edit = new Intent(Intent.ACTION_EDIT).setClass(app, CustomViewSettingsActivity.class)
                .putExtra("perspective_id", manager.getPerspectives(custom).iterator().next().getId());
        CustomViewSettingsActivity editor = Robolectric.buildActivity(CustomViewSettingsActivity.class, edit).setup().get();
        ViewGroup rows = editor.findViewById(R.id.view_accounts);
        for (String name : new String[]{"Home", "Club"}) {
            for (int i = 0; i < rows.getChildCount(); i++) {
                View row = rows.getChildAt(i);
                if (name.equals(((TextView) row.findViewById(R.id.title)).getText().toString())) {
                    row.performClick();
                }
            }
        }
        editor.onBackPressed();

        assertEquals(null, ShadowToast.getTextOfLatestToast());
        Collection<PerspectiveMemento> saved = store.getObject("perspective_cache",
                new com.google.gson.reflect.TypeToken<ArrayList<PerspectiveMemento>>() {
                }.getType());
        assertEquals(Arrays.asList(work, home, club), saved.iterator().next().accountIds());
    }
}
