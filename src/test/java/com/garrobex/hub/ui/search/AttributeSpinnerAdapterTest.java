package com.garrobex.hub.ui.search;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.hubitem.FlagSet;
import com.garrobex.common.content.query.ContentQuery;
import data.query.ContentQueryBuilder;

/** The search bar's "show only" spinner: a checked attribute becomes a state filter of the query. */
@RunWith(RobolectricTestRunner.class)
public class AttributeSpinnerAdapterTest {

    @Test
    public void checkedFlaggedFiltersTheSearchByTheFlaggedBit() {
        FlagSet state = new FlagSet("state");
        AttributeSpinnerAdapter adapter = new AttributeSpinnerAdapter(RuntimeEnvironment.getApplication(), state);
        assertArrayEquals(new String[]{"With attachments", "Flagged", "High importance", "Unread"}, adapter.getDisplayNames());

        adapter.onItemChecked(null, null, 1, true);
        adapter.applyChanges();
        assertTrue(state.isSet(2));
        assertFalse(state.isSet(3));

        ContentQueryBuilder query = new ContentQueryBuilder().setUri(Uri.parse("content://com.garrobex.unified.search.provider/search"));
        state.addQueryFilter(query);
        ContentQuery built = query.build();
        assertTrue(built.getSelection(), built.getSelection().contains("state"));
        for (String arg : built.getSelectionArgs()) {
            assertEquals("16384", arg);
        }
    }
}
