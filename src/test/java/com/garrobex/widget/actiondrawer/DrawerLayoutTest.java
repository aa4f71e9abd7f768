package com.garrobex.widget.actiondrawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.Menu;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The action drawer: a bottom bar built from a menu, whose sub-menu opens as a grid drawer. */
@RunWith(RobolectricTestRunner.class)
public class DrawerLayoutTest {

    @Test
    public void barFromMenuOpensGridAndReportsClicks() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DrawerLayout drawer = new DrawerLayout(activity, Robolectric.buildAttributeSet().build());
        activity.setContentView(drawer, new ViewGroup.LayoutParams(1080, 1920));

        Menu menu = new PopupMenu(activity, null).getMenu();
        menu.add(0, 101, 0, "Reply");
        SubMenu more = menu.addSubMenu(0, 102, 1, "More");
        more.add(0, 103, 0, "Flag");
        more.add(0, 104, 1, "Delete");
        drawer.setMenu(menu);

        List<String> clicked = new ArrayList<>();
        drawer.setOnClickListener(v -> clicked.add(textOf(v)));
        layout(activity);

        RecyclerView bar = drawer.getBarRecyclerView();
        assertNotNull(bar);
        assertEquals(2, bar.getAdapter().getItemCount());

        // A plain button runs the listener; the drawer stays closed.
        bar.findViewHolderForAdapterPosition(0).itemView.performClick();
        layout(activity);
        assertEquals("Reply", clicked.get(0));
        assertFalse(drawer.hasSelection());

        // The button with a sub-menu opens the grid of its children.
        bar.findViewHolderForAdapterPosition(1).itemView.performClick();
        layout(activity);
        assertTrue(drawer.hasSelection());
        ActionButtonAdapter group = drawer.getBarDefaultAdapter().getButton(1).getGroup();
        RecyclerView grid = (RecyclerView) group.getRecyclerView();
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(2, grid.getAdapter().getItemCount());

        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        layout(activity);
        assertEquals("Delete", clicked.get(clicked.size() - 1));

        drawer.clearSelection();
        layout(activity);
        assertFalse(drawer.hasSelection());
    }

    @Test
    public void openDrawerSurvivesRecreation() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DrawerLayout drawer = newDrawer(activity);
        drawer.getBarRecyclerView().findViewHolderForAdapterPosition(1).itemView.performClick();
        layout(activity);
        assertTrue(drawer.hasSelection());

        android.util.SparseArray<android.os.Parcelable> state = new android.util.SparseArray<>();
        drawer.saveHierarchyState(state);

        DrawerLayout recreated = newDrawer(activity);
        recreated.restoreHierarchyState(state);
        layout(activity);
        assertTrue(recreated.hasSelection());
    }

    @Test
    public void drawerSavedWhileOpeningTakesTapsAfterRestore() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DrawerLayout drawer = newDrawer(activity);
        // Saved while "More" is still animating open, and written out as the system keeps it.
        drawer.getBarRecyclerView().findViewHolderForAdapterPosition(1).itemView.performClick();
        android.util.SparseArray<android.os.Parcelable> state = new android.util.SparseArray<>();
        drawer.saveHierarchyState(state);
        android.os.Parcel parcel = android.os.Parcel.obtain();
        parcel.writeSparseArray((android.util.SparseArray) state);
        byte[] bytes = parcel.marshall();
        parcel.recycle();

        DrawerLayout recreated = newDrawer(activity);
        parcel = android.os.Parcel.obtain();
        parcel.unmarshall(bytes, 0, bytes.length);
        parcel.setDataPosition(0);
        recreated.restoreHierarchyState(parcel.readSparseArray(DrawerLayout.class.getClassLoader()));
        parcel.recycle();
        layout(activity);

        List<String> clicked = new ArrayList<>();
        recreated.setOnClickListener(v -> clicked.add(textOf(v)));
        recreated.getBarRecyclerView().findViewHolderForAdapterPosition(0).itemView.performClick();
        layout(activity);
        assertEquals("[Reply]", clicked.toString());
    }

    private static DrawerLayout newDrawer(Activity activity) {
        DrawerLayout drawer = new DrawerLayout(activity, Robolectric.buildAttributeSet().build());
        drawer.setId(42);
        activity.setContentView(drawer, new ViewGroup.LayoutParams(1080, 1920));
        Menu menu = new PopupMenu(activity, null).getMenu();
        menu.add(0, 101, 0, "Reply");
        SubMenu more = menu.addSubMenu(0, 102, 1, "More");
        more.add(0, 103, 0, "Flag");
        drawer.setMenu(menu);
        layout(activity);
        return drawer;
    }

    private static void layout(Activity activity) {
        for (int i = 0; i < 3; i++) {
            View root = activity.getWindow().getDecorView();
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            ShadowLooper.idleMainLooper();
        }
    }

    private static String textOf(View v) {
        if (v instanceof TextView) {
            return ((TextView) v).getText().toString();
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                String t = textOf(((ViewGroup) v).getChildAt(i));
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }
}
