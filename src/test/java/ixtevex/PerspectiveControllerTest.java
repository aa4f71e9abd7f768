package ixtevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import com.garrobex.common.ui.tree.TreeViewConfig;
import com.garrobex.common.ui.tree.TreeViewList;
import com.garrobex.hub.R;
import com.garrobex.hub.perspective.AbstractPerspective;
import com.garrobex.hub.perspective.Perspective;
import com.garrobex.hub.perspective.PerspectiveManager;
import com.garrobex.hub.perspective.PerspectiveManagerTest;
import com.garrobex.hub.perspective.PerspectiveView;
import com.garrobex.hub.settings.SettingsPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import app.util.AbstractPredicate;
import provider.AccountContract;
import provider.AccountUris;
import stubs.companion.Companion;

/** The drawer's tree: the views and the accounts' perspectives; a tap on one shows it. */
@RunWith(RobolectricTestRunner.class)
public class PerspectiveControllerTest {

    /** The perspectives are shared by the process; each test's application starts them again. */
    @Before
    public void startPerspectivesAgain() throws Exception {
        java.lang.reflect.Field initialized = PerspectiveManager.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.setBoolean(null, false);
    }

    @Test
    public void drawerShowsViewsAndAccountsAndATapShowsThePerspective() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Companion.install(activity);
        PerspectiveManagerTest.insertAccount(activity, "Work");
        PerspectiveManagerTest.insertAccount(activity, "Home");
        final PerspectiveManager manager = startPerspectives(activity);
        // the screen's side: it records what the drawer asks of it
        final List<String> shown = new ArrayList<>();
        PerspectiveView view = (PerspectiveView) Proxy.newProxyInstance(PerspectiveView.class.getClassLoader(),
                new Class<?>[]{PerspectiveView.class}, (proxy, method, args) -> {
                    if (method.getName().equals("showPerspective")) {
                        shown.add(manager.findPerspective((Long) args[0]).getTitle());
                    }
                    return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                });

        PerspectiveController controller = new PerspectiveController(null, activity, view, manager,
                new SettingsPreferences(activity));
        TreeViewList list = drawerList(activity, controller);

        PerspectiveAdapter adapter = (PerspectiveAdapter) controller.getAdapter();
        List<String> rows = new ArrayList<>();
        int work = -1;
        CharSequence workUnread = null;
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            CharSequence text = ((TextView) row.findViewById(R.id.account_display_name)).getText();
            rows.add(text == null ? "" : text.toString());
            if ("Work".contentEquals(rows.get(i))) {
                work = i;
                workUnread = ((TextView) row.findViewById(R.id.unread_text)).getText();
            }
        }
        // the account's unread count (none in the data graph), not its group's position
        assertEquals("0", String.valueOf(workUnread));
        // header, the views (hub, priority hub), then the accounts
        assertEquals("[, Views, " + viewTitles(manager) + "Accounts, Work, Home]", rows.toString());

        controller.onItemClicked(adapter.getItem(work));
        assertEquals("[Work]", shown.toString());
    }

    @Test
    public void anAccountsRowShowsTheAccountsColourInItsStrip() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Companion.install(activity);
        long work = PerspectiveManagerTest.insertAccount(activity, "Work");
        PerspectiveManagerTest.insertAccount(activity, "Home");
        ContentValues colour = new ContentValues();
        colour.put("color", 0xff3366cc);
        activity.getContentResolver().update(ContentUris.withAppendedId(
                AccountUris.withAccountAuthority(AccountContract.AccountColumns.contentUri), work), colour, null, null);
        PerspectiveManager manager = startPerspectives(activity);
        PerspectiveController controller = new PerspectiveController(null, activity, null, manager,
                new SettingsPreferences(activity));
        TreeViewList list = drawerList(activity, controller);

        PerspectiveAdapter adapter = (PerspectiveAdapter) controller.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            if ("Work".contentEquals(((TextView) row.findViewById(R.id.account_display_name)).getText())) {
                assertEquals(0xff3366cc, ((ColorDrawable) row.findViewById(R.id.color_strip).getBackground()).getColor());
                return;
            }
        }
        fail("no Work row");
    }

    /** The perspectives of the companion's accounts, started and loaded. */
    private static PerspectiveManager startPerspectives(Activity activity) throws Exception {
        PerspectiveManager manager = new PerspectiveManager(activity, activity.getLoaderManager());
        manager.start(activity.getLoaderManager());
        AbstractPredicate<AbstractPerspective> all = new AbstractPredicate<AbstractPerspective>() {
            @Override
            public boolean test(AbstractPerspective perspective) {
                return true;
            }
        };
        long end = System.currentTimeMillis() + 5000;
        while (manager.getPerspectives(all).size() < 4 && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        return manager;
    }

    /** The drawer list, set up as the drawer fragment sets it up, showing the controller's tree. */
    private static TreeViewList drawerList(Activity activity, PerspectiveController controller) {
        TreeViewList list = new TreeViewList(activity);
        TreeViewConfig config = list.getConfig();
        config.removeValue(1);
        config.setValue(1, R.id.unread_text);
        config.setValue(128, R.layout.drawer_tree_list_item_wrapper);
        config.setValue(256, R.id.drawer_tree_list_item_container);
        list.setAdapter(controller.getAdapter());
        controller.initLoader(activity.getLoaderManager(), 1);
        ShadowLooper.idleMainLooper();
        return list;
    }

    private static String viewTitles(PerspectiveManager manager) {
        StringBuilder titles = new StringBuilder();
        for (Perspective perspective : manager.getPerspectives(new AbstractPredicate<AbstractPerspective>() {
            @Override
            public boolean test(AbstractPerspective perspective) {
                return perspective instanceof com.garrobex.hub.perspective.FolderPerspective;
            }
        })) {
            titles.append(perspective.getTitle()).append(", ");
        }
        return titles.toString();
    }
}
