/*
 * Keeps an in-memory index from track uri to CacheItem; each item holds a state, a cached flag, a
 * progress value and a bare file name. Every setter creates the item on first use through
 * getOrCreate. It calls changed only when the value really differs, so statusListener hears real
 * changes only. Paths are always rebuilt from the static cacheDirectory plus the stored name, so
 * init must run before getPath or createFilePath can give paths inside the app's files. writeTo
 * and readFrom serialize only the item map with Java object streams, so listeners are never saved.
 */
package com.Mivorio.suara.mobilelegend;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The offline cache index: track uris (the keys) to their CacheItems. An item holds the bare name
 * of its file, which lies in the cache directory. Each change of an item is told to
 * statusListener with the item's state, and a cached file dropped by setCached(key, false) is
 * deleted and reported to deleteListener. AudioCacheSaver and AudioCacheLoader write and read the
 * index as a private *.dat file. The methods are synchronized: the cache services read and write
 * a map on their worker threads.
 */
public class AudioCacheMap {

    /**
     * Called after setCached has tried to delete a file; ok is the result of File.delete on a file
     * that existed a moment before.
     */
    public interface FileDeleteListener {
        void onFileDeleted(String key, String path, boolean ok);
    }

    /** A shared empty map, for a service that has none yet. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** Where the downloads go; set by init. */
    private static String cacheDirectory = "";

