/*
 * Keeps an in-memory map of cached audio items for one named cache file and coordinates the
 * services that download, save, load and update those items, each started with an Intent. Results
 * come back as local broadcasts, which four inner receivers turn into map updates and into the
 * service's own AudioCache.* broadcasts. Shared state ties these steps together: the static
 * cacheMaps registry keyed by file name, currentFilename with its cacheMap, the pending-download
 * set with its counter that keeps the service in the foreground, and two timestamps that mark the
 * map dirty until a save succeeds. onCreate must register the receivers before any command runs,
 * and download() must be paired with one finishing event that decrements the counter.
 */
package com.Mivorio.suara.mobilelegend;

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

public class AudioCacheService extends Service implements PlaylistLoader {
    /**
     * Registry shared by every instance of the service, mapping a cache file name to its map.
     * registerMap creates it lazily as a ConcurrentHashMap. The saver, loader and merge steps look
     * maps up here by the same name they pass as FILENAME.
     */
    private static Map<String,AudioCacheMap> cacheMaps;
    /**
     * Name of the cache file that cacheMap belongs to. It is empty until switchCache sets it.
     * SAVE_CACHE and LOAD_CACHE fall back to it when no FILENAME is given. Downloads stamp it as
     * AUDIO_CACHE_FILENAME so that later events can be matched to the map that was current when
     * they started.
     */
    private String currentFilename = "";
    /**
     * File to load once the save in progress ends. The saver receiver loads it after SAVED,
     * CANCELLED or ERROR, and loadFile clears it when that same name starts loading.
     */
    private String queuedFilename = "";
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Reports a deletion done inside the map. When z is true it broadcasts DELETED with the key
     * and path. Otherwise it broadcasts ERROR with the unable_to_delete_file text filled in with
     * str2.
     */
    private AudioCacheMap.FileDeleteListener mapListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public final void onFileDeleted(String str, String str2, boolean z) {
            if (z) {
                AudioCacheService.this.sendDeleted(str, str2);
            } else {
                AudioCacheService.this.sendErrorMessage(str, AudioCacheService.this.getString(R.string.unable_to_delete_file, new Object[]{str2}));
            }
        }
    };
    /**
     * This initializer uses mapListener, so the mapListener field must stay declared above it;
     * otherwise the map would receive a null listener. The status listener is attached later, in
     * onCreate.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(this.mapListener);
    /**
     * Called for every item state change in the current map. It stamps lastChangeTime, which makes
     * hasChanged true until the next successful save, then broadcasts STATUS_CHANGE with the state
     * name and key, and finally forwards the change to the optional listener.
     */
    private PlaylistLoader.StatusListener itemListener = new PlaylistLoader.StatusListener() {
        @Override
        public final void onStatusChanged(String str, CacheItem.CacheState cacheState) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.Mivorio.suara.mobilelegend.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.Mivorio.suara.mobilelegend.extra.STATUS", cacheState.name());
            intent.putExtra("com.Mivorio.suara.mobilelegend.extra.FILE", str);
            AudioCacheService.this.localBroadcastManager.sendBroadcast(intent);
            if (AudioCacheService.this.listener != null) {
                AudioCacheService.this.listener.onStatusChanged(str, cacheState);
            }
        }
    };
    /**
     * Optional second observer that receives each status change after the broadcast; when it is
     * null, only the broadcast goes out.
     */
    private PlaylistLoader.StatusListener listener;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the load in progress. loadFile will not restart a load for the same name, and the
     * loader receiver only reacts to CANCELLED, FILE_NOT_FOUND and ERROR events for this name.
     */
    private String loadingFile;
    LocalBroadcastManager localBroadcastManager;
    /**
     * Number of downloads started by download() that have not finished yet; the service stays in
     * the foreground while it is above zero. Each finishing branch decrements it, clamps it at 0,
     * saves if dirty, and then stops the foreground. Example: two downloads give 2; the first
     * DOWNLOADED gives 1 and the notification stays; the second gives 0, so the map is saved and
     * the notification is removed.
     */
    private int activeDownloads;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Keys of downloads in flight. The set is reset to null whenever its last key is removed, so
     * every reader has to check for null, as isPending does.
     */
    private Set<String> pendingDownloads;
    /**
     * hasChanged compares these two timestamps. Example: a change at 1000 ms with the last save at
     * 900 ms means the map is dirty; a SAVED event at 1200 ms makes it clean again until the next
     * change.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name currently being saved. startCacheSaver skips a second save of the same name until the
     * saver receiver clears this on SAVED, CANCELLED or ERROR.
     */
    private String savingFile;
    private AudioCacheUpdaterReceiver updaterReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        // This must be set before any receiver is registered and before itemListener can fire,
        // because both send through it.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        AudioCacheMap.init(this);
        // From API 26 on, a notification needs a channel; the builder uses the channel id
        // "audio_cache". The channel is low importance, hidden on the lock screen, and shows no
        // badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            this.notificationManager.createNotificationChannel(notificationChannel);
        }
        // Replaces a null map or the shared EMPTY placeholder so that the service always has its
        // own map before the status listener is attached to it.
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) {
            this.cacheMap = new AudioCacheMap(this.mapListener);
        }
        // Attached here rather than in the field initializer, because itemListener was created
        // after cacheMap.
        this.cacheMap.statusListener = this.itemListener;
        // Each receiver is created and registered only while its field is null; onDestroy
        // unregisters it and sets the field back to null.
        if (this.downloaderReceiver == null) {
            // Download lifecycle events handled by FileDownloaderReceiver: started, progress,
            // finished, cancelled and failed.
            IntentFilter intentFilter = new IntentFilter("com.Mivorio.suara.mobilelegend.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.Mivorio.suara.mobilelegend.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.Mivorio.suara.mobilelegend.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.Mivorio.suara.mobilelegend.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.Mivorio.suara.mobilelegend.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.downloaderReceiver, intentFilter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter intentFilter2 = new IntentFilter("com.Mivorio.suara.mobilelegend.AudioCacheSaver.broadcast.SAVED");
            intentFilter2.addAction("com.Mivorio.suara.mobilelegend.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter2.addAction("com.Mivorio.suara.mobilelegend.AudioCacheSaver.broadcast.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.saverReceiver, intentFilter2);
                // Starts with no save in progress, so the first startCacheSaver call is not
                // blocked.
                this.savingFile = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter intentFilter3 = new IntentFilter("com.Mivorio.suara.mobilelegend.AudioCacheLoader.broadcast.LOADED");
            intentFilter3.addAction("com.Mivorio.suara.mobilelegend.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter3.addAction("com.Mivorio.suara.mobilelegend.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter3.addAction("com.Mivorio.suara.mobilelegend.AudioCacheLoader.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.loaderReceiver, intentFilter3);
                // Starts with no load in progress, so the first loadFile call is not blocked.
                this.loadingFile = "";
            }
        }
        if (this.updaterReceiver == null) {
            // Results for downloads whose finished state AudioCacheUpdater records outside the
            // current map.
            IntentFilter intentFilter4 = new IntentFilter("com.Mivorio.suara.mobilelegend.AudioCacheUpdater.broadcast.SAVED");
            intentFilter4.addAction("com.Mivorio.suara.mobilelegend.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter4.addAction("com.Mivorio.suara.mobilelegend.AudioCacheUpdater.broadcast.ERROR");
            intentFilter4.addCategory("android.intent.category.DEFAULT");
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.updaterReceiver, intentFilter4);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters the receivers first, so no broadcast can reach the service while it is being
        // torn down.
        if (this.downloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFile = "";
        }
        if (this.loaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFile = "";
        }
        if (this.updaterReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // Starts a save of the current file if the map is dirty. The saver runs as its own
        // service, but its SAVED broadcast is no longer received here because the saver receiver
        // was unregistered above.
        saveIfChanged();
        // The map may stay in the static registry after this service ends, so its listeners are
        // detached to stop it from calling back into the destroyed service.
        if (this.cacheMap != null) {
            this.cacheMap.statusListener = null;
            this.cacheMap.deleteListener = null;
        }
        this.cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all of
        // them have unbound.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int r1, int r2) {
        // Each action below is sent by other components through startService; START only makes
        // sure the service is running.
        String action = intent.getAction();
        if (action.equals("com.Mivorio.suara.mobilelegend.AudioCache.action.START")) {
            return Service.START_NOT_STICKY;
        } else if (action.equals("com.Mivorio.suara.mobilelegend.AudioCache.action.SAVE_CACHE")) {
            String stringExtra = intent.getStringExtra("com.Mivorio.suara.mobilelegend.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current file; when neither is set,
            // startCacheSaver ignores the empty name.
            if ((stringExtra == null || stringExtra.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                stringExtra = this.currentFilename;
            }
            // With ONLY_IF_CHANGED set, the save runs only when hasChanged is true; without it,
            // the save always runs.
            if (!intent.getBooleanExtra("com.Mivorio.suara.mobilelegend.extra.ONLY_IF_CHANGED", false) || hasChanged()) {
                saveCacheFile(stringExtra);
            }
        } else if (action.equals("com.Mivorio.suara.mobilelegend.AudioCache.action.LOAD_CACHE")) {
            String stringExtra2 = intent.getStringExtra("com.Mivorio.suara.mobilelegend.extra.FILENAME");
            if ((stringExtra2 == null || stringExtra2.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                stringExtra2 = this.currentFilename;
            }
            // Uses the same fallback as SAVE_CACHE; loadFile ignores an empty name and a name that
            // is already loading.
            loadFile(stringExtra2);
        } else if (action.equals("com.Mivorio.suara.mobilelegend.AudioCache.action.SET_ITEM")) {
            // SET_ITEM is accepted but needs no handling here
        } else if (action.equals("com.Mivorio.suara.mobilelegend.AudioCache.action.DOWNLOAD")) {
            // OVERWRITE and AUTOPLAY default to false; AUTOPLAY_INTENT may be null and is then not
            // forwarded.
            download(intent.getStringExtra("com.Mivorio.suara.mobilelegend.extra.FROM_URI"), intent.getBooleanExtra("com.Mivorio.suara.mobilelegend.extra.OVERWRITE", false), intent.getBooleanExtra("com.Mivorio.suara.mobilelegend.extra.AUTOPLAY", false), (PendingIntent) intent.getParcelableExtra("com.Mivorio.suara.mobilelegend.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.Mivorio.suara.mobilelegend.AudioCache.action.DELETE")) {
            deleteCached(intent.getStringExtra("com.Mivorio.suara.mobilelegend.extra.FROM_URI"));
        }
        // 2 is the value of Service.START_NOT_STICKY, so every branch returns the same mode: the
        // system does not recreate the service with this intent after killing it.
        return 2;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder built around this service instance.
        return new ServiceBinder<>(this);
    }

    /**
     * Saves only the current file's map, and only if it changed since the last SAVED event.
     * startCacheSaver drops the request when there is no current file name.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            startCacheSaver(this.currentFilename, this.cacheMap);
        }
    }

    /**
     * Records in the "AudioCacheService" preferences (mode 0, private) that this cache file could
     * not be found or has already been merged; loadAndMerge reads the "notfound_" key to skip it
     * later. apply() writes the value asynchronously.
     */
    private static void markNotFound(Context context, String pathname) {
        if (pathname != null && pathname.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", 0);
            if (sharedPreferences != null) {
                SharedPreferences.Editor edit = sharedPreferences.edit();
                if (edit != null) {
                    edit.putBoolean("notfound_" + pathname, true);
                    edit.apply();
                }
            }
        }
    }

    /**
     * Returns the part after the last '/', or after the last '\' when there is no '/'. Examples:
     * "a/b/c.mp3" gives "c.mp3", "x\y.ogg" gives "y.ogg", "song.mp3" is unchanged, "dir/" gives
     * "", and null gives "".
     */
    private static String fileNameFromPath(String path) {
        if (path == null) {
            return "";
        }
        int lastIndexOf = path.lastIndexOf('/');
        if (lastIndexOf < 0) {
            lastIndexOf = path.lastIndexOf('\\');
        }
        if (lastIndexOf >= 0) {
            lastIndexOf++;
            path = path.substring(lastIndexOf);
        }
        return path;
    }

    /**
     * Tells listeners that fromUri is now stored at the path in TO_PATH; it is sent both for
     * downloads in the current map and for downloads reported by the updater.
     */
    final void sendDownloaded(String str, String str2) {
        Intent intent = new Intent();
        intent.setAction("com.Mivorio.suara.mobilelegend.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.Mivorio.suara.mobilelegend.extra.FROM_URI", str);
        intent.putExtra("com.Mivorio.suara.mobilelegend.extra.TO_PATH", str2);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast after a cached file was removed, with the key in FROM_URI and the deleted path in
     * TO_PATH.
     */
    final void sendDeleted(String str, String str2) {
        Intent intent = new Intent();
        intent.setAction("com.Mivorio.suara.mobilelegend.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.Mivorio.suara.mobilelegend.extra.FROM_URI", str);
        intent.putExtra("com.Mivorio.suara.mobilelegend.extra.TO_PATH", str2);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when a load or save of the named cache file was cancelled.
     */
    final void sendCancelled(String pathname) {
        Intent intent = new Intent();
        intent.setAction("com.Mivorio.suara.mobilelegend.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.Mivorio.suara.mobilelegend.extra.FILENAME", pathname);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic failure with an empty FILE extra and no message; used for failed loads and saves and
     * for download errors that carry no message.
     */
    final void sendError() {
        Intent intent = new Intent();
        intent.setAction("com.Mivorio.suara.mobilelegend.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.Mivorio.suara.mobilelegend.extra.FILE", "");
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void sendLoaded(String pathname) {
        Intent intent = new Intent();
        intent.setAction("com.Mivorio.suara.mobilelegend.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.Mivorio.suara.mobilelegend.extra.FILENAME", pathname);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Failure broadcast that carries a readable message in ERROR_MESSAGE and the affected key or
     * file in FILE.
     */
    final void sendErrorMessage(String pathname, String s) {
        Intent intent = new Intent();
        intent.setAction("com.Mivorio.suara.mobilelegend.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.Mivorio.suara.mobilelegend.extra.ERROR_MESSAGE", s);
        intent.putExtra("com.Mivorio.suara.mobilelegend.extra.FILE", pathname);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    private void startCacheSaver(String pathname, AudioCacheMap cacheMap) {
        // Saves nothing for an empty name, a null map, or a name that is already being saved.
        if (pathname != null && pathname.length() > 0 && cacheMap != null && !pathname.equals(this.savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // Registers the map under the file name before starting the saver, so that the map is
            // in the registry under the same name the saver receives as FILENAME.
            registerMap(pathname, cacheMap);
            intent.putExtra("com.Mivorio.suara.mobilelegend.extra.FILENAME", pathname);
            this.savingFile = pathname;
            // startForegroundService lets the saver start even while the app is in the background
            // on API 26+, where the started service must then call startForeground itself.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Makes pathname's map the current one. If no map is registered for that name yet, a new empty
     * map is created, registered and filled by a load; the loader's LOADED event then calls this
     * method again, this time with merge set. If a map is registered, it gets this service's
     * listeners, and with merge set it also receives the entries of the map that was current.
     * Example: items A and B held before any file was named, then switchCache("f", true) with f
     * registered: f's map gains A and B and becomes current.
     */
    private void switchCache(String pathname, boolean merge) {
        AudioCacheMap map = getMap(pathname);
        if (map == null) {
            this.cacheMap = new AudioCacheMap(this.mapListener);
            this.cacheMap.statusListener = this.itemListener;
            registerMap(pathname, this.cacheMap);
            loadFile(pathname);
        } else {
            map.deleteListener = this.mapListener;
            map.statusListener = this.itemListener;
            if (merge && this.cacheMap != null && map != this.cacheMap) {
                map.mergeFrom(this.cacheMap);
            }
            this.cacheMap = map;
        }
        this.currentFilename = pathname;
    }

    /**
     * An empty or null name is ignored, and a null map removes the entry. The second null check
     * after the lazy creation is always true.
     */
    public static void registerMap(String pathname, AudioCacheMap map) {
        if (pathname != null && pathname.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(pathname, map);
                } else {
                    cacheMaps.remove(pathname);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, an unknown name, or when no map has been registered yet.
     */
    public static AudioCacheMap getMap(String pathname) {
        AudioCacheMap cacheMap = null;
        if (pathname != null && pathname.length() > 0 && cacheMaps != null) {
            cacheMap = cacheMaps.get(pathname);
        }
        return cacheMap;
    }

    private boolean hasChanged() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Built once and reused, so the channel, icon and ongoing flag are set only here; download()
     * and PROGRESS events change only the text and the progress bar before each build().
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading)).setCategory("service").setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    private void saveCacheFile(String pathname) {
        startCacheSaver(pathname, this.cacheMap);
    }

    final void loadFile(String pathname) {
        // Skips empty names and a name whose load is already in progress. The result comes back to
        // AudioCacheLoaderReceiver as LOADED, FILE_NOT_FOUND, CANCELLED or ERROR.
        if (pathname != null && pathname.length() > 0 && !pathname.equals(this.loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.Mivorio.suara.mobilelegend.extra.FILENAME", pathname);
            this.loadingFile = pathname;
            startService(intent);
            // A queued name that is being loaded now is dropped from the queue, so the saver
            // receiver will not load it a second time.
            if (pathname.equals(this.queuedFilename)) {
                this.queuedFilename = "";
            }
        }
    }

    /**
     * Folds another cache file into the current map and then deletes that file. Names already
     * marked not found, and the current file itself, are skipped. The loader is started with
     * MERGE_AND_DELETE, and the merge happens when its LOADED event reaches the loader receiver.
     * This call does not set loadingFile, so it can run next to a normal load.
     */
    public final void loadAndMerge(String key) {
        if (key.length() > 0) {
            boolean notFound = false;
            if (key.length() > 0) {
                SharedPreferences sharedPreferences = getSharedPreferences("AudioCacheService", 0);
                if (sharedPreferences != null) {
                    notFound = sharedPreferences.getBoolean("notfound_" + key, false);
                }
            }
            if (!notFound && !key.equals(this.currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.Mivorio.suara.mobilelegend.extra.FILENAME", key);
                intent.putExtra("com.Mivorio.suara.mobilelegend.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Does nothing for an empty key or when the key is already current. With no current name, it
     * switches with merge=true so that items gathered before any file was named carry over.
     * Otherwise it registers and saves the old map under the old name, then switches without
     * merging. Example: current "a", key "b": "a" is saved, then b's registered map is used, or a
     * fresh map is loaded from "b".
     */
    public final void setCurrentFile(String key) {
        if (key.length() > 0) {
            if (this.cacheMap != null) {
                if (key.equals(this.currentFilename)) {
                    return;
                }
                if (this.currentFilename == null || this.currentFilename.length() <= 0) {
                    switchCache(key, true);
                    return;
                }
                registerMap(this.currentFilename, this.cacheMap);
                saveCacheFile(this.currentFilename);
            }
            switchCache(key, false);
        }
    }

    /**
     * These item setters do nothing once onDestroy has set cacheMap to null.
     */
    public final void setCached(String key, boolean cached) {
        if (this.cacheMap != null) {
            this.cacheMap.setCached(key, cached);
        }
    }

    public final void setStatus(String key, CacheItem.CacheState state) {
        if (this.cacheMap != null) {
            this.cacheMap.setState(key, state);
        }
    }

    public final void setProgress2(String key, int progress) {
        if (this.cacheMap != null) {
            this.cacheMap.setProgress(key, progress);
        }
    }

    final boolean isPending(String key) {
        // A null set means no downloads are pending, so the result is false.
        return this.pendingDownloads != null && key != null && this.pendingDownloads.contains(key);
    }

    private void addPendingDownload(String key) {
        if (this.pendingDownloads == null) {
            // ArraySet ignores a key that is already present, so DOWNLOADING events for a download
            // started here do not add duplicates.
            this.pendingDownloads = new ArraySet<>();
        }
        this.pendingDownloads.add(key);
    }

    public final boolean downloadAudio(String fromUri) {
        // Downloads without overwrite, without autoplay and without an autoplay intent.
        return download(fromUri, false, false, null);
    }

    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A key that is already pending counts as success, and no second downloader is started.
        if (isPending(fromUri)) {
            return true;
        }
        if (this.cacheMap == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }
        // A cached entry whose file still exists is reported as ALREADY_IN_CACHE and marked READY.
        // If the file has disappeared, the code falls through and downloads it again.
        if (!overwrite && this.cacheMap.isCached(fromUri)) {
            String path = this.cacheMap.getPath(fromUri);
            if (new File(path).exists()) {
                this.cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                Intent intent = new Intent();
                intent.setAction("com.Mivorio.suara.mobilelegend.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.Mivorio.suara.mobilelegend.extra.FROM_URI", fromUri);
                intent.putExtra("com.Mivorio.suara.mobilelegend.extra.TO_PATH", path);
                this.localBroadcastManager.sendBroadcast(intent);
                return true;
            }
        }
        // With caching disabled, nothing is queued and the method returns false; this check comes
        // after the already-cached case, so existing files are still reported.
        if (!CachePreferences.isCacheEnabled()) {
            return false;
        }
        Notification generateNotification = getNotificationBuilder().setContentText("").build();
        // Incremented before startForeground; every DOWNLOADED, CANCELLED or ERROR event that
        // counts this download decrements it once.
        this.activeDownloads++;
        startForeground(R.id.audio_download_notification, generateNotification);
        this.cacheMap.setState(fromUri, CacheItem.CacheState.QUEUED);
        // Creates the cache directory if it is missing, before the target path inside it is
        // chosen.
        new File(this.cacheMap.getCacheDirectory()).mkdirs();
        String createFilePath = this.cacheMap.createFilePath(fromUri);
        // The new path is stored in the map first, and the downloader intent then reads it back
        // from the map.
        this.cacheMap.setPath(fromUri, createFilePath);
        Intent intent2 = new Intent(this, FileDownloader.class);
        intent2.putExtra("com.Mivorio.suara.mobilelegend.extra.FROM_URI", fromUri);
        intent2.putExtra("com.Mivorio.suara.mobilelegend.extra.TO_PATH", this.cacheMap.getPath(fromUri));
        intent2.putExtra("com.Mivorio.suara.mobilelegend.extra.ACCEPT_HEADER", "audio/*");
        intent2.putExtra("com.Mivorio.suara.mobilelegend.extra.AUTOPLAY", autoplay);
        // Stamps the cache file current at start, so that the receivers can tell later whether the
        // finished download still belongs to the current map.
        intent2.putExtra("com.Mivorio.suara.mobilelegend.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
        intent2.putExtra("com.Mivorio.suara.mobilelegend.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            intent2.putExtra("com.Mivorio.suara.mobilelegend.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        // The downloader always receives OVERWRITE false; the overwrite argument only decides
        // whether the already-cached check above is skipped.
        intent2.putExtra("com.Mivorio.suara.mobilelegend.extra.OVERWRITE", false);
        ArrayList<String> stringArrayList = new ArrayList<>();
        stringArrayList.add("text/html");
        intent2.putStringArrayListExtra("com.Mivorio.suara.mobilelegend.extra.UNACCEPTABLE_MIME_TYPES", stringArrayList);
        startService(intent2);
        // Recorded as pending only after the downloader was started; the later DOWNLOADING event
        // adds the same key again without effect.
        addPendingDownload(fromUri);
        return true;
    }

    public final void cancelDownload(String pathname) {
        // Only queued or running downloads are cancelled; the downloader answers with a CANCELLED
        // broadcast, which updates the state and the counter.
        if (this.cacheMap != null && pathname != null && pathname.length() > 0) {
            if (isDownloading(pathname)) {
                Intent intent = new Intent("com.Mivorio.suara.mobilelegend.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.Mivorio.suara.mobilelegend.extra.FROM_URI", pathname);
                intent.putExtra("com.Mivorio.suara.mobilelegend.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.Mivorio.suara.mobilelegend.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                startService(intent);
            }
        }
    }

    /** Whether the download of key is queued or under way: the downloads cancelDownload acts on. */
    public final boolean isDownloading(String key) {
        // With no map, the state counts as NONE, so the result is false.
        CacheItem.CacheState state = this.cacheMap != null ? this.cacheMap.getState(key) : CacheItem.CacheState.NONE;
        return state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
    }

    public final boolean deleteCached(final String key) {
        // Returns false when there is no map, the key is empty, caching is disabled or the key is
        // not cached; in every other case the result is true, even if the deletion fails later.
        if (!(this.cacheMap == null || key == null || key.length() <= 0 || !CachePreferences.isCacheEnabled() || !this.cacheMap.isCached(key))) {
            final String path = this.cacheMap.getPath(key);
            if (path != null && path.length() > 0) {
                // An existing file is deleted off the main thread. The outcome arrives in the
                // callback as a DELETED or ERROR broadcast, after this method has already returned
                // true.
                if (new File(path).exists()) {
                    FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                        @Override
                        public final void onResult(boolean result) {
                            if (result) {
                                // The callback reads the cacheMap field when it runs, so it
                                // updates whichever map is current at that moment.
                                cacheMap.setCached(key, false);
                                cacheMap.setState(key, CacheItem.CacheState.READY);
                                sendDeleted(key, path);
                                return;
                            }
                            sendErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                        }
                    });
                    String[] strArr = new String[1];
                    strArr[0] = path;
                    fileDeleteTask.execute(strArr);
                    return true;
                }
                // A missing file is simply marked uncached and READY, without any broadcast.
                this.cacheMap.setCached(key, false);
                this.cacheMap.setState(key, CacheItem.CacheState.READY);
            }
            return true;
        }
        return false;
    }

    public final CacheItem getItem(String key) {
        if (this.cacheMap != null) {
            return this.cacheMap.getCacheItem(key);
        }
        // Without a map, callers get CacheItem.empty() instead of null.
        return CacheItem.empty();
    }

    public final boolean hasItem(String key) {
        return this.cacheMap != null && this.cacheMap.containsItem(key);
    }

    public final boolean isCached(String key) {
        return this.cacheMap != null && this.cacheMap.isCached(key);
    }

    public final String getFilePath(String key) {
        // Without a map, the path is empty instead of null.
        return this.cacheMap != null ? this.cacheMap.getPath(key) : "";
    }

    /**
     * Handles results from AudioCacheLoader. A plain LOADED event only matters for the current
     * file. A LOADED event with MERGE_AND_DELETE folds the loaded file into the current map.
     * CANCELLED, FILE_NOT_FOUND and ERROR only end the load named in loadingFile, except that a
     * missing merge file is remembered as not found.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Mivorio.suara.mobilelegend.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                boolean merged = false;
                String stringExtra = intent.getStringExtra("com.Mivorio.suara.mobilelegend.extra.FILENAME");
                if (stringExtra != null && stringExtra.length() > 0) {
                    if (intent.getBooleanExtra("com.Mivorio.suara.mobilelegend.extra.MERGE_AND_DELETE", false)) {
                        // Merge the loaded map into the current one, then delete the loaded file
                        if (!(stringExtra == null || stringExtra.length() <= 0 || stringExtra.equals(AudioCacheService.this.currentFilename))) {
                            AudioCacheMap map = AudioCacheService.getMap(stringExtra);
                            if (map != null) {
                                if (map != null) {
                                    map.deleteListener = AudioCacheService.this.mapListener;
                                    map.statusListener = AudioCacheService.this.itemListener;
                                    if (map != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null) {
                                        map.mergeFrom(AudioCacheService.this.cacheMap);
                                    }
                                    AudioCacheService.this.cacheMap = map;
                                    AudioCacheService.registerMap(AudioCacheService.this.currentFilename, AudioCacheService.this.cacheMap);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the delete result is not used.
                                File file = AudioCacheService.this.getFileStreamPath(stringExtra);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                        @Override
                                        public final void onResult(boolean z) {
                                        }
                                    }).execute(new String[]{path});
                                }
                                // Marked so that loadAndMerge never merges this file again.
                                AudioCacheService.markNotFound(AudioCacheService.this, stringExtra);
                                if (!(stringExtra == null || stringExtra.length() <= 0 || AudioCacheService.cacheMaps == null)) {
                                    AudioCacheService.cacheMaps.remove(stringExtra);
                                }
                                merged = true;
                            }
                        }
                        if (merged) {
                            // Marks the merged map dirty so that the next saveIfChanged writes it
                            // under the current name.
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.sendLoaded(stringExtra);
                        }
                    } else if (stringExtra.equals(AudioCacheService.this.currentFilename)) {
                        // Switches with merge so that items gathered while the file was loading
                        // are folded into the loaded map instead of being lost.
                        AudioCacheService.this.switchCache(stringExtra, true);
                        if (stringExtra.equals(AudioCacheService.this.queuedFilename)) {
                            AudioCacheService.this.queuedFilename = "";
                        }
                        // The merged map now differs from the file on disk, so it is marked dirty
                        // for the next save.
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.sendLoaded(stringExtra);
                        AudioCacheService.this.loadingFile = "";
                    }
                }
            } else if ("com.Mivorio.suara.mobilelegend.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String stringExtra2 = intent.getStringExtra("com.Mivorio.suara.mobilelegend.extra.FILENAME");
                // Only the load in progress is reported; cancellations for other names are
                // ignored.
                if (stringExtra2 != null && stringExtra2.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.sendCancelled(stringExtra2);
                    AudioCacheService.this.loadingFile = "";
                }
            } else if ("com.Mivorio.suara.mobilelegend.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String stringExtra3 = intent.getStringExtra("com.Mivorio.suara.mobilelegend.extra.FILENAME");
                // A missing merge source is only remembered; a missing current load becomes a
                // generic ERROR broadcast.
                if (intent.getBooleanExtra("com.Mivorio.suara.mobilelegend.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, stringExtra3);
                } else if (stringExtra3 != null && stringExtra3.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.sendError();
                    AudioCacheService.this.loadingFile = "";
                }
            } else if ("com.Mivorio.suara.mobilelegend.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String stringExtra4 = intent.getStringExtra("com.Mivorio.suara.mobilelegend.extra.FILENAME");
                // Errors while loading a merge source are dropped without a broadcast.
                if (!intent.getBooleanExtra("com.Mivorio.suara.mobilelegend.extra.MERGE_AND_DELETE", false) && stringExtra4 != null && stringExtra4.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.sendError();
                    AudioCacheService.this.loadingFile = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results for the file named in savingFile; events for other names are
     * ignored. Each of SAVED, CANCELLED and ERROR frees savingFile and then starts any queued
     * load, so a load waiting on the save runs whatever the outcome. Only SAVED updates
     * lastSaveTime, so after a failed or cancelled save the map stays dirty and the next
     * saveIfChanged tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Mivorio.suara.mobilelegend.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String stringExtra = intent.getStringExtra("com.Mivorio.suara.mobilelegend.extra.FILENAME");
                if (stringExtra != null && stringExtra.equals(AudioCacheService.this.savingFile)) {
                    // From now on hasChanged stays false until the next status change or merge
                    // stamps lastChangeTime again.
                    AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.Mivorio.suara.mobilelegend.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory("android.intent.category.DEFAULT");
                    savedIntent.putExtra("com.Mivorio.suara.mobilelegend.extra.FILENAME", stringExtra);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(savedIntent);
                    AudioCacheService.this.savingFile = "";
                    if (AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {
                        // loadFile already clears queuedFilename when the names match; the
                        // explicit reset after it covers a load that loadFile refused, for example
                        // because that name is already loading.
                        AudioCacheService.this.loadFile(AudioCacheService.this.queuedFilename);
                        AudioCacheService.this.queuedFilename = "";
                    }
                }
            } else if ("com.Mivorio.suara.mobilelegend.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String stringExtra2 = intent.getStringExtra("com.Mivorio.suara.mobilelegend.extra.FILENAME");
                if (stringExtra2 != null && stringExtra2.equals(AudioCacheService.this.savingFile)) {
                    AudioCacheService.this.sendCancelled(stringExtra2);
                    AudioCacheService.this.savingFile = "";
                    if (AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.queuedFilename);
                        AudioCacheService.this.queuedFilename = "";
                    }
                }
            } else if ("com.Mivorio.suara.mobilelegend.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String stringExtra3 = intent.getStringExtra("com.Mivorio.suara.mobilelegend.extra.FILENAME");
                if (stringExtra3 != null && stringExtra3.equals(AudioCacheService.this.savingFile)) {
                    AudioCacheService.this.sendError();
                    AudioCacheService.this.savingFile = "";
                    if (AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.queuedFilename);
                        AudioCacheService.this.queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results, which carry the item key in KEY and the file path in
     * PATH. SAVED fires the autoplay intent if requested and broadcasts DOWNLOADED in every case.
     * SAVED, CANCELLED and ERROR also end the pending bookkeeping, but only when the key is
     * pending here; CANCELLED and ERROR send no broadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Mivorio.suara.mobilelegend.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String stringExtra = intent.getStringExtra("com.Mivorio.suara.mobilelegend.extra.KEY");
                if (stringExtra != null && stringExtra.length() > 0) {
                    String stringExtra2 = intent.getStringExtra("com.Mivorio.suara.mobilelegend.extra.PATH");
                    if (intent.getBooleanExtra("com.Mivorio.suara.mobilelegend.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = (PendingIntent) intent.getParcelableExtra("com.Mivorio.suara.mobilelegend.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                // A CanceledException means the PendingIntent is no longer valid;
                                // autoplay is then skipped and the download is still reported.
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    if (AudioCacheService.this.isPending(stringExtra)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(stringExtra);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.sendDownloaded(stringExtra, stringExtra2);
                        AudioCacheService.this.activeDownloads--;
                        // Clamped at 0 so that an extra finishing event cannot drive the counter
                        // negative. The save runs before stopForeground while the last download is
                        // being closed.
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                        return;
                    }
                    AudioCacheService.this.sendDownloaded(stringExtra, stringExtra2);
                }
            } else if ("com.Mivorio.suara.mobilelegend.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String stringExtra3 = intent.getStringExtra("com.Mivorio.suara.mobilelegend.extra.KEY");
                if (stringExtra3 != null && stringExtra3.length() > 0 && AudioCacheService.this.isPending(stringExtra3)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(stringExtra3);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.activeDownloads--;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            } else if ("com.Mivorio.suara.mobilelegend.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String stringExtra4 = intent.getStringExtra("com.Mivorio.suara.mobilelegend.extra.KEY");
                if (stringExtra4 != null && stringExtra4.length() > 0 && AudioCacheService.this.isPending(stringExtra4)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(stringExtra4);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.activeDownloads--;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader events. Each event is matched against AUDIO_CACHE_FILENAME: z is true
     * when the download was started for the current file. Events are applied to the map when z is
     * true or when the current map already holds the key, and are ignored otherwise. A DOWNLOADED
     * event whose download belongs to another cache file is also forwarded to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String stringExtra = intent.getStringExtra("com.Mivorio.suara.mobilelegend.extra.AUDIO_CACHE_FILENAME");
            boolean z = stringExtra != null && stringExtra.equals(currentFilename);
            if ("com.Mivorio.suara.mobilelegend.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String stringExtra2 = intent.getStringExtra("com.Mivorio.suara.mobilelegend.extra.FROM_URI");
                // Also adds downloads this instance did not start itself to the pending set, so
                // that their later finishing events are counted here.
                if (stringExtra2 != null && stringExtra2.length() > 0 && (z || AudioCacheService.this.cacheMap.containsItem(stringExtra2))) {
                    String stringExtra3 = intent.getStringExtra("com.Mivorio.suara.mobilelegend.extra.TO_PATH");
                    AudioCacheService.this.cacheMap.setState(stringExtra2, CacheItem.CacheState.DOWNLOADING);
                    AudioCacheService.this.addPendingDownload(stringExtra2);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.Mivorio.suara.mobilelegend.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory("android.intent.category.DEFAULT");
                    downloadingIntent.putExtra("com.Mivorio.suara.mobilelegend.extra.FROM_URI", stringExtra2);
                    downloadingIntent.putExtra("com.Mivorio.suara.mobilelegend.extra.TO_PATH", stringExtra3);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            // This is a separate if rather than else-if, but the actions are distinct, so at most
            // one branch runs per event.
            if ("com.Mivorio.suara.mobilelegend.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String stringExtra4 = intent.getStringExtra("com.Mivorio.suara.mobilelegend.extra.FROM_URI");
                if (stringExtra4 != null && stringExtra4.length() > 0) {
                    if (z || AudioCacheService.this.cacheMap.containsItem(stringExtra4)) {
                        String stringExtra5 = intent.getStringExtra("com.Mivorio.suara.mobilelegend.extra.TO_PATH");
                        // The key is marked cached before the state changes to DOWNLOADED, so a
                        // listener reacting to the status broadcast already sees it as cached.
                        AudioCacheService.this.cacheMap.setCached(stringExtra4, true);
                        AudioCacheService.this.cacheMap.setState(stringExtra4, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.Mivorio.suara.mobilelegend.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = (PendingIntent) intent.getParcelableExtra("com.Mivorio.suara.mobilelegend.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Computed before the key leaves the pending set; the counter is
                        // decremented only for downloads this service counts, meaning those
                        // stamped with the current file or still pending here.
                        boolean z2 = z || AudioCacheService.this.isPending(stringExtra4);
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(stringExtra4);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.sendDownloaded(stringExtra4, stringExtra5);
                        if (z2) {
                            AudioCacheService.this.activeDownloads--;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // The download was started for a different cache file. Its key, path and file
                    // name are handed to AudioCacheUpdater so that the other file's map can record
                    // the download, even when the current map also updated its own copy above.
                    if (!z) {
                        // The download belongs to another cache file: let the updater record it there
                        String stringExtra6 = intent.getStringExtra("com.Mivorio.suara.mobilelegend.extra.TO_PATH");
                        if (!(stringExtra == null || stringExtra.length() <= 0 || stringExtra4 == null || stringExtra4.length() <= 0 || stringExtra6 == null)) {
                            if (stringExtra6.length() > 0) {
                                Intent intent2 = new Intent("com.Mivorio.suara.mobilelegend.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                                if (intent != null) {
                                    // Copies every original extra, including AUTOPLAY and its
                                    // intent, before setting AUDIO_CACHE_FILENAME, KEY and PATH
                                    // explicitly.
                                    intent2.putExtras(intent.getExtras());
                                }
                                intent2.putExtra("com.Mivorio.suara.mobilelegend.extra.AUDIO_CACHE_FILENAME", stringExtra);
                                intent2.putExtra("com.Mivorio.suara.mobilelegend.extra.KEY", stringExtra4);
                                intent2.putExtra("com.Mivorio.suara.mobilelegend.extra.PATH", stringExtra6);
                                ContextCompat.startForegroundService(AudioCacheService.this, intent2);
                            }
                        }
                    }
                }
            } else if ("com.Mivorio.suara.mobilelegend.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String stringExtra7 = intent.getStringExtra("com.Mivorio.suara.mobilelegend.extra.FROM_URI");
                if (stringExtra7 != null && stringExtra7.length() > 0 && (z || AudioCacheService.this.cacheMap.containsItem(stringExtra7))) {
                    // Missing byte counts default to 0.
                    long longExtra = intent.getLongExtra("com.Mivorio.suara.mobilelegend.extra.PROGRESS_BYTES", 0);
                    long longExtra2 = intent.getLongExtra("com.Mivorio.suara.mobilelegend.extra.TOTAL_BYTES", 0);
                    String stringExtra8 = intent.getStringExtra("com.Mivorio.suara.mobilelegend.extra.TO_PATH");
                    String fileName = stringExtra8 != null ? AudioCacheService.fileNameFromPath(stringExtra8) : "";
                    // Both values are cast to int for setProgress. Example: 1,048,576 of 4,194,304
                    // bytes shows a bar at 25%. The notification text is the target file's name,
                    // taken from TO_PATH.
                    Notification build = AudioCacheService.this.getNotificationBuilder().setContentText(fileName).setProgress((int) longExtra2, (int) longExtra, false).build();
                    // Uses the same id as startForeground, so it replaces the foreground
                    // notification instead of adding a second one.
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, build);
                }
            } else if ("com.Mivorio.suara.mobilelegend.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String pathname = intent.getStringExtra("com.Mivorio.suara.mobilelegend.extra.FROM_URI");
                if (pathname != null && pathname.length() > 0 && (z || AudioCacheService.this.cacheMap.containsItem(pathname))) {
                    // The item is marked CANCELLED, but cached and path are left unchanged.
                    AudioCacheService.this.cacheMap.setState(pathname, CacheItem.CacheState.CANCELLED);
                    // Same counter bookkeeping as for DOWNLOADED: only downloads for the current
                    // file, or downloads pending here, are counted down.
                    if (z || AudioCacheService.this.isPending(pathname)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(pathname);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            } else if ("com.Mivorio.suara.mobilelegend.FileDownloader.broadcast.ERROR".equals(action)) {
                String stringExtra9 = intent.getStringExtra("com.Mivorio.suara.mobilelegend.extra.FROM_URI");
                if (stringExtra9 != null && stringExtra9.length() > 0 && (z || AudioCacheService.this.cacheMap.containsItem(stringExtra9))) {
                    AudioCacheService.this.cacheMap.setState(stringExtra9, CacheItem.CacheState.ERROR);
                    String stringExtra10 = intent.getStringExtra("com.Mivorio.suara.mobilelegend.extra.ERROR_MESSAGE");
                    // A non-empty message travels in the FILE extra of the ERROR broadcast;
                    // without one, sendError sends an empty FILE.
                    if (stringExtra10 == null || stringExtra10.length() <= 0) {
                        AudioCacheService.this.sendError();
                    } else {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.Mivorio.suara.mobilelegend.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory("android.intent.category.DEFAULT");
                        errorIntent.putExtra("com.Mivorio.suara.mobilelegend.extra.FILE", stringExtra10);
                        AudioCacheService.this.localBroadcastManager.sendBroadcast(errorIntent);
                    }
                    // A failed download finishes its slot like a cancelled one, so the foreground
                    // notification ends once no counted download is left.
                    if (z || AudioCacheService.this.isPending(stringExtra9)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(stringExtra9);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
