/*
 * Holds a track's fields as public mutable strings plus its TrackType, and the type alone drives
 * the asset, remote and cacheable tests. Two tracks are the same by uri and title, not by object.
 * The parcel form writes every field in a fixed order, the type by its enum name, and
 * createFromParcel reads them back in that same order.
 */
package com.Mivorio.suara.mobilelegend;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: its uri (an asset path relative to Playlist.folder, or a URL), title,
 * description and type, plus the tags a metadata task may fill in. It is Parcelable because the
 * screens keep it in their saved state and send it to SetRingtoneService.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track, written in R.array.Audio440xxx_track_types as one of the words
     * "asset", "remote", "stream" or "playlist" (case is ignored; any other word reads as asset).
     */
    public enum TrackType {
        /** A clip bundled with the app, opened as folder + "/" + uri. */
        ASSET("asset"),
        /** A clip at a URL: played remotely, may be downloaded to the cache. */
        REMOTE("remote"),
        /** A live stream at a URL: never downloaded, never a ringtone. */
        STREAM("stream"),
        /**
         * The URL of an M3U or PLS list. The playlist manager expands it in the background into
         * the clips it names; a list holding one makes the whole playlist expandable.
         */
        PLAYLIST("playlist");

        /**
         * This is the lowercase word that fromString matches; parcels use name() instead.
         */
        private final String word;

        TrackType(String word) {
            this.word = word;
        }

        /**
         * Only STREAM counts as live; REMOTE clips are finite files.
         */
        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** The type a track_types entry names; null or an unknown word gives ASSET. */
        public static TrackType fromString(String s) {
            if (s != null) {
                for (TrackType t : values()) {
                    // The input is trimmed and compared without case, so " Remote " gives REMOTE.
                    if (t.word.equalsIgnoreCase(s.trim())) {
                        return t;
                    }
                }
            }
            return ASSET;
        }
    }

    /**
     * Every field of this item is null, so matches fails its uri != null test, which is why
     * empty() matches nothing.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.ASSET);

    public String uri;
    public String title;
    public String description;
    /**
     * These five tags are not set by the constructor and start out null.
     */
    public String artist;
    public String album;
    public String year;
    public String composer;
    public String genre;
    /**
     * This can be null after unparcelling an item written without a type; isAsset, isRemote and
     * isCacheable then all return false.
     */
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The shared "nothing playing here" item; it matches no item, not even itself. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** True when the uri names a bundled asset. */
    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** True when the uri is a network URL, which is worth sharing. */
    public boolean isRemote() {
        // STREAM counts as remote here but not as cacheable.
        return type == TrackType.REMOTE || type == TrackType.STREAM;
    }

    /** True when the track may be downloaded to the offline cache. */
    public boolean isCacheable() {
        return type == TrackType.REMOTE;
    }

    /** The same track: equal uri and title. False for null and for empty(). */
    public boolean matches(AudioItem o) {
        // Titles are compared with TextUtils.equals, so two null titles match, but a null uri
        // never matches.
        return o != null && uri != null && uri.equals(o.uri) && TextUtils.equals(title, o.title);
    }

    /** The same object, or the same track by matches. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // a == b covers two nulls and a shared EMPTY, so areSame(null, null) and areSame(empty(),
        // empty()) are both true.
        return a == b || (a != null && a.matches(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // This order must stay exactly the one createFromParcel reads.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(composer);
        out.writeString(genre);
        out.writeString(type != null ? type.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so uri, title and description are read in
            // the order they were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.composer = in.readString();
            item.genre = in.readString();
            String type = in.readString();
            // valueOf takes the enum name written by writeToParcel; a name that is not a constant
            // throws IllegalArgumentException.
            item.type = type != null ? TrackType.valueOf(type) : null;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
