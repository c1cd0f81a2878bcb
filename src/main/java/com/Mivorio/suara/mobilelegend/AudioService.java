package com.Mivorio.suara.mobilelegend;

import android.content.Intent;
import android.os.IBinder;

public class AudioService extends android.app.Service {

    /** The player's state, copied into Playlist.playerState and stored by name. */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    public static void onPlaylistLoaded(Playlist p) {}
    public static void onPlaylistExpanded(Playlist p) {}

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }
}
