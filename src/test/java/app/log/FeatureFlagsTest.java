package app.log;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FeatureFlagsTest {

  @Test
  public void splatReadsBackWhatItWrites() {
    String value = FeatureFlags.formatSplat("show_splat", 1L, 6L);
    assertEquals("(show_splat & ~6) | 1", value);
    FeatureFlags.SplatPair pair = FeatureFlags.parseSplat("show_splat", value);
    assertEquals(1L, pair.start);
    assertEquals(6L, pair.end);

    // a plain number replaces the column: every bit cleared, its bits set
    pair = FeatureFlags.parseSplat("show_splat", "5");
    assertEquals(5L, pair.start);
    assertEquals(-1L, pair.end);
  }
}
