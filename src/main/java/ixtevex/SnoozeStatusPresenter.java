package ixtevex;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import com.garrobex.hub.R;
import com.garrobex.hub.settings.SettingsPreferences;

import app.bootstrap.SnoozeUtils;
import com.google.common.base.Preconditions;
import app.log.Logger;
import app.reminder.ConnectionReminderValue;
import app.reminder.ReminderType;
import app.reminder.ReminderValue;
import app.reminder.TimeReminderValue;
import state.visitors.TextViewVisitor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Custom visitor used to style an item if it is snoozed.
 */
public class SnoozeStatusPresenter implements TextViewVisitor
{
    /**
     * These values are copied from the cursor by bindCursor and read by styleAsDimmed, so
     * bindCursor must run before any styling call.
     */
    private long systemState;
    private JSONObject systemExtras;
    private long timestamp;
    private long timestampOverride;
    private long messageState;
    private Context context;


    private SnoozeUtils snoozeHelper;
    /**
     * When non-null, parseSnoozeUri returns this value and never parses the URI string.
     */
    ReminderValue restoredSnooze = null;

    private boolean hasSnoozedFlag() {
        // Tests bit value 2 of system_state. For example, state 6 has the bit set and state 4 does
        // not.
        return (systemState & 2L) == 2L;
    }

    /**
     * Determine if the message's restored state has changed.
     * <p/>
     * True when the snooze-restored-expired flag is set and the timestamp override
     * is set and differs from the timestamp.
     */
    private boolean isRestoreMismatched() {
        long systemState = this.systemState;
        // Bit 0x40 (64) marks the restored-expired state. It counts as a mismatch only if the
        // override is positive and differs from timestamp, e.g. override 0 gives false.
        if ((systemState & 0x40L) == 64L) {
            if (timestampOverride > 0 && timestampOverride != timestamp) {
                Logger.debug(Logger.TAG,
                        "SystemState contains SNOOZE_RESTORED_EXPIRED flag and timestamps are different.\r\n" +
                                "SystemState: %d, MessageState: %d, SystemExtras:%s", systemState,
                        messageState,
                        systemExtras);
                return true;
            }
            // Logged whenever the flag is set but no mismatch was found, including when the
            // override equals the timestamp. The method then returns false.
            Logger.warn(Logger.TAG,
                    "SystemState contains SNOOZE_RESTORED_EXPIRED flag but timestamp override was never set.\r\n" +
                            "SystemState: %d, MessageState: %d, SystemExtras:%s", systemState, messageState,
                    systemExtras);
        }
        return false;
    }

    private void applySnoozedTextColor(TextView textView)
    {
        Preconditions.checkArgument(textView != null);
        textView.setTextColor(context.getResources().getColor(R.color.snoozed_info_text));
    }

    /**
     * Shows the restored text in the provided TextView.
     *
     * @param textView The TextView to use for showing snoozed status
     */
    private void showRestoreText(TextView textView, boolean expired) {
        // Nothing is shown when system_extras was absent or failed to parse. The view keeps its
        // current text and visibility.
        JSONObject systemExtras = this.systemExtras;
        if (systemExtras != null) {
            textView.setText(expired ? getExpiredDisplayable() : getRestoredDisplayable(systemExtras));
            textView.setVisibility(View.VISIBLE);
            applySnoozedTextColor(textView);
        }
    }

