/*
 * Holds one screen's tracks as a fixed list of AudioItems, a current row and, for SHUFFLE, a
 * separate row order that next() and previous() walk through step(); the rows themselves never
 * move. PlaylistBuilder creates the list from resource arrays, fetching M3U or PLS lists over the
 * network for entries of type playlist, and PlaylistLoader writes it to and reads it back from a
 * JSON file in private storage, current row and shuffle order included. Both helpers keep volatile
 * flags so another thread can cancel them or check their state.
 */
package com.Mivorio.suara.mobilelegend;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The track list of one screen. Rows keep the order of the resource arrays, so a row index is the
 * TRACK_INDEX sent to the service; next and previous follow the play order, which is the row order,
 * or under SHUFFLE the order the last shuffle() drew.
 *
 * <p>A playlist's identity is its two strings: id, the owner (the screen's class name, sent as
 * extra.PLAYLIST_ID), and name, the storage key "AudioNNNN/playlist_...". folder is the asset
 * sub-folder: an asset track is opened as folder + "/" + uri.
 */
public class Playlist {

    /** The names are stored in preferences ("PLAYLIST_MODE"). */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** The names are stored in preferences ("REPEAT_MODE"). */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Where a list came from; AUTOMATIC is a list generated from the resource arrays. */
    public enum PlaylistSource { AUTOMATIC }

    /** Why the play position moves on: the user asked for it, or the track came to its end. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    public String id;
    public String name;
    public String folder;
    public String title;
    public String description;
    public String author;
    public String copyright;
    public String imageUrl;
    public String link;
    public PlaylistSource source;
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    /** The service's state, copied in so the adapter and the controls can show it; Stopped until then. */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * Fixed at construction; nothing in this class adds or removes rows, so a row index stays
     * valid for the playlist's life.
     */
    private final List<AudioItem> items;
    /** order[k] is the row played k-th under SHUFFLE. */
    private int[] order;
    /**
     * -1 means no current track; setCurrentIndex may store any value, and the getters then return
     * null for it.
     */
    private int currentIndex;

    private Playlist(List<AudioItem> items) {
        this.items = items;
        // Starts as the identity order, so until shuffle() runs the SHUFFLE order equals the row
        // order.
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        // An empty list has no current track; otherwise playback starts at row 0.
        currentIndex = items.isEmpty() ? -1 : 0;
    }

    public int size() {
        return items.size();
    }

    /** The item at row i, or null for an index that is not valid. */
    public AudioItem getItem(int i) {
        return isValidIndex(i) ? items.get(i) : null;
    }

