package ixtevex;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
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
        final PerspectiveManager manager = new PerspectiveManager(activity, activity.getLoaderManager());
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
        // the drawer list, set up as the drawer fragment sets it up
        TreeViewList list = new TreeViewList(activity);
        TreeViewConfig config = list.getConfig();
        config.removeValue(1);
        config.setValue(1, R.id.unread_text);
        config.setValue(128, R.layout.drawer_tree_list_item_wrapper);
        config.setValue(256, R.id.drawer_tree_list_item_container);
        list.setAdapter(controller.getAdapter());
        controller.initLoader(activity.getLoaderManager(), 1);
        ShadowLooper.idleMainLooper();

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
