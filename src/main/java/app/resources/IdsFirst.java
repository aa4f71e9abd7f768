package app.resources;

/**
 * Compile-time constants are inlined into callers, so changed values need those callers
 * recompiled.
 */
public final class IdsFirst {
    public static final int resIdA = 2130903049;
    public static final int resIdB = 2130903050;
    public static final int resIdC = 2130903062;
    public static final int resIdD = 2130903076;
}
