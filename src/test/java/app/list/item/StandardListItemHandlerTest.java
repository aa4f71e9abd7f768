package app.list.item;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.MatrixCursor;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowSubscriptionManager;

import app.reminder.TimeReminderValue;
import app.res2.LayoutResources;
import app.settings.ui.OptionFlags;
import ixtevex.SnoozeStatusPresenter;
import state.visitors.VisitorRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A standard message row bound from a cursor row: sender, subject, unread/read layout, priority flag. */
@RunWith(RobolectricTestRunner.class)
public class StandardListItemHandlerTest {

    static OptionFlags flags(final boolean outgoing, final boolean alternate) {
        return new OptionFlags() {
            public boolean isOptionA() { return false; }
            public boolean isOptionB() { return false; }
            public boolean isOptionC() { return false; }
            public boolean isOptionD() { return false; }
            public boolean isOptionE() { return false; }
            public boolean isRowsSwapped() { return false; }
            public boolean isOutgoing() { return outgoing; }
            public boolean useAlternateLayout() { return alternate; }
            public boolean showPriorityIndicator() { return true; }
            public boolean showInlineGraphics() { return false; }
            public boolean showCategoryIcons() { return false; }
        };
    }

    @Test
    public void bindsMessageRow() {
        Context context = RuntimeEnvironment.getApplication();
        StandardListItemHandler handler = new StandardListItemHandler(context, flags(false, false));
        BaseListItemHandler.sAvatarWidth = 1000f;

        MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "primary_text", "secondary_text",
                "tertiary_text", "account_id", "mime_type", "state", "timestamp", "priority_state"});
        cursor.addRow(new Object[] {1, "Lunch on Friday", "Alice Smith", "See you there", "3",
                "vnd.android.cursor.item/vnd.bb.email-message", 0, 1700000000000L, 1});
        cursor.moveToFirst();

        assertEquals(LayoutResources.standard_default, handler.getLayoutResId(cursor, false, false));
        assertEquals(LayoutResources.standard_read_starred, handler.getLayoutResId(cursor, true, true));
        assertEquals(LayoutResources.alternate_read,
                new StandardListItemHandler(context, flags(false, true)).getLayoutResId(cursor, true, false));

        View row = LayoutInflater.from(context).inflate(LayoutResources.standard_default,
                new FrameLayout(context), false);
        StandardListItemHandler.ItemViewHolder holder =
                (StandardListItemHandler.ItemViewHolder) handler.createViewHolder(row);
        handler.bindCursor(cursor, holder);

        assertEquals("Alice Smith", holder.primaryText.getText().toString());
        assertEquals("Lunch on Friday", holder.secondaryText.getText().toString());
        assertEquals(View.VISIBLE, holder.secondaryText.getVisibility());
        assertEquals(View.VISIBLE, holder.priorityIcon.getVisibility());
        assertFalse(holder.timeText.getText().toString().isEmpty());

        // a read row (the hub binds the first row of each day this way) is shown too
        handler.bindListItem(cursor, holder, true, false, null, null);
        assertEquals(View.VISIBLE, holder.rootView.getVisibility());
        cursor.close();
    }

    @Test
    public void outgoingConversationShowsRecipientsWithoutCount() {
        Context context = RuntimeEnvironment.getApplication();
        StandardListItemHandler handler = new StandardListItemHandler(context, flags(true, false));
        BaseListItemHandler.sAvatarWidth = 1000f;

        MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "primary_text", "secondary_text",
                "tertiary_text", "account_id", "mime_type", "state", "timestamp", "primary_count",
                "secondary_count"});
        cursor.addRow(new Object[] {1, "2,Bob,Carol", "Quarterly report", "", "3",
                "vnd.android.cursor.item/vnd.bb.email-conversation", 0, 1700000000000L, 2, 2});
        cursor.moveToFirst();

        View row = LayoutInflater.from(context).inflate(LayoutResources.standard_read,
                new FrameLayout(context), false);
        StandardListItemHandler.ItemViewHolder holder =
                (StandardListItemHandler.ItemViewHolder) handler.createViewHolder(row);
        handler.bindCursor(cursor, holder);

        // Outgoing rows lead with the recipients (the count prefix stripped), then the subject.
        assertEquals("Bob,Carol", holder.primaryText.getText().toString());
        assertEquals("Quarterly report", holder.secondaryText.getText().toString());
        assertEquals("2", holder.countView.getText().toString());
        cursor.close();
    }

    /** A dual-SIM device: subscription 1 "Work SIM" tinted 0xFF2E7D32, subscription 2 "Home SIM". */
    public static void installTwoSims(Context context) {
        SubscriptionInfo work = ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(1)
                .setSimSlotIndex(0).setDisplayName("Work SIM").setIconTint(0xFF2E7D32).buildSubscriptionInfo();
        SubscriptionInfo home = ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(2)
                .setSimSlotIndex(1).setDisplayName("Home SIM").setIconTint(0xFFC62828).buildSubscriptionInfo();
        ShadowSubscriptionManager sims = Shadows.shadowOf(context.getSystemService(SubscriptionManager.class));
        sims.setActiveSubscriptionInfos(work, home);
        sims.setAllSubscriptionInfos(work, home);
    }

    /** On a dual-SIM device a call row names its SIM in the SIM's own colour. */
    @Test
    public void callRowShowsItsSimInTheSimsColour() {
        Context context = RuntimeEnvironment.getApplication();
        installTwoSims(context);
        StandardListItemHandler handler = new StandardListItemHandler(context, flags(false, false));
        BaseListItemHandler.sAvatarWidth = 1000f;

        MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "primary_text", "secondary_text",
                "tertiary_text", "account_id", "mime_type", "state", "timestamp", "system_extras"});
        cursor.addRow(new Object[] {7, "Bob", "555-0100", "", "1", "vnd.android.cursor.item/calls", 0,
                1765868400000L, "{\"subscription_id\":\"1\"}"});
        cursor.moveToFirst();
        View row = LayoutInflater.from(context).inflate(LayoutResources.standard_default,
                new FrameLayout(context), false);
        StandardListItemHandler.ItemViewHolder holder =
                (StandardListItemHandler.ItemViewHolder) handler.createViewHolder(row);
        handler.bindCursor(cursor, holder);

        assertEquals("Work SIM", holder.detailText.getText().toString());
        assertEquals(0xFF2E7D32, holder.detailText.getCurrentTextColor());
        cursor.close();
    }

    @Test
    public void imRowShowsPreviewAndNewMessageForEmptySender() {
        Context context = RuntimeEnvironment.getApplication();
        ImListItemHandler handler = new ImListItemHandler(context, flags(false, false));
        BaseListItemHandler.sAvatarWidth = 1000f;

        MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "primary_text", "secondary_text",
                "tertiary_text", "account_id", "mime_type", "state", "timestamp", "priority_state"});
        cursor.addRow(new Object[] {1, "See you at 5", "", "{}", "4",
                "vnd.android.cursor.item/vnd.bb.im-message", 0, 1700000000000L, 2});
        cursor.moveToFirst();

        View row = LayoutInflater.from(context).inflate(handler.getLayoutResId(cursor, false, false),
                new FrameLayout(context), false);
        StandardListItemHandler.ItemViewHolder holder =
                (StandardListItemHandler.ItemViewHolder) handler.createViewHolder(row);
        handler.bindCursor(cursor, holder);

        assertEquals("New Message", holder.primaryText.getText().toString());
        assertEquals("See you at 5", holder.secondaryText.getText().toString());
        assertEquals(View.GONE, holder.avatarView.getVisibility());
        // priority_state 2 (due date) shows the priority indicator.
        assertEquals(View.VISIBLE, holder.priorityIcon.getVisibility());
        cursor.close();
    }

    /** A row bound as the server search's launch row after a result shows no time; the result shows its own. */
    @Test
    public void launchRowShowsNoTime() {
        Context context = RuntimeEnvironment.getApplication();
        StandardListItemHandler handler = new StandardListItemHandler(context, flags(false, true));
        BaseListItemHandler.sAvatarWidth = 1000f;
        MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "primary_text", "secondary_text",
                "tertiary_text", "account_id", "mime_type", "state", "timestamp"});
        cursor.addRow(new Object[] {1, "bob@work.example", "Lunch", "", "1",
                "vnd.android.cursor.item/vnd.bb.email-message", 0, 1765868400000L});
        cursor.addRow(new Object[] {-1, "Search Work on the server", null, null, "1",
                "vnd.android.cursor.item/vnd.bb.remote-search-launch-item", null, null});
        cursor.moveToFirst();
        View row = LayoutInflater.from(context).inflate(handler.getLayoutResId(cursor, false, false),
                new FrameLayout(context), false);
        Robolectric.buildActivity(android.app.Activity.class).setup().get().setContentView(row);
        StandardListItemHandler.ItemViewHolder holder =
                (StandardListItemHandler.ItemViewHolder) handler.createViewHolder(row);

        handler.bindCursor(cursor, holder);
        assertTrue(holder.timeText.isShown());
        cursor.moveToNext();
        handler.bindCursor(cursor, holder);
        assertFalse(holder.timeText.isShown());
        cursor.close();
    }

    /** A snoozed row with no snooze details, bound after a snoozed row with them, shows no "Snoozed until" of the other message. */
    @Test
    public void snoozedRowWithoutDetailsShowsNoEarlierRowsSnooze() {
        Context context = RuntimeEnvironment.getApplication();
        StandardListItemHandler handler = new StandardListItemHandler(context, flags(false, false));
        BaseListItemHandler.sAvatarWidth = 1000f;
        // the hub's row status visitors, as ItemListUIDelegate registers them: one presenter for
        // snoozed (1) and restored (8) rows
        VisitorRegistry.clearVisitors();
        SnoozeStatusPresenter snoozeStatus = new SnoozeStatusPresenter();
        VisitorRegistry.registerStateVisitor(1L, snoozeStatus);
        VisitorRegistry.registerStateVisitor(8L, snoozeStatus);
        String snooze = "{\"snooze_uri\":\"" + new TimeReminderValue(1765900000000L, 501).toUri() + "\"}";
        MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "primary_text", "secondary_text",
                "tertiary_text", "account_id", "mime_type", "state", "timestamp", "timestamp_override",
                "system_state", "system_extras"});
        cursor.addRow(new Object[] {1, "bob@work.example", "Lunch", "", "1",
                "vnd.android.cursor.item/vnd.bb.email-message", 0, 1765868400000L, 1765868400000L, 5, snooze});
        cursor.addRow(new Object[] {2, "carol@work.example", "Budget", "", "1",
                "vnd.android.cursor.item/vnd.bb.email-message", 0, 1765872000000L, 1765872000000L, 5, null});
        cursor.moveToFirst();
        View row = LayoutInflater.from(context).inflate(handler.getLayoutResId(cursor, false, false),
                new FrameLayout(context), false);
        Robolectric.buildActivity(android.app.Activity.class).setup().get().setContentView(row);
        StandardListItemHandler.ItemViewHolder holder =
                (StandardListItemHandler.ItemViewHolder) handler.createViewHolder(row);

        handler.bindCursor(cursor, holder);
        assertTrue(holder.accentText.isShown());
        assertTrue(holder.accentText.getText().toString().startsWith("Snoozed until"));
        cursor.moveToNext();
        handler.bindCursor(cursor, holder);
        assertFalse(holder.accentText.isShown());
        VisitorRegistry.clearVisitors();
        cursor.close();
    }
}
