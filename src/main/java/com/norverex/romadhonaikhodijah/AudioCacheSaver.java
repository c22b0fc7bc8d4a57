/*
 * Persists a registered cache map to a private app file as JSON on the IntentService worker
 * thread. onStartCommand puts the service in the foreground on each start. onHandleIntent then
 * looks the map up by name and writes it with write, which AudioCacheUpdater also calls.
 * AudioCacheLoader.read reads the format back.
 */
package com.norverex.romadhonaikhodijah;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

// Writes the cache map registered under FILENAME to the app's file of that name, off the main
// thread, and broadcasts SAVED, or ERROR when there is no such map or the write fails.
public class AudioCacheSaver extends IntentService {
    // The id of the notification that saving and updating show; apart from the download one.
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    // Shows the plain notification that a service started with startForegroundService needs.
    static void showForegroundNotification(Service service) {
        // The notification uses the "audio_cache" channel, which the test shows the service
        // creating when it starts.
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
            .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .build();

        service.startForeground(NOTIFICATION_ID, notification);
    }

    // Writes each item's key, file path, status and availability as a JSON array, least
    // recently used first.
    static void write(Context context, String filename, AudioCacheMap map)
        throws IOException, JSONException {
        JSONArray items = new JSONArray();

        // The JSON is built under the map's lock and the file written after the lock is released.
        // progress is left out, so it is not kept across a save and load.
        synchronized (map) {
            for (Map.Entry<String, CacheItem> entry : map.items.entrySet()) {
                CacheItem item = entry.getValue();
                JSONObject object = new JSONObject();
                object.put("key", entry.getKey());
                object.put("path", item.filePath);
                object.put("status", item.status.name());
                object.put("available", item.available);
                items.put(object);
            }
        }

        // MODE_PRIVATE replaces the file's whole content on each write.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(items.toString().getBytes("UTF-8"));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before super queues the intent, so the service is in the
        // foreground before any work begins.
        showForegroundNotification(this);

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
        // The map is looked up when the intent is handled, not when it was sent, so a map
        // unregistered in between gives ERROR.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // Stays ERROR when no map is registered under the name or the write throws.
        String action = "ERROR";

        if (map != null) {
            try {
                write(this, filename, map);
                action = "SAVED";
            } catch (IOException | JSONException ex) {
            }
        }

        Intent result = new Intent("com.example.app.AudioCacheSaver.broadcast." + action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.example.app.extra.FILENAME", filename);

        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
