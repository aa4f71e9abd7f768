package app.widget2;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.StyleSpan;
import android.widget.RemoteViews;

import com.garrobex.hub.R;
import com.garrobex.hub.settings.SettingsPreferences;
import com.google.common.base.Preconditions;

import java.util.Calendar;

import app.widget.items.WidgetListItem;

/**
 * Builds one row of the widget list as RemoteViews. ListRowBuilder starts at layout type 3 and
 * drops one line for each empty subject or date taken from a WidgetListItem. build() then picks
 * the one-, two- or three-line layout. The static *IdFor helpers map the same type to that
 * layout's view ids for text colours, divider, click fill-in intent, colour ribbon and type icon.
 * The type icon id is stored on the built widget and read back through getTypeIconId.
 */
public final class ListRowWidget extends RemoteViews {
    /**
     * Stays -1 until build() assigns the id that matches the chosen layout.
     */
    private int typeIconId = -1;

    /**
     * layoutType is 3, 2 or 1 and counts how many text lines the row shows. timeLabel stays null
     * until setTime is called.
     */
    public static class ListRowBuilder {
        private int layoutType;
        private boolean highlighted;
        private int backgroundColor;
        private final Context context;
        private SpannableString participants;
        private SpannableString secondLine;
        private SpannableString thirdLine;
        private Intent clickIntent;
        private SpannableString timeLabel;

        /**
         * The isShowPrimaryFirst preference decides the order: when true, the display text goes
         * first and the title second; when false, they swap. A null first text becomes an empty
         * string but does not change the layout type.
         */
        public ListRowBuilder(Context context,
                              WidgetListItem item) {
            this(context);
            Preconditions.checkNotNull(item);

            SettingsPreferences prefs = new SettingsPreferences(this.context);

            String strParticipants = prefs.isShowPrimaryFirst() ? item.getDisplayText() : item.getTitle();
            if (strParticipants == null) {
                strParticipants = "";
            }
            participants = new SpannableString(strParticipants);

            // every empty line drops the row to a layout with one line less
            String subject = prefs.isShowPrimaryFirst() ? item.getTitle() : item.getDisplayText();
            // Example: an empty subject with date "Mon" gives layoutType 3 - 1 = 2, and the
            // two-line layout shows "Mon" in its second line. An empty subject and an empty date
            // give 1, the one-line layout.
            if (TextUtils.isEmpty(subject)) {
                layoutType--;
            }
            secondLine = toSpannable(subject);

            String thirdLineText = item.getDate();
            if (TextUtils.isEmpty(thirdLineText)) {
                layoutType--;
            }
            thirdLine = toSpannable(thirdLineText);
            // After this, secondLine and thirdLine are the same SpannableString object, so
            // boldSecondLine also bolds the third line's text.
            if (TextUtils.isEmpty(subject)) {
                // With an empty subject the date moves up into the second line.
                secondLine = thirdLine;
            }
        }

        /**
         * Sets only the context and the three-line default, leaving every text null. With this
         * constructor alone, the bold methods do nothing.
         */
        public ListRowBuilder(Context context) {
            this.layoutType = 3;
            this.backgroundColor = 0;

            Preconditions.checkNotNull(context);
            this.context = context;
        }

        public ListRowBuilder setBackgroundColor(int color) {
            backgroundColor = color;
            return this;
        }

        /**
         * The span covers the whole current text. It has effect only after the item constructor
         * has filled participants.
         */
        public ListRowBuilder boldParticipants() {
            if (participants != null) {
                participants.setSpan(new StyleSpan((android.graphics.Typeface.BOLD)), 0, participants.length(), 0);
            }

            return this;
        }

        public ListRowBuilder boldSecondLine() {
            if (secondLine != null) {
                secondLine.setSpan(new StyleSpan((android.graphics.Typeface.BOLD)), 0, secondLine.length(), 0);
            }
            return this;
        }

