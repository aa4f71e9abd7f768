package app.reminder;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The reminder picker's answer, a reminder Uri, read back by the app. */
@RunWith(RobolectricTestRunner.class)
public class ReminderPickerTest {

    @Test
    public void aReminderNameWithPercentAndPlusSignsIsReadBackAsWritten() {
        TimeReminderValue chosen = new TimeReminderValue(1765900000000L, 501);
        chosen.setEventName("50% off + lunch");
        Intent answer = new Intent().putExtra("com.garrobex.common.reminderpicker.reminderUri",
                chosen.toUri().toString());

        ReminderValue read = ReminderPicker.decodeReminderItem(RuntimeEnvironment.getApplication(), answer)
                .getReminderValue();

        assertEquals("50% off + lunch", read == null ? null : read.getEventName());
    }
}
