package app.alert;

import static com.garrobex.alert.AlertMessage.AlertMode.ATTENTION;
import static com.garrobex.alert.AlertMessage.AlertMode.CANCEL;
import static com.garrobex.alert.AlertMessage.AlertMode.HIGH_PRIORITY;
import static com.garrobex.alert.AlertMessage.AlertSource.EMAIL_ACCOUNT_ALL;
import static com.garrobex.alert.AlertMessage.AlertSource.EMAIL_ACCOUNT_ERROR;
import static com.garrobex.alert.AlertMessage.AlertSource.EMAIL_ACCOUNT_SECURITY;
import static com.garrobex.alert.AlertMessage.AlertSource.EMAIL_ACCOUNT_SYNCING;
import static com.garrobex.alert.AlertMessage.AlertSource.EMAIL_FOLDER_SYNC_STATUS;
import static com.garrobex.alert.AlertMessage.AlertSource.FILTER;
import static com.garrobex.alert.AlertMessage.AlertSource.REMOTE_SEARCH_NO_NETWORK;
import static com.garrobex.alert.AlertMessage.AlertSource.SEARCH;
import static com.garrobex.alert.AlertMessage.AlertSource.UNSPECIFIED;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.text.TextUtils;
import android.util.Base64;

import com.garrobex.alert.AlertMessage;
import com.garrobex.widget.alertview.AlertStyle;
import com.garrobex.widget.alertview.PredefinedAlert;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import app.alerts.TapIntentListener;
import app.log.Logger;

import app.res2.DrawableResources;
import app.res2.StringIds;

/**
 * Utility class to handle alert banner processing.
 */
public final class AlertBannerManager {

    /**
     * Sources that marshallAlerts leaves out. addPendingAlert does not consult this set.
     */
    private static final HashSet<AlertMessage.AlertSource> nonPersistentSources = new HashSet<>(Arrays.asList(FILTER, SEARCH, REMOTE_SEARCH_NO_NETWORK, UNSPECIFIED));

    /**
     * Adds the {@link AlertMessage} to the stored pending alerts.
     *
     * @param alertMessage {@link AlertMessage}
     * @param sharedPreferences {@link SharedPreferences}
     */
    private static void addPendingAlert(AlertMessage alertMessage, SharedPreferences sharedPreferences) {
        // Copies the stored set, since a set returned by getStringSet must not be modified. Equal
        // marshalled strings collapse into one entry, and apply writes to disk asynchronously.
        final Set<String> pendingAlerts = new HashSet<>(sharedPreferences.getStringSet("pendingAlerts", new HashSet<String>()));
        pendingAlerts.add(marshallAlert(alertMessage));
        sharedPreferences.edit().putStringSet("pendingAlerts", pendingAlerts).apply();
    }

    /**
     * EMAIL_FOLDER_SYNC_STATUS is not a non-persistent source, so marshallAlerts keeps this alert.
     */
    public static AlertMessage createAttentionAlert(final Context context, final String text) {
        return new AlertMessage.Builder(context)
                .setMode(ATTENTION)
                .setSource(EMAIL_FOLDER_SYNC_STATUS)
                .setMessage(text)
                .setIconResourceId(DrawableResources.DEFAULT_ALERT_ICON)
                .build();
    }

    /**
     * REMOTE_SEARCH_NO_NETWORK is a non-persistent source, so marshallAlerts skips this alert.
     */
    public static AlertMessage createHighPriorityAlert(final Context context, final String text) {
        return new AlertMessage.Builder(context)
                .setMode(HIGH_PRIORITY)
                .setSource(REMOTE_SEARCH_NO_NETWORK)
                .setMessage(text)
                .setIconResourceId(DrawableResources.HIGH_PRIORITY_ALERT_ICON)
                .build();
    }

    /**
     * Returns null when the builder throws IllegalArgumentException, so callers must handle a
     * missing banner. Every built banner is dismissible.
     */
    public static com.garrobex.widget.alertview.Alert buildPredefinedAlert(final Context context, final AlertMessage alert) {
        com.garrobex.widget.alertview.Alert predefinedAlert = null;
        PredefinedAlert.Builder builder;
        try {
            builder = new PredefinedAlert.Builder()
                    .setColorScheme(getPredefinedAlertStyle(alert))
                    .setText(alert.getMessage())
                    .dismissible()
                    .setLabel(context.getApplicationContext().getString(StringIds.WAIT));
            builder.setIcon(getIconForMode(alert.getMode()));
            if (alert.getIntent() != null) {
                // Only alerts carrying an intent get a TapIntentListener. It holds the application
                // context rather than the context passed in.
                builder = builder.addListener(new TapIntentListener(alert.getIntent(), context.getApplicationContext()));
            }
            predefinedAlert = builder.build();
        } catch (IllegalArgumentException e) {
            // An alert that cannot be built yields no banner
        }
        return predefinedAlert;
    }

