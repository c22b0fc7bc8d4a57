/*
 * Runs as an Android service that keeps an in-memory AudioCacheMap of audio items keyed by URL.
 * The slow work goes to other services started by intent (FileDownloader, AudioCacheSaver,
 * AudioCacheLoader, AudioCacheUpdater), and their results come back through four receivers that
 * onCreate registers on LocalBroadcastManager. Results update the current map, the
 * pending-download set and the foreground-download counter, and are re-announced as
 * AudioCache.broadcast.* intents. Each status change the map reports stamps lastChangeTimeMillis,
 * and that stamp decides whether a save is due. When the last counted download ends, the current
 * cache is saved and the notification removed. Maps are also kept in a static registry by file
 * name, so a map can be found again by name after this instance is gone.
 */
package com.norverex.romadhonaikhodijah;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheController mostly by delegating to cacheMap. cacheMap is set to null only
 * in onDestroy, and each accessor then falls back to an empty or false result instead of failing.
 */
public class AudioCacheService extends Service implements AudioCacheController {
    // The pref key prefix for files that were not found:
    private static final String NOT_FOUND_PREF_KEY_PREFIX = "notfound_";

    // Registry of audio cache maps by file name:
    private static Map<String, AudioCacheMap> cacheRegistry;

    // Default capacity of a new cache:
    static int defaultCacheSize() { return 1024; }

    /**
     * Set in onCreate. Every broadcast and every receiver registration goes through it, so none of
     * the broadcast helpers can be used before onCreate has run. Delivery stays inside this app's
     * process.
     */
    LocalBroadcastManager localBroadcastManager;

    // Notifications
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Fetched in onCreate. It creates the notification channel and posts progress updates under
     * the same id that startForeground uses, so a progress update replaces the foreground
     * notification instead of adding a second one.
     */
    private NotificationManager notificationManager;

    // Receivers:
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Each receiver is created and registered at most once in onCreate, guarded by a null check.
     * onDestroy unregisters each one and sets it back to null.
     */
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    // The name of the file currently pending save:
    private String pendingSaveFilename;

    // The name of the file currently pending load:
    private String pendingLoadFilename = "";

    // The time the file was last saved, used to
    // compare against the last changed time to
    // determine if a new save should occur or not.
    private long lastSavedTimeMillis;

    // The last time the cache changed:
    private long lastChangeTimeMillis;

    // The time the pending save was started:
    private long pendingSaveStartMillis;

    // Number of downloads holding the foreground notification.
    private int activeDownloads;

