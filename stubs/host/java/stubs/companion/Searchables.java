/*
 * Stand-in for the companion app's message search (com.garrobex.infrastructure): the searchable it
 * declares under its meta-data "message.searchables" (read by the hub's SearchablesLoader through
 * SearchableRegistry), and the rows its search provider serves for it
 * (content://com.garrobex.unified.search.provider/search/message): the data graph's listed items
 * with their messages' sender and subject, and ALL_COLUMN, all of the searched text.
 */
package stubs.companion;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.util.Xml;

import org.robolectric.shadows.ShadowPackageManager;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

final class Searchables {
    /** The id the meta-data gives the searchable's XML in the companion's resources. */
    private static final int XML_ID = 0x7f140001;
    /** The search provider's type of an email message: the items the hub's search asks for. */
    private static final int EMAIL_TYPE = 22;
    private static final String ENTITY = "_id account_id mime_type duid uri primary_text secondary_text tertiary_text"
            + " timestamp state group_id primary_count secondary_count timestamp_override system_state system_extras"
            + " priority_state categories";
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
                    .append("\" type=\"TEXT\" apply_as=\"SELECTION\" visible=\"true\"/>");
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