    /**
     * Public, and read once per deletion without the lock, so it can be replaced at any time; when
     * it is null, deletions go unreported.
     */
    public FileDeleteListener deleteListener;
    /**
     * Called from inside the synchronized setters while this map's lock is held, on the thread
     * that made the change.
     */
    public PlaylistLoader.StatusListener statusListener;
    /**
     * Keyed by uri; each CacheItem also keeps its own key, which changed reports and isTaken
     * compares.
     */
    private final HashMap<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(FileDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /** Sets the cache directory to the folder "audio_cache" in the app's private files. */
    public static void init(Context context) {
        // Only the path is computed here; the folder itself is not created.
        cacheDirectory = new File(context.getFilesDir(), "audio_cache").getAbsolutePath();
    }

    /**
     * Reads the static field, so every map, EMPTY included, gives the same directory.
     */
    public String getCacheDirectory() {
        return cacheDirectory;
    }

    public synchronized boolean containsItem(String key) {
        return key != null && items.containsKey(key);
    }

    /**
     * Unlike containsItem, this is also false for an item that exists but is not flagged cached.
     */
    public synchronized boolean isCached(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null && item.cached;
    }

    /** The item of key, or the shared CacheItem.empty() when there is none. */
    public synchronized CacheItem getCacheItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    /** The state of key, or NONE when there is no item. */
    public synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /**
     * The path of the file of key, or "" when its item has no file. Called with a bare file name
     * that is no key (a CacheItem's fileName), it gives that file's path in the cache directory.
     */
    public synchronized String getPath(String key) {
        // A null or empty key returns at once without a map lookup.
        if (key == null || key.length() == 0) {
            return "";
        }
        CacheItem item = items.get(key);
        if (item == null) {
            // No item, so key is treated as a file name: "clip.mp3" gives cacheDirectory +
            // "/clip.mp3".
            return new File(cacheDirectory, key).getPath();
        }
        // An item without a file name gives "", which setCached reads as nothing to delete.
        return item.fileName != null && item.fileName.length() > 0 ? new File(cacheDirectory, item.fileName).getPath() : "";
    }

    public synchronized void setState(String key, CacheItem.CacheState state) {
        // An equal state leaves the item as it is and notifies nobody, though the item is still
        // created if it was missing.
        CacheItem item = getOrCreate(key);
        if (item.state != state) {
            item.state = state;
            changed(item);
        }
    }

    /** Clearing the flag of an item whose file exists deletes that file. */
    public void setCached(String key, boolean cached) {
        // The file to delete is chosen under the lock, but the deletion and the listener call run
        // after the lock is released, so disk work and the callback never block other threads
        // using the map.
        String deletePath = null;
        synchronized (this) {
            CacheItem item = getOrCreate(key);
            if (item.cached != cached) {
                item.cached = cached;
                changed(item);
                // getPath is synchronized too, and re-entering the lock on the same thread is
                // allowed.
                String path = getPath(key);
                if (!cached && path.length() > 0 && new File(path).exists()) {
                    deletePath = path;
                }
            }
        }
        if (deletePath != null) {
            boolean ok = new File(deletePath).delete();
            FileDeleteListener listener = deleteListener;
            if (listener != null) {
                listener.onFileDeleted(key, deletePath, ok);
            }
        }
    }

    /** Stores the name of the file at path; it lies in the cache directory. */
    public synchronized void setPath(String key, String path) {
        CacheItem item = getOrCreate(key);
        // Only the last path segment is kept: "/a/b/clip.mp3" stores "clip.mp3", and getPath
        // always rejoins it with cacheDirectory.
        String fileName = path != null ? new File(path).getName() : null;
        // This is a null-aware comparison: it notifies when the name changes, including a change
        // from null or to null.
        if (fileName == null ? item.fileName != null : !fileName.equals(item.fileName)) {
            item.fileName = fileName;
            changed(item);
        }
    }

    /** Stores the playback progress of key. */
    public synchronized void setProgress(String key, int progress) {
        CacheItem item = getOrCreate(key);
        if (item.progress != progress) {
            item.progress = progress;
            changed(item);
        }
    }

    /**
     * A new path in the cache directory for the download of uri, named after the uri's file: one
     * that no file and no other uri's item uses, so "clip.mp3" becomes "clip-1.mp3" when taken.
     */
    public synchronized String createFilePath(String uri) {
        // guessFileName is given no content disposition and no MIME type, so the name comes from
        // the URL alone.
        String name = URLUtil.guessFileName(uri, null, null);
        int dot = name.lastIndexOf('.');
        // A name with no dot, or with only a leading dot, keeps no extension because dot must be
        // above 0: "track" becomes "track-1".
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        // The counter starts at 1 and rises until isTaken says no: clip.mp3, clip-1.mp3,
        // clip-2.mp3. Each try is rebuilt from base, so suffixes never stack.
        for (int i = 1; isTaken(name, uri); i++) {
            name = base + "-" + i + extension;
        }
        return new File(cacheDirectory, name).getPath();
    }

    /** Takes over the items of other; on the same key, other's item wins. */
    public void mergeFrom(AudioCacheMap other) {
        // other is copied under its own lock, and that lock is released before this map's lock is
        // taken, so the two locks are never held together.
        Map<String, CacheItem> copy;
        synchronized (other) {
            copy = new HashMap<>(other.items);
        }
        synchronized (this) {
            // The copy is shallow: both maps then share the same CacheItem objects, so a later
            // change through either map shows in both, though only the changing map's listener
            // hears it.
            items.putAll(copy);
        }
    }

    /** Writes the items to out. */
    public synchronized void writeTo(OutputStream out) throws IOException {
        // The stream is flushed but never closed, so out stays open for the caller to close.
        ObjectOutputStream objects = new ObjectOutputStream(out);
        objects.writeObject(items);
        objects.flush();
    }

    /** Reads a map written by writeTo, with no listeners. */
    @SuppressWarnings("unchecked")
    public static AudioCacheMap readFrom(InputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            // The cast is checked only against Map at run time; anything else, or an unknown
            // class, becomes an IOException, so callers handle a single exception type.
            map.items.putAll((Map<String, CacheItem>) new ObjectInputStream(in).readObject());
        } catch (ClassNotFoundException | ClassCastException e) {
            throw new IOException("not a cache index", e);
        }
        return map;
    }

    private boolean isTaken(String name, String uri) {
        // A file on disk counts even when no item names it, and an item's name counts before its
        // file exists. The uri's own item never blocks its name, so downloading the same uri again
        // reuses that name.
        if (new File(cacheDirectory, name).exists()) {
            return true;
        }
        for (CacheItem item : items.values()) {
            if (name.equals(item.fileName) && !item.key.equals(uri)) {
                return true;
            }
        }
        return false;
    }

    private CacheItem getOrCreate(String key) {
        // This holds no lock of its own; every caller already holds this map's lock.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            item.key = key;
            items.put(key, item);
        }
        return item;
    }

    private void changed(CacheItem item) {
        // The listener is read into a local once, so a concurrent reassignment cannot null it
        // between the check and the call. Every kind of change reports the item's state, even when
        // only the flag, the path or the progress changed.
        PlaylistLoader.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(item.key, item.state);
        }
    }
}
