package app.adapter;

import android.content.Context;
import android.text.format.DateUtils;

import com.garrobex.common.ui.list.SectionedListAdapter;
import com.garrobex.hub.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * The hub's sectioned list over a cursor: rows under date headers. The cursor's section titles are
 * days written yyyyMMdd (as BbListFragment reads them for a batch selection) and show as dates.
 */
public class HubBaseAdapter extends SectionedListAdapter {

    public HubBaseAdapter(Context context, BaseCursorAdapter adapter) {
        super(context, R.layout.list_section_header, adapter);
    }

    /**
     * A title that is not a yyyyMMdd day shows as it is.
     */
    @Override
    protected String formatSectionTitle(String title) {
        try {
            long day = new SimpleDateFormat("yyyyMMdd", Locale.US).parse(title).getTime();
            return DateUtils.formatDateTime(context, day,
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY);
        } catch (ParseException e) {
            return title;
        }
    }
}
