package app.concierge;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The gate compares installed module versions with the required ones. */
@RunWith(RobolectricTestRunner.class)
public class ModuleVersionTest {
    @Test
    public void comparesComponentsNumericallyAndDropsSuffix() {
        assertTrue(ModuleVersion.parse("1.10").isNewerThan(ModuleVersion.parse("1.9.9.9")));
        assertFalse(ModuleVersion.parse("2.5-beta").isNewerThan(ModuleVersion.parse("2.5.0.0")));
    }
}
