/*
 * Runs the same tests on each of six PlaylistScreen subclasses; the parameterized runner creates a
 * fresh instance for every class. setUp starts MediaServer on a free port and routes the
 * playlists' port to it. It also gives each media source a fixed length and starts the host's
 * services before any screen opens. Tests open a screen through StartApp and wait with host.until
 * for work done off the main thread. tearDown first destroys the activity and stops the services,
 * and only then restores the proxy selector and stops the server.
 */
package com.Mivorio.suara.mobilelegend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.Mivorio.suara.mobilelegend.stubs.MediaServer;
import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.net.ProxySelector;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * The screens built on PlaylistScreen: each opens from the home screen,
 * lists the playlist its PlaylistManager expands from its track arrays (assets and one M3U list
 * on the stand-in MediaServer), plays a tapped row through AudioService and shows a row's track
 * info through its own four track-info files. StartApp runs the services, as the host does.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PartialScreensTest {

    /**
     * The screens: one line each. Their track arrays start with asset clips and hold one "playlist"
     * entry, the media server's M3U list.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // With name "{0}", each run is named after its screen class.
        return Arrays.asList(new Object[][] {
                {Audio440799.class},
                {Audio440803.class},
                {Audio440804.class},
                {Audio440816.class},
                {Audio440817.class},
                {Audio440819.class},
        });
    }


    private final Class<? extends MivorioActivity> screen;
    private Application app;
    private MediaServer server;
    /**
     * ProxySelector.setDefault affects the whole JVM, so the selector that takePlaylistPort
     * replaced is kept here and restored in tearDown.
     */
    private ProxySelector defaultProxySelector;
    /**
     * The host's AudioService, read to see what is playing.
     */
    private ServiceController<AudioService> audio;
    /** The host's part: the services the screen binds and starts, and the main looper. */
    private final StartApp host = new StartApp();
    private ActivityController<? extends MivorioActivity> controller;
    private MivorioActivity activity;

    public PartialScreensTest(Class<? extends MivorioActivity> screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // the stand-in runs on a free port; requests for the playlists' port 8440 are sent there
        server = MediaServer.start(0);
        defaultProxySelector = server.takePlaylistPort();
        // Every data source reports a duration of 61000 ms and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(61000, 0));
        host.startServices();
        audio = host.service(AudioService.class);
    }

    @After
    public void tearDown() {
        // its receivers would otherwise hear the next test's playlist manager
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        host.stopServices();
        ProxySelector.setDefault(defaultProxySelector);
        server.stop();
    }

    @Test
    public void opensFromTheHomeScreenAndListsThePlaylistItsManagerExpandsSavesAndLoads() {
        open();
        // The expected titles come from the screen's own arrays, through host.titles.
        List<String> titles = host.titles(screen);
        for (int i = 0; i < titles.size(); i++) {
            assertEquals(titles.get(i), text(host.row(activity, i), R.id.title));
        }
        File saved = new File(app.getFilesDir(), screen.getSimpleName() + "_playlist.json");
        // The manager's save writes the screen's class name plus _playlist.json, for example
        // Audio440799_playlist.json, in the files directory.
        host.until("playlist saved", saved::exists);

        // opened again, the saved list is loaded: the media server is no longer needed
        server.stop();
        open();
        // The last row must still hold the title it had on the first open.
        assertEquals(titles.get(titles.size() - 1), text(host.row(activity, titles.size() - 1), R.id.title));
    }

    @Test
    public void tapPlaysTheRowThroughAudioService() {
        open();
        host.row(activity, 1).performClick();
        // Waits for the service to play and for row 1's state view to be visible.
        host.until("playing row 1", () -> audio.get().isPlaying() && host.row(activity, 1).findViewById(R.id.state).getVisibility() == View.VISIBLE);
        assertEquals(host.titles(screen).get(1), audio.get().getCurrentItem().title);
    }

    @Test
    public void trackInfoShowsAClipsTagsAndTheLiveStreamsStatus() {
        open();
        // The row of StartApp.LISTED's first title in this screen's list.
        int clip = host.titles(screen).indexOf(StartApp.LISTED.get(0));
        String uri = adapter().getItem(clip).uri;
        // Metadata is keyed by the row's data source, so the retriever returns this artist and
        // album for that uri only; no year is added, so year_text stays hidden.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(uri), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Hero");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(uri), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Savage");
        View info = trackInfo(clip);
        assertEquals(StartApp.LISTED.get(0), text(info, R.id.title_text));
        assertEquals("Hero", text(info, R.id.artist_text));
        assertEquals("Savage", text(info, R.id.album_text));
        assertEquals(View.GONE, info.findViewById(R.id.year_text).getVisibility());

        // The server now reports an online stream titled "Hero - Savage"; the screen is reopened,
        // and the LISTED.get(2) row shows its title, a blank line, then the stream title.
        server.setStream(true, "Hero - Savage");
        open();
        info = trackInfo(host.titles(screen).indexOf(StartApp.LISTED.get(2)));
        assertEquals(StartApp.LISTED.get(2) + "\n\nHero - Savage", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).startsWith(activity.getString(R.string.metadata_status_online)));
    }

    @Test
    public void trackInfoFallsBackToTheItemWhenItsAssetIsGoneAndFailsWithoutATrack() {
        open();
        // a clip no longer among the assets
        adapter().getItem(0).uri = "gone.wav";
        View info = trackInfo(0);
        assertEquals(host.titles(screen).get(0), text(info, R.id.title_text));
        // The fallback shows the item's title and the screen's own track_descriptions entry, and
        // hides the artist line.
        assertEquals(host.strings(screen, "track_descriptions")[0], text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());

        // dialog 3 up with no track pending, as in a screen made anew during a lookup
        activity.showDialog(3);
        // Runs the host's pending work so the dialog's lookup finishes: it shows a toast and
        // removes dialog 3.
        host.run();
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getDialogById(3));
    }

    // ---- helpers ----

    /** Opens the screen as a tap on its title in the home screen does, and waits for its list. */
    private void open() {
        // The previous activity is destroyed before the next opens, so only one screen's receivers
        // are registered.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        controller = host.open(screen);
        activity = controller.get();
    }

    /** Shows the track info of the row at position and returns the dialog's view. */
    private View trackInfo(int position) {
        // Reset so getLatestDialog can only return a dialog opened by this call.
        ShadowDialog.reset();
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        host.row(activity, position).createContextMenu(menu);
        // The context menu's item id equals the row position, so findItem(position) finds the
        // track-info item.
        MenuItem item = menu.findItem(position);
        assertEquals(activity.getString(R.string.audio_context_menu_track_info), String.valueOf(item.getTitle()));
        activity.onContextItemSelected(item);
        // The dialog may show before its content is filled, so the wait also needs title_text to
        // exist.
        host.until("track info shown", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        // The scroll view holds all the text fields the tests read.
        return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    }

    private PlaylistAdapter adapter() {
        return (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
    }

    private static String text(View parent, int id) {
        // The view's text is turned into a String for the assertions.
        return String.valueOf(((TextView) parent.findViewById(id)).getText());
    }
}
