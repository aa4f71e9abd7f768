/*
 * Callback contract with one no-argument notification that an ad has loaded.
 */
package ads.rewarded;

public interface AdLoadedListener {
    void onLoaded();
}
