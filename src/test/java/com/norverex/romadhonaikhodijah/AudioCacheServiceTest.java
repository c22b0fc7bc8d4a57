/*
 * Drives AudioCacheService end to end under Robolectric. Robolectric does not run the services the
 * code starts, so drain builds each queued one, waits on the worker threads and flushes the main
 * looper, where local broadcasts are delivered. The service's own broadcasts are recorded in order
 * and picked out by the end of their action. Each test switches caches, sends actions or calls the
 * binder, then checks items, files and broadcasts.
 */
package com.norverex.romadhonaikhodijah;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

// The test plays the app (it sends the service its intents) and the system (it starts each
// service that the code asks Android to start); a loopback HTTP server serves the downloads.
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every extra name; send adds it to the short names it is given.
     */
    private static final String EXTRA = "com.example.app.extra.";

    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private HttpServer server;

    // The service's broadcasts, in order.
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Local broadcasts reach the receiver only when the main looper is idled, so the list fills
     * only at those points.
     */
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ERROR",
            "DELETED", "ALREADY_IN_CACHE", "SAVED", "LOADED"}) {
            // Only the service's own actions are recorded, not those of FileDownloader, the
            // loader, the saver or the updater.
            filter.addAction("com.example.app.AudioCache.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);

        // Serves its own path as the body: audio, an HTML page under .html, 404 under /missing.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.getBytes(UTF_8);
            exchange.getResponseHeaders().set("Content-Type",
                path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();

        startService();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        server.stop(0);
    }

    private void startService() {
        // The first start command carries startId 1; later ones in send use 2 or 3.
        controller = Robolectric.buildService(AudioCacheService.class,
            new Intent("com.example.app.AudioCache.action.START")).create().startCommand(0, 1);
        service = controller.get();
    }

    private void send(String action, String... extras) {
        Intent intent = new Intent("com.example.app.AudioCache.action." + action);
        // Extras come in name and value pairs: ("FILENAME", "four") becomes the extra
        // com.example.app.extra.FILENAME with the value "four".
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(EXTRA + extras[i], extras[i + 1]);
        }
        controller.withIntent(intent).startCommand(0, 2);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private PendingIntent playIntent() {
        // PLAY is a system broadcast, not a local one, so playSent looks through the broadcasts
        // Robolectric recorded for the application.
        return PendingIntent.getBroadcast(app, 0, new Intent("PLAY"), PendingIntent.FLAG_IMMUTABLE);
    }

    private boolean playSent() {
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("PLAY".equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    private List<Intent> received(String action) {
        List<Intent> matching = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Matches by suffix, so "ERROR" picks up the service's ERROR broadcasts.
            if (intent.getAction().endsWith("." + action)) {
                matching.add(intent);
            }
        }
        return matching;
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 2000 times, 5 ms apart, about 10 seconds, and idles the main looper each
        // time so broadcasts sent from worker threads get delivered.
        for (int i = 0; !done.getAsBoolean(); i++) {
            if (i == 2000) {
                fail("timed out");
            }
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    // Runs each service that was asked to start, in order, to its end, with its broadcasts.
    private void drain() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;
        // Services started by a worker's broadcasts, such as the saver or updater after a
        // download, join the queue and are run in the same loop.
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> type =
                Class.forName(next.getComponent().getClassName()).asSubclass(Service.class);
            // startCommand hands the intent to the IntentService worker thread; isStoppedBySelf
            // turns true once its queue is done.
            Service worker = Robolectric.buildService(type, next).create().startCommand(0, 1).get();
            await(() -> shadowOf(worker).isStoppedBySelf());
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    // Makes name the current cache, adds key to it and saves it to its file.
    private void saveAsCurrentCache(String name, String key) throws Exception {
        // The drain runs the loader for the new name, which finds no file the first time.
        service.switchCache(name, false);
        drain();
        service.setItemStatus(key, CacheItem.Status.QUEUED);
        // No FILENAME, so the current cache is saved.
        send("SAVE_CACHE");
        drain();
    }

    @Test
    public void startCreatesChannelRegistersReceiversAndBinds() {
        NotificationManager notificationManager = app.getSystemService(NotificationManager.class);
        assertEquals(app.getString(R.string.audio_manager_notification_channel),
            notificationManager.getNotificationChannel("audio_cache").getName());

        // A downloader broadcast sent by hand is enough to show that the service's receiver is
        // registered and updates the item.
        LocalBroadcastManager.getInstance(app).sendBroadcast(
            new Intent("com.example.app.FileDownloader.broadcast.DOWNLOADING")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA + "FROM_URI", "key")
                .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", ""));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.Status.DOWNLOADING, service.getCacheItem("key").status);

        assertSame(service, ((ServiceBinder<?>) service.onBind(new Intent())).getService());
    }

    @Test
    public void downloadsIntoTheCacheThenAutoplaysAndSaves() throws Exception {
        service.switchCache("two", false);
        drain();
        String first = url("/a/001.mp3");
        String second = url("/b/001.mp3");
        Intent download = new Intent("com.example.app.AudioCache.action.DOWNLOAD")
            .putExtra(EXTRA + "FROM_URI", first)
            .putExtra(EXTRA + "AUTOPLAY", true)
            .putExtra(EXTRA + "AUTOPLAY_INTENT", playIntent());
        // One download goes in as a start intent with autoplay, the other through the binder call,
        // so both ways are covered.
        controller.withIntent(download).startCommand(0, 2);
        assertTrue(service.requestDownload(second));
        assertEquals(CacheItem.Status.QUEUED, service.getCacheItem(second).status);
        // While downloads wait, the service is in the foreground with the download notification,
        // not the saver's.
        assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());

        drain();

        for (String key : new String[] {first, second}) {
            CacheItem item = service.getCacheItem(key);
            assertTrue(item.available);
            assertEquals(CacheItem.Status.DOWNLOADED, item.status);
            assertEquals(service.getCachePath(), new File(item.filePath).getParent());
            assertEquals(key.substring(key.indexOf("/", 8)),
                new String(Files.readAllBytes(new File(item.filePath).toPath()), UTF_8));
        }
        assertEquals(2, received("DOWNLOADING").size());
        assertEquals(2, received("DOWNLOADED").size());
        assertTrue(playSent());
        assertTrue(shadowOf(service).isForegroundStopped());
        // The saver ran after the downloads, so the file of cache "two" already shows the second
        // item as cached.
        assertTrue(AudioCacheLoader.read(app, "two").isCached(second));
    }

    @Test
    public void downloadMistakesAreRefusedOrReported() throws Exception {
        String cached = url("/a/001.mp3");
        service.requestDownload(cached);
        drain();
        NotificationManager notificationManager = app.getSystemService(NotificationManager.class);
        // After the queue emptied, the download notification is gone.
        assertNull(shadowOf(notificationManager).getNotification(R.id.audio_download_notification));

        assertFalse(service.requestDownload(""));
        assertTrue(service.requestDownload(cached));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received("ALREADY_IN_CACHE").size());
        // Neither the empty URL nor the cached one started a service.
        assertNull(shadowOf(app).getNextStartedService());
        // Neither held the download notification.
        assertNull(shadowOf(notificationManager).getNotification(R.id.audio_download_notification));

        String missing = url("/missing.mp3");
        String page = url("/page.html");
        service.requestDownload(missing);
        service.requestDownload(page);
        drain();
        // The 404 and the HTML page each end in ERROR, and no file is left for the page.
        assertEquals(2, received("ERROR").size());
        assertEquals(CacheItem.Status.ERROR, service.getCacheItem(missing).status);
        assertEquals(CacheItem.Status.ERROR, service.getCacheItem(page).status);
        assertFalse(new File(service.getItemPath(page)).exists());
        assertNull(shadowOf(notificationManager).getNotification(R.id.audio_download_notification));

        // With no active network info the request is refused before any service starts.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(service.requestDownload(url("/c/002.mp3")));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void deleteRemovesTheFileAndResetsTheItem() throws Exception {
        String key = url("/a/001.mp3");
        service.requestDownload(key);
        drain();
        String path = service.getItemPath(key);

        send("DELETE", "FROM_URI", key);
        // The file is deleted asynchronously, so the test polls until the item is no longer
        // cached.
        await(() -> !service.isItemCached(key));

        assertFalse(new File(path).exists());
        assertEquals(CacheItem.Status.READY, service.getCacheItem(key).status);
        Intent deleted = received("DELETED").get(0);
        assertEquals(key, deleted.getStringExtra(EXTRA + "FROM_URI"));
        // DELETED names both the key and the path of the deleted file.
        assertEquals(path, deleted.getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void saveWritesTheNamedOrCurrentCache() throws Exception {
        service.setItemStatus("first", CacheItem.Status.QUEUED);
        send("SAVE_CACHE", "FILENAME", "four");
        drain();
        assertTrue(AudioCacheLoader.read(app, "four").contains("first"));
        assertEquals(1, received("SAVED").size());

        saveAsCurrentCache("fourB", "second");
        assertTrue(AudioCacheLoader.read(app, "fourB").contains("second"));

        controller.withIntent(new Intent("com.example.app.AudioCache.action.SAVE_CACHE")
            .putExtra(EXTRA + "ONLY_IF_CHANGED", true)).startCommand(0, 3);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void loadOfTheCurrentCacheMakesItsItemsCurrent() throws Exception {
        saveAsCurrentCache("five", "saved");
        AudioCacheMap before = service.cacheMap;

        send("LOAD_CACHE", "FILENAME", "five");
        drain();

        // Loading the current cache's own file replaces the map instance with the one read.
        assertNotSame(before, service.cacheMap);
        assertTrue(service.hasItem("saved"));
        assertEquals("five", received("LOADED").get(0).getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void switchToASavedCacheLoadsItAndKeepsNewItems() throws Exception {
        saveAsCurrentCache("six", "saved");
        // A new process: no map is registered, and a fresh service runs.
        controller.destroy();
        // Clearing the registration makes the next switch read the file, as a fresh process would.
        AudioCacheService.registerCacheMap("six", null);
        startService();

        service.switchCache("six", false);
        // Added before drain runs the loader, so the item must survive the merge of the loaded
        // map.
        service.setItemStatus("added", CacheItem.Status.QUEUED);
        drain();

        assertTrue(service.hasItem("saved"));
        assertTrue(service.hasItem("added"));
        assertEquals(1, received("LOADED").size());
    }

    @Test
    public void mergeAndDeleteTakesTheOldCacheIntoTheCurrentOne() throws Exception {
        saveAsCurrentCache("old", "oldItem");
        service.switchCache("seven", false);
        drain();
        service.setItemStatus("currentItem", CacheItem.Status.QUEUED);

        // The loader is started directly with MERGE_AND_DELETE, the way the service itself answers
        // a merge request.
        app.startService(new Intent(app, AudioCacheLoader.class)
            .putExtra(EXTRA + "FILENAME", "old")
            .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        drain();
        // The old file is deleted after the merge, off the main thread, so the test polls for it.
        await(() -> !app.getFileStreamPath("old").exists());

        assertTrue(service.hasItem("oldItem"));
        assertTrue(service.hasItem("currentItem"));
        assertSame(service.cacheMap, AudioCacheService.getCacheMap("seven"));
        assertNull(AudioCacheService.getCacheMap("old"));
        assertEquals(1, received("LOADED").size());
        // The service also records in its preferences that the old cache is gone.
        assertTrue(app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)
            .getBoolean("notfound_old", false));
    }

    @Test
    public void downloadForACacheNoLongerCurrentUpdatesItsFile() throws Exception {
        service.switchCache("eightA", false);
        drain();
        String key = url("/a/001.mp3");
        assertTrue(service.download(key, false, true, playIntent()));
        // Switched before the download runs, so the result must go to the cache that was current
        // when it was requested.
        service.switchCache("eightB", false);

        drain();

        assertTrue(AudioCacheLoader.read(app, "eightA").isCached(key));
        // The new current cache never gets the item.
        assertFalse(service.hasItem(key));
        assertEquals(key, received("DOWNLOADED").get(0).getStringExtra(EXTRA + "FROM_URI"));
        assertTrue(playSent());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void binderCallsReadAndSetItems() {
        AudioCacheController cache =
            ((ServiceBinder<AudioCacheController>) service.onBind(new Intent())).getService();
        cache.setItemStatus("key", CacheItem.Status.QUEUED);
        // Only setItemStatus and setItemProgressState send STATUS_CHANGE, which is why two are
        // expected; setItemProgress and setItemAvailable send none.
        cache.setItemProgressState("key", 40, CacheItem.Status.DOWNLOADING);
        cache.setItemProgress("key", 50);
        cache.setItemAvailable("key", true);
        // The path is set on the map directly, since the controller has no setter for it.
        service.cacheMap.setFilePath("key", cache.getCachePath() + "/x/key.mp3");

        CacheItem item = cache.getCacheItem("key");
        assertEquals(CacheItem.Status.DOWNLOADING, item.status);
        assertEquals(50, item.progress);
        assertTrue(cache.hasItem("key"));
        assertTrue(cache.isItemCached("key"));
        assertEquals(cache.getCachePath() + "/x/key.mp3", cache.getItemPath("key"));
        assertEquals("key.mp3", cache.getItemFileName("key"));
        assertTrue(cache.getCachePath().startsWith(Environment.getExternalStorageDirectory().getPath()));

        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> changes = received("STATUS_CHANGE");
        assertEquals(2, changes.size());
        assertEquals("DOWNLOADING", changes.get(1).getStringExtra(EXTRA + "STATUS"));
        assertEquals("key", changes.get(1).getStringExtra(EXTRA + "FILE"));

        // Unknown keys give the defaults of a fresh item and are not added to the map.
        assertEquals(CacheItem.Status.READY, cache.getCacheItem("unknown").status);
        assertFalse(cache.hasItem("unknown"));
        assertFalse(cache.isItemCached("unknown"));
        assertEquals("", cache.getItemPath("unknown"));
        assertEquals("", cache.getItemFileName("unknown"));
    }

    @Test
    public void capacityDropsTheLeastRecentlyUsedItemAndItsFile() throws IOException {
        AudioCacheMap small = new AudioCacheMap(2, null);
        // Registered before the switch, so the switch uses this small map instead of loading a
        // file.
        AudioCacheService.registerCacheMap("ten", small);
        service.switchCache("ten", false);
        File dir = new File(service.getCachePath());
        File first = new File(dir, "first.mp3");
        // A folder that holds a file cannot be deleted.
        File second = new File(dir, "second");
        assertTrue(second.mkdirs());
        assertTrue(new File(second, "inside").createNewFile());
        assertTrue(first.createNewFile());
        small.setFilePath("first", first.getPath());
        small.setFilePath("second", second.getPath());

        service.setItemStatus("third", CacheItem.Status.QUEUED);
        // third drops first and its file; fourth then drops second, whose folder cannot be
        // deleted, which the service reports as ERROR.
        service.setItemStatus("fourth", CacheItem.Status.QUEUED);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(first.exists());
        assertFalse(service.hasItem("first"));
        Intent deleted = received("DELETED").get(0);
        assertEquals("first", deleted.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(first.getPath(), deleted.getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(app.getString(R.string.unable_to_delete_file, second.getPath()),
            received("ERROR").get(0).getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    @Test
    public void mergeFromTakesEveryItemAndTheOtherWins() {
        AudioCacheMap older = new AudioCacheMap(8, null);
        AudioCacheMap newer = new AudioCacheMap(8, null);
        older.setFilePath("both", "/old");
        older.setFilePath("onlyOld", "/onlyOld");
        newer.setFilePath("both", "/new");
        newer.setFilePath("onlyNew", "/onlyNew");

        older.mergeFrom(newer);

        assertEquals("/new", older.getFilePath("both"));
        assertTrue(older.contains("onlyOld"));
        assertTrue(older.contains("onlyNew"));
    }

    @Test
    public void stopSavesTheChangedCurrentCache() throws Exception {
        service.switchCache("eleven", false);
        drain();
        service.setItemStatus("key", CacheItem.Status.QUEUED);

        controller.destroy();
        // Cleared so tearDown does not destroy the service a second time.
        controller = null;
        // Destroying the service queues a save of the changed cache, which drain runs.
        drain();

        assertTrue(AudioCacheLoader.read(app, "eleven").contains("key"));
    }

    @Test
    public void missingUnreadableAndUnregisteredCachesGiveErrors() throws Exception {
        service.switchCache("missing", false);
        drain();
        // A missing file gives ERROR.
        assertEquals(1, received("ERROR").size());

        try (FileOutputStream out = new FileOutputStream(app.getFileStreamPath("bad"))) {
            out.write("not a cache".getBytes(UTF_8));
        }
        service.switchCache("bad", false);
        drain();
        // A file that is not JSON also gives ERROR.
        assertEquals(2, received("ERROR").size());

        send("SAVE_CACHE");
        // Unregistered after SAVE_CACHE is sent but before the saver runs, so the saver finds no
        // map and reports ERROR.
        AudioCacheService.registerCacheMap("bad", null);
        drain();
        assertEquals(3, received("ERROR").size());
        assertEquals(0, received("SAVED").size());
    }
}