    /**
     * Removes the stored pending alerts that the incoming {@link AlertMessage} cancels.
     * <p>
     * An {@code EMAIL_ACCOUNT_ALL} alert clears the account security, error and syncing alerts.
     * Any other alert clears the alerts with the same {@link AlertMessage.AlertSource}.
     * Stored alerts that cannot be unmarshalled are dropped as well.
     * @param alert {@link AlertMessage}
     * @param sharedPreferences {@link SharedPreferences}
     */
    private static void removePendingAlerts(final AlertMessage alert, final SharedPreferences sharedPreferences) {
        // Only read here. The result is written back as a new set below.
        final Set<String> pendingAlerts = sharedPreferences.getStringSet("pendingAlerts", new HashSet<>());
        // Collects the alerts that stay pending after the cancellation.
        final Set<String> removeAlerts = new HashSet<>();

        if (!pendingAlerts.isEmpty()) {
            // EMAIL_ACCOUNT_ALL cancels a group of sources rather than matching its own source.
            if (alert.getSource() == EMAIL_ACCOUNT_ALL) {
                for (String alertString : pendingAlerts) {
                    final AlertMessage alertMessage = unmarshallAlert(alertString);
                    if (alertMessage != null) {
                        // Keep everything except the per-account alert sources
                        final AlertMessage.AlertSource source = alertMessage.getSource();
                        if (source != EMAIL_ACCOUNT_SECURITY && source != EMAIL_ACCOUNT_ERROR && source != EMAIL_ACCOUNT_SYNCING) {
                            removeAlerts.add(alertString);
                        }
                    }
                }
            } else {
                // Keep the alerts of every other source.
                for (String alertString : pendingAlerts) {
                    final AlertMessage alertMessage = unmarshallAlert(alertString);
                    if (alertMessage != null && alertMessage.getSource() != alert.getSource()) {
                        removeAlerts.add(alertString);
                    }
                }
            }

            // Nothing is written when no alerts are pending. Example: pending SECURITY and SEARCH
            // alerts with an EMAIL_ACCOUNT_ALL cancel leave only SEARCH.
            sharedPreferences.edit().putStringSet("pendingAlerts", removeAlerts).apply();
        }
    }

    /**
     * Extract the {@link AlertMessage} from an incoming {@link Intent}, with the icon set for its mode.
     * @param intent {@link Intent}
     * @return {@link AlertMessage}
     */
    public static AlertMessage getAlertFromIntent(Intent intent) {
        // save off incoming alert and generate a new one
        final AlertMessage originalAlert = intent.getParcelableExtra("alert");
        // Set the appropriate icon based on the mode
        final AlertMessage alert = new AlertMessage.Builder(originalAlert)
                .setIconResourceId(getIconForMode(originalAlert.getMode())).build();

        return alert;
    }

    private static AlertStyle getPredefinedAlertStyle(AlertMessage alertMessage) {
        return toPredefinedStyle(alertMessage.getMode());
    }

    /**
     * CANCEL and any other unlisted mode fall back to the default style.
     */
    public static AlertStyle toPredefinedStyle(AlertMessage.AlertMode mode) {
        switch (mode) {
            case HIGH_PRIORITY:
                return AlertStyle.HIGH_PRIORITY;
            case DEFAULT_CENTERED:
                return AlertStyle.DEFAULT_CENTERED;
            case CONFIRMATION:
                return AlertStyle.CONFIRMATION;
            case COACH_MARK:
                return AlertStyle.COACH_MARK;
            case ATTENTION:
                return AlertStyle.ATTENTION;
            default:
                return AlertStyle.DEFAULT;
        }
    }

    /**
     * Only two modes have their own icon, and every other mode uses the default one.
     */
    private static int getIconForMode(AlertMessage.AlertMode mode) {
        switch (mode) {
            case HIGH_PRIORITY:
                return DrawableResources.HIGH_PRIORITY_ALERT_ICON;
            case DEFAULT_CENTERED:
                return DrawableResources.CENTERED_ALERT_ICON;
            default:
                return DrawableResources.DEFAULT_ALERT_ICON;
        }
    }

