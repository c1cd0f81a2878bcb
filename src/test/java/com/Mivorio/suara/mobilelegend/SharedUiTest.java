/*
 * Checks the shared list adapter and the time formatter with no audio screen involved. A
 * three-track playlist, with track 1 current and paused, is bound into a RecyclerView under a bare
 * activity. The view is measured and laid out by hand so that all its rows exist, and the rows are
 * read for titles, descriptions and marks. Clicks and long presses on rows must reach the Listener
 * with their positions. TimeFormatter.format is checked at a negative value, at just under 66 s
 * and past an hour.
 */
package com.Mivorio.suara.mobilelegend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SharedUiTest {

    /** Records what the rows hand to the screen. */
    static class Listener implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
        /**
         * Calls in the order they arrived, compared as one string.
         */
        final List<String> calls = new ArrayList<>();

        @Override
        public void onItemClick(int position) {
            calls.add("click " + position);
        }

        @Override
        public void onCreateItemContextMenu(ContextMenu menu, int position) {
            calls.add("menu " + position);
        }
    }

    @Test
    public void rowsShowTracksMarkTheCurrentOneAndHandOnTheirPositions() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Playlist playlist = new Playlist.PlaylistBuilder("id", "list")
                .addTracks(new String[] {"a.mp3", "b.mp3", "c.mp3"}, new String[] {"A", "B", "C"},
                        new String[] {"", "about B", ""}, new String[] {"asset", "asset", "asset"})
                .build();
        playlist.setCurrentIndex(1);
        playlist.playerState = AudioService.PlaybackState.Paused;
        Listener listener = new Listener();
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(new PlaylistAdapter(activity, listener, listener, playlist, R.layout.audio_list_row_audio440793));
        activity.setContentView(recycler);
        // Measuring and laying out at 480 by 800 makes the recycler create its three rows now,
        // instead of waiting for a frame.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);

        assertEquals(3, recycler.getChildCount());
        View row = recycler.getChildAt(1);
        assertEquals("B", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals("about B", ((TextView) row.findViewById(R.id.description)).getText().toString());
        // The current row is activated and shows its state mark.
        assertTrue(row.isActivated());
        assertEquals(View.VISIBLE, row.findViewById(R.id.state).getVisibility());
        assertFalse(recycler.getChildAt(0).isActivated());
        // Row 0 is not current, and its empty description hides the description view.
        assertEquals(View.GONE, recycler.getChildAt(0).findViewById(R.id.description).getVisibility());

        recycler.getChildAt(2).performClick();
        // The long press builds the context menu, which the adapter passes on with position 1.
        row.performLongClick();
        assertEquals("[click 2, menu 1]", listener.calls.toString());
        assertEquals("C", ((PlaylistAdapter) recycler.getAdapter()).getItem(2).title);
    }

    @Test
    public void timesReadMinutesAndSecondsAndHoursPastAnHour() {
        // 65999 ms is cut down to 65 s, which reads 1:05, not rounded up. 3725000 ms is 1 h 2 min
        // 5 s.
        assertEquals("0:00", TimeFormatter.format(-1));
        assertEquals("1:05", TimeFormatter.format(65_999));
        assertEquals("1:02:05", TimeFormatter.format(3_725_000));
    }
}
