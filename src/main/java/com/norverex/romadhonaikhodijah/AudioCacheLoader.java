/*
 * Turns a saved cache file back into an AudioCacheMap. read parses the JSON array that
 * AudioCacheSaver.write produced. onHandleIntent runs on the IntentService worker thread and calls
 * read only when the file exists. It registers the result with AudioCacheService before the
 * broadcast goes out, so a receiver of LOADED can already fetch the map by name.
 */
package com.norverex.romadhonaikhodijah;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

// Reads the app's file FILENAME into a new cache map, registers it under that name and
// broadcasts LOADED; FILE_NOT_FOUND or ERROR when it cannot. Each answer carries FILENAME and
// MERGE_AND_DELETE.
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    // Reads a file that AudioCacheSaver.write wrote.
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        File file = context.getFileStreamPath(filename);
        // The whole file goes into one buffer sized from its length and is decoded as UTF-8, the
        // charset write uses.
        byte[] bytes = new byte[(int) file.length()];

        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(bytes);
        }

        JSONArray items = new JSONArray(new String(bytes, "UTF-8"));
        // Items are put in file order, least recently used first, so the new map's access order
        // matches the saved one. A file with more items than the default size loses its first
        // items here, and their files are deleted with no listener told.
        AudioCacheMap retVal = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);

        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            String key = item.getString("key");
            retVal.setFilePath(key, item.getString("path"));
            retVal.setAvailable(key, item.getBoolean("available"));
            // progress is not stored in the file, so every loaded item has progress 0.
            retVal.setStatus(key, CacheItem.Status.valueOf(item.getString("status")));
        }

        return retVal;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
        // Stays FILE_NOT_FOUND when no file exists. A read or parse failure gives ERROR and
        // registers nothing.
        String action = "FILE_NOT_FOUND";

        if (getFileStreamPath(filename).exists()) {
            try {
                AudioCacheService.registerCacheMap(filename, read(this, filename));
                action = "LOADED";
            } catch (IOException | JSONException ex) {
                action = "ERROR";
            }
        }

        Intent result = new Intent("com.example.app.AudioCacheLoader.broadcast." + action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.example.app.extra.FILENAME", filename);
        // The flag is passed back unchanged, false when the request lacked it, so the receiver of
        // the answer decides whether to merge.
        result.putExtra("com.example.app.extra.MERGE_AND_DELETE",
            intent.getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE", false));

        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
