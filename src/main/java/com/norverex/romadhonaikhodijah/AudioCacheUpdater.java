/*
 * Records a finished download in a named cache and saves that cache to its file. It edits the
 * registered map if there is one, else the file's content, else a new map. It writes the result
 * with AudioCacheSaver.write, and like the saver it runs in the foreground on the IntentService
 * worker thread.
 */
package com.norverex.romadhonaikhodijah;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

// SET_DOWNLOADED: writes KEY, downloaded and available at PATH, into the cache named
// AUDIO_CACHE_FILENAME, a cache that is no longer current, and broadcasts SAVED, or ERROR,
// with all the extras of the start intent.
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.showForegroundNotification(this);

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.example.app.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.app.extra.KEY");
        // Becomes ERROR only when reading or writing the file fails.
        String action = "SAVED";

        try {
            // The registered map is updated where there is one, so that it does not go stale.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);

            if (map == null) {
                // A map read from the file, or made new, has no listeners and is not registered;
                // only the file keeps the change.
                map = getFileStreamPath(filename).exists()
                    ? AudioCacheLoader.read(this, filename)
                    : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            }

            map.setFilePath(key, intent.getStringExtra("com.example.app.extra.PATH"));
            map.setAvailable(key, true);
            // Status is set last, so a listener of a registered map sees the path and availability
            // already in place.
            map.setStatus(key, CacheItem.Status.DOWNLOADED);

            AudioCacheSaver.write(this, filename, map);
        } catch (IOException | JSONException ex) {
            action = "ERROR";
        }

        Intent result = new Intent("com.example.app.AudioCacheUpdater.broadcast." + action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // All of the request's extras, including KEY and PATH, are passed back so the receiver can
        // tell which download this was.
        result.putExtras(intent);

        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
