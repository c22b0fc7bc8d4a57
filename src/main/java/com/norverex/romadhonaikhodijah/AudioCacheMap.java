/*
 * Holds one cache's items in an access-ordered LinkedHashMap that drops and deletes the least
 * recently used item's file once the capacity is passed. Reads and setters take the map's lock.
 * Setters create an item for an unknown key. Only status changes reach statusListener, and they
 * are sent after the lock is released. deleteListener hears of each file deleted on a drop.
 */
package com.norverex.romadhonaikhodijah;

import android.os.Environment;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

// The items of one audio cache by key (the item's URL), least recently used first. The saver
// and the updater read and fill maps on worker threads, so every access takes the map's lock.
public class AudioCacheMap {
    // Told when an item beyond the capacity is dropped and its file deleted, or not.
    public interface CacheFileDeleteListener {
        void onFileDeleted(String key, String path, boolean deleted);
    }

    // The shared empty map: with no room, it holds nothing.
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    AudioCacheController.AudioCacheStatusListener statusListener;

    CacheFileDeleteListener deleteListener;

    // In access order. The saver reads it while it holds the map's lock.
    final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, CacheFileDeleteListener deleteListener) {
        this.deleteListener = deleteListener;

        // The third argument turns on access order: get and put move an entry to the end,
        // containsKey does not. So getItem and every setter refresh an item's recency, while
        // contains leaves it alone.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            // Drops the least recently used item once a new one passes the capacity.
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs inside put, so under the map's lock. With capacity 2 holding first and
                // second, adding third gives size 3 > 2 and drops first. With capacity 0, as in
                // EMPTY, the item just added is dropped at once.
                boolean retVal = size() > capacity;

                if (retVal) {
                    deleteFile(eldest.getKey(), eldest.getValue().filePath);
                }

                return retVal;
            }
        };
    }

    // Deletes the file of a dropped item when it has one on disk.
    private void deleteFile(String key, String path) {
        File file = new File(path);

        // Items that never got a file keep the default empty path and are skipped, as is a path
        // whose file is already gone; the listener hears of neither.
        if (path.length() > 0 && file.exists()) {
            boolean deleted = file.delete();

            if (deleteListener != null) {
                // deleted is false when the delete fails, for example on a folder that still holds
                // a file.
                deleteListener.onFileDeleted(key, path, deleted);
            }
        }
    }

    // Returns the item for the key, making it when the key is new.
    private CacheItem makeItem(String key) {
        // Must be called with the lock held. The get also counts as an access, so an existing item
        // moves to the most recent end.
        CacheItem retVal = items.get(key);

        if (retVal == null) {
            retVal = new CacheItem();
            items.put(key, retVal);
        }

        return retVal;
    }

    private void notifyStatusChanged(String key, CacheItem.Status status) {
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem retVal = items.get(key);

        // An unknown key gives a fresh READY item with an empty path that is not stored, so
        // callers never see null.
        return retVal != null ? retVal : CacheItem.empty();
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public boolean isCached(String key) {
        return getItem(key).available;
    }

    public String getFilePath(String key) {
        return getItem(key).filePath;
    }

    // The last part of the item's path.
    public String getFileName(String key) {
        String path = getFilePath(key);

        // "/x/key.mp3" gives "key.mp3". A path with no slash, including the empty default, comes
        // back whole because lastIndexOf gives -1.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            makeItem(key).status = status;
        }

        // The listener is called after the lock is released.
        notifyStatusChanged(key, status);
    }

    public synchronized void setProgress(String key, int progress) {
        // setProgress and setAvailable tell no listener; only the status setters do.
        makeItem(key).progress = progress;
    }

    public synchronized void setAvailable(String key, boolean available) {
        makeItem(key).available = available;
    }

    public void setProgressState(String key, int progress, CacheItem.Status status) {
        synchronized (this) {
            CacheItem item = makeItem(key);
            item.progress = progress;
            item.status = status;
        }

        notifyStatusChanged(key, status);
    }

    public synchronized void setFilePath(String key, String path) {
        makeItem(key).filePath = path;
    }

    // The folder on external storage that downloads are written to.
    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
    }

    // Returns the path that the download of the URL is written to. The URL's hash keeps apart
    // two URLs whose last parts are the same.
    public String makeFileName(String url) {
        // "…/a/001.mp3" and "…/b/001.mp3" both end in 001.mp3, but their hex hash prefixes differ
        // when their hashes do. A URL with no slash is used whole after the underscore.
        String name = Integer.toHexString(url.hashCode()) + "_" + url.substring(url.lastIndexOf('/') + 1);

        return new File(getCacheDirectory(), name).getAbsolutePath();
    }

    // Takes every item of other; where both hold a key, other's item wins.
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> otherItems;

        synchronized (other) {
            // Copies under other's lock, then releases it before taking this map's lock, so the
            // two locks are never held together.
            otherItems = new LinkedHashMap<>(other.items);
        }

        synchronized (this) {
            // putAll refreshes recency for keys already present and may drop this map's eldest
            // items past its capacity, deleting their files. The CacheItem objects are shared with
            // other, not copied.
            items.putAll(otherItems);
        }
    }
}
