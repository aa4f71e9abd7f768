/*
 * Stand-in for the companion's fallback menu provider
 * (content://com.garrobex.menu.service.fallback_provider/menu), which the menu client asks when no
 * registered provider owns a mime type: it asks each registered guest provider of the request for
 * its items and answers with all of them.
 */
package stubs.companion;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;

import java.util.ArrayList;

public class MenuFallbackProvider extends CallProvider {
    private static final String KEY = "com.garrobex.menu.service.";

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"getMenuItems".equals(method) || extras == null) {
            return null;
        }
        Bundle result = new Bundle();
        result.putParcelableArrayList(KEY + "items", askGuests(getContext(), method, arg, extras));
        return result;
    }

    /** The items of each registered guest provider of the request (an owner merges them too). */
    static ArrayList<Parcelable> askGuests(Context context, String method, String arg, Bundle extras) {
        ArrayList<Parcelable> guests = extras.getParcelableArrayList(KEY + "guests");
        ArrayList<Parcelable> items = new ArrayList<>();
        Bundle request = new Bundle(extras);
        request.remove(KEY + "guests");
        for (Parcelable guest : guests == null ? new ArrayList<Parcelable>() : guests) {
            Bundle answer;
            try {
                answer = context.getContentResolver().call((Uri) guest, method, arg, request);
            } catch (IllegalArgumentException e) {
                continue; // a guest that is not installed any more
            }
            ArrayList<Parcelable> guestItems = answer == null ? null : answer.getParcelableArrayList(KEY + "items");
            if (guestItems != null) {
                items.addAll(guestItems);
            }
        }
        return items;
    }
}