        /**
         * Layout types 1 and 2 choose their own layouts; 3 or any other value falls to the
         * three-line default. Each id lookup uses the same layoutType, so the ids always belong to
         * the inflated layout.
         */
        public ListRowWidget build() {
            int[] participantViews = participantIdsFor(layoutType);
            int[] secondViews = secondLineIdsFor(layoutType);

            ListRowWidget listRowWidget = buildRow(layoutType);
            // Highlighted rows get the primary text colour on participants and time, the secondary
            // colour on the remaining lines, and a recoloured divider.
            if (highlighted) {
                applyTextColors(listRowWidget, participantViews, secondViews, dividerIdFor(layoutType));
            }

            if (clickIntent != null) {
                // The platform merges this fill-in intent with the list's PendingIntent template
                // when the detail pane is clicked.
                listRowWidget.setOnClickFillInIntent(detailPaneIdFor(layoutType), clickIntent);
            }

            // Always set, so an unset background colour of 0 makes the ribbon transparent.
            listRowWidget.setInt(colorRibbonIdFor(layoutType),
                    "setBackgroundColor",
                    backgroundColor);

            listRowWidget.typeIconId = typeIconIdFor(layoutType);

            return listRowWidget;
        }

        /**
         * Compares calendar year, month and day of the event with the current moment in the
         * default time zone. A same-day event shows only an abbreviated time. Any other day shows
         * an abbreviated month and day without the year, even for a different year.
         */
        private String formatTime(long millis) {
            // if time displayed for today it should be time
            // else it should be date for other days
            final Calendar eventCal = Calendar.getInstance();
            eventCal.setTimeInMillis(millis);

            final Calendar today = Calendar.getInstance();
            final int todayYear = today.get(Calendar.YEAR);
            final int eventYear = eventCal.get(Calendar.YEAR);
            final int todayMonth = today.get(Calendar.MONTH);
            final int eventMonth = eventCal.get(Calendar.MONTH);
            final int todayDay = today.get(Calendar.DATE);
            final int eventDay = eventCal.get(Calendar.DATE);

            int flags;
            if (todayYear == eventYear && todayMonth == eventMonth && todayDay == eventDay) {
                // if this is for today, use time
                flags = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_ABBREV_TIME;
            } else {
                // if this is for other days, use date
                flags = DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_ABBREV_MONTH;
            }

            return DateUtils.formatDateTime(context, millis, flags);
        }

        public ListRowBuilder setClickIntent(Intent clickIntent) {
            Preconditions.checkNotNull(clickIntent);
            this.clickIntent = clickIntent;
            return this;
        }

        /**
         * The one-line layout has no second-line view and the two-line layout has no third-line
         * view, so those texts are dropped. A null timeLabel is passed as is.
         */
        private ListRowWidget buildRow(int layoutType) {
            ListRowWidget listRowWidget;
            switch (layoutType) {
                case 1:
                    listRowWidget = new ListRowWidget(context, R.layout.hub_app_widget_list_row_layout_one_line);
                    listRowWidget.setTextViewText(R.id.wlo_oneline_widget_content_participants, participants);
                    listRowWidget.setTextViewText(R.id.wlo_oneline_widget_content_time_label, timeLabel);
                    break;
                case 2:
                    listRowWidget = new ListRowWidget(context, R.layout.hub_app_widget_list_row_layout_two_lines);
                    listRowWidget.setTextViewText(R.id.wlo_twolines_widget_content_participants, participants);
                    listRowWidget.setTextViewText(R.id.wlo_twolines_widget_content_second_line, secondLine);
                    listRowWidget.setTextViewText(R.id.wlo_twolines_widget_content_time_label, timeLabel);
                    break;
                default:
                    listRowWidget = new ListRowWidget(context, R.layout.hub_app_widget_list_row_layout);
                    listRowWidget.setTextViewText(R.id.widget_content_participants, participants);
                    listRowWidget.setTextViewText(R.id.widget_content_second_line, secondLine);
                    listRowWidget.setTextViewText(R.id.widget_content_third_line, thirdLine);
                    listRowWidget.setTextViewText(R.id.widget_content_time_label, timeLabel);
                    break;
            }
            return listRowWidget;
        }

