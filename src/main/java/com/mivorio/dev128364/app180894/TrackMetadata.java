/*
 * Holds a song title plus listener counters, which only fromShoutcastStatus fills; other instances
 * leave the counters at zero. empty() returns one instance with an empty title, shared by every
 * caller.
 */
package com.mivorio.dev128364.app180894;

/**
 * What a track's source tells about it: the song title and, for a SHOUTcast stream, the server's
 * listener statistics.
 */
public class TrackMetadata {

    private static final TrackMetadata EMPTY = new TrackMetadata("");

    public int currentListeners;
    /** 1 while the stream is up. */
    public int serverStatus;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    /** kbit/s */
    public int bitrate;
    private final String songTitle;

    public TrackMetadata(String songTitle) {
        this.songTitle = songTitle;
    }

    /** Nothing known. */
    public static TrackMetadata empty() {
        return EMPTY;
    }

    /** Never null. */
    public String getSongTitle() {
        return songTitle;
    }

    /** A SHOUTcast v1 status line: current listeners, status, peak, max, unique listeners, bitrate, song title. */
    static TrackMetadata fromShoutcastStatus(String line) {
        // A limit of 7 keeps commas inside the song title, so "5,1,9,100,7,128,Artist, Song" gives
        // the title "Artist, Song" and bitrate 128. Fewer than seven fields, or a count that is
        // not a number, throws; StreamMetadataTask turns that into empty().
        String[] fields = line.split(",", 7);
        TrackMetadata metadata = new TrackMetadata(fields[6]);
        metadata.currentListeners = Integer.parseInt(fields[0].trim());
        metadata.serverStatus = Integer.parseInt(fields[1].trim());
        metadata.peakListeners = Integer.parseInt(fields[2].trim());
        metadata.maxListeners = Integer.parseInt(fields[3].trim());
        metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
        metadata.bitrate = Integer.parseInt(fields[5].trim());
        return metadata;
    }
}
