/*
 * A serializable record of one cached track whose fields callers read and set directly; a new
 * entry starts as NONE, not cached, with progress 0.
 */
package com.Mivorio.suara.mobilelegend;

import java.io.Serializable;

/**
 * One entry of the offline cache, keyed by the track's uri: the downloaded file, whether it is
 * present, the download or playback state and the stored playback progress.
 */
public class CacheItem implements Serializable {
    private static final long serialVersionUID = 1L;

    private static final CacheItem EMPTY = new CacheItem();

    /** The constant names are broadcast as extra.STATUS. */
    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }

    public String key;
    public String fileName;
    public boolean cached;
    public CacheState state = CacheState.NONE;
    public int progress;

    /** The shared entry handed out when there is no cache map. */
    public static CacheItem empty() {
        // Every call returns this one instance, so its public fields are shared by all callers
        // holding it.
        return EMPTY;
    }
}
