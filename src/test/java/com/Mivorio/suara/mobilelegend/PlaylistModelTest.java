/*
 * Unit tests for the Playlist and AudioItem models. They cover identity, index bounds, advancing
 * under each repeat and shuffle mode, finding and expanding playlist entries in the builder, the
 * JSON save and load of PlaylistLoader, and parcelling an AudioItem. playlist() builds n asset
 * tracks named t0.mp3, t1.mp3 and so on. arrays() gives a context whose resources return the given
 * string arrays. The TemporaryFolder holds the M3U and PLS files read by the builder.
 */
package com.Mivorio.suara.mobilelegend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Parcel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistModelTest {

    /**
     * Passed as the storage name, the builder's second argument; the folder must default to it.
     */
    private static final String KEY = "Audio440793/playlist_866189_417767_440793";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static Playlist playlist(String id, String name, int tracks) {
        String[] files = new String[tracks], titles = new String[tracks], types = new String[tracks];
        for (int i = 0; i < tracks; i++) {
            // For 3 tracks this gives t0.mp3..t2.mp3 and titles "Track 0".."Track 2"; the titles
            // also serve as descriptions.
            files[i] = "t" + i + ".mp3";
            titles[i] = "Track " + i;
            types[i] = "asset";
        }
        return new Playlist.PlaylistBuilder(id, name).addTracks(files, titles, titles, types).build();
    }

    @Test
    public void identityComparesIdAndNameWhileIsIdenticalComparesTheObject() {
        Playlist a = playlist("Owner", KEY, 3);
        Playlist b = playlist("Owner", KEY, 0);
        // isSameAs compares only the id and name, so 3 tracks against 0 still match.
        assertTrue(a.isSameAs(b));
        assertFalse(a.isIdentical(b));
        assertTrue(a.isIdentical(a));
        assertFalse(a.isSameAs(playlist("Owner", KEY + "x", 3)));
        assertFalse(a.isSameAs(playlist("Other", KEY, 3)));
        assertFalse(a.isSameAs(null));
        // Two playlists with null id and null name count as the same.
        assertTrue(playlist(null, null, 1).isSameAs(playlist(null, null, 2)));
        assertEquals("folder defaults to the storage name", KEY, a.folder);
    }

    @Test
    public void indexesOutsideTheListGiveNothing() {
        Playlist p = playlist("Owner", KEY, 2);
        // A non-empty list starts at index 0, and an empty one at -1.
        assertEquals(0, p.getCurrentIndex());
        // An index outside the list gives null instead of throwing.
        assertNull(p.getItem(-1));
        assertNull(p.getItem(2));
        assertNull(p.getUri(2));
        assertFalse(p.isValidIndex(2));
        assertEquals(-1, p.indexOf(AudioItem.empty()));
        assertEquals(1, p.indexOfUri("t1.mp3"));

        Playlist empty = playlist("Owner", KEY, 0);
        assertEquals(-1, empty.getCurrentIndex());
        assertNull(empty.getCurrentItem());
        // next and previous on an empty list leave the index at -1.
        empty.next(Playlist.AdvanceReason.MANUAL);
        empty.previous();
        assertEquals(-1, empty.getCurrentIndex());
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist p = playlist("Owner", KEY, 3);
        p.repeatMode = Playlist.RepeatMode.OFF;
        p.previous();
        assertEquals("OFF stays at the start", 0, p.getCurrentIndex());
        p.setCurrentIndex(2);
        p.next(Playlist.AdvanceReason.TRACK_ENDED);
        assertEquals("OFF stays at the end", 2, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: 2 goes to 0 on next, and 0 goes back to 2 on previous.
        p.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals(2, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        p.setCurrentIndex(1);
        p.next(Playlist.AdvanceReason.TRACK_ENDED);
        assertEquals("the track repeats when it ends", 1, p.getCurrentIndex());
        p.next(Playlist.AdvanceReason.MANUAL);
        assertEquals("the user still moves on", 2, p.getCurrentIndex());
        p.next(Playlist.AdvanceReason.MANUAL);
        assertEquals("but does not wrap", 2, p.getCurrentIndex());
        // From -1, next goes to 0 even when the track ended under ONE_TRACK.
        p.setCurrentIndex(-1);
        p.next(Playlist.AdvanceReason.TRACK_ENDED);
        assertEquals(0, p.getCurrentIndex());
    }

    @Test
    public void shuffleDrawsAPlayOrderAndLeavesTheRowsInPlace() {
        Playlist p = playlist("Owner", KEY, 8);
        p.setCurrentIndex(5);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The play order is drawn with the current row, 5, first; each row keeps its uri.
        p.shuffle();
        for (int i = 0; i < 8; i++) {
            assertEquals("t" + i + ".mp3", p.getUri(i));
        }
        Set<Integer> visited = new HashSet<>();
        visited.add(p.getCurrentIndex());
        // Seven next calls from row 5 must reach all 8 rows, so the set holds 8.
        for (int k = 1; k < 8; k++) {
            p.next(Playlist.AdvanceReason.MANUAL);
            visited.add(p.getCurrentIndex());
        }
        assertEquals("every row once, starting at the current one", 8, visited.size());
        int last = p.getCurrentIndex();
        p.next(Playlist.AdvanceReason.MANUAL);
        assertEquals("OFF ends with the play order", last, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.next(Playlist.AdvanceReason.MANUAL);
        // ALL_TRACKS wraps to the start of the play order, which is row 5, and previous goes back
        // to the order's last row.
        assertEquals(5, p.getCurrentIndex());
        p.previous();
        assertEquals(last, p.getCurrentIndex());

        p.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        p.setCurrentIndex(3);
        p.next(Playlist.AdvanceReason.MANUAL);
        assertEquals("SEQUENTIAL goes back to the row order", 4, p.getCurrentIndex());
        // Lists with 8 and 7 rows never have the same order.
        assertFalse(p.hasSameOrder(playlist("Owner", KEY, 7)));
    }

    @Test
    public void isExpandableWhenAnEntryIsAPlaylist() {
        // The context answers id 1 with the types and any other id with the files; the type
        // "Playlist" in mixed case still counts as a playlist.
        assertTrue(Playlist.isExpandable(arrays(new String[] {"asset", "Playlist"}, new String[] {"a.mp3", "http://x/l.m3u"}), 1, 2));
        assertFalse(Playlist.isExpandable(arrays(new String[] {"asset", "remote", "stream"}, new String[] {"a", "b", "c"}), 1, 2));
    }

    /** A context whose resource id 1 holds types and id 2 holds files. */
    private static Context arrays(final String[] types, final String[] files) {
        final Resources real = RuntimeEnvironment.getApplication().getResources();
        // Built on the real assets, display metrics and configuration, so only getStringArray
        // behaves differently.
        final Resources resources = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                return id == 1 ? types : files;
            }
        };
        // Wraps the application and replaces only getResources.
        return new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public Resources getResources() {
                return resources;
            }
        };
    }

    @Test
    public void builderExpandsPlaylistEntriesAndCanBeCancelled() throws Exception {
        File m3u = tmp.newFile("list.m3u");
        // The M3U list holds a live entry with length -1 and a 120-second song; the PLS list holds
        // one entry with length -1.
        write(m3u, "#EXTM3U\n#EXTINF:-1,Live radio\nhttp://localhost/live\n#EXTINF:120,A song\nhttp://localhost/a.mp3?seconds=120\n");
        File pls = tmp.newFile("list.pls");
        write(pls, "[playlist]\nFile1=http://localhost/b.mp3\nTitle1=B\nLength1=-1\nNumberOfEntries=1\n");

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Owner", KEY);
        // A builder is pending until build runs; after build it is neither pending, running nor
        // cancelled.
        assertTrue(builder.isPending());
        Playlist p = builder.addTracks(new String[] {"x.mp3", m3u.toURI().toString(), pls.toURI().toString()},
                new String[] {"X", "M", "P"}, new String[] {"dx", "dm", "dp"},
                new String[] {"asset", "playlist", "playlist"}).build();
        assertFalse(builder.isPending() || builder.isRunning() || builder.isCancelled());
        // 4 tracks: x.mp3, two from the M3U list and one from the PLS list.
        assertEquals(4, p.size());
        assertEquals("Live radio", p.getItem(1).title);
        assertTrue(p.getItem(1).type.isLiveStream());
        // The song with a set length is cacheable, and expanded tracks take the description of the
        // entry they came from.
        assertTrue(p.getItem(2).isCacheable());
        assertEquals("dm", p.getItem(2).description);
        assertEquals("B", p.getItem(3).title);
        assertTrue(p.getItem(3).type.isLiveStream());

        Playlist.PlaylistBuilder failing = new Playlist.PlaylistBuilder("Owner", KEY);
        failing.addTracks(new String[] {new File(tmp.getRoot(), "gone.m3u").toURI().toString()},
                new String[] {"G"}, new String[] {"g"}, new String[] {"playlist"});
        // A list file that does not exist makes build return null.
        assertNull("an unreadable list ends the expansion", failing.build());

        Playlist.PlaylistBuilder cancelled = new Playlist.PlaylistBuilder("Owner", KEY);
        cancelled.cancel();
        cancelled.addTracks(new String[] {"a"}, new String[] {"A"}, new String[] {"a"}, new String[] {"asset"});
        assertTrue(cancelled.isCancelled());
        // After cancel, build gives an empty playlist, not null.
        assertEquals(0, cancelled.build().size());
    }

    @Test
    public void loaderRoundTripsThePlaylistAndReportsAMissingFile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Playlist p = playlist("Owner", KEY, 5);
        // Values other than the defaults, so the round trip shows each one is saved.
        p.source = Playlist.PlaylistSource.AUTOMATIC;
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.getItem(2).artist = "Artist";
        p.setCurrentIndex(2);
        // Shuffled after setting index 2, so the saved play order starts at row 2.
        p.shuffle();

        // The loader's timestamp must fall between this moment and the end of the load.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(p).save(context, "Audio440793_playlist.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "Audio440793_playlist.json");
        Playlist q = loader.readPlaylist(context);
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        assertFalse(loader.isFailed() || loader.isCancelled());
        assertTrue(q.isSameAs(p));
        assertTrue("same tracks in the same shuffled order", q.hasSameOrder(p));
        assertEquals(KEY, q.folder);
        assertEquals(Playlist.PlaylistSource.AUTOMATIC, q.source);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, q.repeatMode);
        assertEquals(2, q.getCurrentIndex());
        assertEquals("Artist", q.getItem(2).artist);
        assertEquals(AudioItem.TrackType.ASSET, q.getItem(2).type);

        try {
            // A file that was never saved throws FileNotFoundException.
            new Playlist.PlaylistLoader().load(context, "Audio440000_playlist.json");
            fail();
        }
        catch (FileNotFoundException expected) {
        }
        // A one-character file that is not valid JSON.
        try (FileOutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            out.write("{".getBytes(StandardCharsets.UTF_8));
        }
        Playlist.PlaylistLoader bad = new Playlist.PlaylistLoader();
        try {
            bad.load(context, "bad.json");
            fail();
        }
        catch (FileNotFoundException e) {
            fail("a broken file is not a missing one");
        }
        catch (IOException expected) {
            assertTrue(bad.isFailed());
        }
    }

    @Test
    public void audioItemSurvivesAParcelAndEmptyMatchesNothing() {
        // fromString reads " Stream ", with spaces and a capital, as the stream type.
        AudioItem item = new AudioItem("http://localhost/live", "Live", "desc", AudioItem.TrackType.fromString(" Stream "));
        item.artist = "Artist";
        item.year = "2020";
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        // Rewinds the parcel so readParcelable reads from the start.
        parcel.setDataPosition(0);
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        parcel.recycle();
        assertNotNull(copy);
        // The album was never set and comes back null.
        assertArrayEquals(new String[] {"http://localhost/live", "Live", "desc", "Artist", null, "2020"},
                new String[] {copy.uri, copy.title, copy.description, copy.artist, copy.album, copy.year});
        assertTrue(copy.type.isLiveStream());
        assertTrue(copy.isRemote() && !copy.isCacheable() && !copy.isAsset());
        assertTrue(AudioItem.areSame(item, copy));

        assertFalse(item.matches(null));
        // An empty item matches nothing, not even another empty item.
        assertFalse(item.matches(AudioItem.empty()));
        assertFalse(AudioItem.empty().matches(AudioItem.empty()));
        assertFalse(AudioItem.areSame(AudioItem.empty(), item));
        // An unknown type string becomes ASSET.
        assertEquals(AudioItem.TrackType.ASSET, AudioItem.TrackType.fromString("unknown"));
    }

    private static void write(File file, String text) throws IOException {
        // Writes the text as UTF-8 and closes the stream through try-with-resources.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
