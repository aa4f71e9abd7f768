package provider;

import android.net.Uri;

/**
 * A class containing functionality to deal with calendar Uris.
 */
public final class CalendarUris extends ProviderUris {

    /**
     * Given a URI, change the authority part to the calendar authority.
     *
     * @param baseUri The base uri for auth changing.
     * @return The new Uri.
     */
    public static Uri withCalendarAuthority(Uri baseUri) {
        // Same as withAuthority with a fixed authority; path and query carry over.
        return baseUri.buildUpon().authority("com.garrobex.unified.calendar.provider").build();
    }
}
