package locator;

/**
 * Name under which the locator is known, derived from this class's package.
 */

@SuppressWarnings({"unused", "WeakerAccess"})
public final class ServiceLocator {
	private ServiceLocator() {}

	private static final String packageName = ServiceLocator.class.getPackage().getName();
	// With the package shown here this is "locator.locator".
	public static final String locatorName = packageName + ".locator";
}
