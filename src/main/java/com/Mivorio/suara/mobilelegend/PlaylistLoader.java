/*
 * Declares no methods of its own; its nested StatusListener is told one track's cache state at a
 * time, under that track's string key.
 */
package com.Mivorio.suara.mobilelegend;

/**
 * The cache side of a playlist: AudioCacheService implements it and tells the state of each track
 * (keyed by its uri) to a StatusListener. Not to be confused with Playlist.PlaylistLoader, which
 * reads and writes a playlist file.
 */
public interface PlaylistLoader {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}
