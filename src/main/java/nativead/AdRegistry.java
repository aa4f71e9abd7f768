package nativead;

import java.util.WeakHashMap;

@Deprecated
public final class AdRegistry {
    /**
     * Raw WeakHashMap that holds its keys weakly. An entry disappears once its key is no longer
     * strongly reachable.
     */
    public static final WeakHashMap registry = new WeakHashMap();
}
