package integrity;

import java.security.SecureRandom;

/**
 * A random seed for ConciergeManager's check of its bundled certificate; its hash code is the
 * seed, and reset draws a new one.
 */
public class SeedSource {

    private static final SecureRandom RANDOM = new SecureRandom();

    private int seed = RANDOM.nextInt();

    public void reset() {
        seed = RANDOM.nextInt();
    }

    @Override
    public int hashCode() {
        return seed;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SeedSource && ((SeedSource) o).seed == seed;
    }
}
