package com.garrobex.widget.alertview;

/**
 * Base class for 'internal' alerts of this library
 * <p>
 * Examples include {@link SnackBarAlert}
 * <p>
 */
abstract class InternalAlert extends Alert {
	static final int DEFAULT_RESOURCE_ID = 0;

	/**
	 * Zero is DEFAULT_RESOURCE_ID, which marks "no resource". So only positive ids pass, and 0 or
	 * negatives throw IllegalArgumentException.
	 */
	static void checkResourceId(int resId) {
		if (resId <= 0) {
			throw new IllegalArgumentException("Resource ids must be greater than 0");
		}
	}

	/**
	 * Both null and "" throw IllegalArgumentException, so stored text always has at least one
	 * character.
	 */
	static void checkText(CharSequence text) {
		if (text == null) {
			throw new IllegalArgumentException("Cannot set null string");
		} else if (text.length() == 0) {
			throw new IllegalArgumentException("Cannot set an empty string");
		}
	}

	/**
	 * Sets the message for this Alert
	 *
	 * @param message
	 */
	public void setMessage(CharSequence message) {
		ensureCreated();

		checkText(message);
		// Clearing the resource id keeps the AlertContent rule that only one message source is
		// set. Whichever setter ran last wins.
		content.charSequence = message;
		content.resourceId = 0;
	}

	/**
	 * Sets the message for this Alert via a string resource
	 *
	 * @param resId
	 */
	public void setMessageResId(int resId) {
		ensureCreated();

		checkResourceId(resId);
		// Mirror of setMessage: dropping the text leaves the resource id as the only source.
		content.charSequence = null;
		content.resourceId = resId;
	}

	/**
	 * Sets the message flag of this Alert
	 *
	 * @param flag
	 */
	public void setMessageFlag(boolean flag) {
		content.messageFlag = flag;
	}

	/**
	 * Data structure that represents the content of an internal alert. It can be either a string, or a resource id.
	 */
	static class AlertContent {
		// At most one of the two is specified:
		// resourceId is > 0 and charSequence is null; or
		// resourceId == 0.
		int resourceId = DEFAULT_RESOURCE_ID;
		CharSequence charSequence;
		boolean messageFlag;

		@Override
		public boolean equals(Object obj) {
			boolean result = false;

			if (obj != null) {
				if (obj == this) {
					result = true;
				} else if (obj instanceof AlertContent) {
					AlertContent that = (AlertContent) obj;

					result = true;
					// A null charSequence on this side matches only a null charSequence on the
					// other; resourceId and messageFlag must match as well.
					result = result && (charSequence != null ? charSequence.equals(that.charSequence) : that.charSequence == null);
					result = result && resourceId == that.resourceId;
					result = result && messageFlag == that.messageFlag;
				}
			}

			return result;
		}

		/**
		 * Checks that either {@link #charSequence} or {@link #resourceId} is provided
		 */
		void validate() {
			// Fails only when neither source is set. messageFlag plays no part.
			if (charSequence == null && resourceId == DEFAULT_RESOURCE_ID) {
				throw new IllegalStateException("Alert has no message set");
			}
		}
	}

	final AlertContent content;

	InternalAlert() {
		super();

		content = new AlertContent();
	}

	AlertContent getContent() {
		return content;
	}

}
