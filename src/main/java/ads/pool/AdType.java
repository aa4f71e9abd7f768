/*
 * Tags each pooled ad with the loader callback that delivered it; PoolEntry.isContent checks for
 * CONTENT.
 */
package ads.pool;

public enum AdType {
    UNKNOWN,
    CONTENT,
    APP_INSTALL;
}
