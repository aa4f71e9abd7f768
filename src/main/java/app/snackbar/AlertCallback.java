/*
 * Alert listener that can also write its own state into a saved-instance Bundle.
 */
package app.snackbar;

import android.os.Bundle;

import com.garrobex.widget.alertview.AlertListener;

public interface AlertCallback extends AlertListener {
	public void saveState(Bundle b);
}