    /** The current item, or null when there is none. */
    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The current row, or -1 when there is none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int i) {
        // Not range-checked: an invalid value makes getCurrentItem() return null, and step()
        // treats it as no current track.
        currentIndex = i;
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < items.size();
    }

    public boolean isCurrentIndex(int i) {
        return i == currentIndex;
    }

    /** The uri of row i, the key of its cache entry; null for an index that is not valid. */
    public String getUri(int i) {
        AudioItem item = getItem(i);
        return item != null ? item.uri : null;
    }

    /** The first row holding the same track (AudioItem.matches), or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    /** The first row with this uri, or -1. */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals also matches two null uris.
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track of the play order. At the end of the order it wraps to the start
     * under ALL_TRACKS and otherwise stays. ONE_TRACK keeps the current track when the track came to
     * its end; a MANUAL step still moves on, as under OFF. Without a current track it moves to the
     * first track of the order.
     */
    public void next(AdvanceReason reason) {
        // With no current track even ONE_TRACK falls through, so step() places it on the first
        // track of the order.
        if (repeatMode == RepeatMode.ONE_TRACK && reason != AdvanceReason.MANUAL && currentIndex != -1) {
            return;
        }
        step(1);
    }

    /**
     * Moves to the previous track of the play order. At the start it wraps to the end under
     * ALL_TRACKS and otherwise stays.
     */
    public void previous() {
        step(-1);
    }

    private void step(int delta) {
        // The current row's position k in the play order is found by a linear search; e.g. order
        // [2,0,1] with current row 0 gives k = 1.
        int[] rows = playOrder();
        if (rows.length == 0) {
            return;
        }
        int k = 0;
        while (k < rows.length && rows[k] != currentIndex) {
            k++;
        }
        // Current row absent from the order (-1 or out of range): jump to the order's first row,
        // in either direction.
        if (k == rows.length) {
            currentIndex = rows[0];
            return;
        }
        k += delta;
        if (k < 0 || k >= rows.length) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return;
            }
            // Adding the length first keeps the remainder non-negative, since % in Java takes the
            // sign of the left operand: with 3 rows, k = -1 gives 2 and k = 3 gives 0.
            k = (k + rows.length) % rows.length;
        }
        currentIndex = rows[k];
    }

    /** The rows in the order they are played. */
    private int[] playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // Returns the field itself, not a copy; callers here only read it.
            return order;
        }
        // SEQUENTIAL and a null mode both use a fresh identity order.
        int[] rows = new int[items.size()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = i;
        }
        return rows;
    }

    /**
     * Draws a new random play order, starting at the current track. The rows stay where they
     * are; only the order used under SHUFFLE changes.
     */
    public void shuffle() {
        Random random = new Random();
        // A Fisher-Yates pass: each position from the end swaps with a random position at or
        // before it, so every order is equally likely.
        for (int i = order.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int t = order[i];
            order[i] = order[j];
            order[j] = t;
        }
        // Then the current row swaps into slot 0: [3,0,2,1] with current row 2 becomes [2,0,3,1].
        // With no current track (-1) nothing matches and the drawn order stays as is.
        for (int k = 0; k < order.length; k++) {
            if (order[k] == currentIndex) {
                order[k] = order[0];
                order[0] = currentIndex;
                break;
            }
        }
    }

    /** The same logical playlist: equal id and equal name. */
    public boolean isSameAs(Playlist p) {
        // TextUtils.equals counts two nulls as equal, so two playlists with no id and no name are
        // the same.
        return p != null && TextUtils.equals(id, p.id) && TextUtils.equals(name, p.name);
    }

    /** The very same object. */
    public boolean isIdentical(Object o) {
        return this == o;
    }

    /** The same object, or the same tracks in the same play order. */
    public boolean hasSameOrder(Playlist p) {
        if (this == p) {
            return true;
        }
        if (p == null || p.size() != size()) {
            return false;
        }
        // Play orders must agree position by position, and the item at each row must match the
        // other list's item at the same row.
        int[] rows = playOrder();
        int[] otherRows = p.playOrder();
        for (int k = 0; k < rows.length; k++) {
            if (rows[k] != otherRows[k] || !items.get(k).matches(p.items.get(k))) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when the list the two parallel arrays describe must be expanded in the background by
     * the playlist manager, and is then saved and loaded as JSON: one of its entries is of type
     * "playlist". Otherwise the list is built at once from the resource arrays.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        // Only indices present in both arrays are checked; files serves only as a bound.
        for (int i = 0; i < files.length && i < types.length; i++) {
            if (AudioItem.TrackType.fromString(types[i]) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /** Called by the screens before they compare their list with the service's; nothing to do. */
    public static void checkState() {
    }

    /**
     * Makes a Playlist. Screens set id, name and the modes and add the tracks from the resource
     * ids; playlist managers start from an old playlist's id and name and add the tracks from the
     * four parallel arrays on their worker thread, where entries of type "playlist" are expanded.
     * cancel() may come from another thread while tracks are added.
     */
    public static class PlaylistBuilder {
        public String id;
        public String name;
        public String folder;
        public String title;
        public String description;
        public String author;
        public String copyright;
        public String imageUrl;
        public String link;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Volatile so a cancel or a state query from another thread sees these writes at once.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        private volatile boolean failed;

        /** For screens; the tracks come through addTracks. */
        public PlaylistBuilder(Context context) {
        }

        /** For playlist managers: rebuilds the playlist that has this id and name. */
        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Adds the tracks the four parallel resource arrays describe. */
        public PlaylistBuilder addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
        }

        /**
         * Adds one track per entry of files. An entry of type "playlist" is replaced by the clips
         * its M3U or PLS list names, read from the network; when that fails, build() returns null.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // started is set at entry, so isPending() turns false as soon as work begins.
            started = true;
            running = true;
            try {
                // titles, descriptions and types are indexed with the same i, so each must be at
                // least as long as files. A cancel stops at the next entry and keeps the tracks
                // already added.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.fromString(types[i]);
                    if (type == AudioItem.TrackType.PLAYLIST) {
                        // The entry's own description is given to every clip the list yields;
                        // titles[i] is not used for such an entry.
                        tracks.addAll(readList(files[i], descriptions[i]));
                    }
                    else {
                        tracks.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
            }
            catch (IOException e) {
                // A failed list read ends the loop: later entries are skipped, the tracks already
                // added stay, and failed makes build() return null.
                e.printStackTrace();
                failed = true;
            }
            finally {
                // Cleared in finally so isRunning() turns false on every exit, an exception
                // included.
                running = false;
            }
            return this;
        }

        /**
         * The clips an M3U or PLS list names, as remote clips, or as live streams where the list
         * gives a length of -1. Titles come from #EXTINF or TitleN lines.
         */
        private List<AudioItem> readList(String url, String description) throws IOException {
            List<AudioItem> result = new ArrayList<>();
            URLConnection connection = new URL(url).openConnection();
            // Connect and read each wait at most 15 s; a timeout fails the whole addTracks call.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                String pendingTitle = null;
                boolean pendingLive = false;
                String line;
                // A cancel ends reading after the current line and returns the clips found so far,
                // without an exception.
                while ((line = reader.readLine()) != null && !cancelled) {
                    line = line.trim();
                    // a PLS key has no '/' before its '=': an M3U url with a query ("a.wav?seconds=3") is no key
                    String key = line.indexOf('=') > 0 && line.lastIndexOf('/', line.indexOf('=')) < 0 ? line.substring(0, line.indexOf('=')).toLowerCase() : "";
                    // Without '=' indexOf gives -1, so value is the whole line; it is used only in
                    // the key branches.
                    String value = line.substring(line.indexOf('=') + 1).trim();
                    AudioItem last = result.isEmpty() ? null : result.get(result.size() - 1);
                    // Tested before the general '#' skip below, which would otherwise drop it.
                    // "#EXTINF:-1,Radio One" sets a live pending title "Radio One";
                    // "#EXTINF:245,Song" a clip titled "Song".
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        pendingLive = line.substring(8, comma > 0 ? comma : line.length()).trim().startsWith("-1");
                        pendingTitle = comma > 0 ? line.substring(comma + 1).trim() : null;
                    }
                    else if (line.isEmpty() || line.startsWith("#") || line.startsWith("[")) {
                        // Blank lines, other M3U directives such as #EXTM3U and PLS section
                        // headers such as [playlist] carry no track.
                        continue;
                    }
                    else if (key.startsWith("file")) {
                        // A PLS FileN entry; its title and length may come on later TitleN and
                        // LengthN lines.
                        result.add(new AudioItem(value, null, description, AudioItem.TrackType.REMOTE));
                    }
                    else if (key.startsWith("title") && last != null) {
                        // A TitleN or LengthN line applies to the clip added last, whatever its
                        // number, so it relies on each FileN coming before its own title and
                        // length.
                        last.title = value;
                    }
                    else if (key.startsWith("length") && last != null && value.equals("-1")) {
                        last.type = AudioItem.TrackType.STREAM;
                    }
                    else if (key.isEmpty()) {
                        // Any line with no PLS key is a url: it takes the title and live flag of
                        // the #EXTINF before it, and both are reset so they apply to one url only.
                        // Other PLS keys such as NumberOfEntries match no branch and are ignored.
                        result.add(new AudioItem(line, pendingTitle, description,
                                pendingLive ? AudioItem.TrackType.STREAM : AudioItem.TrackType.REMOTE));
                        pendingTitle = null;
                        pendingLive = false;
                    }
                }
            }
            return result;
        }

        /**
         * The playlist, positioned at its first track (under SHUFFLE with a freshly drawn order);
         * null when a list could not be read. folder defaults to name.
         */
        public Playlist build() {
            running = true;
            try {
                // A failed addTracks makes every build return null, even with tracks collected.
                if (failed) {
                    return null;
                }
                // The tracks are copied, so a later addTracks on this builder leaves the built
                // playlist unchanged.
                Playlist playlist = new Playlist(new ArrayList<>(tracks));
                playlist.id = id;
                playlist.name = name;
                playlist.folder = folder != null ? folder : name;
                playlist.title = title;
                playlist.description = description;
                playlist.author = author;
                playlist.copyright = copyright;
                playlist.imageUrl = imageUrl;
                playlist.link = link;
                playlist.source = source;
                playlist.shuffleMode = shuffleMode;
                playlist.repeatMode = repeatMode;
                // The new playlist sits on row 0, so shuffle() puts row 0 first and the drawn
                // order starts with the first track.
                if (shuffleMode == ShuffleMode.SHUFFLE) {
                    playlist.shuffle();
                }
                return playlist;
            }
            finally {
                // started turns true here even for a build with no addTracks before it, or one
                // that returned null.
                started = true;
                running = false;
            }
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Inside addTracks or build. */
        public boolean isRunning() {
            return running;
        }

        /** Made, but neither addTracks nor build has begun. */
        public boolean isPending() {
            return !started;
        }
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's private files, together with the
     * time it was saved. A reader is made with no playlist and load()ed; a writer is made with the
     * playlist it save()s. Another thread may set state to CANCELLED; a load or save then stops.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so a CANCELLED set by another thread is seen by the loops in load and save.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was saved, in ms since the epoch. */
        public long timestamp;

        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. Throws FileNotFoundException when it does not exist and IOException when
         * it cannot be read or parsed. An empty file reads nothing and leaves the loader failed.
         */
        public void load(Context context, String fileName) throws IOException {
            setState(LoaderState.RUNNING);
            // openFileInput throws FileNotFoundException, an IOException, when the file is
            // missing; the catch below marks the loader FAILED and rethrows it.
            try (InputStream in = context.openFileInput(fileName)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1 && !isCancelled()) {
                    bytes.write(buffer, 0, n);
                }
                // After a cancel the bytes read so far are dropped, playlist and timestamp stay
                // unchanged and no exception is thrown.
                if (isCancelled()) {
                    return;
                }
                if (bytes.size() == 0) {
                    setState(LoaderState.FAILED);
                    return;
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // timestamp is required: a file without it fails as a JSONException.
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
                setState(LoaderState.DONE);
            }
            catch (IOException e) {
                setState(LoaderState.FAILED);
                throw e;
            }
            catch (JSONException | IllegalArgumentException e) {
                // IllegalArgumentException comes from valueOf on an enum name this code does not
                // know; both are wrapped so callers handle one IOException type.
                setState(LoaderState.FAILED);
                throw new IOException("Bad playlist file " + fileName, e);
            }
        }

        /** The playlist load() read, or null. */
        public Playlist readPlaylist(Context context) {
            // For a writer this is the playlist given to the constructor.
            return playlist;
        }

        /** Writes the playlist with the current time as its timestamp. */
        public void save(Context context, String fileName) throws IOException {
            setState(LoaderState.RUNNING);
            try {
                long now = System.currentTimeMillis();
                JSONObject json = toJson(playlist);
                json.put("timestamp", now);
                // Checked after the JSON is built and before the file is opened, so a cancelled
                // save leaves an existing file untouched. The InterruptedIOException is caught
                // below, where setState keeps the state CANCELLED.
                if (isCancelled()) {
                    throw new InterruptedIOException("Save of " + fileName + " cancelled");
                }
                // MODE_PRIVATE replaces any earlier content of the file.
                try (FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                // timestamp changes only after the write succeeds.
                timestamp = now;
                setState(LoaderState.DONE);
            }
            catch (IOException e) {
                setState(LoaderState.FAILED);
                throw e;
            }
            catch (JSONException e) {
                setState(LoaderState.FAILED);
                throw new IOException("Cannot write playlist " + fileName, e);
            }
        }

        /** A cancel from another thread is not overwritten. */
        private void setState(LoaderState newState) {
            // Once CANCELLED the state never changes again, so FAILED or DONE from a running load
            // or save cannot hide the cancel.
            if (state != LoaderState.CANCELLED) {
                state = newState;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject json = new JSONObject();
            // org.json drops a key whose value is null, so unset fields are absent from the file;
            // string() reads an absent key back as null.
            json.put("id", p.id);
            json.put("name", p.name);
            json.put("folder", p.folder);
            json.put("title", p.title);
            json.put("description", p.description);
            json.put("author", p.author);
            json.put("copyright", p.copyright);
            json.put("imageUrl", p.imageUrl);
            json.put("link", p.link);
            json.put("source", p.source != null ? p.source.name() : null);
            json.put("shuffleMode", p.shuffleMode != null ? p.shuffleMode.name() : null);
            json.put("repeatMode", p.repeatMode != null ? p.repeatMode.name() : null);
            // currentIndex and order are stored, so a loaded playlist resumes on the same row and
            // shuffle order.
            json.put("currentIndex", p.currentIndex);
            JSONArray order = new JSONArray();
            for (int row : p.order) {
                order.put(row);
            }
            json.put("order", order);
            JSONArray tracks = new JSONArray();
            for (AudioItem item : p.items) {
                JSONObject track = new JSONObject();
                track.put("uri", item.uri);
                track.put("title", item.title);
                track.put("description", item.description);
                track.put("type", item.type != null ? item.type.name() : null);
                track.put("artist", item.artist);
                track.put("album", item.album);
                track.put("year", item.year);
                track.put("composer", item.composer);
                track.put("genre", item.genre);
                tracks.put(track);
            }
            json.put("tracks", tracks);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray tracks = json.getJSONArray("tracks");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                String type = string(track, "type");
                AudioItem item = new AudioItem(string(track, "uri"), string(track, "title"),
                        string(track, "description"), type != null ? AudioItem.TrackType.valueOf(type) : null);
                item.artist = string(track, "artist");
                item.album = string(track, "album");
                item.year = string(track, "year");
                item.composer = string(track, "composer");
                item.genre = string(track, "genre");
                items.add(item);
            }
            // A new Playlist starts with currentIndex 0 and the identity order; both are
            // overwritten below from the file.
            Playlist p = new Playlist(items);
            p.id = string(json, "id");
            p.name = string(json, "name");
            p.folder = string(json, "folder");
            p.title = string(json, "title");
            p.description = string(json, "description");
            p.author = string(json, "author");
            p.copyright = string(json, "copyright");
            p.imageUrl = string(json, "imageUrl");
            p.link = string(json, "link");
            String source = string(json, "source");
            p.source = source != null ? PlaylistSource.valueOf(source) : null;
            String shuffleMode = string(json, "shuffleMode");
            p.shuffleMode = shuffleMode != null ? ShuffleMode.valueOf(shuffleMode) : null;
            String repeatMode = string(json, "repeatMode");
            p.repeatMode = repeatMode != null ? RepeatMode.valueOf(repeatMode) : null;
            p.currentIndex = json.getInt("currentIndex");
            JSONArray order = json.getJSONArray("order");
            // p.order was sized from items; this check keeps the copy below within its bounds.
            if (order.length() != items.size()) {
                throw new JSONException("order does not fit the tracks");
            }
            for (int k = 0; k < order.length(); k++) {
                p.order[k] = order.getInt(k);
            }
            return p;
        }

        /** A string member, or null when it is absent or null. */
        private static String string(JSONObject json, String key) {
            // isNull is true both for a missing key and for JSON null; optString turns a number or
            // boolean into its text.
            return json.isNull(key) ? null : json.optString(key);
        }
    }
}
