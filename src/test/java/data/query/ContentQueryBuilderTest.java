package data.query;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.garrobex.common.content.query.ContentQuery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.query.QueryClauses;

/** Built selections, run on SQLite: whereNotAnd leaves out the rows its clause matches. */
@RunWith(RobolectricTestRunner.class)
public class ContentQueryBuilderTest {

    @Test
    public void whereNotAndExcludesTheRowsItsClauseMatches() {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE item (_id INTEGER PRIMARY KEY, account_id INTEGER, system_state INTEGER)");
        db.execSQL("INSERT INTO item (account_id, system_state) VALUES (1, 0), (1, 1), (1, 9), (2, 9)");

        ContentQuery query = new ContentQueryBuilder()
                .setUri(Uri.parse("content://test/item"))
                .where(QueryClauses.equalTo("account_id", 1))
                .whereNotAnd(QueryClauses.equalTo("system_state", 9).or(QueryClauses.equalTo("system_state", 5)))
                .orderByDesc("_id")
                .build();

        try (Cursor c = db.query("item", new String[]{"system_state"}, query.getSelection(),
                query.getSelectionArgs(), null, null, query.getSortOrder())) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals(1, c.getInt(0));
            c.moveToNext();
            assertEquals(0, c.getInt(0));
        }
    }
}
