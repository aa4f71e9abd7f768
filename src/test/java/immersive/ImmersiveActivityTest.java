package immersive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Immersive screens: a padded, coloured container drawn under the system bars, hosting one fragment. */
@RunWith(RobolectricTestRunner.class)
public class ImmersiveActivityTest {

    public static class Host extends ImmersiveActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(androidx.appcompat.R.style.Theme_AppCompat);
            super.onCreate(savedInstanceState);
        }

        @Override
        protected String getFragmentTag() {
            return "page";
        }

        @Override
        protected Fragment createFragment() {
            return new Page();
        }
    }

    public static class Page extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            TextView text = new TextView(inflater.getContext());
            text.setText("What's new");
            return text;
        }
    }

    @Test
    public void fragmentSitsInThePaddedContainerUnderTheSystemBars() {
        ActivityController<Host> controller = Robolectric.buildActivity(Host.class).setup();
        Host host = controller.get();
        ViewGroup container = host.findViewById(IdRes.idRes);
        assertNotNull(container);
        int padding = (int) host.getResources().getDimension(DimenRes.dimenRes);
        assertEquals(padding, container.getPaddingTop());
        assertEquals(host.getColor(ColorRes.colorRes), ((android.graphics.drawable.ColorDrawable) container.getBackground()).getColor());
        assertEquals("What's new", ((TextView) container.getChildAt(0)).getText().toString());
        assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN,
                host.findViewById(android.R.id.content).getSystemUiVisibility());

        // Recreated, the activity finds its fragment by tag instead of adding a second one.
        controller.recreate();
        ViewGroup again = controller.get().findViewById(IdRes.idRes);
        assertEquals(1, again.getChildCount());
        assertSame(Page.class, controller.get().getSupportFragmentManager().getFragments().get(0).getClass());
    }
}
