package appbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.garrobex.hub.R;
import com.garrobex.pim.appbar.PIMToolbar;
import com.garrobex.ui.appbar.AppBarItem;
import com.garrobex.ui.appbar.BarItem;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import appbar.styled.StyledAppBarItem;

/** App bar screens: the toolbar is the window's action bar, titles and content go through it. */
@RunWith(RobolectricTestRunner.class)
public class AppBarActivityTest {

    public static class Host extends AppBarActivity {
        ActionBar ready;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(android.R.style.Theme_Material_Light_NoActionBar);
            super.onCreate(savedInstanceState);
            TextView body = new TextView(this);
            body.setText("Rules");
            setContentView(body);
        }

        @Override
        protected void onActionBarReady(ActionBar actionBar) {
            ready = actionBar;
        }
    }

    @Test
    public void toolbarCarriesTitleContentAndAnInlineSelectionBar() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        assertNotNull(host.ready);
        PIMToolbar toolbar = host.findViewById(R.id.app_bar_toolbar);
        host.setTitle("Rules and alerts");
        assertEquals("Rules and alerts", toolbar.getAppBarView().getTitleView().getText().toString());
        assertEquals("Rules", ((TextView) ((android.view.ViewGroup) host.findViewById(R.id.app_bar_content_container)).getChildAt(0)).getText().toString());

        List<String> events = new ArrayList<>();
        StyledAppBarItem.Builder builder = new StyledAppBarItem.Builder(toolbar, 0);
        builder.setListener(new AppBarItem.Listener() {
            @Override public void onUpdate(BarItem item) { }
            @Override public void onAttach(BarItem item) { events.add("attach"); }
            @Override public void onDetach(BarItem item) { events.add("detach"); }
            @Override public boolean onMenuItemClick(MenuItem item) { return false; }
        });
        StyledAppBarItem selection = builder.build();
        toolbar.addItem(selection);
        assertSame(toolbar, selection.getLayout().getParent());
        assertEquals(View.INVISIBLE, toolbar.getAppBarView().getVisibility());

        selection.finish();
        assertNull(selection.getLayout().getParent());
        assertEquals("[attach, detach]", events.toString());
    }
}
