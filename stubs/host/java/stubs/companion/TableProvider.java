/*
 * Stand-in for the content providers of the companion app com.garrobex.infrastructure (accounts,
 * account registry, messages, folders, data graph, rules and alerts, search, settings, ...): one
 * SQLite store shared by all of them, one table per path ("content://AUTH/message/5" is row 5 of
 * table "message"; the data graph's "entity" and "entity_w_sep" name one table, so every list that
 * reads either shows the same rows; a query of "entity" finds the graph's folders too, the rows of
 * "linked_entity"). Tables and columns are made as the app first names them. Changes notify the
 * URI, the companion's notifier URI for the table and NOTIFY_CONTENT_CHANGED.
 */
package stubs.companion;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TableProvider extends ContentProvider {
    private static final Pattern NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");
    private static final Pattern ALIAS = Pattern.compile("(?i)([A-Za-z_][A-Za-z0-9_]*)\\s+AS\\s+\\w+");
    private static final Pattern NUMBER = Pattern.compile(
            "(?i).*(id|state|timestamp.*|count|type|types|size|flags|capabilities|status|color|dirty|deleted|icon"
                    + "|used.*|class|isowner|enabled)");
    /**
     * The data graph's link filter: an entity list queried for the links named in
     * linked_entity_mimes and link_types; an empty list ('', or '[]' in conversation mode) names
     * none and narrows nothing, other values match the entities whose own columns hold them.
     */
    private static final Pattern LINK = Pattern.compile("\\b(linked_entity_mimes|link_types) = \\?");
    private static final Pattern MISSING = Pattern.compile("no such (column|table): (?:\\w+\\.)?([\\w.]+)");

    static SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        return true;
    }

    /** The table a URI names: its path segments without a trailing row id, joined by '_'. */
    static String table(Uri uri) {
        List<String> segments = new ArrayList<>(uri.getPathSegments());
        if (!segments.isEmpty() && segments.get(segments.size() - 1).matches("\\d+")) {
            segments.remove(segments.size() - 1);
        }
        String table = segments.isEmpty() ? null : String.join("_", segments);
        // a conversation's entity URI (.../conversations/N) names its row of the conversation table;
        // the data graph's entity list and its list with separators are one table
        return "conversations".equals(table) ? "conversation" : "entity".equals(table) ? "entity_w_sep" : table;
    }

    private static String where(Uri uri, String selection) {
        // The app's query builder appends its GROUP BY to the selection, with or without a condition.
        if (selection != null && selection.trim().startsWith("GROUP BY")) {
            selection = "1 " + selection;
        }
        selection = selection == null ? null : LINK.matcher(selection).replaceAll("REPLACE(?, '[]', '') IN ('', $1)");
        String last = uri.getLastPathSegment();
        if (last == null || !last.matches("\\d+")) {
            return selection;
        }
        String byId = "_id = " + Long.parseLong(last);
        return selection == null || selection.isEmpty() ? byId : byId + " AND (" + selection + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        if ("true".equals(uri.getQueryParameter("message"))) {
            // A conversation's messages (its URI with message=true): the message rows that name it.
            List<String> named = new ArrayList<>();
            named.add(uri.buildUpon().clearQuery().build().toString());
            if (args != null) {
                named.addAll(java.util.Arrays.asList(args));
            }
            return query(new Uri.Builder().scheme("content").authority(uri.getAuthority()).appendPath("message").build(),
                    projection, "conversation_entity_uri = ?" + (selection == null ? "" : " AND (" + selection + ")"),
                    named.toArray(new String[0]), sortOrder);
        }
        String table = table(uri);
        if (table == null) {
            return null;
        }
        ensure(table, projection);
        Cursor cursor = retry(table, () -> db.query(source(uri, table), projection, where(uri, selection), args,
                null, null, sortOrder, uri.getQueryParameter("limit")));
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        if (uri.getPathSegments().contains("entity_w_sep")) {
            cursor.setExtras(sections(uri, selection, args, sortOrder));
        }
        cursor = "search_message".equals(table) ? Searchables.withLaunchItems(cursor, uri, selection, args) : cursor;
        // A device hands another app's cursor to the client wrapped (ContentResolver's CursorWrapper).
        return new android.database.CursorWrapper(cursor);
    }

    /**
     * What a query reads: the table, or for the data graph's "entity" its item rows and its folders
     * (linked_entity, the folders with their links), as the companion's graph holds both.
     */
    private static String source(Uri uri, String table) {
        if (!"entity_w_sep".equals(table) || !uri.getPathSegments().contains("entity")) {
            return quote(table);
        }
        ensure("linked_entity", (String[]) null);
        List<String> items = new ArrayList<>();
        List<String> folders = new ArrayList<>();
        Set<String> linked = new HashSet<>();
        try (Cursor c = db.rawQuery("PRAGMA table_info(" + quote("linked_entity") + ")", null)) {
            while (c.moveToNext()) {
                linked.add(c.getString(1).toLowerCase());
            }
        }
        try (Cursor c = db.rawQuery("PRAGMA table_info(" + quote(table) + ")", null)) {
            while (c.moveToNext()) {
                items.add(quote(c.getString(1)));
                folders.add(linked.contains(c.getString(1).toLowerCase()) ? quote(c.getString(1)) : "NULL");
            }
        }
        return "(SELECT " + String.join(", ", items) + " FROM " + quote(table) + " UNION ALL SELECT "
                + String.join(", ", folders) + " FROM " + quote("linked_entity") + ")";
    }

    /**
     * The data graph's list "with separators" gives its rows' sections by day, in row order: the
     * day (yyyyMMdd) of each run of rows with the same day of their timestamp, and its row count.
     */
    private Bundle sections(Uri uri, String selection, String[] args, String sortOrder) {
        ArrayList<String> titles = new ArrayList<>();
        ArrayList<Integer> counts = new ArrayList<>();
        ensure("entity_w_sep", new String[]{"timestamp"});
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.US);
        try (Cursor rows = db.query(quote("entity_w_sep"), new String[]{"timestamp"}, where(uri, selection), args,
                null, null, sortOrder, uri.getQueryParameter("limit"))) {
            while (rows.moveToNext()) {
                String title = day.format(new Date(rows.getLong(0)));
                if (titles.isEmpty() || !titles.get(titles.size() - 1).equals(title)) {
                    titles.add(title);
                    counts.add(0);
                }
                counts.set(counts.size() - 1, counts.get(counts.size() - 1) + 1);
            }
        }
        Bundle extras = new Bundle();
        extras.putStringArrayList("sect_titles", titles);
        extras.putIntegerArrayList("sect_counts", counts);
        return extras;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        values = new ContentValues(values);
        for (String key : values.keySet().toArray(new String[0])) {
            // A flag update on a new row starts from 0 ("(show_splat & ~-1) | 5" gives 5).
            Object value = values.get(key);
            if (value instanceof String && isExpression(key, (String) value)) {
                values.put(key, db.compileStatement("SELECT " + ((String) value).replaceAll("\\b" + Pattern.quote(key) + "\\b", "0"))
                        .simpleQueryForLong());
            }
        }
        // The companion's accounts belong to a profile: one inserted without it is the owner's (serial 0).
        if ("account".equals(table) && !values.containsKey("profile_id")) {
            values.put("profile_id", 0L);
        }
        ensure(table, values);
        ContentValues row = values;
        long id = retry(table, () -> db.insertOrThrow(quote(table), null, row));
        Uri inserted = ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
        MessageBodies.inserted(getContext(), inserted, row);
        notifyChange(uri);
        return inserted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        String table = table(uri);
        if (table == null || values.size() == 0) {
            return 0;
        }
        ensure(table, values);
        // A text value that is an expression over its own column ("state & -1073741825") is applied
        // as that expression, the way the app sends flag updates; other values are bound.
        StringBuilder sql = new StringBuilder("UPDATE ").append(quote(table)).append(" SET ");
        List<Object> bind = new ArrayList<>();
        String separator = "";
        for (String key : values.keySet()) {
            Object value = values.get(key);
            sql.append(separator);
            separator = ", ";
            if (value instanceof String && isExpression(key, (String) value)) {
                // A flag the row does not hold yet (NULL) starts from 0, as on insert.
                sql.append(quote(key)).append(" = (").append(((String) value).replaceAll("\\b" + Pattern.quote(key) + "\\b",
                        "IFNULL(" + quote(key) + ", 0)")).append(')');
            } else {
                sql.append(quote(key)).append(" = ?");
                bind.add(value);
            }
        }
        String where = where(uri, selection);
        if (where != null && !where.isEmpty()) {
            sql.append(" WHERE ").append(where);
        }
        if (args != null) {
            for (String arg : args) {
                bind.add(arg);
            }
        }
        int count = retry(table, () -> {
            SQLiteStatement statement = db.compileStatement(sql.toString());
            for (int i = 0; i < bind.size(); i++) {
                DatabaseUtils.bindObjectToProgram(statement, i + 1, bind.get(i));
            }
            return statement.executeUpdateDelete();
        });
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    private static boolean isExpression(String column, String value) {
        String rest = value.replaceAll("\\b" + Pattern.quote(column) + "\\b", "");
        return !rest.equals(value) && rest.matches("[\\s()&|~+\\-0-9]*") && rest.matches(".*[&|~+\\-].*");
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        String table = table(uri);
        if (table == null) {
            return 0;
        }
        ensure(table, (String[]) null);
        int count = retry(table, () -> db.delete(quote(table), where(uri, selection), args));
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    /** Message bodies are files (MessageBodies). */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return MessageBodies.open(getContext(), uri, mode);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** Lock state queries (ConciergeManager.queryLockState): the stand-in's store is never locked. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"pimbcp_lock_status".equals(method)) {
            return null;
        }
        Bundle result = new Bundle();
        result.putBoolean(Intent.EXTRA_RETURN_RESULT, false);
        return result;
    }

    void notifyChange(Uri uri) {
        android.content.ContentResolver resolver = getContext().getContentResolver();
        // The same rows show under the provider's unified authority and the other way round.
        for (String authority : Companion.sameStore(uri.getAuthority())) {
            resolver.notifyChange(uri.buildUpon().authority(authority).clearQuery().build(), null);
            if ("entity_w_sep".equals(table(uri))) {
                // the one table's other name: its observers see the change too
                String other = uri.getPathSegments().contains("entity") ? "entity_w_sep" : "entity";
                resolver.notifyChange(new Uri.Builder().scheme("content").authority(authority).appendPath(other).build(), null);
            }
        }
        String notifier = Companion.notifierAuthority(uri.getAuthority());
        if (notifier != null) {
            resolver.notifyChange(new Uri.Builder().scheme("content").authority(notifier)
                    .appendEncodedPath(table(uri)).build(), null);
        }
        resolver.notifyChange(Uri.parse("content://com.garrobex.infrastructure.NOTIFY_CONTENT_CHANGED"), null);
    }

    static String quote(String name) {
        return '"' + name.replace("\"", "\"\"") + '"';
    }

    /** Makes the table and the plain columns named (a projection entry "duid AS _id" names duid). */
    static void ensure(String table, String[] columns) {
        ensure(table, columns, null);
    }

    static void ensure(String table, ContentValues values) {
        ensure(table, values.keySet().toArray(new String[0]), values);
    }

    /**
     * A column takes the type of the first value stored in it; one first named in a query or a
     * contract is INTEGER when its name says it holds a number (ids, states, times, counts,
     * types, flags), so that the app's selection arguments (always text) match it, else TEXT. An
     * account attribute's value column has no type: each value keeps its own (a text attribute and
     * an integer one, the sync window, in one column).
     */
    private static synchronized void ensure(String table, String[] columns, ContentValues values) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + quote(table) + " (_id INTEGER PRIMARY KEY AUTOINCREMENT)");
        if (columns == null) {
            return;
        }
        Set<String> present = new HashSet<>();
        try (Cursor c = db.rawQuery("PRAGMA table_info(" + quote(table) + ")", null)) {
            while (c.moveToNext()) {
                present.add(c.getString(1).toLowerCase());
            }
        }
        for (String column : columns) {
            Matcher alias = ALIAS.matcher(column == null ? "" : column.trim());
            String name = alias.matches() ? alias.group(1) : column;
            boolean named = values != null ? values.containsKey(name) : name != null && NAME.matcher(name).matches();
            if (named && present.add(name.toLowerCase())) {
                Object value = values == null ? null : values.get(name);
                String type = "value".equals(name) && table.endsWith("attribute") ? "BLOB"
                        : value instanceof String ? "TEXT" : value instanceof byte[] ? "BLOB"
                        : value instanceof Float || value instanceof Double ? "REAL"
                        : value != null || NUMBER.matcher(name).matches() ? "INTEGER" : "TEXT";
                db.execSQL("ALTER TABLE " + quote(table) + " ADD COLUMN " + quote(name) + " " + type);
            }
        }
    }

    /** Runs a statement, adding a column that the selection or sort order names and the table lacks. */
    static <T> T retry(String table, Callable<T> statement) {
        for (int i = 0; ; i++) {
            try {
                return statement.call();
            } catch (SQLiteException e) {
                Matcher m = MISSING.matcher(String.valueOf(e.getMessage()));
                if (i > 50 || !m.find() || !"column".equals(m.group(1))) {
                    throw e;
                }
                ensure(table, new String[]{m.group(2)});
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
