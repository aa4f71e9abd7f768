package app.reminder;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Base class for all reminder value classes.
 */
public abstract class ReminderValue {
    /**
     * An empty name is left out of the Uri by buildUriPrefix, so the default round-trips as no
     * reminderEventName key.
     */
    private String eventName = "";
    /**
     * Stays 0 for the no-argument constructor until a subclass calls setReminderType, as
     * TimeReminderValue does with 104.
     */
    private int reminderType = 0;
    /**
     * One builder for each instance, reset and reused by every buildUriPrefix call; a subclass
     * must finish appending before it calls buildUriPrefix again.
     */
    private StringBuilder uriBuilder = new StringBuilder("reminder://?");

    /**
     * Creates a new instance of the ReminderValue object.
     */
    protected ReminderValue() {
    }

    /**
     * Creates a new instance of the ReminderValue object.
     *
     * @param uri
     *          The URI from which the reminder object will be constructed.
     */
    protected ReminderValue(Uri uri) {
        String uriReminderType = uri.getQueryParameter("reminderType");
        // buildUriPrefix URL-encodes the name; getQueryParameter decodes it, '+' to a space too.
        String uriReminderEventName = uri.getQueryParameter("reminderEventName");

        // A missing or non-numeric type throws IllegalArgumentException. fromUri and the subclass
        // constructors rely on this to reject the Uri.
        if (uriReminderType == null) {
            Log.w("RV::fromUri()", "Missing reminder type.");
            throw new IllegalArgumentException("Missing reminder type.");
        }

        try {
            this.reminderType = Integer.parseInt(uriReminderType);
        } catch(NumberFormatException e) {
            Log.w("RV::fromUri()", "Invalid value for reminder type. Should be an integer value.");
            throw new IllegalArgumentException("Invalid value for reminder type. Should be an integer value.");
        }

        if(uriReminderEventName != null) {
            this.setEventName(uriReminderEventName);
        }
    }

    /**
     * Returns null instead of throwing in each of these cases: a missing or non-numeric
     * reminderType, any type other than 104, or a Uri that the TimeReminderValue constructor
     * rejects.
     */
    public static ReminderValue fromUri(Context context, Uri uri) {
        ReminderValue reminderValue = null;
        int reminderType;

        // NumberFormatException extends IllegalArgumentException, so it has to be caught first;
        // Java does not accept the subclass catch after the superclass one.
        try {
            reminderType = parseReminderType(uri);
        } catch(NumberFormatException e) {
            Log.w("RV::fromUri()", "Invalid value for reminder type. Should be an integer value.");
            return null;
        } catch (IllegalArgumentException e) {
            Log.w("RV::fromUri()", e.getMessage());
            return null;
        }

        if (reminderType == 104) {
            try {
                reminderValue = new TimeReminderValue(uri);
            } catch (IllegalArgumentException e) {
                reminderValue = null;
            }
        } else {
            Log.w("RV::fromUri()", "Uri contains no specific Reminder type.");
            reminderValue = null;
        }

        return reminderValue;
    }

    /**
     * Converts the class to a URI.
     */
    public abstract Uri toUri();

    /**
     * Returns -1 for ERROR and for any unknown code. getString(-1) then throws
     * Resources.NotFoundException, which ReminderPicker.getTypeLabel catches and turns into an
     * empty string.
     */
    static int getLabelResId(int reminderPlaceType) {
        switch (ReminderType.fromValue(reminderPlaceType)) {
            case THIRTY_MINUTES:
                return PermissionManager.thirtyMinutesLabel;
            case THREE_HOURS:
                return PermissionManager.threeHoursLabel;
            case SIX_HOURS:
                return PermissionManager.sixHoursLabel;
            case TOMORROW:
                return PermissionManager.tomorrowLabel;
            case USER_SET:
                return PermissionManager.userSetLabel;
            case HOME_ADDRESS:
                return PermissionManager.homeAddressLabel;
            case WORK_ADDRESS:
                return PermissionManager.workAddressLabel;
            case ANY_CONNECTION:
                return PermissionManager.anyConnectionLabel;
            case SPECIFIC_CONNECTION:
                return PermissionManager.specificConnectionLabel;
            case ERROR:
            default:
                return -1;
        }
    }

