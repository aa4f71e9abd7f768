package com.garrobex.profile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.lang.reflect.Method;

import app.hybrid.client.OnActivityResultListener;

/**
 * Forwards an activity result to the onActivityResult method of the bound activity on its UI thread
 * and waits until it has been processed.
 */
class ActivityResultDispatcher implements OnActivityResultListener {
	private Context context;

	/**
	 * Creates a new ActivityResultDispatcher
	 * 
	 * @param context
	 *            The Context to bind to the ActivityResultDispatcher
	 */
	public ActivityResultDispatcher(Context context) {
		// The context must be an Activity; onActivityResult casts it.
		this.context = context;
	}

	/**
	 * called when a started activity for a result is completed
	 * @param requestCode an Integer value denoting the orgin of the request
	 * @param resultCode an Integer value denoting the status of the completion
	 * @param intent the intent of the activity being called
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		final Object lock = new Object();
		// An array, so the UI-thread runnable can set the flag. Every read and write happens under
		// lock.
		final boolean[] done = new boolean[1];

		// Dispatch the activity result on the UI thread of the activity.
		final Activity activity = (Activity) this.context;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					// Invoke the onActivityResult function on a real activity
					Log.d("ProfileManager", "invoking onActivityResult callback method ...");
					final String funcName = "onActivityResult";
					final Class<?>[] types = new Class<?>[] { int.class, int.class, Intent.class };
					Method callback = null;
					// getDeclaredMethod sees only methods declared on that exact class, so the
					// loop walks up the superclasses to find an inherited override.
					for (Class<?> clazz = activity.getClass(); clazz != null && callback == null; clazz = clazz
							.getSuperclass()) {
						try {
							callback = clazz.getDeclaredMethod(funcName, types);
						} catch (NoSuchMethodException e) {
							// Keep looking up the inheritance tree.
						}
					}
					if (callback != null) {
						// Needed because onActivityResult is normally protected.
						callback.setAccessible(true);
						callback.invoke(activity, requestCode, resultCode, intent);
						Log.d("ProfileManager", "onActivityResult method invoked");
					} else {
						Log.e("ProfileManager", "Error invoking onActivityResult: No such method");
					}
				} catch (Exception e) {
					Log.e("ProfileManager", "Error invoking onActivityResult" + e.toString());
				} finally {
					// Notify onActivity that the callback has been processed
					synchronized (lock) {
						// This sits in finally so the waiting thread is released even when the
						// lookup or the invocation throws.
						done[0] = true;
						lock.notify();
					}
				}
			}
		});

		synchronized (lock) {
			// The loop covers spurious wakeups and a run that finishes before the wait starts. An
			// interrupt is logged and the wait continues.
			while (!done[0]) {
				try {
					// Wait for call to complete
					lock.wait();
				} catch (InterruptedException e) {
					Log.e("ProfileManager", "onActivityResult has been interrupted");
				}
			}
		}
	}
}
