package com.android.colorpicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.GridLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The colour picker dialog: a swatch per colour (plus "no colour"), a tap reports the colour. */
@RunWith(RobolectricTestRunner.class)
public class ColorPickerDialogTest {

    @Test
    public void tappingASwatchReportsItsColourAndCloses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE};
        ColorPickerDialog dialog = ColorPickerDialog.newInstance(0, colors, Color.GREEN, 4, ColorPickerDialog.SIZE_SMALL, true);
        List<Integer> picked = new ArrayList<>();
        dialog.setOnColorSelectedListener(picked::add);
        dialog.show(activity.getFragmentManager(), "cp");
        activity.getFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper();

        GridLayout palette = findGrid((ViewGroup) dialog.getDialog().getWindow().getDecorView());
        assertEquals(4, palette.getChildCount());
        palette.getChildAt(2).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(Integer.valueOf(Color.BLUE), picked.get(0));
        assertEquals(Color.BLUE, dialog.getSelectedColor());
        assertFalse(dialog.isAdded());
    }

    private static GridLayout findGrid(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof GridLayout) {
                return (GridLayout) group.getChildAt(i);
            }
            if (group.getChildAt(i) instanceof ViewGroup) {
                GridLayout g = findGrid((ViewGroup) group.getChildAt(i));
                if (g != null) {
                    return g;
                }
            }
        }
        return null;
    }
}