    /**
     * ReminderPicker.getMultiTypeLabel passes true when the Uri has any multi parameter at all;
     * unknown codes return -1, as in getLabelResId.
     */
    static int getMultiLabelResId(int reminderPlaceType, boolean multiModeEnabled) {
        switch (ReminderType.fromValue(reminderPlaceType)) {
            case THIRTY_MINUTES:
                return multiModeEnabled ? PermissionManager.thirtyMinutesMultiLabel : PermissionManager.thirtyMinutesSingleLabel;
            case THREE_HOURS:
                return multiModeEnabled ? PermissionManager.threeHoursMultiLabel : PermissionManager.threeHoursSingleLabel;
            case SIX_HOURS:
                return multiModeEnabled ? PermissionManager.sixHoursMultiLabel : PermissionManager.sixHoursSingleLabel;
            case TOMORROW:
                return multiModeEnabled ? PermissionManager.tomorrowMultiLabel : PermissionManager.tomorrowSingleLabel;
            case USER_SET:
                return multiModeEnabled ? PermissionManager.userSetMultiLabel : PermissionManager.userSetSingleLabel;
            case HOME_ADDRESS:
                return multiModeEnabled ? PermissionManager.homeAddressMultiLabel : PermissionManager.homeAddressSingleLabel;
            case WORK_ADDRESS:
                return multiModeEnabled ? PermissionManager.workAddressMultiLabel : PermissionManager.workAddressSingleLabel;
            case ANY_CONNECTION:
                return multiModeEnabled ? PermissionManager.anyConnectionMultiLabel : PermissionManager.anyConnectionSingleLabel;
            case SPECIFIC_CONNECTION:
                return multiModeEnabled ? PermissionManager.specificConnectionMultiLabel : PermissionManager.specificConnectionSingleLabel;
            case ERROR:
            default:
                return -1;
        }
    }

    /**
     * A null Uri or a missing placeType returns 0, ERROR's value, which the label helpers turn
     * into -1.
     */
    public static int getPlaceType(Uri uri) {
        if (uri == null) {
            Log.e("RV", "Invalid uri was provided.");
            return ReminderType.ERROR.getValue();
        }
        String placeType = uri.getQueryParameter("placeType");
        if (placeType == null) {
            Log.e("RV",
                    "Cannot find string resource id associated with this reminder value.");
            return ReminderType.ERROR.getValue();
        }
        // A non-numeric placeType throws NumberFormatException here, and getTypeLabel calls this
        // method outside its try block.
        return Integer.valueOf(placeType);
    }

    private void resetUri() {
        uriBuilder.setLength(0);
        uriBuilder.append("reminder://?");
    }

    /**
     * Unlike the Uri constructor, this lets NumberFormatException from a non-numeric value reach
     * the caller; fromUri and decodeReminderItem catch it themselves.
     */
    public static int parseReminderType(Uri uri) {
        String urTypeString = uri.getQueryParameter("reminderType");
        if(urTypeString == null){
            throw new IllegalArgumentException("Cannot find reminder type");
        }
        return Integer.parseInt(urTypeString);
    }

    /**
     * The name of the Reminder Event.
     */
    public String getEventName() {
        return eventName;
    }

    /**
     * Gets the reminder type.
     */
    public int getReminderType() {
        return this.reminderType;
    }

    /**
     * Sets the name of the Reminder Event.
     */
    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    /**
     * Sets the reminder type.
     */
    void setReminderType(int reminderType) {
        this.reminderType = reminderType;
    }

    /*
    ┌───────────────────────────────────────────────────────────────────────────────────┐
    │                                                                                   │
    │                                    Internal Methods                               │
    │                                                                                   │
    └───────────────────────────────────────────────────────────────────────────────────┘
     */

    protected StringBuilder buildUriPrefix() {
        resetUri();
        uriBuilder.append("reminderType");
        uriBuilder.append('=');
        uriBuilder.append(getReminderType());
        uriBuilder.append('&');
        try {
            if (!eventName.isEmpty()) {
                uriBuilder.append("reminderEventName");
                uriBuilder.append('=');
                // URLEncoder turns spaces into '+' and escapes '&' and '=', so a name such as "a&b
                // c" cannot split the query; the UTF-8 charset is always present in Java, so the
                // catch below does not run in practice.
                uriBuilder.append(URLEncoder.encode(eventName, "UTF-8"));
                uriBuilder.append('&');
            }
        } catch (UnsupportedEncodingException e) {
            Log.w("RV::uriAsStBuilder", "Counld not add an encoded version of name into Uri. " +
                    "name=" + getEventName() + ". Message is: " + e.getMessage());
        }

        // Returns the field itself, not a copy, so what the subclass appends lands in this
        // instance's builder.
        return uriBuilder;
    }
}
