package app.alert;

import com.garrobex.alert.AlertMessage;

/**
 * Implemented by anything that reacts to an incoming alert.
 */
public interface AlertListener {
    /**
     * Method that handles the triggering of the alert.
     * @param alert {@link AlertMessage}
     */
    void onAlert(AlertMessage alert);
}
