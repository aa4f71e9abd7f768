package com.garrobex.widget.alertview;

import android.content.Context;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;

/**
 * The primary button always exists and stays type NONE until its text is set. The secondary button
 * is created on the first secondary setter call, and hasSecondaryButton reports whether that has
 * happened.
 */
public final class SnackBarAlert extends InternalAlert {

	/**
	 * Wraps one alert created up front. build returns that same instance every time, so builder
	 * calls made after build still change it until it is realized. From then on, setters that call
	 * ensureModifiable throw IllegalStateException.
	 */
	public static class SnackBarAlertBuilder {
		private final SnackBarAlert alert;

		public SnackBarAlertBuilder() {
			alert = new SnackBarAlert();
		}

		/**
		 * Adds a {@link AlertListener} to the Alert.
		 *
		 * @param listener
		 */
		public SnackBarAlertBuilder addListener(AlertListener listener) {
			alert.addListener(listener);
			return this;
		}

		/**
		 * Sets the message for this Alert
		 *
		 * @param message
		 */
		public SnackBarAlertBuilder setMessage(CharSequence message) {
			alert.setMessage(message);
			return this;
		}

		/**
		 * Sets the message for this Alert via a string resource
		 *
		 * @param resId
		 */
		public SnackBarAlertBuilder setMessageResId(int resId) {
			alert.setMessageResId(resId);
			return this;
		}

		/**
		 * Sets the text for the primary button of this SnackBarAlert
		 *
		 * @param text
		 */
		public SnackBarAlertBuilder setPrimaryButtonText(CharSequence text) {
			alert.setPrimaryButtonText(text);
			return this;
		}

		/**
		 * Sets the text for the primary button via a string resource
		 *
		 * @param resId
		 */
		public SnackBarAlertBuilder setPrimaryButtonTextResId(int resId) {
			alert.setPrimaryButtonTextResId(resId);
			return this;
		}

		/**
		 * Deprecated in favour for {@link #setPrimaryButtonDescription(CharSequence)}.
		 * Sets a short description for the primary button.
		 *
		 * @param hint
		 */
		@Deprecated
		public SnackBarAlertBuilder setPrimaryButtonHint(CharSequence hint) {
			return setPrimaryButtonDescription(hint);
		}

		/**
		 * Sets a short description for the primary button.
		 *
		 * @param description
		 */
		public SnackBarAlertBuilder setPrimaryButtonDescription(CharSequence description) {
			alert.setPrimaryButtonDescription(description);
			return this;
		}

		/**
		 * Sets the text for the secondary button of this SnackBarAlert
		 *
		 * @param text
		 */
		public SnackBarAlertBuilder setSecondaryButtonText(CharSequence text) {
			alert.setSecondaryButtonText(text);
			return this;
		}

		/**
		 * Sets the text for the secondary button via a string resource
		 *
		 * @param resId
		 */
		public SnackBarAlertBuilder setSecondaryButtonTextResId(int resId) {
			alert.setSecondaryButtonTextResId(resId);
			return this;
		}

		/**
		 * Sets a short description for the secondary button.
		 *
		 * @param description
		 */
		public SnackBarAlertBuilder setSecondaryButtonDescription(CharSequence description) {
			alert.setSecondaryButtonDescription(description);
			return this;
		}

		/**
		 * Sets the duration of this SnackBarAlert in milliseconds.
		 *
		 * @param millis
		 */
		public SnackBarAlertBuilder setDurationMillis(long millis) {
			alert.setDurationMillis(millis);
			return this;
		}

		/**
		 * Sets the duration of this SnackBarAlert
		 *
		 * @param duration
		 */
		public SnackBarAlertBuilder setDuration(AlertDuration duration) {
			// Routed through setDurationPreset: a null preset throws IllegalArgumentException, and
			// the result lands in the same millisecond field that setDurationMillis writes.
			alert.setDurationPreset(duration);
			return this;
		}

		/**
		 * Returns the configured SnackBarAlert object.
		 *
		 * @return the SnackBarAlert
		 */
		public SnackBarAlert build() {
			return alert;
		}

	}

	static final class ButtonConfig {
		enum ButtonType {
			NONE, TEXT,
		}

		ButtonType type;
		// At most one of the two is specified:
		// textResId is > 0 and text is null; or
		// textResId == 0.
		int textResId;
		CharSequence text;

		CharSequence description;

		/**
		 * Starts as NONE with textResId 0 and null text. Both text setters switch the type to
		 * TEXT.
		 */
		ButtonConfig() {
			type = ButtonType.NONE;
		}

		/** {@inheritDoc} */
		@Override
		public boolean equals(Object obj) {
			boolean result = false;

			if (obj != null) {
				if (obj == this) {
					result = true;
				} else if (obj instanceof ButtonConfig) {
					ButtonConfig that = (ButtonConfig) obj;

					result = true;
					// Null text or description matches only null on the other side. type and textResId
					// are always compared.
					result = result && (text != null ? text.equals(that.text) : that.text == null);
					result = result && (description != null ? description.equals(that.description) : that.description == null);
					result = result && type == that.type;
					result = result && textResId == that.textResId;
				}
			}

			return result;
		}

		/**
		 * Sets the text for this button
		 *
		 * @param text
		 */
		public void setText(CharSequence text) {
			InternalAlert.checkText(text);
			if (text == null || text.length() == 0) {
				throw new IllegalArgumentException("Cannot set an empty text for the button");
			}
			type = ButtonType.TEXT;
			this.text = text;
			// Resetting the id keeps at most one of text and textResId set. The last setter wins.
			this.textResId = DEFAULT_RESOURCE_ID;
		}

