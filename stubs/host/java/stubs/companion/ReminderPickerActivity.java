/*
 * Stand-in for the companion's reminder picker (com.garrobex.common.reminderpicker.ReminderPickerActivity,
 * ACTION_DISPLAY_REMINDER_PICKER), which the app starts for a result to snooze items (ReminderPicker
 * .showReminderDialog): it shows the request's title and a few time choices, and the cancel option
 * when asked for one. The chosen time goes back as the reminder Uri (TimeReminderValue.toUri) beside
 * the request's extras (entities, request code), with status 0, which ReminderPicker.decodeReminderItem
 * reads; the cancel option answers RESULT_CANCELED with status 1 (unsnooze), Cancel with status 2.
 */
package stubs.companion;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.reminder.TimeReminderValue;

public class ReminderPickerActivity extends Activity {
    private static final String URI = "com.garrobex.common.reminderpicker.reminderUri";
    /** The time types the picker offers (TimeReminderValue), with their labels. */
    private static final int[] TYPES = {502, 503, 504, 505};
    private static final String[] LABELS = {"In 30 minutes", "In 3 hours", "In 6 hours", "Tomorrow"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText(getIntent().getStringExtra("reminderDialogTitle"));
        list.addView(title);
        for (int i = 0; i < TYPES.length; i++) {
            final int type = TYPES[i];
            add(list, LABELS[i]).setOnClickListener(v -> answer(RESULT_OK,
                    new TimeReminderValue(0, type).toUri().toString(), 0));
        }
        String none = "reminder://?reminderType="
                + getIntent().getIntExtra("com.garrobex.common.reminderpicker.reminderType", 104);
        if (getIntent().getBooleanExtra("reminderCancelOption", false)) {
            add(list, getIntent().getStringExtra("reminderDialogCancelLabel"))
                    .setOnClickListener(v -> answer(RESULT_CANCELED, none, 1));
        }
        add(list, "Cancel").setOnClickListener(v -> answer(RESULT_CANCELED, none, 2));
        setContentView(list);
    }

    private Button add(LinearLayout list, String label) {
        Button button = new Button(this);
        button.setText(label);
        list.addView(button);
        return button;
    }

    private void answer(int resultCode, String reminderUri, int status) {
        setResult(resultCode, new Intent().putExtras(getIntent()).putExtra(URI, reminderUri)
                .putExtra("reminderStatus", status));
        finish();
    }
}
