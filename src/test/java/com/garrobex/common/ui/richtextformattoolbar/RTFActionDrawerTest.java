package com.garrobex.common.ui.richtextformattoolbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.view.Menu;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import androidx.recyclerview.widget.RecyclerView;

import com.garrobex.hub.R;

import app.web.CustomWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** The compose format bar: bold/italic toggles, text sizes and colours reach the body's editor and the state model. */
@RunWith(RobolectricTestRunner.class)
public class RTFActionDrawerTest {

    @Test
    public void togglesReachTheEditorAndTheStateModel() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RTFActionDrawer drawer = new RTFActionDrawer(activity, Robolectric.buildAttributeSet().build());
        activity.setContentView(drawer, new ViewGroup.LayoutParams(1080, 1920));
        Menu menu = new PopupMenu(activity, null).getMenu();
        menu.add(0, R.id.format_bold, 0, "Bold").setCheckable(true);
        menu.add(0, R.id.format_italic, 1, "Italic").setCheckable(true);
        SubMenu sizes = menu.addSubMenu(0, 77, 2, "Size");
        sizes.add(0, R.id.font_size_smaller, 0, "Smaller");
        sizes.add(0, R.id.font_size_normal, 1, "Normal");
        sizes.add(0, R.id.font_size_larger, 2, "Larger");
        menu.add(0, R.id.text_color, 3, "Color");
        drawer.setMenu(menu);
        // As the compose screen joins them: the body's web view takes the drawer's actions.
        CustomWebView body = new CustomWebView(activity);
        body.attachFormatDrawer(drawer);
        ShadowWebView web = shadowOf(body);
        layout(activity);

        RecyclerView bar = drawer.getBarRecyclerView();
        bar.findViewHolderForAdapterPosition(0).itemView.performClick();
        layout(activity);
        assertEquals("document.execCommand('bold');", web.getLastEvaluatedJavascript());
        assertTrue(drawer.getCurrentStates().isBold());

        bar.findViewHolderForAdapterPosition(0).itemView.performClick();
        layout(activity);
        assertEquals("document.execCommand('bold');", web.getLastEvaluatedJavascript());
        assertFalse(drawer.getCurrentStates().isBold());

        bar.findViewHolderForAdapterPosition(1).itemView.performClick();
        layout(activity);
        assertEquals("document.execCommand('italic');", web.getLastEvaluatedJavascript());

        bar.findViewHolderForAdapterPosition(2).itemView.performClick();
        layout(activity);
        RecyclerView grid = (RecyclerView) drawer.getBarDefaultAdapter().getButton(2).getGroup().getRecyclerView();
        grid.findViewHolderForAdapterPosition(2).itemView.performClick();
        layout(activity);
        assertEquals("document.execCommand('fontSize' , false , '8');", web.getLastEvaluatedJavascript());
        assertEquals(FormatToolbar.TextSize.Larger, drawer.getCurrentStates().getTextSize());

        // The colour button opens the palette; a swatch colours the text.
        bar.findViewHolderForAdapterPosition(3).itemView.performClick();
        layout(activity);
        drawer.findViewWithTag(0xFF1F497D).performClick();
        layout(activity);
        assertEquals("document.execCommand('foreColor' , false , 'rgb(31,73,125)');", web.getLastEvaluatedJavascript());
        assertEquals(0xFF1F497D, drawer.getCurrentStates().getPickedColor());
    }

    private static void layout(Activity activity) {
        for (int i = 0; i < 3; i++) {
            ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
            View root = activity.getWindow().getDecorView();
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
        }
    }
}
