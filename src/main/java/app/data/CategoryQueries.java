package app.data;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.garrobex.message.service.CategoryValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.log.DeviceUtils;
import provider.CategoryContract;

/**
 * Query the categories of an item.
 */
public class CategoryQueries {

    /**
     * Parse the given category string in the format
     * "name0,color0;name1,color1", into the corresponding Java object.
     */
    public static List<CategoryValue> parse(final String cats) {
        String[] elements;
        String[] tuple;
        CategoryValue cat;

        ArrayList<CategoryValue> list = new ArrayList<>();

        // Entries are split on ';' and each entry on ','. An entry is skipped if it does not have
        // exactly two parts, has an empty name or has a non-digit color. For example,
        // "Work,3;;a,b,c;Home,x" yields only Work.
        elements = cats.split(";");
        for (String element : elements) {
            if (TextUtils.isEmpty(element)) {
                continue;
            }

            tuple = element.split(",");
            if (tuple.length != 2) {
                continue;
            }

            if (TextUtils.isEmpty(tuple[0])) {
                continue;
            }

            if (!TextUtils.isDigitsOnly(tuple[1])) {
                continue;
            }

            cat = new CategoryValue();
            cat.setName(tuple[0]);
            // The number is an ordinal into CategoryColor, so "3" maps to values()[3]. The enum
            // order must therefore stay fixed.
            cat.setColor(CategoryValue.CategoryColor.values()[Integer.parseInt(tuple[1])]);
            list.add(cat);
        }

        return list;
    }

    /**
     * Return a list of all categories with the given name, for the account provided.
     *
     * @param context   application context
     * @param aCatNames to look for
     * @param aAcctId   for which to look.
     * @return a list of the categories that were found
     */
    public static List<CategoryValue> queryByNames(final Context context,
                                                   final List<String> aCatNames,
                                                   final long aAcctId) {
        List<CategoryValue> values = new ArrayList<>();

        // An empty name list runs no query and returns an empty list. The same happens when
        // DeviceUtils reports the device as not enabled.
        if (DeviceUtils.isEnabled(context) && aCatNames.size() > 0) {
            // Build where clause.
            StringBuilder whereClause = new StringBuilder();
            // There is one placeholder per name, so two names give "account_id = ? AND (name = ?
            // OR name = ?)".
            whereClause.append("account_id").append(" = ? AND (").append("name").append(" = ?");

            for (int i = 1; i < aCatNames.size(); i++) {
                whereClause.append(" OR ").append("name").append(" = ?");
            }

            whereClause.append(')');

            // Build where arguments.
            String[] whereArgs = new String[aCatNames.size() + 1];
            // The arguments follow the placeholder order: the account id first, then the names in
            // list order.
            whereArgs[0] = String.valueOf(aAcctId);

            for (int i = 0; i < aCatNames.size(); i++) {
                whereArgs[i + 1] = aCatNames.get(i);
            }

            try (Cursor cursor = context.getContentResolver().query(
                    CategoryContract.Category.CONTENT_URI, CategoryContract.Category.FULL_PROJECTION,
                    whereClause.toString(), whereArgs, null)) {
                // A null cursor yields an empty list.
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        values.add(new CategoryValue(cursor));
                    }
                }
            }
        }

        return values;
    }

    /**
     * Return a list of all categories for the given account.
     *
     * @param context application context.
     * @param aAcctId id to query.
     * @return a list of categories that the given account can have
     */
    public static List<CategoryValue> queryByAccount(final Context context, final long aAcctId) {
        List<CategoryValue> values = new ArrayList<>();

        if (!DeviceUtils.isEnabled(context)) {
            return values;
        }

        try (Cursor cursor = context.getContentResolver().query(
                CategoryContract.Category.CONTENT_URI, CategoryContract.Category.FULL_PROJECTION, "account_id = ?",
                new String[] {String.valueOf(aAcctId)}, null)) {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    values.add(new CategoryValue(cursor));
                }
            }
        }

        return values;
    }

    /**
     * Reads the categories corresponding to the given message Uri.
     */
    public static List<CategoryValue> queryByUri(final Context context, final Uri aMsgUri) {
        if (DeviceUtils.isEnabled(context)) {
            // First we need to query the message itself, in order to retrieve
            // the account id and category names.
            final String[] projection = new String[] {
                "account_id", "categories"
            };

            try (Cursor cursor = context.getContentResolver().query(aMsgUri, projection, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    long accountId = cursor.getLong(0);
                    String categoryNames = cursor.getString(1);
                    if (!TextUtils.isEmpty(categoryNames)) {
                        // The message's categories column holds comma-separated names. They are
                        // looked up under the message's own account.
                        return queryByNames(context, Arrays.asList(categoryNames.split(",")), accountId);
                    }
                }
            }
        }
        // This is reached when the device is not enabled, when the message row is missing, or when
        // the message has no categories.
        return new ArrayList<>();
    }
}
