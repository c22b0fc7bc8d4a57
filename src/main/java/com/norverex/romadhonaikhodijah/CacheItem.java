/*
 * Holds the mutable state of one cached item, with defaults of READY, no file, progress 0 and not
 * available.
 */
package com.norverex.romadhonaikhodijah;

// The state of one item of the audio cache.
public class CacheItem {
    public enum Status {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    // Where the item's file is, or "" when it has none yet.
    public String filePath = "";

    public Status status = Status.READY;

    /**
     * Not written to the cache file, so 0 after a load.
     */
    public int progress;

    // True once the download finished, until the file is deleted.
    public boolean available;

    // Returns a new item for a key that the cache does not hold.
    public static CacheItem empty() {
        // A new object each call, so changes made to it reach no map.
        return new CacheItem();
    }
}