    /**
     * Method to check if an incoming {@link AlertMessage}'s {@link AlertMessage.AlertSource} is none of the following:
     * - FILTER
     * - SEARCH
     * - REMOTE_SEARCH_NO_NETWORK
     * - UNSPECIFIED
     *
     * @param alertMessage {@link AlertMessage}
     * @return true if the source is none of the above, false otherwise
     */
    private static boolean isPersistable(final AlertMessage alertMessage) {
        return !nonPersistentSources.contains(alertMessage.getSource());
    }

    /**
     * Writes the {@link AlertMessage alert} into a {@link Parcel} and encodes its bytes as Base64.
     *
     * @param alert {@link AlertMessage}
     * @return A Base64 string that can be used to unmarshall back to an AlertMessage, or null on failure.
     */
    private static String marshallAlert(AlertMessage alert) {

        // Null input gives null. Failures while writing are logged and also give null.
        if (alert != null) {
            try {
                final Parcel parcel = Parcel.obtain();
                // The bytes follow the AlertMessage parcel layout, so a stored string reads back
                // only while that layout stays the same. Entries that no longer read back become
                // null in unmarshallAlert.
                parcel.writeParcelable(alert, 0);
                byte[] data = parcel.marshall();
                parcel.recycle();
                // Flag 0 is Base64.DEFAULT, which inserts line breaks. Decoding with DEFAULT
                // accepts them.
                return Base64.encodeToString(data, 0);
            } catch (Exception e) {
                Logger.warn(Logger.TAG, "Unable to marshall AlertMessage (%s)", e.getMessage());
            }
        }
        return null;
    }

    /**
     * Marshalls the persistable alerts.
     *
     * @param alerts {@link Collection} of {@link AlertMessage}
     * @return the marshalled alerts
     */
    public static Set<String> marshallAlerts(Collection<AlertMessage> alerts) {
        final Set<String> ret = new HashSet<>();
        // Alerts whose marshalling fails are left out and duplicates collapse, so the set can be
        // smaller than the input.
        for (AlertMessage alert : alerts) {
            if (isPersistable(alert)) {
                final String cardByteArray = marshallAlert(alert);
                if (cardByteArray != null) {
                    ret.add(cardByteArray);
                }
            }
        }
        return ret;
    }

    public static void handleAlertIntent(final Context context, final Intent intent) {
        // Expects the intent to carry an AlertMessage under "alert".
        final AlertMessage alert = intent.getParcelableExtra("alert");
        // Pending alerts live in the private "banner_controller_prefs" file under the
        // "pendingAlerts" key.
        SharedPreferences sharedPreferences = context.getSharedPreferences("banner_controller_prefs", Context.MODE_PRIVATE);
        // Every mode other than CANCEL is stored. A CANCEL removes stored alerts by source.
        if (alert.getMode() != CANCEL) {
            // store off alerts that are unique for display
            addPendingAlert(alert, sharedPreferences);
        } else {
            removePendingAlerts(alert, sharedPreferences);
        }
    }

    /**
     * Recreates the original {@link AlertMessage alert} that was previously marshalled into a {@link String String}
     * by {@link #marshallAlert(AlertMessage) marshallAlert}.
     *
     * @param marshalledAlert Base64 {@link String}
     * @return {@link AlertMessage alert}, or null on failure
     */
    public static AlertMessage unmarshallAlert(final String marshalledAlert) {
        // Null or empty input returns null without logging.
        if (!TextUtils.isEmpty(marshalledAlert)) {
            try {
                byte[] decodedString = Base64.decode(marshalledAlert, Base64.DEFAULT);
                Parcel parcel = Parcel.obtain();
                parcel.unmarshall(decodedString, 0, decodedString.length);
                // unmarshall leaves the position at the end of the data, so it must be rewound
                // before reading.
                parcel.setDataPosition(0);
                // The AlertMessage class loader lets the parcel instantiate the stored class.
                AlertMessage alert = parcel.readParcelable(AlertMessage.class.getClassLoader());
                parcel.recycle();
                return alert;
            } catch (Exception e) {
                Logger.warn(Logger.TAG, "Unable to unmarshall AlertMessage (%s)", e.getMessage());
            }
        }
        return null;
    }

}