        /**
         * Colours are read from resources on every call. The divider is recoloured alongside the
         * text, since the dark text colours apply only to highlighted rows.
         */
        private void applyTextColors(RemoteViews views, int[] primaryTextViews, int[] secondaryTextViews, int dividerViewId) {
            Resources resources = context.getResources();

            int primaryColor = resources.getColor(R.color.primary_text_dark);
            for (int i : primaryTextViews) {
                views.setTextColor(i, primaryColor);
            }

            int secondaryColor = resources.getColor(R.color.secondary_text_dark);
            for (int i : secondaryTextViews) {
                views.setTextColor(i, secondaryColor);
            }

            views.setInt(dividerViewId, "setBackgroundColor", resources.getColor(R.color.bbtheme_dark_drawableTintColourSecondary));
        }

        /**
         * Turns null into an empty string, so the text setters never receive null from here. The
         * emptiness checks on the raw strings happen before this call.
         */
        private SpannableString toSpannable(String element) {
            return new SpannableString(element != null ? element : "");
        }

        public ListRowBuilder setHighlighted(boolean highlighted) {
            this.highlighted = highlighted;
            return this;
        }

        /**
         * formatTime's result is guarded against null, giving an empty label instead.
         */
        public ListRowBuilder setTime(long time) {
            String timeString = formatTime(time);
            timeLabel = new SpannableString(timeString != null ? timeString : "");
            return this;
        }
    }

    public int getTypeIconId() {
        return typeIconId;
    }

    /**
     * Every *IdFor helper follows the same mapping as buildRow: 1 gives one-line ids, 2 gives
     * two-line ids, and anything else gives three-line ids. A new layout type has to be added to
     * all of them.
     */
    private static int detailPaneIdFor(int layoutType) {
        switch(layoutType) {
            case 1: {
                return R.id.wlo_oneline_widget_detail_pane;
            }
            case 2: {
                return R.id.wlo_twolines_widget_detail_pane;
            }
            default: {
                return R.id.widget_detail_pane;
            }
        }
    }

    /**
     * The time label is listed with the participants, so highlighted rows give it the primary
     * colour.
     */
    private static int[] participantIdsFor(int layoutType) {
        switch(layoutType) {
            case 1: {
                return new int[]{R.id.wlo_oneline_widget_content_participants, R.id.wlo_oneline_widget_content_time_label};
            }
            case 2: {
                return new int[]{R.id.wlo_twolines_widget_content_participants, R.id.wlo_twolines_widget_content_time_label};
            }
            default: {
                return new int[]{R.id.widget_content_participants, R.id.widget_content_time_label};
            }
        }
    }

    private static int[] secondLineIdsFor(int layoutType){
        switch (layoutType) {
            case 1: {
                // The one-line layout has no secondary text views to recolour.
                return new int[]{};
            }
            case 2: {
                return new int[]{R.id.wlo_twolines_widget_content_second_line};
            }
            default: {
                return new int[]{R.id.widget_content_second_line, R.id.widget_content_third_line};
            }
        }
    }

    private static int dividerIdFor(int layoutType) {
        switch (layoutType) {
            case 1: {
                return R.id.wlo_oneline_divider;
            }
            case 2: {
                return R.id.wlo_twolines_divider;
            }
            default: {
                return R.id.widget_divider;
            }
        }
    }

    private static int colorRibbonIdFor(int layoutType) {
        switch (layoutType) {
            case 1: {
                return R.id.wlo_oneline_widget_row_account_color_ribbon;
            }
            case 2: {
                return R.id.wlo_twolines_widget_row_account_color_ribbon;
            }
            default: {
                return R.id.widget_row_account_color_ribbon;
            }
        }
    }

    private static int typeIconIdFor(int layoutType) {
        switch (layoutType) {
            case 1: {
                return R.id.wlo_oneline_widget_row_type_icon;
            }
            case 2: {
                return R.id.wlo_twolines_widget_row_type_icon;
            }
            default: {
                return R.id.widget_row_type_icon;
            }
        }
    }

    /**
     * Rows are created only through buildRow, which fixes the layout before build() fills in
     * typeIconId.
     */
    private ListRowWidget(Context context, int layoutId) {
        super(context.getPackageName(), layoutId);
    }
}
