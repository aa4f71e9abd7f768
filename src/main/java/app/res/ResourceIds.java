/*
 * Holds one fixed integer constant, RESOURCE_ID, for use elsewhere.
 */
package app.res;

public final class ResourceIds {
    public static final int RESOURCE_ID = 2130969156;
}
