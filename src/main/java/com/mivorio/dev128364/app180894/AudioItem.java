/*
 * Describes a track by its uri and display fields. The is* methods sort it by uri scheme and type,
 * which the player and the audio cache use to choose between streaming, a cached file and an
 * asset. Identity for playback is the uri alone (areSame), while equals compares every field. The
 * Parcel form carries all fields in a fixed order.
 */
package com.mivorio.dev128364.app180894;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an episode file on a server, a bundled asset, a local file or a live
 * stream.
 */
public class AudioItem implements Parcelable {

    /** The names are the values of R.array.Podcast38852_track_types. */
    public enum TrackType {
        EPISODE, LIVE_STREAM, ASSET;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public String uri;
    public String title;
    public String description;
    /** As the source writes it; DateParser reads it. */
    public String date;
    public String artist;
    public String album;
    /** Seconds; 0 when unknown. */
    public int duration;
    public TrackType type = TrackType.EPISODE;

    /**
     * One shared instance; AudioService compares against it by reference, so it must not be
     * changed.
     */
    private static final AudioItem EMPTY = new AudioItem();

    public static AudioItem empty() {
        return EMPTY;
    }

    public static class Builder {
        public String file;
        public String title;
        public String description;
        public TrackType type = TrackType.EPISODE;

        /**
         * Only uri, title, description and type are set; date, artist and album stay null and
         * duration stays 0.
         */
        public AudioItem build() {
            AudioItem item = new AudioItem();
            item.uri = file;
            item.title = title;
            item.description = description;
            item.type = type;
            return item;
        }
    }

    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isLocalFile() {
        return uri != null && (uri.startsWith("/") || uri.startsWith("file:"));
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** A file that the audio cache can download. */
    public boolean isCacheable() {
        return isRemote() && !type.isLiveStream();
    }

    /** Plays as it is, with no download to consider: a live stream or a bundled asset. */
    public boolean isPlayable() {
        return type.isLiveStream() || isAsset();
    }

    /** A remote track that the cache cannot download (a scheme other than http), so it is streamed. */
    public boolean isBlocked() {
        return uri != null && uri.contains("://") && !isRemote() && !isLocalFile();
    }

    /** The same track: the same uri. Null and empty() match nothing. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && b != null && a.uri != null && a.uri.equals(b.uri);
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof AudioItem)) {
            return false;
        }
        AudioItem item = (AudioItem) other;
        return StringUtils.equal(uri, item.uri) && StringUtils.equal(title, item.title) && StringUtils.equal(description, item.description)
                && StringUtils.equal(date, item.date) && StringUtils.equal(artist, item.artist) && StringUtils.equal(album, item.album)
                && duration == item.duration && type == item.type;
    }

    @Override
    public int hashCode() {
        // Hashing the uri alone keeps hashCode consistent with equals, since equal items always
        // share their uri.
        return uri == null ? 0 : uri.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The field order here must match createFromParcel exactly; type travels as its enum name.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(date);
        out.writeString(artist);
        out.writeString(album);
        out.writeInt(duration);
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.uri = in.readString();
            item.title = in.readString();
            item.description = in.readString();
            item.date = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.duration = in.readInt();
            // An unknown type name makes valueOf throw, so both sides must share the same
            // TrackType values.
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