    // Returns the notification builder, initializing it if
    // necessary.
    private NotificationCompat.Builder getNotificationBuilder() {
        // Built lazily on first use and then reused. The same builder is changed for every update,
        // so text and progress from an earlier download stay on it until they are overwritten. The
        // channel id "audio_cache" must match the channel that onCreate creates on Android O and
        // later.
        if (notificationBuilder == null) {
            notificationBuilder =
                new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    // Shows the notification for showing downloads.
    private void showForegroundNotification(Notification notification) {
        // Each call counts one more holder of the foreground state. The receivers lower the count
        // on finish, cancel or error and stop the foreground state only at zero. Calling
        // startForeground again with the same id just replaces the notification that is shown.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    // The name of the current audio cache:
    String currentFilename = "";

    // Holds the URLs of all pending downloads.
    private Set<String> pendingDownloads;

    // The delete listener to callback when a file is deleted.
    private AudioCacheMap.CacheFileDeleteListener deleteListener =
        new AudioCacheMap.CacheFileDeleteListener() {
            // Called when a file is deleted to give clients a chance to respond.
            @Override
            public void onFileDeleted(String key, String path, boolean deleted) {
                // The deleted flag tells whether the file was removed. Success is announced as
                // DELETED with the key and path, and failure as ERROR with a formatted message
                // naming the path.
                if (deleted) {
                    broadcastDeleted(key, path);
                }
                else {
                    String message = getString(R.string.unable_to_delete_file, path);
                    broadcastErrorMessage(key, message);
                }
            }
        };

    // The audio cache in use.
    AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteListener);

    // Registers or removes the audio cache map for a file name.
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
        // Null or empty names are ignored, so no map is ever stored under an empty key. A null map
        // turns into a removal, which also keeps nulls out of the ConcurrentHashMap, since that
        // map rejects null keys and values. The registry is static and created on first use, so it
        // outlives any one service instance.
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }

            if (cacheMap != null) {
                cacheRegistry.put(filename, cacheMap);
            }
            else {
                cacheRegistry.remove(filename);
            }
        }
    }

    // Marks the cache file as not found in the preferences.
    private static void markNotFound(Context context, String filename) {
        // Stores true under NOT_FOUND_PREF_KEY_PREFIX plus the file name in the private
        // "AudioCacheService" preferences. For example, "cache1" becomes the key
        // "notfound_cache1". apply() changes the in-memory values at once and writes to disk in
        // the background, so this method does not wait for storage.
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs =
                context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor =
                    prefs.edit();

                if (editor != null) {
                    String key = NOT_FOUND_PREF_KEY_PREFIX + filename;
                    editor.putBoolean(key, true);

                    editor.apply();
                }
            }
        }
    }

    // Starts the task to save to the file provided.
    private void startSaver(String filename, AudioCacheMap cache) {
        // A request for the name that is already being saved is dropped until the saver reports
        // SAVED, CANCELLED or ERROR for it, which resets pendingSaveFilename to empty. A different
        // name replaces the pending one, and later outcome broadcasts are matched only against the
        // newest name. Null or empty names and a null cache are ignored.
        if (filename != null && filename.length() > 0 && cache != null) {
            if (!filename.equals(pendingSaveFilename)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);

                // Store the cache map in the registry so that the
                // caller can pick it up when the save is finished.
                registerCacheMap(filename, cache);

                // Add the argument for the name of the file to
                // save to.
                intent.putExtra("com.example.app.extra.FILENAME", filename);

                // Save the file name to compare when the save completes.
                pendingSaveFilename = filename;
                // The start time, not the finish time, becomes lastSavedTimeMillis when SAVED
                // arrives. Example: a save starts at 1000, a status change comes at 1500, and
                // SAVED arrives at 2000. lastSavedTimeMillis becomes 1000, and since 1500 > 1000
                // the change still counts as unsaved.
                pendingSaveStartMillis = System.currentTimeMillis();

                // Start the cache saving thread:
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    // Returns the registered audio cache for the file name:
    public static AudioCacheMap getCacheMap(String filename) {
        // Returns null when the name is null or empty, when nothing has been registered yet, or
        // when no map is stored under that name. switchCache treats null as the cue to create and
        // load a new map.
        AudioCacheMap retVal = null;

        if (filename != null && filename.length() > 0)
            if (cacheRegistry != null) {
                retVal = cacheRegistry.get(filename);
            }

        return retVal;
    }

    // Saves the current cache:
    private void saveCurrentCache() {
        // Does nothing unless a status change has happened since the last recorded save. It then
        // saves under currentFilename, and if currentFilename is still empty, startSaver ignores
        // the request.
        if (hasChangedSinceSave()) {
            // Start the async process to save the cache to disk:
            startSaver(currentFilename, cacheMap);
        }
    }

    // Saves the cache in use to the file provided.
    final void saveCache(String filename) {
        // Unlike saveCurrentCache, this saves whether or not anything changed, and the target name
        // may differ from currentFilename. The map written is the current cacheMap in either case.
        if (cacheMap != null) {
            startSaver(filename, cacheMap);
        }
    }

    /**
     * Makes the map registered under filename the current one. When none is registered, an empty
     * map is created, registered and loaded. An existing map gets this service's listeners
     * attached again, because onDestroy clears them while the map stays in the static registry.
     * With shouldMerge, the outgoing map is passed to the incoming map's mergeFrom before the
     * swap. currentFilename is changed last, and the loader's plain LOADED result is acted on only
     * when its name equals currentFilename.
     */
    final void switchCache(String filename, boolean shouldMerge) {
        // Check to see if there is an existing cache with that filename:
        AudioCacheMap newCache = getCacheMap(filename);

        // Example: switching to "b" with nothing registered under "b" makes an empty map current
        // at once. When LOADED for "b" arrives, switchCache("b", true) finds that registered map.
        // If it is still the current map, newCache != cacheMap is false and nothing is merged.
        if (newCache == null) {
            newCache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteListener);
            cacheMap = newCache;
            newCache.statusListener = internalStatusListener;
            registerCacheMap(filename, newCache);

            // Start a load operation for this filename:
            loadCache(filename);
        }
        else {
            newCache.deleteListener = deleteListener;
            newCache.statusListener = internalStatusListener;

            if (shouldMerge && cacheMap != null && newCache != cacheMap) {
                newCache.mergeFrom(cacheMap);
            }
            cacheMap = newCache;
        }

        currentFilename = filename;
    }

    // Adds a URL with pending download.
    private void addPendingUrl(String fromUrl) {
        // The set is created on first use, and the receivers set it back to null once it empties,
        // so isPending treats null as nothing pending. A set ignores duplicates, so adding a URL
        // that is already pending, as the DOWNLOADING broadcast does for a download started here,
        // changes nothing.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(fromUrl);
    }

    // Delegate for internal cache status listening.
    private AudioCacheController.AudioCacheStatusListener internalStatusListener =
        new AudioCacheController.AudioCacheStatusListener() {
            // Attached as the status listener of the current map. Each change the map reports
            // stamps lastChangeTimeMillis, which is what makes hasChangedSinceSave true and lets
            // the next saveCurrentCache write the map.
            @Override
            public void onStatusChanged(String key, CacheItem.Status status) {
                // The cache has been updated:
                lastChangeTimeMillis = System.currentTimeMillis();

                // The status travels as its constant name, for example READY, and the item key
                // travels under the FILE extra, not under FROM_URI.
                Intent intent = new Intent();
                intent.setAction("com.example.app.AudioCache.broadcast.STATUS_CHANGE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.example.app.extra.STATUS", status.name());
                intent.putExtra("com.example.app.extra.FILE", key);

                localBroadcastManager.sendBroadcast(intent);

                // The local broadcast goes out first, and then the optional in-process listener,
                // if one is set, gets the same key and status.
                if (statusListener != null) {
                    statusListener.onStatusChanged(key, status);
                }
            }
        };

    // Listen for changes in status to items:
    private AudioCacheController.AudioCacheStatusListener statusListener;

    /**
     * Sent both when a download for the current cache finishes and when the updater reports that
     * it recorded a download into another cache file. FROM_URI is the item key and TO_PATH is the
     * local file.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.app.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    // Broadcasts an error message
    final void broadcastErrorMessage(String fileName, String errorMessage) {
        // Uses the same ERROR action as broadcastError, and receivers can tell the two apart by
        // the ERROR_MESSAGE extra, which the plain form leaves out. FILE holds the item key or the
        // cache file name the error concerns.
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.example.app.extra.FILE", fileName);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        // FILE is set to an empty string rather than left out, so a listener reading it gets ""
        // instead of null. It also cannot tell from this broadcast alone which item or file
        // failed.
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FILE", "");

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        // Called both from the map's delete listener and from the callback of deleteCachedItem's
        // FileDeleteTask.
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.app.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        // Used only for cancelled saves and loads of a cache file. A cancelled download is
        // reflected only by setting the item's status to CANCELLED.
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        // Sent by download instead of starting a transfer, when the item is cached and its file
        // exists. No pending entry is added and activeDownloads is not raised.
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.app.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        // Sent after a plain load makes the loaded map current, or after a merge-and-delete load
        // is folded into the current map.
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    final boolean isPending(String itemUrl) {
        // A null URL or an absent set both give false, so callers need no null checks of their
        // own.
        boolean retVal = false;

        if (pendingDownloads != null && itemUrl != null) {
            retVal = pendingDownloads.contains(itemUrl);
        }

        return retVal;
    }

    // Returns a non-null cache item based on the file name provided.
    @Override
    public final CacheItem getCacheItem(String key) {
        // cacheMap is null only after onDestroy, and then an empty item is returned in place of a
        // lookup.
        CacheItem retVal;

        if (cacheMap != null) {
            retVal = cacheMap.getItem(key);
        }
        else {
            retVal = CacheItem.empty();
        }

        return retVal;
    }

    @Override
    public final boolean hasItem(String key) {
        // contains only reports that the map has an entry for the key. isItemCached below uses
        // isCached, which is the test that download and deleteCachedItem apply before trusting a
        // local file.
        boolean retVal = false;

        if (cacheMap != null) {
            retVal = cacheMap.contains(key);
        }

        return retVal;
    }

    @Override
    public final boolean isItemCached(String key) {
        boolean retVal = false;

        if (cacheMap != null) {
            retVal = cacheMap.isCached(key);
        }

        return retVal;
    }

    @Override
    public final String getItemPath(String key) {
        // Returns "" when there is no map. download reads the map's path for a cached item to
        // check whether the file is still on disk.
        String retVal = "";

        if (cacheMap != null) {
            retVal = cacheMap.getFilePath(key);
        }

        return retVal;
    }

    @Override
    public final String getItemFileName(String key) {
        String retVal = "";

        if (cacheMap != null) {
            retVal = cacheMap.getFileName(key);
        }

        return retVal;
    }

    // Set the item to a specific status.
    @Override
    public final void setItemStatus(String key, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    @Override
    public final void setItemProgress(String key, int progress) {
        // Progress and state setters, like the status setter above, do nothing once onDestroy has
        // cleared the map.
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    @Override
    public final void setItemAvailable(String key, boolean available) {
        if (cacheMap != null) {
            cacheMap.setAvailable(key, available);
        }
    }

    @Override
    public final void setItemProgressState(String key,
                                           int progress,
                                           CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setProgressState(key, progress, status);
        }
    }

    // Requests downloading of an item from the url specified.
    @Override
    public final boolean requestDownload(String itemUrl) {
        // Shorthand for download with no overwrite and no auto-play. A cached item whose file
        // exists is reported as ALREADY_IN_CACHE instead of being fetched again.
        return download(itemUrl, false, false, null);
    }

    // Downloads an item from its URL and stores it in the cache with the desired behavior.
    @Override
    public final boolean download(String itemUrl, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        // Returns true when the item is already pending, when it is cached with its file present,
        // or when a new download was started. Returns false for a null map, for a null or empty
        // URL, and when offline.
        boolean retVal = false;

        if (isPending(itemUrl)) {
            // Download is already pending so just return true:
            retVal = true;
        }
        else {
            if (cacheMap != null && itemUrl != null && itemUrl.length() > 0) {
                boolean alreadyInCache = false;

                // With overwrite false and a cached entry whose file is missing from disk, this
                // block does nothing and the item is fetched again below. With overwrite true, the
                // cache check is skipped entirely.
                if (!overwrite && cacheMap.isCached(itemUrl)) {
                    // Already in the cache so we return true.
                    String destinationPath = cacheMap.getFilePath(itemUrl);
                    File pendingFile = new File(destinationPath);
                    if (pendingFile.exists()) {
                        cacheMap.setStatus(itemUrl, CacheItem.Status.READY);
                        broadcastAlreadyInCache(itemUrl, destinationPath);
                        retVal = true;
                        alreadyInCache = true;
                    }
                }

                if (!alreadyInCache) {
                    // When offline, the method returns false and leaves the item's status as it
                    // was, with no notification, counter change or pending entry.
                    if (ConnectivityChecker.isConnected()) {
                        cacheMap.setStatus(itemUrl, CacheItem.Status.QUEUED);

                        // The cache directory is created before the downloader starts, so it has a
                        // place to write. mkdirs returns false when the directory already exists,
                        // and that result is not needed here.
                        String outputPath = cacheMap.getCacheDirectory();
                        {
                            File outputDir = new File(outputPath);
                            outputDir.mkdirs();
                        }

                        // The target is recorded in the map before the transfer begins, and
                        // TO_PATH below is read back from the map rather than built from fileName.
                        String fileName = cacheMap.makeFileName(itemUrl);

                        cacheMap.setFilePath(itemUrl, fileName);

                        Intent intent = new Intent(this, FileDownloader.class);
                        intent.putExtra("com.example.app.extra.FROM_URI", itemUrl);
                        intent.putExtra("com.example.app.extra.TO_PATH", cacheMap.getFilePath(itemUrl));
                        intent.putExtra("com.example.app.extra.ACCEPT_HEADER", "audio/*");
                        intent.putExtra("com.example.app.extra.AUTOPLAY", autoPlay);
                        // The current cache name travels with the request and comes back on the
                        // downloader's broadcasts. FileDownloaderReceiver compares it with
                        // currentFilename to tell whether the cache was switched after the
                        // download began.
                        intent.putExtra("com.example.app.extra.AUDIO_CACHE_FILENAME", currentFilename);
                        intent.putExtra("com.example.app.extra.TIMESTAMP", System.currentTimeMillis());

                        // If an auto-play intent was specified then add it as well.
                        if (autoPlayIntent != null) {
                            intent.putExtra("com.example.app.extra.AUTOPLAY_INTENT", autoPlayIntent);
                        }

                        intent.putExtra("com.example.app.extra.OVERWRITE", false);
                        ArrayList<String> mimeTypes = new ArrayList<>();
                        mimeTypes.add("text/html");
                        intent.putStringArrayListExtra("com.example.app.extra.UNACCEPTABLE_MIME_TYPES",
                            mimeTypes);

                        startService(intent);

                        // setContentText("") clears the file name that an earlier download's
                        // progress update left on the shared builder.
                        Notification notification = getNotificationBuilder()
                            .setContentText("")
                            .build();

                        showForegroundNotification(notification);

                        // From here on, another request for the same URL returns true at once,
                        // until a receiver drops the URL from pendingDownloads on completion,
                        // cancel or error.
                        addPendingUrl(itemUrl);

                        retVal = true;
                    }
                } // end if (!alreadyInCache)
            }
        }

        return retVal;
    }

    // Deletes an item from the cache based on the key provided.
    @Override
    public final boolean deleteCachedItem(final String key) {
        // Returns true for any cached item once removal is started or done, even when its stored
        // path is empty and nothing is touched. Returns false when the map is missing, the key is
        // null or empty, the device is offline, or the item is not cached. The file removal runs
        // in FileDeleteTask, and its outcome arrives later in onResult.
        boolean retVal = false;

        if (cacheMap != null && key != null && key.length() > 0) {
            if (ConnectivityChecker.isConnected()) {
                // Only a cached item can be deleted. If its file is already gone
                // then the item is just reset without running a FileDeleteTask.
                if (cacheMap.isCached(key)) {
                    // Get the file path from the key:
                    final String cachePath = cacheMap.getFilePath(key);

                    if (cachePath != null && cachePath.length() > 0) {
                        File file = new File(cachePath);

                        if (file.exists()) {
                            // key and cachePath are final so the anonymous callback can capture
                            // them. On success, the entry stays in the map but is marked
                            // unavailable with status READY.
                            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                @Override
                                public void onResult(boolean result) {
                                    if (result) {
                                        cacheMap.setAvailable(key, false);
                                        cacheMap.setStatus(key, CacheItem.Status.READY);
                                        broadcastDeleted(key, cachePath);
                                    }
                                    else {
                                        String message =
                                            getString(R.string.unable_to_delete_file, cachePath);
                                        broadcastErrorMessage(key, message);
                                    }
                                }
                            });

                            deleteTask.execute(cachePath);
                        }
                        else {
                            // A missing file needs no task. The entry is reset the same way a
                            // successful delete resets it, but no DELETED broadcast is sent.
                            cacheMap.setAvailable(key, false);
                            cacheMap.setStatus(key, CacheItem.Status.READY);
                        }
                    }

                    retVal = true;
                }
            }
        }

        return retVal;
    }

    // Load contents of audio cache from storage:
    final void loadCache(String filename) {
        // A request for the name that is already loading is dropped until a loader outcome clears
        // loadingFilename. The loader runs as its own service and reports through
        // AudioCacheLoaderReceiver. loadingFilename is null until onCreate sets it to "", and
        // equals(null) is false, so a load still starts in that case.
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.example.app.extra.FILENAME", filename);

                loadingFilename = filename;

                startService(intent);

                // Starting the load satisfies any deferred request for the same file, so that
                // request is cleared here. Otherwise the saver receiver starts a deferred load
                // once the pending save ends.
                if (filename.equals(pendingLoadFilename)) {
                    pendingLoadFilename = "";
                }
            }
        }
    }

    // The name of the audio cache being loaded:
    private String loadingFilename;

    @Override
    public final String getCachePath() {
        // Returns "" once the map has been cleared in onDestroy, rather than failing.
        String retVal = "";

        if (cacheMap != null) {
            retVal = cacheMap.getCacheDirectory();
        }

        return retVal;
    }

    /**
     * Each bind gets a new ServiceBinder that wraps this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Return a new binder instance to communicate.
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks Android to call onRebind, rather than onBind, when clients bind again
     * after all of them have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Set here, before any download or delete request, because both of those call
        // ConnectivityChecker.isConnected.
        ConnectivityChecker.context = getApplicationContext();

        notificationManager =
            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O onward, so the channel is created only
        // there. Earlier versions do not use the channel id given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating an notification channel for the audio cache service:
            NotificationChannel channel =
                new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // EMPTY is compared by identity, so only that shared instance or a null map is replaced.
        // Any other existing map is kept.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteListener);
        }

        // The field initializer built cacheMap with deleteListener, which is declared above it and
        // so is already set at that point. internalStatusListener is declared after cacheMap, so
        // the status listener has to be attached here.
        cacheMap.statusListener = internalStatusListener;

        // The pending save name and the loading name are reset next to their receivers, so nothing
        // left over matches a later outcome broadcast.
        if (downloaderReceiver == null) {
            // Register for downloaded items:
            IntentFilter downloaderFilter = new IntentFilter();
            downloaderFilter.addAction("com.example.app.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.example.app.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.example.app.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.example.app.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.example.app.FileDownloader.broadcast.ERROR");
            // An intent matches only if each of its categories is in the filter. Listing
            // CATEGORY_DEFAULT lets intents that add it still match, and every broadcast this
            // service sends adds it.
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        }

        if (saverReceiver == null) {
            // Register for broadcasts from the saver:
            IntentFilter saverFilter = new IntentFilter();
            saverFilter.addAction("com.example.app.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.example.app.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.example.app.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
            pendingSaveFilename = "";
        }

        if (loaderReceiver == null) {
            // Register for on-loaded broadcasts from the loader:
            IntentFilter loadedFilter = new IntentFilter();
            loadedFilter.addAction("com.example.app.AudioCacheLoader.broadcast.LOADED");
            loadedFilter.addAction("com.example.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loadedFilter.addAction("com.example.app.AudioCacheLoader.broadcast.CANCELLED");
            loadedFilter.addAction("com.example.app.AudioCacheLoader.broadcast.ERROR");
            loadedFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            localBroadcastManager.registerReceiver(loaderReceiver, loadedFilter);
            loadingFilename = "";
        }

        // Updater outcomes are matched by item key against pendingDownloads, so no pending name
        // needs resetting here.
        if (updaterReceiver == null) {
            // Register for on-saved broadcasts from updater:

            IntentFilter updaterFilter = new IntentFilter();
            updaterFilter.addAction("com.example.app.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.example.app.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.example.app.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action. START, SET_ITEM and unknown actions do nothing beyond leaving
        // the service started.
        String action = intent.getAction();

        if (action.equals("com.example.app.AudioCache.action.START")) {
            // Nothing to do; starting the service is enough.
        }
        else if (action.equals("com.example.app.AudioCache.action.SAVE_CACHE")) {
            // Allow the caller to scope the save operation to the current file
            // or to any arbitrary file passed.
            String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
            // An empty or missing FILENAME falls back to currentFilename. If both are empty, the
            // name stays empty or null, and startSaver ignores it.
            if ((filename == null || filename.length() == 0) &&
                currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }

            // ONLY_IF_CHANGED defaults to false, so without it a save is requested whether or not
            // anything changed. With it set, the save is skipped when hasChangedSinceSave is
            // false. That check tracks the current map even when the target name is a different
            // file.
            boolean onlyIfChanged = intent.getBooleanExtra("com.example.app.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChangedSinceSave()) {
                saveCache(filename);
            }
        }
        else if (action.equals("com.example.app.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
            // Same fallback as for saving, and loadCache likewise ignores a name that is still
            // empty or null.
            if ((filename == null || filename.length() == 0) &&
                currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }

            loadCache(filename);
        }
        else if (action.equals("com.example.app.AudioCache.action.SET_ITEM")) {
            // Setting an item is not handled here.
        }
        else if (action.equals("com.example.app.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.example.app.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.app.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.example.app.extra.AUTOPLAY", false);
            // A missing FROM_URI arrives as null, and download rejects it and returns false.
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.example.app.extra.AUTOPLAY_INTENT");

            download(fromUri, overwrite, autoPlay, autoPlayIntent);
        }
        else if (action.equals("com.example.app.AudioCache.action.DELETE")) {
            // The key to delete arrives under FROM_URI, the same extra that names an item for
            // download.
            String key = intent.getStringExtra("com.example.app.extra.FROM_URI");
            deleteCachedItem(key);
        }

        // START_NOT_STICKY means that if the process is killed, Android does not recreate the
        // service on its own.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no late downloader, saver or loader broadcast
        // reaches this instance after cacheMap is cleared below.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // pendingSaveFilename was reset just above, so this final save is not dropped as a
        // duplicate. It must run while cacheMap is still set, because saveCurrentCache passes
        // cacheMap to startSaver. The saver's SAVED reply is no longer received here.
        saveCurrentCache();

        // The map can stay in the static registry after this service is gone, so its listeners are
        // detached and it no longer calls back into this instance. switchCache and the merge path
        // attach them again for a later instance.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }

        // With cacheMap null, every AudioCacheController accessor returns its empty result.
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    // Returns true if the cache changed since the last time it was saved.
    private boolean hasChangedSinceSave() {
        // This is a strict timestamp comparison, and both fields start at 0, so a new instance
        // with no status change reports nothing to save. lastSavedTimeMillis is stamped with the
        // time the save started, so a change made while the save runs still counts as unsaved.
        return lastChangeTimeMillis > lastSavedTimeMillis;
    }

    // Receiver used to receive broadcasts for files being downloaded:
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Each block tests one action, so at most one of them runs per broadcast. An item is
         * handled when its download was started for the current cache file, or when the current
         * map holds its URL anyway. cacheMap is read without a null check, and it is only cleared
         * in onDestroy after this receiver has been unregistered.
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String cacheFilename = intent.getStringExtra("com.example.app.extra.AUDIO_CACHE_FILENAME");
            // Example: a download started while currentFilename was "a" carries "a". After a
            // switch to "b", currentCacheMatches is false, and the item is handled here only if
            // the "b" map also contains the URL.
            boolean currentCacheMatches = cacheFilename != null && cacheFilename.equals(currentFilename);

            if ("com.example.app.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.app.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (currentCacheMatches || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.example.app.extra.TO_PATH");

                        // The URL also becomes pending, so a download reported for this cache
                        // blocks duplicate requests here. activeDownloads is not raised for it.
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        addPendingUrl(fromUri);

                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.example.app.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.example.app.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("com.example.app.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }

            if ("com.example.app.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.app.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (currentCacheMatches || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.example.app.extra.TO_PATH");

                        cacheMap.setAvailable(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        // See if we need to start auto-play of the item we just downloaded:
                        if (intent.getBooleanExtra("com.example.app.extra.AUTOPLAY", false)) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.example.app.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                }
                            }
                        }

                        // removed must be decided before the URL is dropped from pendingDownloads
                        // below, because isPending would be false afterwards. It is also true
                        // whenever the download belongs to the current cache file, even if this
                        // service never marked the URL pending.
                        boolean removed = false;
                        if (currentCacheMatches || isPending(fromUri)) {
                            removed = true;
                        }

                        // Remove the item from the pending downloads:
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);

                            // An emptied set is replaced by null, and isPending and addPendingUrl
                            // both handle null.
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        // If downloads are all complete then we may need to update
                        // the notification.
                        if (removed) {
                            // Example: with two counted downloads, the first completion takes
                            // activeDownloads from 2 to 1 and the notification stays. The second
                            // takes it to 0, saves the current cache if it changed, and
                            // stopForeground(true) also removes the notification. Values below
                            // zero are clamped back to 0.
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveCurrentCache();

                                stopForeground(true);
                            }
                        }
                    }

                    // A download begun under another cache file is handed to AudioCacheUpdater so
                    // that file records it. This runs whether or not the current map also holds
                    // the URL.
                    if (!currentCacheMatches) {
                        // Launch the audio cache update service to update
                        // the cache of the item we downloaded:
                        String path = intent.getStringExtra("com.example.app.extra.TO_PATH");

                        boolean startUpdate = true;
                        // The update needs the cache file name, the key and the local path, and
                        // nothing is started if any of them is null or empty.
                        if (cacheFilename == null || cacheFilename.isEmpty()) {
                            startUpdate = false;
                        }
                        else if (fromUri == null || fromUri.isEmpty()) {
                            startUpdate = false;
                        }
                        else if (path == null || path.isEmpty()) {
                            startUpdate = false;
                        }

                        if (startUpdate) {
                            Intent updaterIntent =
                                new Intent("com.example.app.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);

                            // All downloader extras, including AUTOPLAY and AUTOPLAY_INTENT, are
                            // copied first. The three explicit extras are set afterwards, so they
                            // take precedence over any copies with the same names.
                            updaterIntent.putExtras(intent.getExtras());

                            updaterIntent.putExtra("com.example.app.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            updaterIntent.putExtra("com.example.app.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.example.app.extra.PATH", path);
                            // ContextCompat uses startForegroundService on Android O and later,
                            // which requires the started service to call startForeground soon.
                            // Earlier versions get a plain startService. The outcome comes back
                            // through AudioCacheUpdaterReceiver.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            if ("com.example.app.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.app.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (currentCacheMatches || cacheMap.contains(fromUri)) {
                        // Get the details of the progress after verifying that the
                        // item is in the cache:
                        long progress = intent.getLongExtra("com.example.app.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.example.app.extra.TOTAL_BYTES", 0);

                        String path = intent.getStringExtra("com.example.app.extra.TO_PATH");
                        String filename = "";

                        // Example: "/data/cache/123.mp3" gives "123.mp3". "C:\a\b.mp3" has no
                        // forward slash, so the backslash split gives "b.mp3". A path with neither
                        // separator is shown whole, and a null path shows empty text.
                        if (path != null) {
                            filename = path;

                            // First try forward slash for url paths:
                            int separatorIndex = filename.lastIndexOf('/');
                            if (separatorIndex < 0) {
                                // Look for backslash for actual paths:
                                separatorIndex = filename.lastIndexOf('\\');
                            }

                            if (separatorIndex >= 0) {
                                // We found either forward or backslash, so we extract
                                // the filename from the path.
                                filename = filename.substring(separatorIndex + 1);
                            }
                        }

                        // The byte counts are cast to int for setProgress, which takes the maximum
                        // first and the current value second. Posting under the foreground
                        // notification's id updates that notification in place.
                        Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) total, (int) progress, false)
                            .build();

                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("com.example.app.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.app.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (currentCacheMatches || cacheMap.contains(fromUri)) {
                        // A cancel gets the same pending and counter bookkeeping as a completion,
                        // but no DOWNLOADED broadcast and no auto-play.
                        cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);

                        boolean removed = false;
                        if (currentCacheMatches || isPending(fromUri)) {
                            removed = true;
                        }

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        if (removed) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if ("com.example.app.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.app.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (currentCacheMatches || cacheMap.contains(fromUri)) {
                        //
                        // Take the latest status from the downloader
                        // and put it in the audio cache.
                        //
                        cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);

                        // A non-empty ERROR_MESSAGE from the downloader is forwarded with the item
                        // URL. Otherwise the bare form is sent, whose FILE extra is empty.
                        String message = intent.getStringExtra("com.example.app.extra.ERROR_MESSAGE");

                        if (message != null && message.length() > 0) {
                            broadcastErrorMessage(fromUri, message);
                        }
                        else {
                            broadcastError();
                        }

                        boolean removed = false;
                        if (currentCacheMatches || isPending(fromUri)) {
                            removed = true;
                        }

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        if (removed) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    // Receiver for AudioCacheSaver's send on completion events.
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * An outcome is honoured only for the name in pendingSaveFilename, so a broadcast for a
         * save that another name superseded is ignored. Each honoured outcome clears the pending
         * name, which lets the next save of that file start, and then starts any load deferred in
         * pendingLoadFilename.
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.app.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.example.app.extra.FILENAME");

                if (filename != null && filename.equals(pendingSaveFilename)) {
                    // We are done saving the audio cache so record
                    // the time the save started so that we can
                    // determine whether to save again later.
                    lastSavedTimeMillis = pendingSaveStartMillis;

                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.example.app.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.example.app.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(savedIntent);

                    // Clear the pending save state:
                    pendingSaveFilename = "";

                    // A load deferred while the save was pending is started only now, after the
                    // save has ended.
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadCache(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
            else if ("com.example.app.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // Check the filename to verify it matches what was
                // pending:
                String filename = intent.getStringExtra("com.example.app.extra.FILENAME");

                if (filename != null && filename.equals(pendingSaveFilename)) {
                    broadcastCancelled(filename);

                    // Reset the pending save state:
                    pendingSaveFilename = "";

                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadCache(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
            else if ("com.example.app.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // Check the filename to verify it matches what was
                // pending:
                String filename = intent.getStringExtra("com.example.app.extra.FILENAME");

                if (filename != null && filename.equals(pendingSaveFilename)) {
                    // The saver's error is re-sent in the bare form, so listeners do not learn
                    // which file failed.
                    broadcastError();

                    // Reset the pending save state:
                    pendingSaveFilename = "";

                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadCache(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    // Receiver for the audio cache's broadcasts where the AudioCacheLoader
    // broadcasts success and failure:
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * Plain LOADED results are acted on only for the current file name. MERGE_AND_DELETE
         * results fold the named file's registered map into the current state and remove that
         * file. CANCELLED, and non-merge FILE_NOT_FOUND and ERROR, are matched against
         * loadingFilename and clear it.
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.app.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.example.app.extra.FILENAME");

                if (filename != null && filename.length() > 0) {
                    // See if this was a requested load for merge or for
                    // plain load:
                    boolean mergeAndDelete = intent.getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE", false);
                    boolean handled = false;

                    // Nothing happens, and no LOADED broadcast is sent, when the named file is the
                    // current one or has no registered map.
                    if (mergeAndDelete) {
                        if (!filename.equals(currentFilename)) {
                            // If this was a merge and delete then we need to see if
                            // the file is remaining as an in-memory cache item. If
                            // so then we need to switch to that to make it available,
                            // merge the current items over, then delete the file.
                            AudioCacheMap mergeMap = AudioCacheService.getCacheMap(filename);

                            if (mergeMap != null) {
                                mergeMap.deleteListener = deleteListener;
                                mergeMap.statusListener = internalStatusListener;

                                // Example: the current name is "a" with map A, and merge file
                                // "old" is loaded as map M. M.mergeFrom(A) runs, cacheMap becomes
                                // M, the registry maps "a" to M, and "old" is removed from the
                                // registry further down.
                                if (mergeMap != cacheMap && cacheMap != null) {
                                    mergeMap.mergeFrom(cacheMap);
                                }

                                cacheMap = mergeMap;

                                registerCacheMap(currentFilename, cacheMap);

                                // Remember to delete the file.
                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();

                                if (file.exists()) {
                                    // Start the task to delete.
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onResult(boolean result) {
                                        }
                                    });
                                    deleteTask.execute(path);
                                }

                                // Marked not found whether or not a file existed on disk.
                                markNotFound(AudioCacheService.this, filename);

                                // Remove from the cache map registry:
                                if (filename != null && filename.length() > 0 && cacheRegistry != null) {
                                    cacheRegistry.remove(filename);
                                }

                                handled = true;
                            }
                        }

                        // The merge changes the current map's contents. Stamping
                        // lastChangeTimeMillis makes hasChangedSinceSave true, so the merged map
                        // is written by the next saveCurrentCache.
                        if (handled) {
                            // Set the last changed time:
                            lastChangeTimeMillis = System.currentTimeMillis();

                            // Broadcast success
                            broadcastLoaded(filename);
                        }
                    }
                    else {
                        // Loads for a name that is no longer current are ignored. switchCache with
                        // shouldMerge picks up the map registered under that name, attaches the
                        // listeners and merges the outgoing map into it if it is a different
                        // instance.
                        if (filename.equals(currentFilename)) {
                            switchCache(filename, true);

                            // Clear the pending load state:
                            if (filename.equals(pendingLoadFilename)) {
                                pendingLoadFilename = "";
                            }

                            // Set the last changed time:
                            lastChangeTimeMillis = System.currentTimeMillis();

                            // Broadcast success
                            broadcastLoaded(filename);

                            // Clearing loadingFilename lets a later request for this name start a
                            // new load.
                            loadingFilename = "";
                        }
                    }
                }
            }
            else if ("com.example.app.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.app.extra.FILENAME");

                // A cancel for any name other than the one loading is ignored.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.example.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // Check the filename to verify it matches what was
                // pending:
                String filename = intent.getStringExtra("com.example.app.extra.FILENAME");

                // For a merge-and-delete load, the missing file is only recorded as not found and
                // loadingFilename is left alone. Otherwise the failure is reported only when it
                // concerns the load in progress.
                if (intent.getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE", false)) {
                    // The file to merge is gone, so mark it as not found.
                    markNotFound(AudioCacheService.this, filename);
                }
                else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.example.app.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Check the filename to verify it matches what was
                // pending:
                String filename = intent.getStringExtra("com.example.app.extra.FILENAME");

                if (intent.getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE", false)) {
                    // Errors while loading a file to merge are ignored.
                }
                else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    // Receiver for updates on when the cache is updated:
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * Repeats the downloader receiver's completion bookkeeping for downloads recorded into
         * another cache file, matched by the KEY extra. Here removed depends only on isPending. If
         * the downloader receiver already dropped the URL because the current map also held it,
         * isPending is false and the counter is not lowered a second time.
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.app.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.app.extra.KEY");

                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.example.app.extra.PATH");

                    // Start auto-play if it was requested:
                    if (intent.getBooleanExtra("com.example.app.extra.AUTOPLAY", false)) {
                        PendingIntent autoPlayIntent =
                            intent.getParcelableExtra("com.example.app.extra.AUTOPLAY_INTENT");

                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }

                    boolean removed = false;
                    if (isPending(fromUri)) {
                        removed = true;
                    }

                    // Remove the item from the pending downloads:
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);

                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    // The item key and PATH are announced as a finished download, even though the
                    // item is recorded in another cache file.
                    broadcastDownloaded(fromUri, toPath);

                    if (removed) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.example.app.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled update only releases the pending entry and the counter, with no
                // broadcast of its own.
                String fromUri = intent.getStringExtra("com.example.app.extra.KEY");

                if (fromUri != null && fromUri.length() > 0) {
                    boolean removed = false;
                    if (isPending(fromUri)) {
                        removed = true;
                    }

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);

                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    if (removed) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.example.app.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // An updater error is handled like a cancel: no error is broadcast, and only the
                // pending entry and the counter are released.
                String fromUri = intent.getStringExtra("com.example.app.extra.KEY");

                if (fromUri != null && fromUri.length() > 0) {
                    boolean removed = false;
                    if (isPending(fromUri)) {
                        removed = true;
                    }

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);

                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    if (removed) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
