package app.snackbar;

import android.app.Activity;

/**
 * This interface defines a contract through which a fragment can make alerts display. It is implemented by the
 * activities through which these fragments are displayed.
 */

public interface SnackBarHost {

    /**
	 * Display an alert. 
	 * @param message The short-text description for the alert.
	 * @param title The main text
	 * @param alert The implementation for the alert view
	 */
	public void showSnackBar(String message, String title, AlertCallback alert);
	/**
	 * 
	 * @return activity that owns the backing SnackBarView widget. 
	 */
	public Activity getActivity();
	/**
	 * Dismiss any alert currently displayed.
	 */
	public void dismissAlert();
}
