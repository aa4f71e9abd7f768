/*
 * Base activity that shows one alert at a time in a SnackBarView supplied by the subclass and
 * records it as a pending alert for saving. showAlert dismisses any current alert, records the new
 * one, then builds and shows it 100 ms later on the activity's handler. dismissAlert clears both
 * the view and the record, and onStop calls it. Saving writes the message, the title and the
 * callback's own state into a nested bundle. Restoring passes them to restoreAlert, which does
 * nothing unless a subclass overrides it.
 */
package app.snackbar;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import com.google.common.base.Preconditions;
import com.garrobex.widget.alertview.CustomAlert;
import com.garrobex.widget.alertview.SnackBarView;

/**
 * Base activity that shows alerts in a {@link SnackBarView} and implements the {@link SnackBarHost} interface.
 * <p/>
 * The state management of the {@link AlertCallback} is done entirely in this base class. The subclass implements
 * the {@link #getAlertView()} method to provide the view in which the alerts are shown.
 */
public abstract class SnackBarActivity extends AppCompatActivity implements SnackBarHost {

    /**
     * Requires a non-null message. Without an alert view nothing is shown and the existing pending
     * alert is kept. The alert lasts 10000 ms and uses the message as its title. Secondary text is
     * added only when non-empty, and the title becomes primary text only when non-null.
     */
    public void showAlert(String message, String title, String secondaryText, AlertCallback alert) {
        Preconditions.checkArgument(message != null);
        final SnackBarView alertView = getAlertView();
        if (alertView == null) {
            return;
        }
        // Dismiss anything showing already.
        dismissAlert();

        pendingAlert = new PendingAlert(message, title, alert);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                CustomAlert.Builder build;
                if (secondaryText != null && !secondaryText.isEmpty()) {
                    build = new CustomAlert.Builder().title(message).secondaryText(secondaryText).duration(10000L);
                } else {
                    build = new CustomAlert.Builder().title(message).duration(10000L);
                }
                if (title != null) {
                    build.primaryText(title);
                }

                if (alert != null) {
                    build.listener(alert);
                }
                alertView.setCurrentAlert(build.build());
            }
        }, 100L);
    }

    @Override
    public void showSnackBar(String message, String title, AlertCallback alert) {
        showAlert(message, title, null, alert);
    }

    /**
     * Always false here, so onSaveInstanceState saves alert state only in subclasses that override
     * this.
     */
    public boolean isAlertShowing() {
        return false;
    }

    @Override
    public void dismissAlert() {
        if (getAlertView() != null) {
            getAlertView().dismiss();
        }
        pendingAlert = null;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Bundle b = savedInstanceState.getBundle(ALERT_STATE_KEY);
        if (b != null) {
            String message = b.getString(ALERT_STATE_MSG);
            String title = b.getString(ALERT_STATE_TITLE);
            restoreAlert(message, title, b);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // After saving, the callback is detached from the current alert so the view no longer
        // calls it.
        if (getAlertView() != null && getAlertView().isShowing()
                && isAlertShowing()) {
            Bundle b = new Bundle();
            b.putString(ALERT_STATE_MSG, pendingAlert.message);
            b.putString(ALERT_STATE_TITLE, pendingAlert.title);
            pendingAlert.alert.saveState(b);

            outState.putBundle(ALERT_STATE_KEY, b);
            getAlertView().getCurrentAlert().removeListener(pendingAlert.alert);
        }
    }

    public void restoreAlert(String message, String title, Bundle b) {
    }

    @Override
    protected void onStop() {
        super.onStop();
        dismissAlert();
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    protected abstract SnackBarView getAlertView();

    /**
     * Created when the activity is constructed and bound to that thread's looper, so the delayed
     * alert runs on that thread.
     */
    private Handler handler = new Handler();

    /**
     * Set by showAlert and cleared by dismissAlert; onSaveInstanceState writes out its message,
     * title and callback state.
     */
    private PendingAlert pendingAlert;

    private static final String ALERT_STATE_KEY = "asa_snackbar_alert_state";
    private static final String ALERT_STATE_MSG = "asa_snackbar_message";
    private static final String ALERT_STATE_TITLE = "asa_snackbar_title";

    private static class PendingAlert {
        PendingAlert(String _message, String _title, AlertCallback _alert) {
            message = _message;
            title = _title;
            alert = _alert;
        }

        final String message;
        final String title;
        final AlertCallback alert;
    }
}
