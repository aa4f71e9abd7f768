/*
 * Stand-in for the companion app's message search (com.garrobex.infrastructure): the searchable it
 * declares under its meta-data "message.searchables" (read by the hub's SearchablesLoader through
 * SearchableRegistry), and the rows its search provider serves for it
 * (content://com.garrobex.unified.search.provider/search/message): the data graph's listed items
 * with their messages' sender and subject, and ALL_COLUMN, all of the searched text; after them,
 * for a search by text, the rows that launch that search on the server (RemoteSearchActivity).
 */
package stubs.companion;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Xml;

import org.robolectric.shadows.ShadowPackageManager;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import provider.SearchUris;

final class Searchables {
    /** The id the meta-data gives the searchable's XML in the companion's resources. */
    private static final int XML_ID = 0x7f140001;
    /** The search provider's type of an email message: the items the hub's search asks for. */
    private static final int EMAIL_TYPE = 22;
    private static final String ENTITY = "_id account_id mime_type duid uri primary_text secondary_text tertiary_text"
            + " timestamp state group_id primary_count secondary_count timestamp_override system_state system_extras"
            + " priority_state categories";
    /** The type of the row that launches a search on the server (StandardListItemHandler). */
    private static final String LAUNCH_ITEM = "vnd.android.cursor.item/vnd.bb.remote-search-launch-item";
    /** Hidden filters: what the hub hands on as URI parameters, not as columns. */
    private static final String[] URI_PARAMS = {"source_folder_id", "remote_search_account_ids", "filter_priority_only"};

    private Searchables() {
    }

    static void install(Context context, ApplicationInfo companion) {
        StringBuilder xml = new StringBuilder("<UniversalSearch><searchable uri_authority=\"com.garrobex.unified.search.provider\""
                + " uri_path=\"search/message\" mime_type=\"universalsearch/vnd.bb.message\" resource_package=\""
                + Companion.PACKAGE + "\"><list_item_mapping>");
        for (String column : ENTITY.split(" ")) {
            xml.append("<map_item list_item_column=\"").append(column).append("\" mapped_column=\"").append(column).append("\"/>");
        }
        xml.append("</list_item_mapping><filter_criteria>");
        for (String column : new String[]{"ALL_COLUMN", "sender", "subject"}) {
            xml.append("<filter domain_column=\"").append(column).append("\" label_display_name=\"").append(column)
                    .append("\" type=\"TEXT\" apply_as=\"SELECTION_PARAM\" visible=\"true\"/>");
        }
        for (String column : URI_PARAMS) {
            xml.append("<filter domain_column=\"").append(column).append("\" label_display_name=\"").append(column)
                    .append("\" type=\"TEXT\" apply_as=\"URI_PARAM\" visible=\"false\"/>");
        }
        xml.append("</filter_criteria></searchable></UniversalSearch>");
        String text = xml.toString();
        companion.metaData = new Bundle();
        companion.metaData.putInt("message.searchables", XML_ID);
        Resources app = context.getResources();
        ShadowPackageManager.resources.put(Companion.PACKAGE,
                new Resources(app.getAssets(), app.getDisplayMetrics(), app.getConfiguration()) {
                    @Override
                    public XmlResourceParser getXml(int id) {
                        return id == XML_ID ? parser(text) : super.getXml(id);
                    }
                });
        // The provider's rows: each listed email item of the data graph with its message.
        TableProvider.db.execSQL("CREATE VIEW IF NOT EXISTS search_message AS SELECT e.*, m.sender AS sender,"
                + " m.subject AS subject, coalesce(m.sender, '') || ' ' || coalesce(m.subject, '') AS ALL_COLUMN,"
                + " CAST(CASE WHEN e.mime_type = '" + EmailMenuProvider.MIME_TYPES[0] + "' THEN " + EMAIL_TYPE + " END AS INTEGER) AS type"
                + " FROM entity_w_sep e LEFT JOIN message m ON e.uri = 'content://com.garrobex.message.provider/message/' || m._id");
    }

    /**
     * The search's rows, then, for a search by text, a row per account searched
     * (remote_search_account_ids) that launches the search on the server: its URI is the remote
     * search's (SearchUris.REMOTE_SEARCH_URI) with the searched text under its field's name, the
     * account and the source folder the search names.
     */
    static Cursor withLaunchItems(Cursor rows, Uri uri, String selection, String[] args) {
        Uri.Builder launch = SearchUris.REMOTE_SEARCH_URI.buildUpon();
        boolean text = false;
        Matcher field = Pattern.compile("\\b(ALL_COLUMN|sender|subject) LIKE \\?").matcher(selection == null ? "" : selection);
        while (field.find() && args != null) {
            int arg = selection.substring(0, field.end()).replaceAll("[^?]", "").length() - 1;
            launch.appendQueryParameter(field.group(1), args[arg].replaceAll("^%|%$", ""));
            text = true;
        }
        String accounts = uri.getQueryParameter("remote_search_account_ids");
        if (!text || accounts == null || accounts.isEmpty()) {
            return rows;
        }
        MatrixCursor items = new MatrixCursor(rows.getColumnNames());
        for (String account : accounts.split(",")) {
            Uri.Builder search = launch.build().buildUpon().appendQueryParameter("account_id", account);
            if (uri.getQueryParameter("source_folder_id") != null) {
                search.appendQueryParameter("source_folder_id", uri.getQueryParameter("source_folder_id"));
            }
            String name = account;
            try (Cursor c = TableProvider.db.query("account", new String[]{"display_name"}, "_id = ?", new String[]{account}, null, null, null)) {
                name = c.moveToFirst() ? c.getString(0) : name;
            }
            MatrixCursor.RowBuilder row = items.newRow();
            row.add("_id", -Long.parseLong(account)).add("account_id", Long.parseLong(account)).add("mime_type", LAUNCH_ITEM)
                    .add("uri", search.build().toString()).add("primary_text", "Search " + name + " on the server");
        }
        return new MergeCursor(new Cursor[]{rows, items});
    }

    /** The XML as a resource parser (its pull-parser half; there is no compiled attribute set). */
    private static XmlResourceParser parser(String text) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(text));
            return (XmlResourceParser) Proxy.newProxyInstance(Searchables.class.getClassLoader(),
                    new Class<?>[]{XmlResourceParser.class}, (proxy, method, args) -> {
                        if ("close".equals(method.getName())) {
                            return null;
                        }
                        try {
                            return XmlPullParser.class.getMethod(method.getName(), method.getParameterTypes()).invoke(parser, args);
                        } catch (InvocationTargetException e) {
                            throw e.getCause();
                        }
                    });
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
