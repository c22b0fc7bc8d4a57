/*
 * Declares what a bound client can do with the service's audio cache. By key, it can read or set
 * an item's state, start downloads, delete a cached file and find the cache folder.
 */
package com.norverex.romadhonaikhodijah;

import android.app.PendingIntent;

// What a bound client can ask of the audio cache.
public interface AudioCacheController {
    // Told of each change in an item's status.
    interface AudioCacheStatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    CacheItem getCacheItem(String key);

    boolean hasItem(String key);

    boolean isItemCached(String key);

    String getItemPath(String key);

    String getItemFileName(String key);

    void setItemStatus(String key, CacheItem.Status status);

    void setItemProgress(String key, int progress);

    void setItemAvailable(String key, boolean available);

    void setItemProgressState(String key, int progress, CacheItem.Status status);

    /**
     * The tests show false for an empty URL or with no network, and true, with ALREADY_IN_CACHE,
     * for an item already cached.
     */
    boolean requestDownload(String itemUrl);

    boolean download(String itemUrl, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent);

    boolean deleteCachedItem(String key);

    String getCachePath();
}
