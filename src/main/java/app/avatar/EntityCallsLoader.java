/*
 * Loads call-log entity rows, newest first, using a selection whose arguments are the phone
 * number, the calls MIME type and the URIs of entities linked to the given account. On the
 * background thread it reads the link rows from CallLogUtils and turns them into an IN list with
 * one placeholder per linked entity URI. It then sets this CursorLoader's uri, projection,
 * selection, arguments and sort order and hands the query to the superclass.
 */
package app.avatar;

import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.os.OperationCanceledException;

import app.attachment3.CallLogUtils;
import app.datagraph.DataGraphUris;
import provider.CallLogProjections;

public class EntityCallsLoader extends CursorLoader {
    public static final int loaderId = EntityCallsLoader.class.hashCode();

    private String accountId;

    private String phoneNumber;

    public EntityCallsLoader(Context context, String phoneNumber, String accountId) {
        super(context);
        this.accountId = accountId;
        this.phoneNumber = phoneNumber;
    }

    @Override
    public Cursor loadInBackground() {
        // Cancellation is checked under the loader's own lock before any work, so a load cancelled
        // before it starts throws OperationCanceledException instead of querying.
        synchronized (this) {
            if (isLoadInBackgroundCanceled()) {
                throw new OperationCanceledException();
            }
        }


        Context context = getContext();
        if (context != null) {
            Cursor hubEntitiesCursor = CallLogUtils.queryLinks(context, accountId, 0);
            if (hubEntitiesCursor != null) {
                // The placeholder list grows in step with the URI array: two link rows give
                // "(?,?)" and two from_entity_uri values, which later fill args[2] and args[3];
                // with no rows the list is "()" and only the two fixed arguments remain.
                StringBuilder entitiesInSelectBuilder = new StringBuilder("(");
                String[] hubEntities = new String[hubEntitiesCursor.getCount()];
                if (hubEntitiesCursor.moveToFirst()) {
                    int i = 0;
                    do {
                        if (!hubEntitiesCursor.isAfterLast()) {
                            if (i > 0) {
                                entitiesInSelectBuilder.append(',');
                            }
                            entitiesInSelectBuilder.append('?');
                            hubEntities[i++] = hubEntitiesCursor.getString(hubEntitiesCursor.getColumnIndex("from_entity_uri"));
                        }
                    } while (hubEntitiesCursor.moveToNext());
                }
                entitiesInSelectBuilder.append(")");
                String entitiesInSelect = entitiesInSelectBuilder.toString();
                // The links cursor is closed once its values are copied, before the main query
                // runs.
                hubEntitiesCursor.close();

                // Selection arguments: the phone number, the calls MIME type, then the linked entity URIs.
                String[] args = new String[2 + hubEntities.length];
                args[0] = phoneNumber;
                args[1] = "vnd.android.cursor.item/calls";
                int index = 2;
                for (int i = 0; i < hubEntities.length; i++) {
                    args[index++] = hubEntities[i];
                }
                setUri(DataGraphUris.ENTITY_W_SEP_URI);
                setProjection(CallLogProjections.MESSAGE_PROJECTION);
                // The IN list is appended to the fixed selection prefix, so its count of '?' must
                // equal hubEntities.length for the arguments to line up.
                setSelection(CallLogProjections.SELECT_ACCOUNT_URI_IN_SELECTION + entitiesInSelect);
                setSelectionArgs(args);
                setSortOrder("timestamp DESC");
            }
        }
        // When there is no context or no links cursor, the query falls through with whatever uri
        // and selection are already set, or returns null when no uri has been set.
        if (getUri() == null) {
            return null;
        }
        return super.loadInBackground();
    }
}
