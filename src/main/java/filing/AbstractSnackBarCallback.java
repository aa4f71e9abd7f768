/*
 * Base for alert callbacks that record whether their snack bar alert is visible and hold the
 * activity and snack bar they act on. onAlertShown sets the shown flag, and onAlertRemoved clears
 * it whatever the removal reason. dismissSnackBar needs setSnackBar to have been called first. Two
 * callbacks are equal when their activities match and their snack bars match, each pair being
 * either equal or both null.
 */
package filing;

import android.app.Activity;
import android.os.Bundle;

import app.snackbar.AlertCallback;

import com.garrobex.widget.alertview.Alert;
import com.garrobex.widget.alertview.AlertListener;
import com.garrobex.widget.alertview.SnackBarView;

abstract public class AbstractSnackBarCallback implements AlertCallback {

    protected Activity activity;
    protected SnackBarView snackBar;
    protected boolean shown = false;

    @Override
    public void onAlertShown(Alert alert) {
        shown = true;
    }

    @Override
    public void onAlertRemoved(Alert alert, AlertListener.RemovalReason reason) {
        shown = false;
    }

    public void dismissSnackBar() {
        snackBar.dismiss();
    }

    public void setActivity(final Activity activity) { this.activity = activity; }

    public void setSnackBar(final SnackBarView snackBar) {
        this.snackBar = snackBar;
    }

    @Override
    public void saveState(final Bundle outState) {
        // nothing to do
    }

    @Override
    public boolean equals(Object o) {
        boolean ret = false;
        if (o instanceof AbstractSnackBarCallback) {
            AbstractSnackBarCallback other = (AbstractSnackBarCallback) o;
            boolean activity = this.activity == null ? other.activity == null : this.activity.equals(other.activity);
            boolean alertView = this.snackBar == null ? other.snackBar == null : this.snackBar.equals(other.snackBar);
            ret = activity && alertView;
        }
        return ret;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // Example: an activity hash of 2 and a snack bar hash of 5 give 31 * 2 + 5 = 67. A null
        // field contributes 0, in line with equals treating two nulls as a match.
        hash = 31 * (hash + (this.activity == null ? 0 : this.activity.hashCode()));
        hash = hash + (this.snackBar == null ? 0 : this.snackBar.hashCode());
        return hash;
    }

}
