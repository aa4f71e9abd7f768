package app.permission;

/**
 * {@code enum} to hold the license state.
 */
public enum LicenseState {
	/**
	 * Each state carries a numeric code, 0 to 3 in declaration order.
	 */
	INIT(0),
	TRIAL(1),
	PAID(2),
	NOT_PAID(3);

	private LicenseState(int t) {
		code = t;
	}

	@SuppressWarnings("unused")
	private int code;


}
