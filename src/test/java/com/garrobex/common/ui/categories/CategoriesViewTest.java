package com.garrobex.common.ui.categories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.garrobex.hub.R;
import com.garrobex.message.service.CategoryValue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import app.data.CategoryQueries;
import stubs.companion.Companion;

/**
 * The categories row of a message: chips on one line, "+N" and an expander for the rest; the
 * category picker: a message's categories checked, the picker restored from its saved state.
 */
@RunWith(RobolectricTestRunner.class)
public class CategoriesViewTest {

    @Test
    public void collapsedRowCountsHiddenChipsAndExpandingShowsThemAll() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CategoriesView view = new CategoriesView(activity, null);
        activity.setContentView(view, new ViewGroup.LayoutParams(200, ViewGroup.LayoutParams.WRAP_CONTENT));
        List<CategoryValue> categories = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            CategoryValue value = new CategoryValue();
            value.setColor(CategoryValue.CategoryColor.values()[i % CategoryValue.CategoryColor.values().length]);
            value.setName(i == 0 ? "Quarterly planning and budget review" : "Project " + i);
            categories.add(value);
        }
        view.setCategories(categories);
        layout(activity);

        CollapsibleFlowLayout flow = view.findViewById(R.id.category_flow);
        TextView count = view.findViewById(R.id.category_count);
        View expand = view.findViewById(R.id.category_expand);
        int hidden = flow.getHiddenChildCount();
        assertTrue("some chips hidden: " + hidden, hidden > 0);
        assertEquals("+" + hidden, count.getText().toString());
        assertEquals(View.VISIBLE, expand.getVisibility());
        // Long names keep their first 21 characters.
        TextView firstLabel = flow.getChildAt(0).findViewById(R.id.chip_label);
        assertEquals("Quarterly planning an...", firstLabel.getText().toString());

        expand.performClick();
        layout(activity);
        assertEquals(0, flow.getHiddenChildCount());
        assertEquals(View.GONE, count.getVisibility());
        assertEquals(View.VISIBLE, expand.getVisibility());
        assertEquals(12, flow.getChildCount());
    }

    @Test
    public void thePickerComesBackAfterTheProcessWasKilled() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
        AppCompatActivity activity = controller.get();
        Companion.install(activity);
        ContentValues travel = new ContentValues();
        travel.put("account_id", 1);
        travel.put("name", "Travel");
        travel.put("color", "TEAL");
        travel.put("remote_id", "cat-travel");
        for (String used : new String[] {"", "Calendar", "Contacts", "Journal", "Mail", "Notes", "Tasks"}) {
            travel.put("lastTimeUsed" + used, 1765868400000L);
        }
        activity.getContentResolver().insert(Uri.parse("content://com.garrobex.message.provider/category"), travel);
        List<CategoryValue> chosen = CategoryQueries.queryByAccount(activity, 1);
        assertEquals(1, chosen.size());
        CategoryPickerDialog.newInstance(1, chosen, null)
                .show(activity.getSupportFragmentManager(), "category_chooser");
        ShadowLooper.idleMainLooper();

        // The system keeps the saved state as a parcel while the process is gone.
        Bundle saved = new Bundle();
        controller.pause().stop().saveInstanceState(saved);
        Parcel parcel = Parcel.obtain();
        saved.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle restored = Bundle.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        controller.destroy();

        AppCompatActivity again = Robolectric.buildActivity(AppCompatActivity.class).setup(restored).get();
        ShadowLooper.idleMainLooper();
        CategoryPickerDialog picker = (CategoryPickerDialog) again.getSupportFragmentManager().findFragmentByTag("category_chooser");
        assertTrue(picker.getDialog().isShowing());
        assertTrue(hasText(picker.getDialog().getWindow().getDecorView(), "Travel"));
    }

    @Test
    public void aMessagesCategoryWithNoRemoteIdShowsCheckedInThePicker() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Companion.install(activity);
        // a category made on the device: not synced, so it has no remote id
        ContentValues errands = new ContentValues();
        errands.put("account_id", 1);
        errands.put("name", "Errands");
        errands.put("color", "OLIVE");
        activity.getContentResolver().insert(Uri.parse("content://com.garrobex.message.provider/category"), errands);
        CategoryPickerDialog picker = CategoryPickerDialog.newInstance(1, CategoryQueries.queryByAccount(activity, 1), null);
        picker.show(activity.getSupportFragmentManager(), "category_chooser");
        ShadowLooper.idleMainLooper();

        View decor = picker.getDialog().getWindow().getDecorView();
        assertTrue(hasText(decor, "Errands"));
        assertEquals(View.VISIBLE, decor.findViewById(R.id.swatch_check).getVisibility());
    }

    private static boolean hasText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return true;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (hasText(((ViewGroup) v).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    private static void layout(Activity activity) {
        for (int i = 0; i < 2; i++) {
            View root = activity.getWindow().getDecorView();
            root.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 200, 1920);
        }
    }
}
