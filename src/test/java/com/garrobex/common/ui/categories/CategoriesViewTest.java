package com.garrobex.common.ui.categories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garrobex.hub.R;
import com.garrobex.message.service.CategoryValue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The categories row of a message: chips on one line, "+N" and an expander for the rest. */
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

    private static void layout(Activity activity) {
        for (int i = 0; i < 2; i++) {
            View root = activity.getWindow().getDecorView();
            root.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 200, 1920);
        }
    }
}
