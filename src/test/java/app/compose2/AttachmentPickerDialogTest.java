package app.compose2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.resources.StringIds;

/** Attachments in compose: the picker sheet starts the chooser of the source the user taps. */
@RunWith(RobolectricTestRunner.class)
public class AttachmentPickerDialogTest {

    @Test
    public void tappedSourceIsStartedForTheRequestCode() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        Dialog sheet = show(activity);
        tap(sheet, activity.getString(StringIds.attachFile));
        ShadowLooper.idleMainLooper();
        Intent file = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, file.getAction());
        assertEquals("*/*", file.getType());

        // No camera here, so "from Hub" sits one place earlier than its type number.
        sheet = show(activity);
        tap(sheet, activity.getString(StringIds.attachFromHub));
        ShadowLooper.idleMainLooper();
        Intent hub = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.garrobex.hub.ui.HubAttachmentViewActivity", hub.getComponent().getClassName());
    }

    private static Dialog show(Activity activity) {
        AttachmentPickerDialog picker = AttachmentPickerDialog.newInstance(7);
        picker.show(activity.getFragmentManager(), "picker");
        activity.getFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper();
        return picker.getDialog();
    }

    private static void tap(Dialog sheet, String text) {
        View row = find(sheet.getWindow().getDecorView(), text);
        row.performClick();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