		/**
		 * Sets the text for this button via a string resource
		 *
		 * @param resId
		 */
		public void setTextResId(int resId) {
			checkResourceId(resId);
			type = ButtonType.TEXT;
			// Mirror of setText: the resource id becomes the only text source.
			this.text = null;
			this.textResId = resId;
		}

		/**
		 * Sets a short description for the button.
		 *
		 */
		public void setDescription(CharSequence description) {
			InternalAlert.checkText(description);
			this.description = description;
		}
	}

	private final ButtonConfig primaryButton;
	private ButtonConfig secondaryButton;

	private long duration;

	public SnackBarAlert() {
		super();

		primaryButton = new ButtonConfig();
		secondaryButton = null;

		// Duration reads 0 ms until a duration setter runs. 0 is also an accepted explicit value.
		duration = 0;
	}

	ButtonConfig getPrimaryButton() {
		return primaryButton;
	}

	ButtonConfig getSecondaryButton() {
		return secondaryButton;
	}

	boolean hasSecondaryButton() {
		return secondaryButton != null;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		boolean result = false;

		if (obj != null) {
			if (obj instanceof SnackBarAlert) {
				SnackBarAlert that = (SnackBarAlert) obj;

				result = true;

				// Both secondaries null counts as equal. Exactly one null counts as unequal.
				result = result && (this.secondaryButton == null ? that.secondaryButton == null :
					this.secondaryButton.equals(that.secondaryButton));

				// Only the buttons and duration are compared here. Message content and listeners
				// take no part.
				result = result && this.primaryButton.equals(that.primaryButton);
				result = result && this.duration == that.duration;
			}
		}

		return result;
	}

	/**
	 * Sets the contents of this SnackBarAlert's primary button.
	 *
	 * @param text
	 */
	public void setPrimaryButtonText(CharSequence text) {
		ensureModifiable();
		primaryButton.setText(text);
	}

	/**
	 * Sets the contents of this SnackBarAlert's primary button via a string resource
	 *
	 * @param resId
	 */
	public void setPrimaryButtonTextResId(int resId) {
		ensureModifiable();
		primaryButton.setTextResId(resId);
	}

	/**
	 * Sets a short description for the primary button.
	 */
	public void setPrimaryButtonDescription(CharSequence description) {
		ensureModifiable();
		primaryButton.setDescription(description);
	}

	/**
	 * Sets the contents of this SnackBarAlert's secondary button. This is a two-button SnackBarAlert
	 *
	 * @param text
	 */
	public void setSecondaryButtonText(CharSequence text) {
		ensureModifiable();
		// Created before setText validates. A rejected text therefore still leaves a NONE
		// secondary button, and hasSecondaryButton then returns true.
		if (secondaryButton == null) {
			secondaryButton = new ButtonConfig();
		}
		secondaryButton.setText(text);
	}

	/**
	 * Sets the contents of this SnackBarAlert's secondary button via a string resource. This is a two-button
	 * SnackBarAlert
	 *
	 * @param resId
	 */
	public void setSecondaryButtonTextResId(int resId) {
		ensureModifiable();
		if (secondaryButton == null) {
			secondaryButton = new ButtonConfig();
		}
		secondaryButton.setTextResId(resId);
	}

	/**
	 * Sets a short description for the secondary button.
	 */
	public void setSecondaryButtonDescription(CharSequence description) {
		ensureModifiable();
		if (secondaryButton == null) {
			secondaryButton = new ButtonConfig();
		}
		secondaryButton.setDescription(description);
	}

	/**
	 * Sets the period of time for which an SnackBarAlert alert will be displayed once triggered.
	 * <p>
	 * This overrides the preset provided via {@link #setDurationPreset(AlertDuration)}.
	 * </p>
	 *
	 * @param millis
	 */
	public void setDurationMillis(long millis) {
		ensureModifiable();

		// Zero passes; only negative values are rejected.
		if (millis < 0) {
			throw new IllegalArgumentException("Duration cannot be negative");
		}
		duration = millis;
	}

	/**
	 * Sets the period of time for which an Alert alert will be displayed once triggered.
	 *
	 * @param durationPreset
	 */
	public void setDurationPreset(AlertDuration durationPreset) {
		ensureModifiable();

		if (durationPreset == null) {
			throw new IllegalArgumentException("Duration cannot be null");
		}
		setDurationMillis(durationPreset.getMillis());
	}

	long getDuration() {
		return duration;
	}

	/** {@inheritDoc} */
	@Override
	public int describeContents() {
		return 0;
	}

	/** {@inheritDoc} */
	@Override
	public void writeToParcel(Parcel out, int flags) {
	}

	/**
	 * Checks that the alert has a message
	 */
	private void validateAlert() {
		content.validate();
	}

	/**
	 * Checks that the alert has a message and creates its view
	 */
	@Override
	View createView(Context context, ViewGroup attachingView, AlertPreferences preferences, int[] alignment) {
		// Runs before the state change. An alert with no message throws IllegalStateException and
		// stays CREATED, so it can still be modified.
		validateAlert();

		final View view;
		// Locks the alert before the view is built, matching the base createView order.
		state = AlertState.REALIZED;
		view = new SnackBarAlertView(context, this, preferences, alignment);

		return view;
	}

	@Override
	protected View onCreateView(Context context, ViewGroup viewGroup) {
		// This class builds its view in createView and does not call this from there.
		return null;
	}
}
