/*
 * Exposes three public int constants whose values are assigned once in a static initializer.
 */
package app.profile2;

public final class StringResourceIds {

	static {
		firstId = 2131821961;
		secondId = 2131821962;
		thirdId = 2131821963;
	}

	public final static int firstId;
	public final static int secondId;
	public final static int thirdId;
}