    private void showSnoozeUntil(TextView textView)
    {
        JSONObject systemExtras = this.systemExtras;
        if (systemExtras != null) {
            try {
                // A missing snooze_uri key throws JSONException. The exception is printed and the
                // view is left unchanged.
                String snoozeUri = this.systemExtras.getString("snooze_uri");
                ReminderValue snooze = parseSnoozeUri(snoozeUri);
                textView.setText(snoozeHelper.getSnoozeTitle(snooze, false));
                textView.setVisibility(View.VISIBLE);
                applySnoozedTextColor(textView);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows well-formatted text within the provided {@link TextView} indicating whether or not a message
     * is Snoozed.
     *
     * @param textView The TextView to show the snooze status in
     */
    @Override
    public void styleAsDimmed(TextView textView) {
        Preconditions.checkArgument(textView != null);

        // Order matters: the unsnooze state wins over the snoozed flag, which wins over a restore
        // mismatch. Only the first match is shown.
        if (SnoozeUtils.isUnsnoozeState(systemState)) {
            showSnoozeUntil(textView);
        } else if (hasSnoozedFlag()) {
            showRestoreText(textView, false);
        } else if (isRestoreMismatched()) {
            showRestoreText(textView, true);
        }
    }

    /**
     * @param json This should be systemExtras cursor field
     */
    public String getRestoredDisplayable(JSONObject json) {
        // Stays empty when the key is missing, the URI is empty or the reminder type is unknown.
        String result = "";
        try {
            String snoozeUri = json.getString("snooze_uri");
            if (!snoozeUri.isEmpty()) {
                ReminderValue snooze = parseSnoozeUri(snoozeUri);
                // The casts below rely on type 102 producing a ConnectionReminderValue and type
                // 104 a TimeReminderValue.
                switch (snooze.getReminderType()) {
                    case 102: // connection
                        ConnectionReminderValue connectionSnooze = (ConnectionReminderValue) snooze;
                        String conn = context.getResources().getString(R.string.sn_restore_connection);
                        // The any-connection place type uses its fixed string. Any other
                        // connection has its value formatted into the template.
                        result = ReminderType.fromValue(ReminderValue.getPlaceType(Uri.parse(snoozeUri))) == ReminderType.ANY_CONNECTION ?
                                context.getResources().getString(R.string.sn_restore_connection_any) : String.format(conn, connectionSnooze.getValue());
                        break;
                    case 103: // location
                        // Every place type other than home shows the work string.
                        result = ReminderType.fromValue(ReminderValue.getPlaceType(Uri.parse(snoozeUri))) == ReminderType.HOME_ADDRESS ?
                                context.getResources().getString(R.string.sn_restore_location_home) :
                                context.getResources().getString(R.string.sn_restore_location_work);
                        break;
                    case 104: // time
                        TimeReminderValue timeSnooze = (TimeReminderValue) snooze;
                        result = String.format(context.getResources().getString(R.string.sn_restore_time), DateUtils.formatDateTime(context, timeSnooze.getTime(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE));
                        break;
                    default:
                        Logger.error("SVis", "getRestoredDisplayable(): unknown type:" + snooze.getReminderType());
                        break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Gets a displayable string for expired snoozes.
     *
     * @return A displayable for expired snoozes
     */
    public String getExpiredDisplayable() {
        // Formats the original timestamp, not timestamp_override, with both date and time.
        return String.format(context.getResources().getString(R.string.sn_expired),
                DateUtils.formatDateTime(context, timestamp, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE));
    }

    ReminderValue parseSnoozeUri(String uri) {
        return restoredSnooze != null ?
                restoredSnooze : ReminderValue.fromUri(context, Uri.parse(uri));
    }

    /**
     * Provide the latest values from the cursor to operate against whenever the next call is made
     * to {@link #styleAsDimmed(android.widget.TextView)}
     *
     * @param cursor The cursor from which to extract values
     */
    @Override
    public void applyTo(Context context, Cursor cursor)
    {
        // Passing null makes bindCursor build a new SnoozeUtils from settings on every apply.
        bindCursor(context, cursor, null);
    }

    /**
     * Package-visible so a SnoozeUtils instance can be supplied instead of the one built from
     * settings.
     */
    void bindCursor(Context context, Cursor cursor, SnoozeUtils snoozeHelpers)
    {
        Preconditions.checkArgument(context != null);
        Preconditions.checkArgument(cursor != null);
        this.context = context;

        // Create a snooze helper unless one was supplied.
        if (snoozeHelpers == null) {
            this.snoozeHelper = new SnoozeUtils(context, new SettingsPreferences(this.context));
        } else {
            this.snoozeHelper = snoozeHelpers;
        }

        systemState = cursor.getLong(cursor.getColumnIndexOrThrow("system_state"));
        String systemExtrasJson = cursor.getString(cursor.getColumnIndexOrThrow("system_extras"));

        // systemExtras is cleared here. A null, empty or invalid value leaves it null rather than
        // keeping the object from the previous bind.
        this.systemExtras = null;
        if (systemExtrasJson != null && !systemExtrasJson.isEmpty()) {
            try {
                this.systemExtras = new JSONObject(systemExtrasJson);
            } catch (JSONException e) {
                Logger.error("SVis", e.getMessage());
                e.printStackTrace();
            }
        }
        timestamp = cursor.getLong(cursor.getColumnIndexOrThrow("timestamp"));
        timestampOverride = cursor.getLong(cursor.getColumnIndexOrThrow("timestamp_override"));
        messageState = cursor.getLong(cursor.getColumnIndex("state"));
    }


    /**
     * Only dimmed styling shows snooze text. The remaining visitor hooks intentionally do nothing.
     */
    @Override
    public void styleAsUnread(TextView textView)
    {
        // No-op.
    }

    @Override
    public void styleAsStarred(TextView textView)
    {
        // No-op
    }

    @Override
    public void styleAsDraft(TextView textView) {
        // No-op
    }

    @Override
    public void styleAsMuted(TextView textView) {
        // No-op
    }

    @Override
    public void styleAsHighlighted(TextView textView) {
        // No-op
    }
}
