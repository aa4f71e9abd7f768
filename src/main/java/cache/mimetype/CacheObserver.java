/*
 * Callback interface for cache events: item added, cache cleared, loading finished.
 */
package cache.mimetype;

public interface CacheObserver {
   void onItemAdded();

   void onCleared();

   void onLoaded();
}
