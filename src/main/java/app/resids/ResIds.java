/*
 * Holds three int constants assigned in a static initializer.
 */
package app.resids;

public final class ResIds {
	public static final int firstResId;
	public static final int secondResId;
	public static final int thirdResId;

	static {
		firstResId = 2131165569;
		secondResId = 2131165570;
		thirdResId = 2131165571;
	}
}
