/*
 * Fetches one URL per queued intent over HttpURLConnection and streams it into a file, on the
 * IntentService worker thread. It broadcasts DOWNLOADING first, then PROGRESS for each chunk and
 * DOWNLOADED at the end, or ERROR with a message. makeBroadcast copies every request extra into
 * each answer, so receivers can tell downloads apart by FROM_URI or any other extra the sender
 * added.
 */
package com.norverex.romadhonaikhodijah;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

// Downloads FROM_URI to TO_PATH, one download after another off the main thread, and reports
// through local broadcasts that carry all the extras of the start intent.
public class FileDownloader extends IntentService {
    public FileDownloader() {
        super("FileDownloader");
    }

    // Returns a broadcast of this service's action with the start intent's extras.
    private static Intent makeBroadcast(Intent request, String action) {
        Intent intent = new Intent("com.example.app.FileDownloader.broadcast." + action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra, so caller data such as a cache name travels through to the
        // receivers.
        intent.putExtras(request);

        return intent;
    }

    private void sendError(Intent request, String message) {
        Intent intent = makeBroadcast(request, "ERROR");
        intent.putExtra("com.example.app.extra.ERROR_MESSAGE", message);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        String fromUri = intent.getStringExtra("com.example.app.extra.FROM_URI");
        File file = new File(intent.getStringExtra("com.example.app.extra.TO_PATH"));
        String accept = intent.getStringExtra("com.example.app.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableTypes =
            intent.getStringArrayListExtra("com.example.app.extra.UNACCEPTABLE_MIME_TYPES");

        // Sent before connecting, so even a failed download is preceded by DOWNLOADING.
        localBroadcastManager.sendBroadcast(makeBroadcast(intent, "DOWNLOADING"));

        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();

            try {
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }

                // This call makes the request; any network failure from here on ends in the
                // IOException branch.
                int code = connection.getResponseCode();
                String type = connection.getContentType();

                // Integer division keeps the class of the code: 404 gives 4 and fails, 206 gives 2
                // and passes.
                if (code / 100 != 2) {
                    sendError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                }
                else if (type != null && unacceptableTypes != null &&
                    unacceptableTypes.contains(type.split(";")[0].trim())) {
                    sendError(intent, "Unacceptable content type " + type);
                }
                else {
                    // -1 when the server sends no length, and TOTAL_BYTES then carries -1.
                    long total = connection.getContentLength();

                    try (InputStream in = connection.getInputStream();
                         OutputStream out = new FileOutputStream(file)) {
                        byte[] buffer = new byte[8192];
                        long bytes = 0;
                        int count;

                        while ((count = in.read(buffer)) != -1) {
                            out.write(buffer, 0, count);
                            bytes += count;

                            // One broadcast per read of up to 8192 bytes. PROGRESS_BYTES is the
                            // running total: reads of 8192 and 100 bytes give 8192, then 8292.
                            Intent progress = makeBroadcast(intent, "PROGRESS");
                            progress.putExtra("com.example.app.extra.PROGRESS_BYTES", bytes);
                            progress.putExtra("com.example.app.extra.TOTAL_BYTES", total);
                            localBroadcastManager.sendBroadcast(progress);
                        }
                    }

                    // Sent after try-with-resources has closed both streams, so the file is
                    // complete when receivers hear of it.
                    localBroadcastManager.sendBroadcast(makeBroadcast(intent, "DOWNLOADED"));
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException ex) {
            // A partial file is not left behind.
            file.delete();
            sendError(intent, ex.toString());
        }
    }
}
