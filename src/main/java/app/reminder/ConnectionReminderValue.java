package app.reminder;

import android.content.Context;
import android.net.Uri;

import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;

import java.util.Map;

/**
 * Builds the Uri of a connection reminder value.
 * @deprecated
 * @see LocationReminderValue
 * @see TimeReminderValue
 */
@Deprecated
public class ConnectionReminderValue extends ReminderValue {
    /**
     * Connection id for each profile; toUri writes each entry under the profile's serial number.
     */
    private Map<ProfileValue, String> connectionIds;
    private int connectionType;
    private int proximityEvent;
    private boolean anyConnection;
    private Context context;

    @Override
    public Uri toUri() {
        StringBuilder stringBuilder = buildUriPrefix();
        if (connectionIds != null && !connectionIds.isEmpty()) {
            // Ids of all profiles, encoded as a nested query string.
            Uri.Builder builder = new Uri.Builder();
            for(ProfileValue profile: connectionIds.keySet()) {
                builder.appendQueryParameter(String.valueOf(profile.serialNumber), connectionIds.get(profile));
            }
            stringBuilder.append("connectionIds");
            stringBuilder.append('=');
            // Uri.encode escapes the nested '=' and '&' so the whole map travels as one parameter
            // value, e.g. 3=abc&7=xyz becomes 3%3Dabc%267%3Dxyz.
            stringBuilder.append(Uri.encode(builder.build().getQuery()));
            stringBuilder.append('&');
            // Id of the current profile.
            stringBuilder.append("connectionId");
            stringBuilder.append('=');
            // If the map has no entry for the current profile, StringBuilder writes the text null
            // here.
            stringBuilder.append(connectionIds.get(ProfileManager.getCurrentProfile(context)));
            stringBuilder.append('&');
        }
        // Any other proximity value leaves the key out of the Uri.
        if ((proximityEvent == 1) ||
              (proximityEvent == 3) ||
              (proximityEvent == 2)) {
            stringBuilder.append("proximityEvent");
            stringBuilder.append('=');
            stringBuilder.append(proximityEvent);
            stringBuilder.append('&');
        }
        // The key is written only for these two codes, and only then is a placeType written, which
        // ReminderValue.getPlaceType later reads to choose the label.
        if ((connectionType == 401) ||
              (connectionType == 402)) {
            stringBuilder.append("connectionType");
            stringBuilder.append('=');
            stringBuilder.append(connectionType);
            stringBuilder.append('&');
            stringBuilder.append("placeType");
            stringBuilder.append('=');
            // Example: connectionType 401 with anyConnection true gives
            // connectionType=401&placeType=8, and with it false gives placeType=9.
            stringBuilder.append(anyConnection ? ReminderType.ANY_CONNECTION.getValue() : ReminderType.SPECIFIC_CONNECTION.getValue());
        }
        return Uri.parse(stringBuilder.toString());
    }

    public int getConnectionType() {
        return connectionType;
    }

    /**
     * The connection id of the current profile, as toUri writes it under "connectionId".
     */
    public String getValue() {
        return connectionIds == null ? null : connectionIds.get(ProfileManager.getCurrentProfile(context));
    }
}
