package app.reminder;

import android.content.Context;
import android.net.Uri;

import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;

import java.util.Map;

/**
 * Builds the Uri of a location reminder value.
 * @deprecated
 * @see ConnectionReminderValue
 * @see TimeReminderValue
 */
@Deprecated
public class LocationReminderValue extends ReminderValue {
    /**
     * Location id for each profile, keyed in the Uri by the profile's serial number.
     */
    private Map<ProfileValue, String> locationIds;
    private int namedPlace;
    private float radiusInMeters;
    private int proximityEvent;
    private Context context;

    @Override
    public Uri toUri() {
        StringBuilder stringBuilder = buildUriPrefix();
        if (locationIds != null && !locationIds.isEmpty()) {
            // Ids of all profiles, encoded as a nested query string.
            Uri.Builder builder = new Uri.Builder();
            for(ProfileValue profile: locationIds.keySet()) {
                builder.appendQueryParameter(String.valueOf(profile.serialNumber), locationIds.get(profile));
            }
            stringBuilder.append("locationIds");
            stringBuilder.append('=');
            // Escaping keeps the nested query as a single value, e.g. 3=abc&7=xyz becomes
            // 3%3Dabc%267%3Dxyz.
            stringBuilder.append(Uri.encode(builder.build().getQuery()));
            stringBuilder.append('&');
            // Id of the current profile.
            stringBuilder.append("locationId");
            stringBuilder.append('=');
            // With no entry for the current profile, the text null is written.
            stringBuilder.append(locationIds.get(ProfileManager.getCurrentProfile(context)));
            stringBuilder.append('&');
        }
        // Zero passes the check, so the default radius is written as radiusInMeters=0.0; only a
        // negative radius leaves the key out.
        if (radiusInMeters >= 0) {
            stringBuilder.append("radiusInMeters");
            stringBuilder.append('=');
            stringBuilder.append(radiusInMeters);
            stringBuilder.append('&');
        }
        if ((proximityEvent == 1) ||
              (proximityEvent == 3) ||
              (proximityEvent == 2)) {
            stringBuilder.append("proximityEvent");
            stringBuilder.append('=');
            stringBuilder.append(proximityEvent);
            stringBuilder.append('&');
        }
        // Only the codes 1 and 2 write namedPlace and a placeType, and placeType is the last key,
        // so it has no trailing '&'.
        if ((namedPlace == 1) ||
                (namedPlace == 2)) {
            stringBuilder.append("namedPlace");
            stringBuilder.append('=');
            stringBuilder.append(namedPlace);
            stringBuilder.append('&');
            stringBuilder.append("placeType");
            stringBuilder.append('=');
            // Example: namedPlace 1 gives placeType=6 (HOME_ADDRESS) and namedPlace 2 gives
            // placeType=7 (WORK_ADDRESS).
            stringBuilder.append(namedPlace == 1 ?
                    ReminderType.HOME_ADDRESS.getValue() : ReminderType.WORK_ADDRESS.getValue());
        }
        return Uri.parse(stringBuilder.toString());
    }

    public int getNamedPlace() {
        return namedPlace;
    }
}
